/*
 * Developer test screen. onCreate logs each contact that has a phone number, wires the buttons,
 * labels several with the class they open, renders a sample emotion string into mtv1, and resolves
 * an XMPP domain on a background task into mAddress. onClick mostly starts the activity named on
 * the button; the web-view button opens WebViewActivity with the typed link plus client and token
 * parameters. The testhtml methods, the ig image getter and MyURLSpan each build clickable,
 * emoticon- or image-bearing text from tagged strings. The status-bar helpers share
 * NOTIFICATION_ID_ICON, so one removes what the other posts.
 */
package cn.melraro.nb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.manager.WXManager;

import java.io.InputStream;
import java.util.List;

import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.DNSResolver;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smack.util.dns.SRVRecord;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.test)
public class TestActivity extends BaseActivity implements OnClickListener {
	@InjectView(R.id.textView2)
	TextView mAddress;
	@InjectView(R.id.button1)
	Button mb1;
	@InjectView(R.id.button2)
	Button mb2;
	@InjectView(R.id.button3)
	Button mb3;
	@InjectView(R.id.button4)
	Button mb4;
	@InjectView(R.id.button5)
	Button mb5;
	@InjectView(R.id.button6)
	Button mb6;
	@InjectView(R.id.button7)
	Button mb7;
	@InjectView(R.id.button8)
	Button mb8;
	@InjectView(R.id.button9)
	Button mb9;
	@InjectView(R.id.button10)
	Button mb10;
	@InjectView(R.id.button11)
	Button mb11;
	@InjectView(R.id.button12)
	Button mb12;
	@InjectView(R.id.button13)
	Button mb13;
	@InjectView(R.id.button14)
	Button mGoWebView;
	@InjectView(R.id.editText1)
	EditText mLink;
	@InjectView(R.id.button15)
	Button mLogin;
	@InjectView(R.id.textView1)
	TextView mtv1;
	@InjectView(R.id.button16)
	Button mb16;

	/**
	 * The column order here fixes the index constants below: display name 0, number 1, photo id 2,
	 * contact id 3.
	 */
	private static final String[] PHONES_PROJECTION = new String[] {
			Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID };

	/** 联系人显示名称 **/
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;

	/** 电话号码 **/
	private static final int PHONES_NUMBER_INDEX = 1;

	/** 头像ID **/
	private static final int PHONES_PHOTO_ID_INDEX = 2;

	/** 联系人的ID **/
	private static final int PHONES_CONTACT_ID_INDEX = 3;

	private AssetManager assetsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Trace.sysout("你好( ⊙o⊙ )");

