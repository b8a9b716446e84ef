/*
 * Adapter for an expandable list of Category roots and their sub categories. It highlights the
 * current selection (rootIdx, subIdx) with bold font, primary colour and a check icon. In view
 * type 2 each group has exactly one child: a nested ExpandedListView driven by CategoryAdapter
 * that shows the group's sub list and their own sub lists. Clicks in that nested list post
 * TripleCount events on EventBus straight from this adapter. In other view types children are
 * plain rows from each group's subList, and clicks on them are handled by the outer list's
 * listeners in CategoryActivity or CategoryPopupWindow. Fonts are loaded once in the constructor
 * and shared by every row.
 */
package com.zalrolix.category;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.taldaro.event.EventBus;
import com.taldaro.zalrolix.R;
import com.zalrolix.bookshelf.BookshelfPrefs;
import com.zalrolix.payload.BookModels.TripleCount;
import com.zalrolix.rest.response.dao.Category;
import com.zalrolix.util.DrawableUtils;

import java.util.ArrayList;
import java.util.Locale;

public class CategoryListAdapter extends BaseExpandableListAdapter {
  private LayoutInflater inflater;
  private Context context;

  private int rootIdx;
  private int subIdx;
  private int extraIdx;

  private int viewType = -1;
  private ArrayList<Category> cachedCategory;

  private Typeface mediumFont;
  private Typeface boldFont;
  private Typeface lightFont;

  /**
   * The list reference is stored as given. The selection indices and view type stay fixed for the
   * adapter's life, so a new selection needs a new adapter.
   */
  public CategoryListAdapter(Context context, LayoutInflater inflater, int viewType, ArrayList<Category> content,
      int rootIdx, int subIdx, int extraIdx) {
    super();
    this.context = context;
    this.inflater = inflater;

    this.rootIdx = rootIdx;
    this.subIdx = subIdx;
    this.extraIdx = extraIdx;

    this.viewType = viewType;
    cachedCategory = content;

    //dynamic font loading
    boldFont = ResourcesCompat.getFont(context, R.font.notokr_bold);
    // Bold marks the selected entry; medium is for unselected group labels, light for unselected
    // child rows.
    mediumFont = ResourcesCompat.getFont(this.context, R.font.notokr_medium);
    lightFont = ResourcesCompat.getFont(this.context, R.font.notokr_demilight);
  }

  /**
   * Returns null when the group is out of range, has a null sub list, or has an empty one.
   * Otherwise childPosition must be inside the sub list.
   */
  @Override
  public Category getChild(int groupPosition, int childPosition) {
    // The empty placeholder makes every missing-data case end in the null return below.
    ArrayList<Category> child = new ArrayList<>();
    if (cachedCategory != null && cachedCategory.size() > groupPosition
        && cachedCategory.get(groupPosition) != null
        && cachedCategory.get(groupPosition).subList != null) {
      child = cachedCategory.get(groupPosition).subList;
    }
    if (child != null && child.size() > 0) {
      return child.get(childPosition);
    }

    return null;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // Example: a group with three subs and childPosition 1 returns subList[1].idx; a group with a
    // null sub list and childPosition 0 returns 0.
    ArrayList<Category> child = new ArrayList<>();
    if (cachedCategory != null && cachedCategory.size() > groupPosition
        && cachedCategory.get(groupPosition) != null
        && cachedCategory.get(groupPosition).subList != null) {
      child = cachedCategory.get(groupPosition).subList;
    }

    // View type 2 reports one child even for an empty sub list; its id is then its position.
    return child.size() > childPosition ? child.get(childPosition).idx : childPosition;
  }

