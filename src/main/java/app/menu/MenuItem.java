/*
 * Drawer entry contract: the type selects the row layout, and isEnabled controls whether the row
 * responds to taps.
 */
package app.menu;

public interface MenuItem {
    public int getItemType();
    public int getItemId();
    public boolean isEnabled();
}
