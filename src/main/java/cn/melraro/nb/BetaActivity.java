/*
 * Shows a static notice screen with a fixed title, whose left button closes it and whose right
 * button is hidden, on top of the shared BaseActivity setup.
 */
package cn.melraro.nb;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import roboguice.inject.InjectView;

public class BetaActivity extends BaseActivity implements View.OnClickListener {
	@InjectView(R.id.left_button)
	View mLeft;
	@InjectView(R.id.right_button)
	View mRight;
	@InjectView(R.id.title)
	TextView mTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before the injected views are used.
		setContentView(R.layout.activity_beta);
		mLeft.setOnClickListener(this);
		mRight.setVisibility(View.GONE);
		
		mTitle.setText("亲爱的同学们");
	
	}
	@Override
	public void onClick(View v) {
		if (v == mLeft) {
			finish();
		}
	
	}
}
