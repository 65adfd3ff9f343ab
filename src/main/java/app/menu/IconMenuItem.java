/*
 * Menu row with a label and an icon; type 1 makes MenuAdapter draw it with the icon layout, and it
 * is always enabled so it can be tapped.
 */
package app.menu;

public class IconMenuItem implements MenuItem {
    public int itemId;
    public String title;
    public int iconResId;

    public static IconMenuItem create(final int itemId, final String title,
                                      final int iconResId) {
        final IconMenuItem item = new IconMenuItem();
        item.itemId = itemId;
        item.title = title;
        item.iconResId = iconResId;
        return item;
    }

    @Override
    public int getItemType() {
        return 1;
    }

    @Override
    public int getItemId() {
        return itemId;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
