/*
 * Shows one image full screen in a zoomable view, taking it from the first source available. An
 * extra holding the raw image bytes comes first; without it, a local file found for the image key
 * is used, and if that file does not exist, the image is downloaded through the image loader from
 * a URL built from the key and host. The bitmap on screen is kept in mBitmap so the title bar's
 * save button can insert it into the system image gallery. The progress bar shows while a
 * key-based load runs and hides when it ends in any way.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.TouchImageView;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.http.RestClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.actionbarsherlock.view.Menu;

import java.io.File;

import roboguice.inject.InjectView;

public class ImageViewActivity extends BaseActivity {
	/**
	 * Duration in milliseconds of the white-to-image fade in setImageBitmap.
	 */
	private static final int FADE_IN_TIME = 200;
	@InjectView(R.id.snoop)
	TouchImageView mImg;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	/**
	 * The image the save button inserts. It stays null during a download and when byte decoding
	 * fails.
	 */
	private Bitmap mBitmap;
	/**
	 * Loader options: placeholder images while loading and on an empty URI or a failure, memory
	 * and disk caching, orientation taken from EXIF data, and a 100 ms fade-in.
	 */
	DisplayImageOptions mOptionsForContent;
	public final static String PARAM = "test";
	public final static String KEY = "imgkey";
	public final static String HOST = "imghost";

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only message 0 is handled, and it hides the progress bar; any other what value is
			// ignored.
			switch (msg.what) {
			case 0:
				mProgress.setVisibility(View.GONE);
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageview);
		mOptionsForContent = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_chat_content_loadingpic)
				.showImageForEmptyUri(R.drawable.mini_avatar_shadow)
				.showImageOnFail(R.drawable.mini_avatar_shadow).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).displayer(new FadeInBitmapDisplayer(100, true, true, false)).build();
		Intent intent = getIntent();
		byte[] imageBytes = intent.getByteArrayExtra(PARAM);
		String key = intent.getStringExtra(KEY);
		String host = intent.getStringExtra(HOST);
		// When both bytes and a key are present, the bytes win. With neither, nothing is loaded.
		if (imageBytes == null) {
			if (!TextUtils.isEmpty(key)) {
				mProgress.setVisibility(View.VISIBLE);
				String thumpath = QFile.getPathByKey(key, true);
				File file = new File(thumpath);
				// Only this local-file branch makes a tap on the image close the screen.
				if (file.exists()) {
					mBitmap = QFile.getBitmapByPath(getApplicationContext(), thumpath);
					mImg.setImageBitmap(mBitmap);
					mImg.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});
					mProgress.setVisibility(View.GONE);
				} else {
					final String url = RestClient.getOriginationUrl(this, key, host);
					// mBitmap is set only on completion, so saving before the download finishes
					// passes a null bitmap.
					mImageLoader.displayImage(url, mImg, mOptionsForContent, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							mProgress.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							mProgress.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							mProgress.setVisibility(View.GONE);
							mBitmap = loadedImage;
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							mProgress.setVisibility(View.GONE);
						}
					});
				}
			}
		} else {
			// Logs the size in whole KiB by integer division, e.g. 5000 bytes logs "4".
			Trace.sysout(imageBytes.length / 1024 + "");
			Bitmap bitmap = Bytes2Bimap(imageBytes);
			mImg.setImageBitmap(bitmap);
			mBitmap = bitmap;
			// The 4× zoom limit is set only for images passed as bytes.
			mImg.setMaxZoom(4f);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setActionBarCustormView();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void setActionBarCustormView() {
		// Without a custom title-bar view, neither the back area nor the save button gets wired.
		View view = getSupportActionBar().getCustomView();
		if (view != null) {
			View left = view.findViewById(R.id.click_area);
			left.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			TextView tv = (TextView) view.findViewById(R.id.title_area_right);
			view.findViewById(R.id.right_panel).setVisibility(View.VISIBLE);
			tv.setText("保存");
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// insertImage returns a content URI string, or null on failure (then nothing is
					// scanned or shown). That string is what the toast shows.
					String picPath = MediaStore.Images.Media.insertImage(getContentResolver(), mBitmap, "myPhoto",
							"this is a Photo");
					if (picPath == null) {
						return;
					}
					// The content URI string returned by insertImage is passed to the media
					// scanner as the path to scan.
					MediaScannerConnection.scanFile(ImageViewActivity.this, new String[] { picPath }, null, null);
					Toast.makeText(getApplicationContext(), "图片保存在:" + picPath, 3).show();
				}
			});
			tv.setVisibility(View.VISIBLE);
			this.setActionBarCustomTitle("");
		}
	}

	/**
	 * Asks for confirmation before saving. "Yes" inserts mBitmap into the gallery, broadcasts
	 * ACTION_MEDIA_MOUNTED for the external storage root, and shows the returned URI.
	 */
	private void savetolocal() {

		AlertDialog.Builder buider = new AlertDialog.Builder(this);
		buider.setTitle("保存图片到本地吗？");
		buider.setCancelable(false);
		buider.setPositiveButton("是的", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String picPath = MediaStore.Images.Media.insertImage(getContentResolver(), mBitmap, "myPhoto",
						"this is a Photo");
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
						+ Environment.getExternalStorageDirectory())));
				Toast.makeText(getApplicationContext(), "图片保存在:" + picPath, 3).show();
			}
		});
		buider.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(getApplicationContext(), "bye", Toast.LENGTH_LONG).show();
			}
		});
		buider.create().show();
	}

	/**
	 * Fades from a white layer to the bitmap over FADE_IN_TIME ms by using a two-layer
	 * TransitionDrawable.
	 */
	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		TransitionDrawable td = new TransitionDrawable(new Drawable[] { new ColorDrawable(getResources().getColor(android.R.color.white)),
				new BitmapDrawable(getResources(), bitmap) });
		imageView.setImageDrawable(td);
		td.startTransition(FADE_IN_TIME);
	}

	/**
	 * An empty array returns null without decoding. BitmapFactory also returns null for bytes it
	 * cannot decode, and a null array throws on b.length.
	 */
	public Bitmap Bytes2Bimap(byte[] b) {
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		} else {
			return null;
		}
	}

}
