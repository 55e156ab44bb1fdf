/*
 * Collects a short text entry, with emoji from a lazily inflated emotion panel and optionally one
 * picture, and hands it back to the calling activity as a Result. The caller passes a Param extra
 * that sets the hint, the number shown in mSize and whether the picture controls appear. A picture
 * chosen through GetPicFragment comes back in onActivityResult; set() scales it, stores it under
 * an MD5-derived key kept in mPics, and previews it. The action bar item runs commit(), which
 * validates the text and either returns at once or first uploads the picture and returns from the
 * upload callback.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.ResizeLayout;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.CustomeTW;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.emotion.Emoji;
import cn.melraro.nb.emotion.EmotionPanel;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.OnEmotionPanelItemClickListener;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.http.RestClient;
import com.qiniu.auth.JSONObjectRet;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.image.SmartImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_editnick)
public class EditNickActivity extends BaseActivity implements
		View.OnClickListener {

    private static final String TAG = EditNickActivity.class.getSimpleName();
	public static String PARAM = "param";
	public static String RESULT = "param";
	private InputMethodManager mInputManager;
	private EmotionProvider mEmojiResProvider;
	private EmotionPanel mEmotionPanel;
	private Param mParam;

	@InjectView(R.id.aboutinput)
	LinearLayout mInputPanel;
	@InjectView(R.id.et_mblog)
	EditText mEditText;

	@InjectView(R.id.ib_add)
	ImageButton mTakePic;
	@InjectView(R.id.imageView2)
	SmartImageView mPreview;

	@InjectView(R.id.ib_face_keyboard)
	ImageButton mSmile;
	
	@InjectView(R.id.textView1)
	TextView mTips;
	
	@InjectView(R.id.placeholder)
	TextView mSize;

	@InjectView(R.id.stub_emotion_panel)
	ViewStub mViewStub;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThumbnailWidth = getResources().getDisplayMetrics().widthPixels;
		mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mEmojiResProvider = EmotionProvider.getInstance(getApplicationContext());
		// Param is optional; without it the hint, mSize text and picture controls keep whatever
		// the layout gives them.
		Serializable e = getIntent().getSerializableExtra(PARAM);
		
		if (e != null && e instanceof Param) {
			mParam = (Param) e;
			if (!TextUtils.isEmpty(mParam.hint))
			    mEditText.setHint(mParam.hint);
			// A size of -1, the Param default, leaves mSize with its layout text.
			if (mParam.size!=-1)
				mSize.setText(String.valueOf(mParam.size));
			if (mParam.needpic)
			{
		        mPreview.setVisibility(View.VISIBLE);
		        mTakePic.setVisibility(View.VISIBLE);
			}
			else
			{
		        mPreview.setVisibility(View.GONE);
		        mTakePic.setVisibility(View.INVISIBLE);
			}

		}
		
		uiLogic();
		
		// The watcher gets the same limit of 16 that commit() enforces, along with the tips view.
		mEditText.addTextChangedListener(new CustomeTW(mEditText, mTips,
				this,16));
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id R.id.tk__right is what onOptionsItemSelected matches to run commit().
		menu.add(Menu.NONE, R.id.tk__right, Menu.NONE, "继续").setShowAsAction(
		// 出现在actionbar中
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						// 显示文字
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The keyboard is hidden before committing. commit() checks the entry and returns the
		// result.
		if (itemId == R.id.tk__right) {
			mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			// Exceptions from commit() are only logged, so such a failure leaves the activity open
			// with no result set.
			try {
				commit();
			} catch (Exception e) {
				Trace.logE(TAG, "commit failed: " + e);
			}
		}
		return super.onOptionsItemSelected(item);
	}


    @Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * These message codes drive mHandler; show_input only hides the emotion panel, the keyboard
	 * itself is shown by the InputMethodManager call.
	 */
	private static final int show_emotion_panel = 100;
	private static final int show_input = 0;

	

	@Override
	public void onClick(View v) {
		if (v == mEditText) {
			mHandler.sendEmptyMessage(show_input);
		} else if (v == mSmile) {
			// The panel is inflated from its ViewStub on the first smiley tap only; later taps
			// reuse the stored mEmotionPanel.
			if (mEmotionPanel == null) {
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel
						.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}
			// Panel and keyboard toggle against each other: the keyboard call happens at once,
			// while the panel change arrives through mHandler 100 ms later.
			if (mEmotionPanel.getVisibility() == View.GONE) {
				mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
				mInputManager.hideSoftInputFromWindow(
						mEditText.getWindowToken(), 0);
			} else {
				mHandler.sendEmptyMessageDelayed(show_input, 100);
				mInputManager.showSoftInput(mEditText, 0);
			}

		} else if (v == mTakePic) {
			Bundle bundle = new Bundle();
			// The need_crop flag is handed to the picker fragment; the camera case is later read
			// back in onActivityResult from GetPicFragment.imageUri.
			bundle.putBoolean("need_crop", true);
			GetPicFragment mGetDialogFragment = GetPicFragment
					.create(bundle);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");
		}
	}

	/**
	 * set() and upload() clear mPics before adding one key, so the first entry is the current
	 * picture; null means no picture.
	 */
	private String getImg() {
		return mPics.size() > 0 ? mPics.get(0) : null;
	}

	
	public void commit() throws Exception {
		String imgKey = getImg();
		// Validation runs on the converted text rather than the raw editor text, so emoji are
		// counted in their converted form.
		String txt = EmotionProvider.convertCustomFormatToMsg(
				mEditText.getText().toString(), getApplicationContext());
	    // With neither text nor picture the editor shakes and nothing is returned.
	    if (TextUtils.isEmpty(imgKey) && TextUtils.isEmpty(txt))
	    {
			Animation shake=AnimationUtils.loadAnimation(this, R.anim.shake);
			mEditText.startAnimation(shake);
	    }
	    else
	    {
	    	// The limit is inclusive: 16 characters pass, 17 show the too-long toast and keep the
	    	// activity open.
	    	if (txt.length()>16)
	    	{
				Toast.makeText(getApplicationContext(), "昵称过长：（", Toast.LENGTH_LONG)
				.show();

	    	}
	    	else
	    	{
		    	String imageKey=getImg();
				// With a picture, the result is sent only from upload()'s success callback;
				// without one it is returned right away with imgKey left null.
				if (!TextUtils.isEmpty(imageKey))
					upload(imageKey);
				else
				{
					Intent data = new Intent();
	                Result result=new Result();
					result.str = txt;
					data.putExtra(RESULT, result);
					setResult(RESULT_OK, data);
					finish();
				}

	    	}
	    }
	}


	private void upload(String imgKey)
	{
		// The local file is the large copy that set() moved to the key's path.
		String localPath = QFile.getPathByKey(imgKey, true);
		RestClient.uploadFile(getApplicationContext(), localPath, new JSONObjectRet() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				Trace.sysout(obj.toString());
			    // The server's key replaces the local MD5 key in mPics, and the text is read again
			    // from the editor here, so edits made during the upload are included.
			    String key=obj.optString("key");	
			    mPics.clear();
			    mPics.add(key);
		        String txt = EmotionProvider.convertCustomFormatToMsg(
						mEditText.getText().toString(), getApplicationContext());
		        Intent data = new Intent();
		        Result result = new Result();
		        result.str = txt;
		        result.imgKey = key;
		        data.putExtra(RESULT, result);
		        setResult(RESULT_OK, data);
		        finish();
			}
			
			@Override
			public void onFailure(Exception ex) {
				
			}
		});

	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the preview gets the menu_2 context menu; it is registered for one in uiLogic().
		if (v == mPreview)
		{
	        getMenuInflater().inflate(R.layout.menu_2, menu);

		}
	    super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		if (item.getItemId()==R.id.del)
		{
			// Deleting empties mPics, so a later commit() takes the text-only path.
			mPics.clear();
	        mPreview.setVisibility(View.GONE);

		}
	 	return super.onContextItemSelected(item);
	}
	
	
	private void uiLogic() {
		registerForContextMenu(mPreview);
		// listener
		mSmile.setOnClickListener(this);
		mTakePic.setOnClickListener(this);
		mSmile.setOnClickListener(this);
		mSize.setOnClickListener(this);
		// A shrinking layout height, as when the keyboard opens, hides the emotion panel; a
		// growing height only posts MSG_DIMESS_INPUT, which mHandler just logs.
		ResizeLayout rl=(ResizeLayout) findViewById(R.id.resizeLayout);
		rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				if (oldh>h) {
					mHandler.sendEmptyMessage(show_input);
				} else if (oldh<h) {
					mHandler.sendEmptyMessage(MSG_DIMESS_INPUT);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			Trace.logE(TAG, "requestCode = " + requestCode);
			Trace.logE(TAG, "resultCode = " + resultCode);
			Trace.logE(TAG, "data = " + data);
		} else {

			Trace.logV(TAG, "data = " + data);
			switch (requestCode) {
			// Code 1 is the camera case: the photo Uri is read from the static
			// GetPicFragment.imageUri, not from data.
			case 1:// 如果是直接从相机获取
				if (GetPicFragment.imageUri != null) {
					Uri uri = GetPicFragment.imageUri;
					this.set(uri);
				}

				break;
			// Code 5 takes the gallery Uri from the returned intent; any other code is ignored.
			case 5:// 用户从图库选择图片后会返回所选图片的Uri
				if (data != null) {
					Uri uri;
					uri = data.getData();
					this.set(uri);
				}

				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Set to the screen width in onCreate and used as the thumbnail width in set().
	 */
	private int mThumbnailWidth=0;
    private void set(Uri uri) {
    	// Replaces any earlier picture: the list is cleared, then exactly one key is added below.
    	mPics.clear();
        // The camera copy is named from the current time to the minute plus .jpg, under
        // QFile.getCameraDir().
        CharSequence mSecondText = DateFormat.format("yyyy_MM_dd_kk_mm",System.currentTimeMillis()).toString();
        String pic = new StringBuilder().append(mSecondText).append(".jpg").toString(); 
    	String dir=QFile.getCameraDir();
    	String localPath=new StringBuilder().append(dir).append(pic).toString();
    	QFile.saveBitmap(this.getApplicationContext(), uri, localPath);
    	// The cache name is the MD5 of the package name, which does not change, so each call
    	// overwrites the same temp file before it is moved.
    	String cachPath=new StringBuilder().append(QFile.getCacheTemp()).append(Tools.MD5.toMd5(getPackageName().getBytes())).toString();
    	// The 640 by 640 version is what gets hashed into the key, stored at the key's large path
    	// and later uploaded.
    	QFile.saveBitmapForBig(getApplicationContext(), localPath, cachPath,640,640);
    	String key=RestClient.getMd5(getApplicationContext(), cachPath);
    	this.mPics.add(key);
    	String bigPath=QFile.getPathByKey(key, true);
    	QFile.moveFile(cachPath, bigPath);
    	// The small copy at the key's thumbnail path is scaled to mThumbnailWidth and is what the
    	// preview shows.
    	String smallPath=QFile.getPathByKey(key, false);
    	QFile.saveThumbnail(getApplicationContext(), bigPath, smallPath,mThumbnailWidth);
     	Bitmap bm=BitmapUtlis.load(getApplicationContext(), smallPath, null);
        mPreview.setImageBitmap(bm);
       
        // The preview keeps the bitmap's aspect ratio at its current width: for a width of 720 and
        // a 640 by 480 bitmap, h = 720*480/640 = 540.
        int w=mPreview.getWidth();
        int h=w*bm.getHeight()/bm.getWidth();
        ViewGroup.LayoutParams lp=mPreview.getLayoutParams();
        lp.height=h;
        lp.width=w;
        mPreview.setLayoutParams(lp);
        mPreview.setVisibility(View.VISIBLE);

    }
    
    private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {

		@Override
		public void onEmotionPanelItemClick(Emoji emoji, View view) {
			// Unless handleDel returns true, the emoji's custom format is converted to styled text
			// and appended at the end of the editor text, not at the cursor.
			if (!handleDel(emoji, mEditText)) {
				SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(
						emoji.getCustomFormat(), getApplicationContext());
	
				mEditText.append(ssb);
			}
		}
	};

	protected static final int MSG_DIMESS_INPUT = 10;
	/**
	 * Created in a field initializer on the main thread, so the delayed messages posted from
	 * onClick and the resize listener are handled there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case show_emotion_panel:
				// 显示表情面板
				Trace.sysout("MSG_PANEL_STATE_CHANGE");
				if (mEmotionPanel != null) {
					
					mEmotionPanel.setVisibility(View.VISIBLE);
				}

				break;
			case show_input:
				// 显示输入法
				Trace.sysout("MSG_SHOW_INPUT");
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.GONE);
				}
				break;
			case MSG_DIMESS_INPUT:
				Trace.sysout("MSG_DIMESS_INPUT");
				break;
			}
		}

	};
	public List<String> mPics=new ArrayList<String>();
	

	private Api.skillAdd mApi;
	protected static final int _0x01 = 1000;
	private String mUrl = "/qinqin/skillAdd";

	/**
	 * Caller options: size -1 means no number is shown, an empty hint keeps the layout hint, and
	 * needpic defaults to true.
	 */
	public static class Param implements Serializable {
		public int size=-1;
		public String hint;
		public boolean needpic=true;
	}
	
	/**
	 * imgKey is filled only when a picture was uploaded.
	 */
	public static class Result implements Serializable {
		public String str;
		public String imgKey;
	}



}
