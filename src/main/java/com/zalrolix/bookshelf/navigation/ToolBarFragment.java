/*
 * Hosts the bookshelf toolbar, which has a search button and a sort button, and handles both taps
 * itself. onCreateView inflates the layout, and onViewCreated attaches the listeners once the
 * views exist.
 */
package com.zalrolix.bookshelf.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.taldaro.zalrolix.R;
import com.zalrolix.ActivityLauncher;
import com.zalrolix.bookshelf.ArrangePopup;

public class ToolBarFragment extends Fragment
        implements View.OnClickListener {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.header_search_book).setOnClickListener(this);
        view.findViewById(R.id.header_sort_select).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_search_book:
                // Search opens a separate screen through the launcher.
                ActivityLauncher.openSearchBook(getActivity());
                break;
            case R.id.header_sort_select:
                ArrangePopup sortPopup = new ArrangePopup(getActivity());
                // Each tap creates a new sort popup and anchors it below the tapped button.
                sortPopup.showAsDropDown(v);
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container,
                               @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bookshelf_toolbar_fragment, container, false);
    }
}
