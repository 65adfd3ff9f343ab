/*
 * Adapts MenuItem arrays to a drawer list with two row kinds: items of type 1 get an icon row, and
 * all other types get a section header row. Each row view carries a holder in its tag, so recycled
 * rows reuse their text and image views.
 */
package app.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import scryptoTRACE.codepub.R;

public class MenuAdapter extends ArrayAdapter<MenuItem> {

    public LayoutInflater inflater;

    public MenuAdapter(final Context context,
                       final int textViewResourceId,
                       final MenuItem[] objects) {
        super(context, textViewResourceId, objects);
        inflater = LayoutInflater.from(context);
    }

    /**
     * The ListView reuses a convertView only for rows of the same type, which keeps the holder
     * casts in getView matching; item types must lie in 0..1 to fit getViewTypeCount.
     */
    @Override
    public int getItemViewType(final int position) {
        final MenuItem item = this.getItem(position);
        return item.getItemType();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final MenuItem item = this.getItem(position);
        View rowview = null;
        ItemHolder itemHolder = null;
        SectionHolder sectionHolder = null;
        switch (item.getItemType()) {
            case 1:
                final IconMenuItem currentItem = (IconMenuItem) getItem(position);
                rowview = convertView;
                // A new row is inflated and tagged with its holder; a recycled row takes the
                // holder from its tag instead, just below.
                if (rowview == null) {
                    rowview = inflater.inflate(R.layout.drawer_layout, parent, false);
                    final TextView text = (TextView) rowview.findViewById(R.id.menuItemString);
                    final ImageView icon = (ImageView) rowview.findViewById(R.id.menuItemImage);
                    itemHolder = new ItemHolder();
                    itemHolder.label = text;
                    itemHolder.icon = icon;
                    rowview.setTag(itemHolder);
                }
                if (null == itemHolder) {
                    itemHolder = (ItemHolder) rowview.getTag();
                }
                itemHolder.label.setText(currentItem.title);
                itemHolder.icon.setImageResource(currentItem.iconResId);
                break;
            default:
                // Any type other than 1 is cast to SectionMenuItem, so a new MenuItem type needs
                // its own case here.
                final SectionMenuItem currentSection = (SectionMenuItem) getItem(position);
                rowview = convertView;
                if (rowview == null) {
                    rowview = inflater.inflate(R.layout.drawer_section_layout, parent, false);
                    final TextView text = (TextView) rowview.findViewById(R.id.menuSectionItemString);
                    sectionHolder = new SectionHolder();
                    sectionHolder.label = text;
                    rowview.setTag(sectionHolder);
                }
                if (null == sectionHolder) {
                    sectionHolder = (SectionHolder) rowview.getTag();
                }
                sectionHolder.label.setText(currentSection.title);
                break;
        }
        return rowview;
    }

    @Override
    public boolean isEnabled(final int position)
    {
        // Disabled items, such as section headers, cannot be clicked or selected in the list.
        return getItem(position).isEnabled();
    }

    @Override
    public int getViewTypeCount() {
        // Must stay in step with the type values the items return; two covers types 0 and 1.
        return 2;
    }

    public class ItemHolder {
        public TextView label;
        public ImageView icon;
    }

    public class SectionHolder {
        public TextView label;
    }
}
