/*
 * Shows a dropdown popup with seven rows taken from the sort_options string array: two header rows
 * (positions 0 and 3) and five option rows. When an option row is bound, it shows its check mark
 * only if its value matches the view type or sort option stored in BookshelfPrefs. Tapping an
 * option posts a matching BookModels.IndexHolder (view type) or BookModels.CountHolder (sort
 * option) on the EventBus and then dismisses the popup. The popup only reads the preferences; it
 * never writes them.
 */
package com.zalrolix.bookshelf;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.event.EventBus;
import com.taldaro.zalrolix.R;
import com.zalrolix.payload.BookModels;
import com.zalrolix.util.DrawableUtils;

public class ArrangePopup extends PopupWindow {
    /**
     * Labels indexed by adapter position. Both holders read options[position] and getItemCount is
     * 7, so the array must hold at least seven entries.
     */
    private String[] options;
    private Context context;

    public ArrangePopup(Context context) {
        super(context);
        this.context = context;
        Resources res = context.getResources();
        options = res.getStringArray(R.array.sort_options);
        setContentView(createRecyclerView(this.context));
        // Dimension resources are float pixels; the cast truncates them to whole pixels for the
        // window size.
        setWidth((int) res.getDimension(R.dimen.arrange_option_width));
        setHeight((int) res.getDimension(R.dimen.arrange_option_height));

        // Paired with the background drawable set next, this lets a touch outside the window
        // dismiss the popup.
        setOutsideTouchable(true);
        setBackgroundDrawable(DrawableUtils.getDrawable(context, R.drawable.arrange_popup_bg));
    }

    private RecyclerView createRecyclerView(Context context) {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new ArrangeAdapter(context));
        return recyclerView;
    }

    @Override
    public void showAsDropDown(View anchor) {
        // Focusability is set just before showing because PopupWindow applies a focus change only
        // on the next show or update. A focused popup also closes on the back key.
        setFocusable(true);
        super.showAsDropDown(anchor);
    }

    public class ArrangeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * TYPE_HEADER and TYPE_ITEM are view types. TYPE_ITEM_2 to TYPE_ITEM_6 are compared with
         * adapter positions in bind and onClick, so their values 1, 2, 4, 5 and 6 are the row
         * positions of the five options.
         */
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_ITEM_2 = 1;
        private static final int TYPE_ITEM_3 = 2;
        private static final int TYPE_ITEM_4 = 4;
        private static final int TYPE_ITEM_5 = 5;
        private static final int TYPE_ITEM_6 = 6;
        private static final int TYPE_ITEM_7 = 7;
        private Context context;

        private ArrangeAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only TYPE_HEADER gets the header layout; every other view type gets an option row.
            return viewType == TYPE_HEADER ?
                    new HeaderHolder(LayoutInflater.from(context)
                            .inflate(R.layout.arrange_header_item, parent, false)) :
                    new OptionHolder(LayoutInflater.from(context)
                            .inflate(R.layout.arrange_option_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatches on the holder class, which onCreateViewHolder chose from getItemViewType,
            // so the cast always matches.
            if (holder instanceof HeaderHolder) {
                ((HeaderHolder) holder).bind(position);
            } else {
                ((OptionHolder) holder).bind(position);
            }
        }

        @Override
        public int getItemCount() {
            return 7;
        }

        @Override
        public int getItemViewType(int position) {
            // Rows 0 and 3 are section headers, which splits the list into rows 1–2 (view type)
            // and rows 4–6 (sort option).
            return position == 0 || position == 3 ? TYPE_HEADER : TYPE_ITEM;
        }

        private class HeaderHolder extends RecyclerView.ViewHolder {
            private TextView titleView;

            public HeaderHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.arrange_header);
            }

            public void bind(int position) {
                titleView.setText(options[position]);
            }
        }

        private class OptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView titleView;
            private ImageView checkedView;

            public OptionHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.arrange_item);
                checkedView = (ImageView) itemView.findViewById(R.id.arrange_item_checked);
                itemView.setOnClickListener(this);
            }

            public void bind(int position) {
                titleView.setText(options[position]);
                // The check mark starts visible, and each case then hides it unless its preference
                // matches. For example, with stored view type 1, row 2 stays checked and row 1 is
                // hidden.
                checkedView.setVisibility(View.VISIBLE);
                switch (position) {
                    case TYPE_ITEM_2:
                        // Row 1 stands for view type 2 and row 2 for view type 1. onClick posts
                        // these same numbers.
                        checkedView.setVisibility(BookshelfPrefs.getViewType(context) != 2 ? View.GONE : View.VISIBLE);
                        break;
                    case TYPE_ITEM_3:
                        checkedView.setVisibility(BookshelfPrefs.getViewType(context) != 1 ? View.GONE : View.VISIBLE);
                        break;
                    case TYPE_ITEM_4:
                        // Rows 4, 5 and 6 stand for sort options 7, 5 and 6. Each one compares
                        // against the same value its onClick posts in a CountHolder.
                        checkedView.setVisibility(BookshelfPrefs.getSortOption(context) != 7 ? View.GONE : View.VISIBLE);
                        break;
                    case TYPE_ITEM_5:
                        checkedView.setVisibility(BookshelfPrefs.getSortOption(context) != 5 ? View.GONE : View.VISIBLE);
                        break;
                    case TYPE_ITEM_6:
                        checkedView.setVisibility(BookshelfPrefs.getSortOption(context) != 6 ? View.GONE : View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onClick(View view) {
                // The layout position picks which event to post. For example, tapping row 5 posts
                // CountHolder(5), which bind later checks against getSortOption.
                switch (getLayoutPosition()) {
                    case TYPE_ITEM_2:
                        EventBus.post(new BookModels.IndexHolder(2));
                        break;
                    case TYPE_ITEM_3:
                        EventBus.post(new BookModels.IndexHolder(1));
                        break;
                    case TYPE_ITEM_4:
                        EventBus.post(new BookModels.CountHolder(7));
                        break;
                    case TYPE_ITEM_5:
                        EventBus.post(new BookModels.CountHolder(5));
                        break;
                    case TYPE_ITEM_6:
                        EventBus.post(new BookModels.CountHolder(6));
                        break;
                }
                // The outer popup closes after every option tap, whether or not a case matched.
                dismiss();
            }
        }
    }
}
