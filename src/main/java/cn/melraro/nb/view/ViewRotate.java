/*
 * Flips the view found under R.id.container in two animated halves when the owning view is
 * clicked. onClick starts a 300 ms accelerating rotation from 0 to 90 degrees, and its listener
 * posts SwapViews when that ends, which runs a 300 ms decelerating rotation from 270 to 360
 * degrees. Both halves take the pivot from bg's current size, so init must have looked up the
 * container before any click arrives.
 */
package cn.melraro.nb.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import cn.melraro.nb.R;

public class ViewRotate implements OnClickListener {
	private boolean mSide;
	private LinearLayout mInfoPanel1, mInfoPanel2;

	private View bg, convertView;

	public ViewRotate(Context context, View view, LayoutInflater mInflater) {
		this.convertView = view;
		this.mSide = true;

		AnimationUtils.loadAnimation(context, R.anim.my_alpha_action);
		init();
	}

	public void init() {
		bg = (ViewGroup) convertView.findViewById(R.id.container);
	}

	private void applyRotation(int position, float start, float end) {
		// Find the center of the container
		final float centerX = bg.getWidth() / 2.0f;
		final float centerY = bg.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3d rotation = new Rotate3d(start, end, centerX, centerY,
				270.0f, true);
		rotation.setDuration(300L);
		// The rotated pose is not kept after the first half ends; the second half takes over from
		// 270 degrees.
		rotation.setFillAfter(false);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView());

		
		bg.startAnimation(rotation);
	}

	private final class DisplayNextView implements Animation.AnimationListener {

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Posting queues the second half on the view's message queue, so it starts after this
			// callback returns.
			bg.post(new SwapViews());
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	@Override
	public void onClick(View v) {
		applyRotation(0, 0, 90);
	}

	private final class SwapViews implements Runnable {
		public SwapViews() {
		}

		public void run() {
			final float centerX = bg.getWidth() / 2.0f;
			final float centerY = bg.getHeight() / 2.0f;
			Rotate3d rotation;

			// 360 degrees is the same pose as 0, so the view ends facing front again.
			rotation = new Rotate3d(270, 360, centerX, centerY, 270.0f, false);

			rotation.setDuration(300);
			rotation.setFillAfter(false);
			rotation.setInterpolator(new DecelerateInterpolator());

			bg.startAnimation(rotation);
		}
	}

}
