/*
 * Supplies item spacing for the bookshelf RecyclerView in two layouts, a list (mode 1) and a cover
 * grid (mode 2). The constructor reads every dimension once and truncates it to whole pixels.
 * getItemOffsets then adds a top margin above the first item or the first row, and in cover mode a
 * gap on each side of and below every cell. applyMargins gives the view it is passed side margins
 * for the same mode, so it should be called with the same layoutMode as the offsets.
 */
package com.zalrolix.bookshelf.decorator;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.common.util.AppUtils;
import com.taldaro.zalrolix.R;

public class BookshelfGridDecorator extends RecyclerView.ItemDecoration {

    private Context context;

    private int topMargin;
    private int sideMargin;

    private int rowGap;
    private int sideGap;

    private int layoutMode;

    private int spanCount;

    public BookshelfGridDecorator(Context context, int layoutMode, boolean isSearchMode) {
        this.context = context;
        this.topMargin = (int) (isSearchMode
                ? context.getResources().getDimension(R.dimen.bookshelf_search_view_margin_top)
                : context.getResources().getDimension(R.dimen.bookshelf_view_margin_top));

        this.sideMargin = (int) context.getResources().getDimension(R.dimen.bookshelf_view_margin_side);

        this.rowGap = (int) context.getResources().getDimension(R.dimen.bookshelf_grid_row_gap);
        this.sideGap = (int) context.getResources().getDimension(R.dimen.bookshelf_grid_side_gap);

        // spanCount is computed only here, so after a rotation a new decorator is needed to change
        // which positions count as the first row.
        this.spanCount = getSpanCount(context);

        this.layoutMode = layoutMode;
    }

    /**
     * Columns per row: outside landscape, 4 on small screens and 5 otherwise; in landscape, 3 on
     * small screens and 4 otherwise.
     */
    public static int getSpanCount(Context context){
        return (AppUtils.getOrientation(context) !=  Configuration.ORIENTATION_LANDSCAPE )
                ?(AppUtils.isSmallScreen(context) ? 4 : 5)
                :  AppUtils.isSmallScreen(context) ? 3 : 4;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int viewPosition = parent.getChildAdapterPosition(view);

        switch (layoutMode) {
            case 1:
                // list mode
                outRect.top = viewPosition == 0 ? (!AppUtils.isPhoneLayout(context) ? topMargin : 0) : 0;

                outRect.left = 0;
                outRect.right = 0;

                outRect.bottom = 0;

                break;
            case 2:
                // cover mode
                outRect.top = viewPosition < spanCount
                        ? (topMargin + (int) context.getResources().getDimension(R.dimen.bookshelf_cover_top_item_margin_top))
                        : 0;

                // Each cell gets sideGap on both sides, so neighbouring cells sit 2 × sideGap
                // apart and the outer cells sit sideGap in from the edge.
                outRect.left = sideGap;
                outRect.right = outRect.left;

                outRect.bottom = rowGap;

                break;
        }
    }

    public void applyMargins(View view) {
        // The cast requires a view whose layout params support margins; any other params type
        // throws.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int margin = (layoutMode == 1 ? 0 : sideMargin);
        params.setMargins(margin, 0, margin, 0);
        view.setLayoutParams(params);
    }

    public void setLayoutMode(int mode) {
        // Affects only later getItemOffsets and applyMargins calls. applyMargins must be called
        // again to update the view's margins.
        this.layoutMode = mode;
    }
}
