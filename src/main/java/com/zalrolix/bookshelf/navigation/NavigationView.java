/*
 * A vertical LinearLayout that stays empty until initialize inflates the header layout into it and
 * appends a RecyclerView of menu rows fed by NavigationMenuAdapter. Each call appends another
 * header and menu, so initialize belongs in a single setup step.
 */
package com.zalrolix.bookshelf.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.zalrolix.R;

/**
 * Content of the phone drawer: the profile header on top and the menu rows (profile, logout)
 * below it.
 */
public class NavigationView extends LinearLayout {

    /**
     * Only the constructor that takes attributes exists, so the view is created as it is when
     * inflated from a layout.
     */
    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the drawer once; the header binds the stored user when it is inflated.
     */
    public void initialize() {
        // Vertical, so the header and the menu stack from top to bottom.
        setOrientation(VERTICAL);
        // Inflating with this as root attaches the header as the first child.
        inflate(getContext(), R.layout.navigation_header, this);

        RecyclerView menu = new RecyclerView(getContext());
        menu.setLayoutManager(new LinearLayoutManager(getContext()));
        menu.setAdapter(new NavigationMenuAdapter(getContext()));
        // With MATCH_PARENT height, the menu takes the space below the header.
        addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
