/*
 * Prepares a category list for display. It inserts a synthetic "All" entry at the head of the root
 * list, of each root's sub list, and of each sub's own sub list. After each insertion it
 * recomputes every entry's folderble flag from whether it has a non-empty sub list. Lists are
 * changed in place and returned.
 */
package com.zalrolix.category;

import com.zalrolix.rest.response.dao.Category;

import java.util.ArrayList;

public class CategoryTree {
  // an idx of -2 marks the synthetic "All" entry
  private static ArrayList<Category> addAllItemIfMissing(ArrayList<Category> originalList, int allCount) {
    // Null, empty and already-prefixed lists are left alone, so calling this again adds no second
    // "All" entry.
    if (originalList != null && originalList.size() > 0 && originalList.get(0).idx != -2) {
      originalList.add(0, new Category(-2, "All", allCount, false));

      for (Category item : originalList) {
        item.folderble = (item.subList != null && item.subList.size() > 0);
      }
    }
    return originalList;
  }

  /**
   * Unlike the method above, this has no size check before get(0), so callers pass it only
   * non-empty lists.
   */
  private static ArrayList<Category> addAllItemAlways(ArrayList<Category> originalList, int allCount) {
    if (originalList != null) {
      if (originalList.get(0).idx != -2) {
        originalList.add(0, new Category(-2, "All", allCount, false));

        // update folderble property
        for (Category item : originalList) {
          item.folderble = (item.subList != null && item.subList.size() > 0);
        }
      }
    }
    return originalList;
  }

  /**
   * originalList must be non-null. Example: a root with subs A (3 books) and B (5 books) gets a
   * sub-level "All" counting the root's bookCount in view type 2, or 3 + 5 = 8 otherwise.
   */
  public static ArrayList<Category> buildCategoryTree(int viewType, ArrayList<Category> originalList, int allCount) {
    ArrayList<Category> newRootList = addAllItemIfMissing(originalList, allCount);

    // add All item into subList
    for (Category item : newRootList) {
      if (item.subList != null && item.subList.size() > 0) {
        int subAllCount = viewType == 2 ? item.bookCount : sumBookCount(item.subList);
        item.subList = addAllItemAlways(item.subList, subAllCount);

        for (Category sub : item.subList) {
          if (sub.subList != null && sub.subList.size() > 0) {
            // Third-level "All" entries always count the sum of their siblings' books.
            sub.subList = addAllItemIfMissing(sub.subList, sumBookCount(sub.subList));
          }
        }
      }
    }

    return newRootList;
  }

  /**
   * Returns 0 for a null or empty list.
   */
  private static int sumBookCount(ArrayList<Category> categoryList) {
    int subAllCount = 0;
    if (categoryList != null && categoryList.size() > 0) {
      for (Category category : categoryList) {
        subAllCount += category.bookCount;
      }
    }
    return subAllCount;
  }
}
