/*
 * Section header entry for the drawer: type 0 gets the header layout in MenuAdapter, and it is
 * never enabled, so the list treats it as unclickable.
 */
package app.menu;

public class SectionMenuItem implements MenuItem {
    public String title;
    public int itemId;

    public static SectionMenuItem create(final int itemId, final String title) {
        final SectionMenuItem sectionMenuItem = new SectionMenuItem();
        sectionMenuItem.itemId = itemId;
        sectionMenuItem.title = title;
        return sectionMenuItem;
    }

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public int getItemId() {
        return itemId;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
