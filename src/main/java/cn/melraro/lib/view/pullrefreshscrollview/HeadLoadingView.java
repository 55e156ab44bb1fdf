package cn.melraro.lib.view.pullrefreshscrollview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melraro.nb.R;

/**
 * The pull-to-refresh header of PullRefreshScrollView. Only its bottom part shows: its visible
 * height follows the pull and is animated back when released or when the refresh is over.
 */
public class HeadLoadingView extends FrameLayout implements ILoadingLayout {

	private final View mContent;
	private final ImageView mArrow;
	private final View mProgress;
	private final TextView mOpeText;
	private final TextView mOpeTime;
	private final Animation mRotateUp;
	private final Animation mRotateDown;
	private boolean mReady = false;
	private ValueAnimator mAnimator;

	public HeadLoadingView(Context context) {
		super(context);
		mContent = LayoutInflater.from(context).inflate(R.layout.lib_pullrefresh_header, this, false);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.Gravity.BOTTOM);
		addView(mContent, lp);
		mArrow = (ImageView) mContent.findViewById(R.id.lib_pullrefresh_header_arrow);
		mProgress = mContent.findViewById(R.id.lib_pullrefresh_header_progress);
		mOpeText = (TextView) mContent.findViewById(R.id.lib_pullrefresh_header_ope);
		mOpeTime = (TextView) mContent.findViewById(R.id.lib_pullrefresh_header_time);

		mRotateUp = new RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateUp.setDuration(180);
		mRotateUp.setFillAfter(true);
		mRotateDown = new RotateAnimation(-180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateDown.setDuration(180);
		mRotateDown.setFillAfter(true);
	}

	/**
	 * The height the content needs; pulling past it releases to refresh.
	 */
	public int getContentHeight() {
		int widthSpec = getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mContent.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return mContent.getMeasuredHeight();
	}

	public int getVisibleHeight() {
		ViewGroup.LayoutParams lp = getLayoutParams();
		return lp == null || lp.height < 0 ? 0 : lp.height;
	}

	public void setVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp == null) return;
		lp.height = Math.max(0, height);
		setLayoutParams(lp);
	}

	/**
	 * Animates the visible height to height, then tells the listener (may be null).
	 */
	public void animateTo(int height, final OnAnimationOverListener listener) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mAnimator = ValueAnimator.ofInt(getVisibleHeight(), height);
		mAnimator.setDuration(250);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setVisibleHeight((Integer) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean mCancelled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCancelled && listener != null) {
					listener.onOver();
				}
			}
		});
		mAnimator.start();
	}

	@Override
	public void setOpeTextColor(int color) {
		mOpeText.setTextColor(color);
		mOpeTime.setTextColor(color);
	}

	@Override
	public void setOpeText(String t) {
		mOpeText.setVisibility(View.VISIBLE);
		mOpeText.setText(t);
	}

	@Override
	public void setOpeTime(String t) {
		mOpeTime.setText("上次更新：" + t);
		mOpeTime.setVisibility(TextUtils.isEmpty(t) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void pullToRefresh() {
		mProgress.setVisibility(View.INVISIBLE);
		mArrow.setVisibility(View.VISIBLE);
		if (mReady) {
			mArrow.startAnimation(mRotateDown);
			mReady = false;
		}
		mOpeText.setText("下拉刷新");
	}

	@Override
	public void releaseToRefresh() {
		mProgress.setVisibility(View.INVISIBLE);
		mArrow.setVisibility(View.VISIBLE);
		if (!mReady) {
			mArrow.startAnimation(mRotateUp);
			mReady = true;
		}
		mOpeText.setText("松开刷新");
	}

	@Override
	public void refreshing() {
		mArrow.clearAnimation();
		mArrow.setVisibility(View.INVISIBLE);
		mProgress.setVisibility(View.VISIBLE);
		mReady = false;
		mOpeText.setText("正在刷新...");
	}

	@Override
	public void normal() {
		mArrow.clearAnimation();
		mArrow.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.INVISIBLE);
		mReady = false;
		mOpeText.setText("下拉刷新");
	}

	@Override
	public void noTxt() {
		mOpeText.setVisibility(View.GONE);
		mOpeTime.setVisibility(View.GONE);
	}
}
