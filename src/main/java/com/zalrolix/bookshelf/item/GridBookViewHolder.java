package com.zalrolix.bookshelf.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zalrolix.rest.response.dao.Book;

/**
 * The grid size is static and shared by every grid holder. The first holder measured sets it for
 * all until resetGridSize is called.
 */
public class GridBookViewHolder extends BookViewHolder {

    private static int gridWidth = 0;
    private static int gridHeight = 0;

    public GridBookViewHolder(Context aContext, View aItemView) {
        super(aContext, aItemView);

        sizeItemToGrid();
    }

    // waits until the item has been laid out, then fixes every grid item to a 5:6 size
    private void sizeItemToGrid() {
        // A width over 50 is treated as laid out. The height is width * 6 / 5, so 200 gives 240.
        if (bookItem.getWidth() > 50 && gridWidth == 0) {
            gridWidth = bookItem.getWidth();
            gridHeight = (int) (bookItem.getWidth() * 6.0f / 5.0f);
        }

        if (gridWidth > 0 && gridHeight > 0) {
            ViewGroup.LayoutParams vp = bookItem.getLayoutParams();
            vp.width = gridWidth;
            vp.height = gridHeight;

            bookItem.setLayoutParams(vp);
        } else {
            // Retries every 32 ms through the item until a size is known; an item that is not
            // attached to a window holds the retry until it is, so none runs for a closed screen.
            bookItem.postDelayed(this::sizeItemToGrid, 32);
        }
    }

    /**
     * Clears the shared size so the next holder created measures again.
     */
    public static void resetGridSize() {
        gridWidth = 0;
        gridHeight = 0;
    }

    @Override
    public void bind(Book aBook, boolean aLocked) {
        super.bind(aBook, aLocked);
    }
}