  /**
   * In view type 2 this builds a new nested list on every call and ignores convertView. Other
   * types reuse or inflate a simple row.
   */
  @Override
  public View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {

    // view type 2 shows each group's sub categories as a nested expandable list
    if (viewType == 2) {
      ExpandedListView listview = new ExpandedListView(this.context);
      // The boolean passed is whether this group is the selected root.
      CategoryAdapter subtitleAdapter = new CategoryAdapter(this.context, inflater,
          cachedCategory.get(groupPosition).idx == rootIdx, cachedCategory.get(groupPosition).subList, subIdx, extraIdx);
      listview.setAdapter(subtitleAdapter);
      listview.setDivider(DrawableUtils.getDrawable(this.context, R.color.transparent));
      listview.setDividerHeight(0);
      listview.setGroupIndicator(null);
      // The outer groupPosition is captured so both handlers can find the root. The nested list's
      // group position is a sub index and its child position a detail index.
      listview.setOnGroupClickListener(
          (parent2, v, groupPosition2, id) -> handleGroupChildClick(groupPosition, parent2, v, groupPosition2, id));
      listview.setOnChildClickListener(
          (parent1, v, groupPosition1, childPosition1, id) -> handleLeafClick(groupPosition, parent1, v, groupPosition1, childPosition1, id));

      // The match is searched in this group's sub list whatever the root, so an unselected root
      // whose sub shares subIdx is expanded too.
      int position = findSubIndex(cachedCategory.get(groupPosition).subList);
      if (position >= 0) {
        listview.expandGroup(position, true);
      }

      return listview;
    }

    if (convertView == null) {
      convertView = inflater.inflate(R.layout.bookshelf_series_second_item1, parent, false);
    }

    // item is null when the group's sub list is null or empty, and the row is then returned
    // unfilled.
    final Category item = (Category) getChild(groupPosition, childPosition);
    if (item != null) {
      // Example: title "Grammar" with bookCount 12 shows "Grammar  (12" plus the unit label plus
      // ")". The selected row is bold with its check icon visible; the others are light with the
      // icon gone.
      String label = BookshelfPrefs.getUnitLabel(this.context, item.bookCount);
      ((TextView) convertView.findViewById(R.id.level))
          .setText(item.title + String.format(Locale.US, "  (%d" + label + ")", item.bookCount));
      ((TextView) convertView.findViewById(R.id.level)).setSelected(isSubSelected(groupPosition, childPosition));
      ((TextView) convertView.findViewById(R.id.level))
          .setTypeface(isSubSelected(groupPosition, childPosition) ? boldFont : lightFont);
      ((ImageView) convertView.findViewById(R.id.checked))
          .setVisibility(isSubSelected(groupPosition, childPosition) ? View.VISIBLE : View.GONE);
    }
    return convertView;
  }

  /**
   * The loop has no break, so this returns the last index whose idx equals subIdx, or -1 for a
   * null list or no match.
   */
  private int findSubIndex(ArrayList<Category> content) {
    int position = -1;
    if (content != null) {
      for (int i = 0; i < content.size(); i++) {
        if (content.get(i).idx == subIdx) {
          position = i;
        }
      }
    }
    return position;
  }

  /**
   * Compares only idx, so a non-folder root and a folder root are highlighted alike.
   */
  private boolean isRootSelected(int groupPosition) {
    return (cachedCategory != null && cachedCategory.size() > groupPosition
        && cachedCategory.get(groupPosition).idx == rootIdx);
  }

  /**
   * Needs the selected root's subList to hold childPosition. It is called only for plain child
   * rows, which exist only for entries of that list.
   */
  private boolean isSubSelected(int groupPosition, int childPosition) {
    return (cachedCategory != null && cachedCategory.size() > groupPosition
        && cachedCategory.get(groupPosition).idx == rootIdx
        && cachedCategory.get(groupPosition).subList.get(childPosition).idx == subIdx);
  }

  /**
   * Only non-folder subs post root and sub idx with -2 and consume the click. Folder subs return
   * false so the nested list toggles. Nothing here closes the screen; the TripleCount subscribers
   * in the activity and popup do that.
   */
  private boolean handleGroupChildClick(int groupPosition, ExpandableListView parent, View v,
      int childPosition, long id) {

    if (cachedCategory != null && cachedCategory.size() > groupPosition
        && cachedCategory.get(groupPosition).subList != null
        && cachedCategory.get(groupPosition).subList.size() > childPosition) {
      Category root = cachedCategory.get(groupPosition);
      Category item = cachedCategory.get(groupPosition).subList.get(childPosition);
      if (item != null && !item.folderble) {
        EventBus.post(new TripleCount(root.idx, item.idx, -2));
        return true;
      }
    }
    return false;
  }

