/*
 * Backs the navigation drawer's menu list with two fixed rows, profile and logout. Each row's
 * position is also its NavigationMenuTypes code, so bind chooses the title and onClick chooses the
 * action from the same number. Logout needs a network connection and is refused while books are
 * downloading.
 */
package com.zalrolix.bookshelf.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.kit.network.NetworkUtils;
import com.taldaro.zalrolix.R;
import com.zalrolix.ActivityLauncher;
import com.zalrolix.bookshelf.BookshelfPrefs;
import com.zalrolix.dialogs.SimpleDialog;
import com.zalrolix.dialogs.TextDialog;

public class NavigationMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    private LayoutInflater inflater;

    public NavigationMenuAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof NavigationMenuViewHolder) {
            ((NavigationMenuViewHolder)holder).bind(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.navigation_list_item, parent, false);
        return new NavigationMenuViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The fixed count of 2 gives positions 0 and 1, which match TYPE_PROFILE and TYPE_LOGOUT.
        return 2;
    }

    /**
     * Each holder listens for clicks on its whole row and acts on the position stored at its last
     * bind.
     */
    private class NavigationMenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private int position;

        private TextView titleView;

        private NavigationMenuViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.tv_nav_menu);
            itemView.setOnClickListener(this);
        }

        public void bind(int position) {
            // Stored because onClick has no other way to know which row was tapped; rebinding a
            // recycled holder overwrites it.
            this.position = position;

            switch (position) {
                case NavigationMenuTypes.TYPE_PROFILE:
                    titleView.setText(context.getString(R.string.nav_profile));
                    break;
                case NavigationMenuTypes.TYPE_LOGOUT:
                    titleView.setText(context.getString(R.string.nav_logout));
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            switch (position) {
                case NavigationMenuTypes.TYPE_PROFILE:
                    ActivityLauncher.openProfile(context);
                    break;
                case NavigationMenuTypes.TYPE_LOGOUT:
                    // The connection check runs before the download check, so an offline user sees
                    // the network message even while downloads are running.
                    if ( !NetworkUtils.isConnected(context)) {
                        TextDialog.TextDialogLauncher.showMessageRes(context, R.string.offline_logout_require_network);
                    } else {
                        // While hasDownloadingBooks reports true, logout is refused and an alert is
                        // shown instead.
                        if (BookshelfPrefs.hasDownloadingBooks(context)) {
                            SimpleDialog.SimpleDialogLauncher.showMessageRes(context, R.string.alert_logout_while_downloading);
                        } else {
                            ActivityLauncher.openLogout(context);
                        }
                    }

                    break;
            }
        }
    }
}
