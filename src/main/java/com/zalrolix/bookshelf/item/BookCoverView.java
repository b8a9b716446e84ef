package com.zalrolix.bookshelf.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zalrolix.rest.response.dao.Book;

/**
 * Holder whose item is sized from one cover size shared by every instance.
 */
public class BookCoverView extends BookViewHolder {
  private static int coverWidth = 0;
  private static int coverHeight = 0;

  public BookCoverView(Context context, View bookItemView) {
    super(context, bookItemView);
    applyCoverSize();
  }

  /**
   * The size is taken once from the first item wider than 50 px, with height = width * 6 / 5 (250
   * gives 300). Until then it retries every 32 ms through the item, which holds the retry while it
   * is not attached to a window. The static size persists until resetCoverSize is called.
   */
  private void applyCoverSize() {
    // the width is not known until the view has been laid out, so retry until it is
    if (bookItem.getWidth() > 50 && coverWidth == 0) {
      coverWidth = bookItem.getWidth();
      coverHeight = (int) (bookItem.getWidth() * 6f / 5f); // cover image ratio is 5 : 6
    }

    if (coverWidth <= 0 || coverHeight <= 0) {
      bookItem.postDelayed(this::applyCoverSize, 32);
    } else {
      ViewGroup.LayoutParams params = bookItem.getLayoutParams();
      params.width = coverWidth;
      params.height = coverHeight;
      bookItem.setLayoutParams(params);
    }
  }

  /**
   * Clears the shared size so the next holder measures again, for example after the item width
   * changes.
   */
  public static void resetCoverSize() {
    coverWidth = 0;
    coverHeight = 0;
  }

  @Override
  public void bind(Book book, boolean isCached) {
    super.bind(book, isCached);
  }

  @Override
  public void onClick(View v) {
    // Clicks are ignored while the book's status is 4.
    if (book.status != 4) {
      super.onClick(v);
    }
  }
}
