package cn.melraro.lib.view.pullrefreshscrollview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melraro.nb.R;

/**
 * The load-more footer of PullRefreshScrollView: a hint ("查看更多" or what setOpeText gave) and a
 * progress bar while loading. noTxt() leaves it empty.
 */
public class FootLoadingView extends LinearLayout implements ILoadingLayout {

	private final View mProgress;
	private final TextView mOpeText;
	private final TextView mOpeTime;
	private String mText = "查看更多";
	private boolean mNoTxt = false;

	public FootLoadingView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		View content = LayoutInflater.from(context).inflate(R.layout.lib_pullrefresh_footer, this, false);
		addView(content);
		mProgress = content.findViewById(R.id.lib_pullrefresh_footer_progress);
		mOpeText = (TextView) content.findViewById(R.id.lib_pullrefresh_footer_ope);
		mOpeTime = (TextView) content.findViewById(R.id.lib_pullrefresh_footer_time);
	}

	@Override
	public void setOpeTextColor(int color) {
		mOpeText.setTextColor(color);
		mOpeTime.setTextColor(color);
	}

	@Override
	public void setOpeText(String t) {
		mText = t;
		mNoTxt = false;
		mOpeText.setVisibility(View.VISIBLE);
		mOpeText.setText(t);
	}

	@Override
	public void setOpeTime(String t) {
		mOpeTime.setText(t);
		mOpeTime.setVisibility(TextUtils.isEmpty(t) || mNoTxt ? View.GONE : View.VISIBLE);
	}

	@Override
	public void pullToRefresh() {
		normal();
	}

	@Override
	public void releaseToRefresh() {
		normal();
	}

	@Override
	public void refreshing() {
		mProgress.setVisibility(View.VISIBLE);
		if (!mNoTxt) {
			mOpeText.setText("正在加载...");
		}
	}

	@Override
	public void normal() {
		mProgress.setVisibility(View.GONE);
		if (!mNoTxt) {
			mOpeText.setText(mText);
		}
	}

	@Override
	public void noTxt() {
		mNoTxt = true;
		mOpeText.setVisibility(View.GONE);
		mOpeTime.setVisibility(View.GONE);
	}

	public boolean isNoTxt() {
		return mNoTxt;
	}
}
