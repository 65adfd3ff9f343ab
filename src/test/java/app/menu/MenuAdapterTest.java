/*
 * Checks how the drawer adapter shows two kinds of rows. A section item becomes a disabled row
 * showing its title, and an icon item becomes an enabled row with its title, an icon and its own
 * id; both rows are built with no recycled view. The icon row is then handed to a second adapter
 * as the view to reuse, to show that the new title is put on it.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import scryptoTRACE.codepub.R;

/**
 * The drawer rows: icon rows and disabled section rows inflate their layouts and show their titles.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuAdapterTest {

    @Test
    public void iconAndSectionRowsShowTheirTitles() {
        Context context = RuntimeEnvironment.getApplication();
        // Position 0 is a section and position 1 an icon item, so the two getView calls below
        // cover both row layouts.
        MenuAdapter adapter = new MenuAdapter(context, R.layout.drawer_layout, new MenuItem[]{
                SectionMenuItem.create(0, "Information"),
                IconMenuItem.create(101, "Help", android.R.drawable.ic_menu_help)});
        FrameLayout parent = new FrameLayout(context);

        View section = adapter.getView(0, null, parent);
        assertEquals("Information", ((TextView) section.findViewById(R.id.menuSectionItemString)).getText().toString());
        // A section row reports itself disabled, so the list does not treat it as a clickable
        // entry.
        assertFalse(adapter.isEnabled(0));

        View row = adapter.getView(1, null, parent);
        assertEquals("Help", ((TextView) row.findViewById(R.id.menuItemString)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.menuItemImage)).getDrawable());
        assertTrue(adapter.isEnabled(1));
        // getItem returns the item itself, so the id is the one it was created with (101), not its
        // position.
        assertEquals(101, adapter.getItem(1).getItemId());

        // A recycled row of the same type gets the new title through its holder.
        View recycled = new MenuAdapter(context, R.layout.drawer_layout, new MenuItem[]{
                IconMenuItem.create(102, "Usage", android.R.drawable.ic_menu_agenda)}).getView(0, row, parent);
        assertEquals("Usage", ((TextView) recycled.findViewById(R.id.menuItemString)).getText().toString());
    }
}
