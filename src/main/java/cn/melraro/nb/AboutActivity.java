/*
 * Shows an about screen. Roboguice injects the layout and two views, then onCreate writes the app
 * version into the text view and scales the image to the screen width through Tools.ui. Any
 * exception in that step is swallowed, so the views keep their layout defaults.
 */
package cn.melraro.nb;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melraro.lib.utlis.Tools;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_about)
public class AboutActivity extends BaseActivity {
	@InjectView(R.id.imageView1) ImageView mImg;
	@InjectView(R.id.textView1)  TextView mVersion;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			mVersion.setText("版本号："+Tools.os.GetAppVersion(this));
			Tools.ui.fitViewByWidth(getApplicationContext(), mImg, 222, 219, 640);
		} catch (Exception e) {
		}
	}
}
