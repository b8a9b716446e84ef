/*
 * Feeds an ExpandableListView with a two-level list of categories, where each group is a Category
 * and its subList holds the children, and draws each row as a title plus a book count. The
 * selection is fixed at construction as a group idx and a child idx. The private isGroupSelected
 * and isChildSelected checks compare those ids with the category at a position. The view methods
 * use the result to choose bold, medium or light type, the highlight color and the check or arrow
 * image. The ids reported to the list are the categories' idx values, and they are declared
 * stable.
 */
package com.zalrolix.category;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.taldaro.zalrolix.R;
import com.zalrolix.bookshelf.BookshelfPrefs;
import com.zalrolix.rest.response.dao.Category;

import java.util.ArrayList;
import java.util.Locale;

public class CategoryAdapter extends BaseExpandableListAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * When false, no group is drawn as selected; child selection does not read this flag.
     */
    private boolean selectable;
    /**
     * Matched against a group's idx, not against its position in the list.
     */
    private int selectedGroupId;
    /**
     * Matched against a child's idx, but only under the group whose idx equals selectedGroupId, so
     * the same child id under another group stays unselected.
     */
    private int selectedChildId;
    private Typeface boldFont;
    private Typeface mediumFont;
    private Typeface lightFont;

    /**
     * Held by reference, so every count, id and row this adapter reports comes from this list and
     * the subLists inside it.
     */
    private ArrayList<Category> categories;

    public CategoryAdapter(Context context, LayoutInflater inflater, boolean selectable, ArrayList<Category> data, int selectedGroupId, int selectedChildId) {
        this.context = context;
        this.inflater = inflater;
        this.selectable = selectable;
        this.selectedGroupId = selectedGroupId;
        this.selectedChildId = selectedChildId;

        this.categories = data;
        // Loaded once here so that each bind only switches between the three cached typefaces.
        boldFont = ResourcesCompat.getFont(context, R.font.notokr_bold);
        mediumFont = ResourcesCompat.getFont(context, R.font.notokr_medium);
        lightFont = ResourcesCompat.getFont(context, R.font.notokr_demilight);
    }

    /**
     * True only when the position is inside the list, selectable is set and that category's idx
     * equals selectedGroupId; e.g. with selectedGroupId 12, a group at position 2 with idx 12 is
     * selected, while position 5 in a three-item list is not.
     */
    private boolean isGroupSelected(int groupPosition) {
        return (categories != null && categories.size() > groupPosition && selectable
                && categories.get(groupPosition).idx == selectedGroupId);
    }

    /**
     * Needs both the parent group's idx to equal selectedGroupId and the child's idx to equal
     * selectedChildId; unlike the group check, the selectable flag is not consulted.
     */
    private boolean isChildSelected(int groupPosition, int childPosition) {
        return (categories != null && categories.size() > groupPosition
                && categories.get(groupPosition).idx == selectedGroupId
                && categories.get(groupPosition).subList != null
                && categories.get(groupPosition).subList.size() > 0
                && categories.get(groupPosition).subList.get(childPosition).idx == selectedChildId);
    }

    @Override
    public Category getChild(int groupPosition, int childPosition) {
        // Starts from an empty list so that a group position past the end, a null group or a null
        // subList all lead to a null result instead of a lookup.
        ArrayList<Category> childList = new ArrayList<>();
        if (categories != null && categories.size() > groupPosition
                && categories.get(groupPosition) != null
                && categories.get(groupPosition).subList != null) {
            childList = categories.get(groupPosition).subList;
        }
        return childList != null && childList.size() > 0 ? childList.get(childPosition) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        ArrayList<Category> subList = new ArrayList<>();
        if (categories != null && categories.size() > groupPosition
                && categories.get(groupPosition) != null
                && categories.get(groupPosition).subList !=null) {
            subList = categories.get(groupPosition).subList;
        }
        // The child's idx is the id, which is what hasStableIds promises stays tied to that child.
        return subList.get(childPosition).idx;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        Category item;
        if (view == null) {
            // A new view is inflated only when no recycled view is offered; a recycled view keeps
            // its old text, font and check until the setters below replace them.
            view = inflater.inflate(R.layout.bookshelf_series_second_item1, parent, false);
        }
        item = getChild(groupPosition, childPosition);
        if (item != null) {
            // The unit label is chosen from the count and written after the number, so the row
            // shows the title, two spaces, then the count and unit in parentheses; Locale.US keeps
            // the digits ASCII.
            String unit = BookshelfPrefs.getUnitLabel(context, item.bookCount);

            TextView titleView = view.findViewById(R.id.level);
            ImageView checkImage = view.findViewById(R.id.checked);
            titleView.setText(item.title + String.format(Locale.US, "  (%d" + unit + ")", item.bookCount));
            // A selected child gets the selected state, bold type and a visible check; any other
            // child gets light type, and its check is removed from the layout.
            titleView.setSelected(isChildSelected(groupPosition, childPosition));
            titleView.setTypeface((isChildSelected(groupPosition, childPosition) ? boldFont : lightFont));
            checkImage.setVisibility(isChildSelected(groupPosition, childPosition) ? View.VISIBLE : View.GONE);
        }

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Zero when the group has no subList, so such a group expands to nothing.
        return categories != null && categories.get(groupPosition).subList != null
                ? categories.get(groupPosition).subList.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are the category idx values, the same values that isGroupSelected compares
        // with selectedGroupId.
        return categories.get(groupPosition).idx;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.bookshelf_series_category_sub, parent, false);
        }

        Category item = (Category) getGroup(groupPosition);

        TextView titleView = view.findViewById(R.id.category_sub_title);
        ImageView arrowImage = view.findViewById(R.id.category_sub_arrow);

        // A folderble group uses the image slot for an arrow, down when expanded and up when
        // collapsed, and never marks its title selected; any other group uses the slot for a check
        // when selected and a transparent image otherwise.
        if (item.folderble) {
            arrowImage.setImageResource(isExpanded ? R.drawable.ic_series_arrow_down : R.drawable.ic_series_arrow_up);
            titleView.setSelected(false);
            titleView.setTypeface((isGroupSelected(groupPosition) ? boldFont : mediumFont));
            // Both branches color a selected group with the primary theme color and every other
            // group with the text color.
            titleView.setTextColor(isGroupSelected(groupPosition) ? context.getResources().getColor(R.color.theme_color_primary)
                    : context.getResources().getColor(R.color.theme_color_text));
        } else {
            arrowImage.setImageResource(isGroupSelected(groupPosition) ? R.drawable.ic_series_checked : R.drawable.transparent);
            titleView.setSelected(isGroupSelected(groupPosition));
            titleView.setTypeface((isGroupSelected(groupPosition) ? boldFont : mediumFont));
            titleView.setTextColor(isGroupSelected(groupPosition) ? context.getResources().getColor(R.color.theme_color_primary)
                    : context.getResources().getColor(R.color.theme_color_text));
        }

        String unit = BookshelfPrefs.getUnitLabel(context, item.bookCount);
        // Same title format as the child rows: title, two spaces, then the count and unit in
        // parentheses.
        titleView.setText(item.title + String.format(Locale.US, "  (%d" + unit + ")", item.bookCount));

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row accepts clicks, whatever the selectable flag says.
        return true;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are declared stable, so each group's and child's idx has to stay tied to that item
        // when the data changes.
        return true;
    }

}