  /**
   * Every level is range-checked before the full root, sub, detail triple is posted.
   */
  private boolean handleLeafClick(int groupPosition, ExpandableListView parent, View v,
      int childPosition, int detailPosition, long id) {

    if (cachedCategory != null && cachedCategory.size() > groupPosition
        && cachedCategory.get(groupPosition).subList != null
        && cachedCategory.get(groupPosition).subList.size() > childPosition
        && cachedCategory.get(groupPosition).subList.get(childPosition).subList != null
        && cachedCategory.get(groupPosition).subList.get(childPosition).subList.size() > detailPosition) {

      Category root = cachedCategory.get(groupPosition);
      Category item = cachedCategory.get(groupPosition).subList.get(childPosition);
      Category detail = cachedCategory.get(groupPosition).subList.get(childPosition).subList.get(detailPosition);
      EventBus.post(new TripleCount(root.idx, item.idx, detail.idx));
      return true;
    }
    return false;
  }

  /**
   * View type 2 reports a single child per group to hold the nested list. Otherwise the count is
   * the sub list size, or 0 for a null list or null sub list.
   */
  @Override
  public int getChildrenCount(int groupPosition) {
    if (viewType == 2) {
      return 1;
    } else {
      if (cachedCategory != null && cachedCategory.get(groupPosition).subList != null) {
        return cachedCategory.get(groupPosition).subList.size();
      } else {
        return 0;
      }
    }
  }

  @Override
  public Object getGroup(int groupPosition) {
    return cachedCategory.get(groupPosition);
  }

  @Override
  public int getGroupCount() {
    if (cachedCategory != null) {
      return cachedCategory.size();
    } else {
      return 0;
    }
  }

  @Override
  public long getGroupId(int groupPosition) {
    // Group ids are category idx values.
    return cachedCategory.get(groupPosition).idx;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
      ViewGroup parent) {

    // A recycled view is reused; a new row is inflated only when none is given.
    View view = convertView;
    Category item = (Category) getGroup(groupPosition);

    if (view == null) {
      view = inflater.inflate(R.layout.bookshelf_series_header_item1, parent, false);
    }

    TextView categoryLabel = view.findViewById(R.id.category_root_title);
    ImageView categoryArrow = view.findViewById(R.id.category_root_arrow);

    // Folder groups show a down arrow when expanded and an up arrow otherwise, and their label is
    // never marked selected. Non-folder groups show the check icon and a selected label only when
    // they are the selected root.
    if (item.folderble) {
      categoryArrow.setImageResource(
          isExpanded ? R.drawable.ic_series_arrow_down : R.drawable.ic_series_arrow_up);
      categoryLabel.setSelected(false);
      categoryLabel.setTypeface(isRootSelected(groupPosition) ? boldFont : mediumFont);
      categoryLabel.setTextColor(isRootSelected(groupPosition)
          ? context.getResources().getColor(R.color.theme_color_primary)
          : context.getResources().getColor(R.color.theme_color_text));
    } else {
      categoryArrow.setImageResource(
          isRootSelected(groupPosition) ? R.drawable.ic_series_checked : R.drawable.transparent);
      categoryLabel.setSelected(isRootSelected(groupPosition));
      categoryLabel.setTypeface(isRootSelected(groupPosition) ? boldFont : mediumFont);
      categoryLabel.setTextColor(isRootSelected(groupPosition)
          ? context.getResources().getColor(R.color.theme_color_primary)
          : context.getResources().getColor(R.color.theme_color_text));
    }

    // The count suffix follows the same pattern as the child rows.
    String label = BookshelfPrefs.getUnitLabel(this.context, item.bookCount);
    categoryLabel.setText(item.title + String.format(Locale.US, "  (%d" + label + ")", item.bookCount));

    return view;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    // Every child reports selectable, so the child click listeners fire for all rows.
    return true;
  }
}
