/*
 * Adds a decorative image on top of itself each time it attaches to a window. The centered flag
 * picks the background, the image drawable, the clipping mode and where the image goes. The
 * constructor stores the image's size bounds from dimension resources. The image size comes from
 * this view's own layout params, so they must be set before attach. In corner mode, clipping is
 * turned off on this view and its parent, so an image pinned near the bottom-right edge can draw
 * past the bounds.
 */
package com.taldaro.viewer.blur;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taldaro.util.MathUtils;
import com.taldaro.viewer.config.R;

public class BlurLayout extends FrameLayout {
	/**
	 * Both bounds are static, so every new instance overwrites them for all instances.
	 */
	private static int minMascotWidth;
	private static int maxMascotWidth;
	private boolean centered;
	private ImageView mascotView;

	public BlurLayout(Context context, boolean centered) {
		super(context);
		minMascotWidth = (int)getResources().getDimension(R.dimen.blur_mascot_min_size);
		maxMascotWidth = (int)getResources().getDimension(R.dimen.blur_mascot_max_size);
		this.centered = centered;
	}

	private ImageView getMascotView() {
		ImageView imageView = new ImageView(getContext());

		int mascotWidth = getMascotWidth();
		// The image height is always half its width.
		FrameLayout.LayoutParams params = new LayoutParams(mascotWidth, mascotWidth / 2);
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		params.gravity = centered ? Gravity.CENTER : (Gravity.LEFT | Gravity.TOP);
		if (!centered) {
			// Margins are only set when the layout params have a positive width; otherwise the
			// image stays at the top-left corner. Example: width 300, height 200, image width 100
			// gives topMargin 200 - 33 = 167 and leftMargin 300 - 40 = 260, so the 100x50 image
			// reaches 60 px past the right edge and 17 px past the bottom.
			if (layoutParams != null && layoutParams.width > 0) {
				params.topMargin = getLayoutParams().height - mascotWidth / 3;
				params.leftMargin = getLayoutParams().width - (2 * mascotWidth) / 5;
			}
		}
		imageView.setImageResource(centered ? R.drawable.blur_mascot_center : R.drawable.blur_mascot_corner);
		imageView.setLayoutParams(params);
		return imageView;
	}

	private int getMascotWidth() {
		// Uses the raw layout-param values. MATCH_PARENT and WRAP_CONTENT are negative constants,
		// so they make this half negative before it reaches MathUtils.clamp with the two resource
		// sizes.
		int availableSpace = Math.min(getLayoutParams().width, getLayoutParams().height);
		return MathUtils.clamp(minMascotWidth, availableSpace / 2, maxMascotWidth);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setBackgroundResource(centered ? R.drawable.blur_background_center : R.drawable.blur_background_corner);
		// Clipping is off in corner mode so the overhanging image stays visible.
		setClipChildren(centered);
		setClipToPadding(centered);
		ViewParent parent = getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup)parent).setClipChildren(centered);
			((ViewGroup)parent).setClipToPadding(centered);
		}
		// Added on attach, because the mascot size depends on layout params, which are in place by
		// then. The one an earlier attach added is replaced.
		removeView(mascotView);
		mascotView = getMascotView();
		addView(mascotView);
	}
}
