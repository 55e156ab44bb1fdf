package cn.melraro.nb.imagechooser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Covers the picture grid while it loads (a spinner) or when there is nothing to show (a message).
 */
public class LoadingLayout extends LinearLayout {

	private ProgressBar mProgressBar;
	private TextView mTextView;

	public LoadingLayout(Context context) {
		super(context);
		init(context);
	}

	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		mProgressBar = new ProgressBar(context);
		addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mTextView = new TextView(context);
		mTextView.setTextColor(0xFF999999);
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		mTextView.setGravity(Gravity.CENTER);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = (int) (10 * getResources().getDisplayMetrics().density);
		addView(mTextView, lp);
		setVisibility(View.GONE);
	}

	/**
	 * true shows the spinner with 正在加载..., false hides the layout.
	 */
	public void showLoading(boolean show) {
		if (show) {
			mProgressBar.setVisibility(View.VISIBLE);
			mTextView.setText("正在加载...");
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
		}
	}

	public void showEmpty(String msg) {
		showMessage(msg);
	}

	public void showFailed(String msg) {
		showMessage(msg);
	}

	private void showMessage(String msg) {
		mProgressBar.setVisibility(View.GONE);
		mTextView.setText(msg);
		setVisibility(View.VISIBLE);
	}
}
