/*
 * Binds a Book to a bookshelf row's text views. The full layout shows series and level,
 * description, author, and a line of word and page counts with an optional CEFR level. The compact
 * layout shows only the title, a dot-separated level and series line, and the expiry notice.
 * setExtraInfo builds that last line as an HTML string, and Html.fromHtml renders it so the indent
 * markup and coloured notice show.
 */
package com.zalrolix.bookshelf.item;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.taldaro.common.util.AppUtils;
import com.taldaro.zalrolix.R;
import com.zalrolix.bookshelf.BookshelfPrefs;
import com.zalrolix.rest.response.dao.Book;

import java.util.Locale;

public class BookInfoView extends BookViewHolder {
  private TextView titleView;
  private TextView authorView;
  private TextView descriptionView;
  private TextView seriesLevelView;
  private TextView extraView;

  public BookInfoView(Context context, View bookItemView) {
    super(context, bookItemView);
    titleView = bookItemView.findViewById(R.id.tv_title);
    seriesLevelView = bookItemView.findViewById(R.id.tv_series_level);
    authorView = bookItemView.findViewById(R.id.tv_author);
    extraView = bookItemView.findViewById(R.id.tv_extra);
    descriptionView = bookItemView.findViewById(R.id.tv_description);
  }

  /**
   * extraInfo starts empty, and the compact layout skips the counts, so in that layout the text
   * stays empty unless the expiry notice below is added.
   */
  private void setExtraInfo(String cefr, int wordCount, int pageCount, int restDay, boolean isExpired) {
    String extraInfo = "";

    if(!AppUtils.isCompactLayout(context)) {
      String wordNum = context.getString(R.string.bookshelf_list_words, wordCount);
      String pageNum = context.getString(R.string.bookshelf_list_pages, pageCount);
      extraInfo = wordNum + BookshelfPrefs.getIndentHtml() + pageNum;
      // Pages always get a trailing indent. With a CEFR value another indent is added first,
      // giving words, indent, pages, two indents, CEFR, indent.
      extraInfo = extraInfo + BookshelfPrefs.getIndentHtml();

      if(!TextUtils.isEmpty(cefr)) {
        extraInfo = extraInfo
                + BookshelfPrefs.getIndentHtml()
                + context.getString(R.string.bookshelf_list_cefr, cefr)
                + BookshelfPrefs.getIndentHtml();
      }
    }

    // The remaining-days notice covers 1 to 30 days only: restDay 12 shows it, while 0 or 45 fall
    // through to the expired check. That check shows the notice only when isExpired is true.
    if (restDay > 0 && restDay <= 30) {
      extraInfo += String.format(Locale.US, "<font color='#ffb62c'>%s</font>",
          context.getString(R.string.bookshelf_list_remain_days, restDay));
    } else if (isExpired) {
      extraInfo += String.format(Locale.US, "<font color='#ffb62c'>%s</font>",
          context.getString(R.string.bookshelf_list_expired));
    }
    extraView.setText(Html.fromHtml(extraInfo));
  }

  @Override
  public void bind(Book book, boolean isCached) {
    super.bind(book, isCached);

    // restDay feeds only the notice in setExtraInfo.
    int restDay = BookshelfPrefs.daysUntil(book.expire_time);
    titleView.setText(book.title);

    // Only the full layout makes the description and author visible and fills them; the compact
    // branch leaves both views as they are.
    if(!AppUtils.isCompactLayout(context)) {
      seriesLevelView.setText(book.lev_title + " / " + book.ser_title);
      descriptionView.setVisibility(View.VISIBLE);
      descriptionView.setText(book.description);
      authorView.setVisibility(View.VISIBLE);
      authorView.setText(context.getString(R.string.bookshelf_list_author, book.author));
    } else {
      seriesLevelView.setText(book.lev_title + "  \u2219  " + book.ser_title);
    }
    // The isCached flag from bind arrives in setExtraInfo as isExpired.
    setExtraInfo(book.cefr, book.word_count, book.total_pages, restDay, isCached);
  }
}
