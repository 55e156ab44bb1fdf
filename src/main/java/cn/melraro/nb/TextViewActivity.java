/*
 * Shows the text passed in the intent extra named by PARAM, with custom emotion markup converted
 * into styled text by EmotionProvider. A tap anywhere on the root view closes the screen.
 */
package cn.melraro.nb;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import cn.melraro.nb.emotion.EmotionProvider;

import roboguice.inject.InjectView;

// 查看文本内容
public class TextViewActivity extends BaseActivity implements View.OnClickListener {
	public static final String PARAM = "text";
	@InjectView(R.id.text_root)
	View mRoot;
	@InjectView(R.id.text_content)
	TextView mText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_textview);
		String text = getIntent().getStringExtra(PARAM);
		SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(text, this);
		mText.setText(ssb);
		mRoot.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if(v.equals(mRoot)){
			this.finish();
			// Called right after finish so that the closing transition uses the fade animations
			// instead of the default one.
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

}
