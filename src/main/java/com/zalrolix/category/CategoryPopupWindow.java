/*
 * Dropdown version of the category picker. The constructor builds the same adapter-backed list and
 * registers the popup on EventBus, and onDismiss unregisters it. Clicks on a non-folder root or on
 * a child row post a TripleCount and dismiss. Any TripleCount received also dismisses it, which
 * covers picks made in the adapter's nested lists in view type 2. showAsDropDown makes the popup
 * focusable before showing it below the anchor.
 */
package com.zalrolix.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import com.taldaro.event.EventBus;
import com.taldaro.zalrolix.R;
import com.zalrolix.payload.BookModels.TripleCount;
import com.zalrolix.rest.response.dao.Category;
import com.zalrolix.util.DrawableUtils;

import java.util.ArrayList;
import com.squareup.otto.Subscribe;

public class CategoryPopupWindow extends PopupWindow
    implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener,
    PopupWindow.OnDismissListener {

  private int viewType = -1;
  private int rootIdx;
  private int subIdx;
  private int extraIdx;
  private ArrayList<Category> cachedCategory;

  private LayoutInflater inflater;

  /**
   * The fields are assigned before createListView runs, because the list and adapter read
   * viewType, the indices and cachedCategory.
   */
  public CategoryPopupWindow(Context context, int style, ArrayList<Category> cached,
      int rootIdx, int subIdx, int extraIdx) {
    super(context);
    inflater = LayoutInflater.from(context);
    viewType = style;

    this.rootIdx = rootIdx;
    this.subIdx = subIdx;
    this.extraIdx = extraIdx;

    cachedCategory = cached;
    setContentView(createListView(context));
    setWidth((int) context.getResources().getDimension(R.dimen.series_popup_width));
    setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    setOutsideTouchable(true);
    setBackgroundDrawable(DrawableUtils.getDrawable(context, R.drawable.expandable_series_popup_bg));
    setOnDismissListener(this);
    // Registration here pairs with the unregister in onDismiss.
    EventBus.register(this);
  }

  private ExpandableListView createListView(Context context) {
    ExpandableListView listview = new ExpandableListView(context);
    // Only a folder root matching rootIdx is expanded, the same rule CategoryActivity uses.
    int position = findSelectedGroupIndex();

    CategoryListAdapter adapter = new CategoryListAdapter(context, inflater, viewType, cachedCategory,
        rootIdx, subIdx, extraIdx);
    listview.setAdapter(adapter);
    listview.setSelector(R.drawable.bookshelf_dropdown_selector);
    listview.setGroupIndicator(null);
    listview.setChildIndicator(null);
    listview.setDivider(DrawableUtils.getDrawable(context, R.drawable.transparent));
    listview.setDividerHeight(0);
    listview.setOnGroupClickListener(this);
    listview.setOnChildClickListener(this);

    if (position >= 0) {
      listview.expandGroup(position, true);
    }

    return listview;
  }

  /**
   * Returns the first folder root whose idx equals rootIdx, or -1 for a null list or no match.
   */
  private int findSelectedGroupIndex() {
    int position = -1;
    if (cachedCategory != null) {
      for (int i = 0; i < cachedCategory.size(); i++) {
        if (cachedCategory.get(i).idx == rootIdx && cachedCategory.get(i).folderble) {
          return i;
        }
      }
    }
    return position;
  }

  @Override
  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    // This expects category.subList to be non-null and to hold childPosition.
    if (cachedCategory != null && cachedCategory.size() > groupPosition) {
      Category category = cachedCategory.get(groupPosition);
      Category item = category.subList.get(childPosition);
      // Root and sub idx are posted with -2 in the detail slot before dismissing; the popup's own
      // event may also reach onSeriesChanged.
      EventBus.post(new TripleCount(category.idx, item.idx, -2));
      dismiss();
      return true;
    }

    return false;
  }

  /**
   * Dismisses on every TripleCount, including picks from nested lists whose adapter handlers do
   * not dismiss.
   */
  @Subscribe
  public void onSeriesChanged(TripleCount pair) {
    dismiss();
  }

  @Override
  public void onDismiss() {
    // After dismissal the popup no longer receives TripleCount events.
    EventBus.unregister(this);
  }

  @Override
  public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
    // A non-folder root posts its idx with -2 for sub and detail and dismisses. Folder roots
    // return false so the list toggles them.
    if (cachedCategory != null && cachedCategory.size() > groupPosition) {
      Category category = cachedCategory.get(groupPosition);

      if (category != null && !category.folderble) {
        EventBus.post(new TripleCount(category.idx, -2, -2));
        dismiss();
        return true;
      }
    }
    return false;
  }

  @Override
  public void showAsDropDown(View anchor) {
    // Focus is set before the popup is shown, and the x offset of -35 px shifts it left of the
    // anchor's left edge.
    setFocusable(true);
    super.showAsDropDown(anchor, -35, 0);
  }
}
