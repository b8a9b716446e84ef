package com.zalrolix.category;

import android.content.Context;
import android.widget.ExpandableListView;

public class ExpandedListView extends ExpandableListView {

  public ExpandedListView(Context context) {
    super(context);
  }

  // measure the full content height so the list can be nested inside another list
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // AT_MOST with a very large bound makes the list measure to the full height of its rows
    // instead of scrolling. 999999 fits in the MeasureSpec size bits.
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(999999, MeasureSpec.AT_MOST));
  }
}
