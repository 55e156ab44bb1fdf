package cn.melraro.nb;

import android.os.Bundle;
import android.text.TextUtils;

import org.apache.cordova.CordovaActivity;

/**
 * Web pages of the app in Cordova (plug-in GotoVC, see res/xml/config.xml). The "link" extra is a
 * full URL, or a "#..." route of the start page.
 */
public class PhoneGapActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		String link = getIntent().getStringExtra("link");
		if (TextUtils.isEmpty(link)) {
			loadUrl(launchUrl);
		} else {
			loadUrl(link.startsWith("#") ? launchUrl + link : link);
		}
	}
}
