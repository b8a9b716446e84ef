/*
 * Full-screen category picker. It reads the cached category list, the current root, sub and extra
 * selection, and a view type from intent extras, then shows them in an ExpandableListView through
 * CategoryListAdapter. The selected root's group is expanded if that root is a folder. Picking a
 * non-folder root or a sub category posts a TripleCount on EventBus and finishes. onSeriesChanged
 * also finishes on any TripleCount it receives, which covers picks made inside the adapter's
 * nested lists.
 */
package com.zalrolix.category;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.taldaro.event.EventBus;
import com.taldaro.zalrolix.R;
import com.zalrolix.BaseActivity;
import com.zalrolix.payload.BookModels.TripleCount;
import com.zalrolix.rest.response.dao.Category;
import com.zalrolix.util.DrawableUtils;

import java.util.ArrayList;
import com.squareup.otto.Subscribe;

public class CategoryActivity extends BaseActivity implements View.OnClickListener {
  private ArrayList<Category> cachedCategoryList;
  private int rootId;

  /**
   * A non-folder root posts its idx with -2 in the sub and detail slots, and returning true
   * consumes the click. Folder roots return false so the list expands or collapses them.
   */
  private boolean handleGroupClick(ExpandableListView listView, View clickedView, int position, long id) {
    if (cachedCategoryList != null && cachedCategoryList.size() > position) {
      Category category = cachedCategoryList.get(position);

      if (category != null && !category.folderble) {
        EventBus.post(new TripleCount(category.idx, -2, -2));
        finish();
        return true;
      }
    }
    return false;
  }

  /**
   * This expects the group's subList to hold childPosition; root and child idx are posted with -2
   * as the detail slot.
   */
  private boolean handleChildClick(ExpandableListView listView, View clickedView,
      int groupPosition, int childPosition, long id) {
    if (cachedCategoryList != null && cachedCategoryList.size() > groupPosition) {
      Category category = cachedCategoryList.get(groupPosition);
      EventBus.post(new TripleCount(category.idx, category.subList.get(childPosition).idx, -2));
      finish();
      return true;
    }
    return false;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.category_back:
        finish();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_category);
    findViewById(R.id.category_back).setOnClickListener(this);

    Intent intent;

    if ((intent = getIntent()) != null) {
      cachedCategoryList = Category.cache(this);
      // Missing extras default to 0, so the adapter then matches only categories whose idx is 0.
      rootId = intent.getIntExtra("categoryRoot", 0);
      int subId = intent.getIntExtra("categorySub", 0);
      int extraId = intent.getIntExtra("categoryExtra", 0);
      int viewType = intent.getIntExtra("categoryType", 0);

      ExpandableListView listView = findViewById(R.id.list_category);
      listView.setAdapter(new CategoryListAdapter(this, getLayoutInflater(), viewType, cachedCategoryList, rootId, subId, extraId));
      listView.setDivider(DrawableUtils.getDrawable(this, R.color.transparent));
      listView.setDividerHeight(0);
      listView.setOnGroupClickListener((parent, v, groupPosition, id) -> handleGroupClick(parent, v, groupPosition, id));
      listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> handleChildClick(parent, v, groupPosition, childPosition, id));

      // Expanding the selected root shows its current sub category without a tap; -1 means no
      // folder root matched.
      int position = findSelectedGroupIndex();
      if (position >= 0) {
        listView.expandGroup(position, true);
      }
    }
  }

  /**
   * Returns the first index whose idx equals rootId and that is a folder. A matching non-folder
   * root is skipped, since it has nothing to expand. The result is -1 for a null list or no match.
   */
  private int findSelectedGroupIndex() {
    int position = -1;
    if (cachedCategoryList != null) {
      for (int i = 0; i < cachedCategoryList.size(); i++) {
        if (cachedCategoryList.get(i).idx == rootId && cachedCategoryList.get(i).folderble) {
          return i;
        }
      }
    }
    return position;
  }

  /**
   * Finishes on every TripleCount, including ones posted by this activity's own click handlers.
   */
  @Subscribe
  public void onSeriesChanged(TripleCount pair) {
    finish();
  }

  @Override
  protected String getScreenName() {
    return null;
  }
}