		/** 得到手机通讯录联系人信息 **/
		ContentResolver resolver = getContentResolver();
		// A null selection and sort order ask for every phone row; a null cursor simply skips the
		// loop.
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,
				PHONES_PROJECTION, null, null, null);
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {

				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
				// Rows without a number are skipped before the name is read.
				if (TextUtils.isEmpty(phoneNumber))
					continue;
				String contactName = phoneCursor
						.getString(PHONES_DISPLAY_NAME_INDEX);
				Trace.sysout(contactName);
				Trace.sysout(phoneNumber);
			}

			phoneCursor.close();
		}
		System.out.println("测试");
		assetsManager = getAssets();
		mb1.setOnClickListener(this);
		mb2.setOnClickListener(this);
		mb3.setOnClickListener(this);
		mb4.setOnClickListener(this);
		mb5.setOnClickListener(this);
		mb6.setOnClickListener(this);
		mb7.setOnClickListener(this);
		mb8.setOnClickListener(this);
		mb9.setOnClickListener(this);
		mb10.setOnClickListener(this);
		mb11.setOnClickListener(this);
		mb12.setOnClickListener(this);
		mb13.setOnClickListener(this);
		mb16.setOnClickListener(this);
		mGoWebView.setText("测试浏览器页面");
		mGoWebView.setOnClickListener(this);
		mLogin.setOnClickListener(this);
		// Each label is the fully qualified name of the class that onClick opens for that button.
		mb13.setText(CoverActivity.class.getName());
		mb12.setText(ChatUiActivity.class.getName());
		mb3.setText(MyRequestActivity.class.getName());
		mb8.setText(EditProfileActivity.class.getName());
		mb9.setText(SysActivity.class.getName());
		mb10.setText(InputActivity.class.getName());
		mb11.setText(SbhelpActivity.class.getName());
		// Needed so the link spans set on mtv1 respond to taps.
		mtv1.setMovementMethod(LinkMovementMethod.getInstance());

		testhtml3();

		new DNSResolver() {
			@Override
			public List<SRVRecord> lookupSRVRecords(String name)
					throws Exception {
				return null;
			}
		};

		// The DNS lookup runs in doInBackground off the main thread, and onPostExecute writes the
		// joined result to mAddress on the main thread.
		AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

			protected String doInBackground(String... params) {
				StringBuilder sb = new StringBuilder();
				try {
					List<HostAddress> hostAddresses = DNSUtil
							.resolveXMPPDomain("xmpp.chat-service.example");
					// One host address per line. If resolution throws, whatever was appended so
					// far, possibly nothing, is returned.
					for (int i = 0; i < hostAddresses.size(); i++) {
						HostAddress hostAddress = hostAddresses.get(i);
						sb.append(hostAddress.toString()).append("\n");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				return sb.toString();
			}

			protected void onPostExecute(String result) {
				mAddress.setText(result);
			}
		};
		task.execute("");

	}
	
	public void test1() throws Exception {
	}
	
	/**
	 * Parses the HTML only to collect its link spans. It then copies each one onto the text
	 * EmotionProvider builds from the same raw source at size 45, using the start and end offsets
	 * taken from the parsed text.
	 */
	private void testhtml(){
		String source = "我[微笑]这是聊<a href='http://www.baidu.com'>链接1</a>天测试[微笑]表情<a href='http://www.baidu.com'>链接2</a>各种文本结构逻辑";
		TextView tv = new TextView(this);
		tv.setText(Html.fromHtml(source)); // Note: this sets the source of the text!
		CharSequence text = tv.getText();
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		if (text instanceof Spannable) {
			
			Spannable s = (Spannable) tv.getText(); // Note: this gets the text
			// that got converted above

			// So you can now use s.getSpans to extract the URLs...
			URLSpan[] urlSpans = s.getSpans(0, source.length(), URLSpan.class);

			// and now spans is a list of all the elements in the HTML that were
			// <a> tags. You can iterate through the array and copy them onto
			// the emotion text:

			SpannableStringBuilder spannable = EmotionProvider.convetCustomFormatToHtml(source, getApplicationContext(), 45);
			for (int i = 0; i < urlSpans.length; i++) {

				URLSpan urlSpan = urlSpans[i];
				int spanStart = s.getSpanStart(urlSpan);
				int spanStop = s.getSpanEnd(urlSpan);
				spannable.setSpan(urlSpan, spanStart, spanStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			}
			
			mtv1.setText(spannable);
		}
	}
	
	/**
	 * Leaves all tag and emoticon handling to EmotionProvider.toHtml and shows the result in mtv1.
	 */
	private void testhtml3(){
		String source = "嘿嘿嘿[微笑]哈哈[微笑]这是聊<a href='http://www.baidu.com'>链[尴尬]接1</a>天测试[敲打]表情<a href='http://www.baidu.com'>链接2</a>各种文本结构逻辑";
		Spanned spanned = EmotionProvider.toHtml(source, getApplicationContext());
		mtv1.setText(spanned);
	}
	
	/**
	 * Image tags are resolved through ig against the assets folder. Each link then also gets a
	 * MyURLSpan over the same range, so tapping it shows the URL in a toast.
	 */
	private void testhtml2(){
		String source = "我<img src='cemoji/1002844.png'/>哈哈<img src='cemoji/699431.png'/>这是聊<a href='http://www.baidu.com'>链<img src='cemoji/1002844.png'/>接1</a>天测试<img src='cemoji/699431.png'/>表情<a href='http://www.baidu.com'>链接2</a>各种文本结构逻辑";
		Spanned span=Html.fromHtml(source, ig, null);

		URLSpan[] urls=span.getSpans(0, source.length(), URLSpan.class);

		for (int i = 0; i < urls.length; i++) {
			URLSpan url=urls[i];
			MyURLSpan span2= new MyURLSpan(url.getURL());

			int start=span.getSpanStart(url);
			int end=span.getSpanEnd(url);
			((Spannable)span).setSpan(span2, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		mtv1.setText(span);
	}
	
	/**
	 * Opens srcName as an asset path and fixes the drawable's bounds to 60x60; on any failure it
	 * prints the error and returns null.
	 */
	Html.ImageGetter ig = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String srcName) {
			try {
				Drawable drawable=null;
				InputStream is =assetsManager.open(srcName);
				drawable=Drawable.createFromStream (is, srcName);
				drawable.setBounds //固定显示为 60x60
				(0,0,60,60);
				return drawable;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	};

	/**
	 * Click span that shows its URL in a toast and makes the tapped widget's background
	 * transparent instead of following the link.
	 */
	private class MyURLSpan extends ClickableSpan {

		private String mUrl;
		public MyURLSpan(String url) {
			mUrl = url;
		}

		@Override
		public void onClick(View widget) {
			Toast.makeText(getApplicationContext(),mUrl,Toast.LENGTH_LONG).show();
			widget.setBackgroundColor(Color.parseColor("#00000000"));
		}
	}


	/**
	 * Shared by the add and delete helpers, so a later add replaces the earlier icon and delete
	 * removes it.
	 */
	private static final int NOTIFICATION_ID_ICON = 0x00;

	private void addIconToStatusbar(int resId) {

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The flags make the notification ongoing and stop it being cleared by the user. Tapping
		// it relaunches this activity with the intent it was started with.
		Notification n = new Notification();
		n.icon = resId;
		n.flags |= Notification.FLAG_NO_CLEAR; // 不能删除
		n.flags |= Notification.FLAG_ONGOING_EVENT; // 正在进行
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				getIntent(), 0);
		n.contentIntent = contentIntent;
		n.setLatestEventInfo(this, "哈哈", "10M/30M", contentIntent);
		nm.notify(NOTIFICATION_ID_ICON, n);
	}

	private void deleteIconToStatusbar() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID_ICON);
	}

	@Override
	public void onClick(View v) {
		if (v == mb16) {
			addIconToStatusbar(R.drawable.ic_home);

		} else if (v == mLogin) {
			// The static flag is set before WelcomeActivity starts, and this screen finishes so it
			// doesn't stay on the back stack.
			WelcomeActivity.I_AM_TESTING_MY_DEVELOPING_ACTIVITY = false;
			Intent intent = new Intent();
			intent.setClass(this, WelcomeActivity.class);
			startActivity(intent);
			finish();
		} else if (v == mGoWebView) {
			Intent intent = new Intent();
			intent.setClass(this, WebViewActivity.class);
			// The typed link gets fromClient=1 and the real access token appended; the trace line
			// logs the mall URL with the token masked.
			intent.putExtra("url", mLink.getText().toString()+"?fromClient=1&access_token="
					+ Config.getAccessToken(this));
			Trace.sysout(Config.MALL_URL+"?fromClient=1&access_token=***");
			intent.putExtra("title", "测试");
			startActivity(intent);
		} else if (v == mb13) {
			Intent tent = new Intent();
			tent.setClass(this, CoverActivity.class);
			startActivity(tent);
		} else if (v == mb12) {
			Intent tent = new Intent();
			tent.setClass(this, ChatUiActivity.class);
			startActivity(tent);
		} else if (v == mb11) {
			Intent tent = new Intent();
			tent.setClass(this, SbhelpActivity.class);
			startActivity(tent);
		} else if (v == mb10) {
			Intent tent = new Intent();
			tent.setClass(this, InputActivity.class);
			startActivity(tent);
		} else if (v == mb1) {
		} else if (v == mb2) {
			Intent tent = new Intent();
			// startActivity runs only when the package manager resolves the intent, which avoids
			// ActivityNotFoundException.
			if (tent.resolveActivity(getPackageManager()) != null)
				startActivity(tent);
		} else if (v == mb3) {
			// Sex defaults to 0 without a user. Values 0 and 1 both open MyRequestActivity, and
			// any other value opens nothing.
			int i = 0;
			if (mUser != null) {
				i = mUser.getSex();
			}
			if (i == 0) {
				Intent tent = new Intent();
				tent.setClass(this, MyRequestActivity.class);
				startActivity(tent);
			} else if (i == 1) {
				Intent tent = new Intent();
				tent.setClass(this, MyRequestActivity.class);
				startActivity(tent);
			}

		} else if (v == mb4) {
			Intent tent = new Intent();
			if (tent.resolveActivity(getPackageManager()) != null)
				startActivity(tent);
		} else if (v == mb5) {
			// Only obtains the WXManager instance for this context.
			WXManager.getInstance(this);
		} else if (v == mb6) {
		} else if (v == mb7) {
		} else if (v == mb8) {
			Intent tent = new Intent();
			tent.setClass(this, EditProfileActivity.class);
			startActivity(tent);
		} else if (v == mb9) {
			Intent tent = new Intent();
			tent.setClass(this, SysActivity.class);
			startActivity(tent);
		}
	}
}
