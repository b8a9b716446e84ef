/*
 * Shows the signed-in user's profile image and name at the top of the navigation drawer.
 * onFinishInflate looks up the views, loads the stored user and binds it. While the view is
 * attached to a window it is registered on the event bus, so profile-image delete and update
 * events replace the picture without reloading the user.
 */
package com.zalrolix.bookshelf.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import com.taldaro.event.EventBus;
import com.taldaro.zalrolix.R;
import com.taldaro.wrapper.Baskia;
import com.zalrolix.rest.delivery.AuthDTO;
import com.zalrolix.rest.response.dao.User;
import com.zalrolix.view.ProfileView;

public class NavigationHeader extends LinearLayout implements View.OnClickListener{

    private Context context;

    private ProfileView profileImage;
    private TextView nameView;
    private TextView emailView;

    private User user;

    public NavigationHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Relies on onFinishInflate having set user and the views first.
     */
    private void bindUser(){
        Baskia.loadImage(context, profileImage, user.profile_img, R.drawable.profile_placeholder);
        nameView.setText(user.name);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration is paired with the unregister in onDetachedFromWindow, so the bus stops
        // delivering events once the view leaves the window.
        EventBus.register(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        EventBus.unregister(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        profileImage = (ProfileView)findViewById(R.id.iv_nav_image);
        nameView = (TextView)findViewById(R.id.tv_nav_header_name);
        emailView = (TextView)findViewById(R.id.tv_nav_header_email);

        profileImage.setOnClickListener(this);
        nameView.setOnClickListener(this);
        emailView.setOnClickListener(this);

        findViewById(R.id.layout_nav_header).setOnClickListener(this);

        user = User.get(context);
        bindUser();
    }

    @Subscribe
    public void onProfileImageDeleted(AuthDTO.ProfileImageDeleted response) {
        // Only a successful delete resets the image to the placeholder; a failure leaves the
        // current picture.
        if (response.success) {
            profileImage.setImageResource(R.drawable.profile_placeholder);
        }
    }

    @Subscribe
    public void onProfileImageUpdated(AuthDTO.ProfileImageUpdated response) {
        if (response.success) {
            // The new image URL comes from the event, and the stored user is not updated here, so
            // user.profile_img keeps its earlier value.
            Baskia.loadImage(context, profileImage, response.response.profile_url, R.drawable.profile_placeholder);
        }
    }
}
