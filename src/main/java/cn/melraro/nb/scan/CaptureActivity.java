package cn.melraro.nb.scan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.http.RestClient;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫一扫: takes a picture of a QR code or bar code with the system camera, reads the code in it
 * with ZXing and asks the server for the product (/qinqin/getProductFromScan, mode 1, code); the
 * answer's msg is shown.
 */
public class CaptureActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "CaptureActivity";
	private static final int REQUEST_TAKE = 1;
	private static final String SCAN_TEMP = "scan_temp.jpg";
	/** The picture is decoded to at most this many pixels on its long side. */
	private static final int MAX_SIDE = 1600;

	private ImageView mImage;
	private TextView mCode;
	private TextView mMsg;
	private ProgressBar mProgress;
	private Uri mPictureUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		mImage = (ImageView) findViewById(R.id.capture_image);
		mCode = (TextView) findViewById(R.id.capture_code);
		mMsg = (TextView) findViewById(R.id.capture_msg);
		mProgress = (ProgressBar) findViewById(R.id.capture_progress);
		findViewById(R.id.capture_take).setOnClickListener(this);
		mPictureUri = Uri.fromFile(new File(QFile.getCacheDir() + SCAN_TEMP));
		if (savedInstanceState == null) {
			take();
		}
	}

	@Override
	protected void setActionBarCustormView() {
		super.setActionBarCustormView();
		setActionBarCustomTitle("扫一扫");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.capture_take) {
			take();
		}
	}

	private void take() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		new File(mPictureUri.getPath()).delete();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
		startActivityForResult(intent, REQUEST_TAKE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_TAKE || resultCode != RESULT_OK) {
			return;
		}
		Bitmap bitmap = loadPicture(data);
		if (bitmap == null) {
			mCode.setText("");
			mMsg.setText("无法读取照片，请重拍");
			return;
		}
		mImage.setImageBitmap(bitmap);
		String code = decode(bitmap);
		if (TextUtils.isEmpty(code)) {
			mCode.setText("");
			mMsg.setText("未识别到二维码或条形码，请重拍");
			return;
		}
		mCode.setText("扫描结果：" + code);
		mMsg.setText("");
		query(code);
	}

	/**
	 * The photo the camera wrote to mPictureUri, or else the small picture some cameras return in
	 * the data.
	 */
	private Bitmap loadPicture(Intent data) {
		String path = mPictureUri.getPath();
		if (new File(path).exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			int sample = 1;
			while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
			if (bitmap != null) {
				return bitmap;
			}
		}
		if (data != null && data.getExtras() != null) {
			Object thumb = data.getExtras().get("data");
			if (thumb instanceof Bitmap) {
				return (Bitmap) thumb;
			}
		}
		return null;
	}

	/**
	 * The text of the first QR code or bar code ZXing finds in the picture, or null.
	 */
	static String decode(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		MultiFormatReader reader = new MultiFormatReader();
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			return result.getText();
		} catch (ReaderException e) {
			Trace.logV(TAG, "no code found: " + e);
			return null;
		} finally {
			reader.reset();
		}
	}

	private void query(String code) {
		String url = "/qinqin/getProductFromScan";
		RequestParams params = new RequestParams();
		params.put("mode", "1");
		params.put("code", code);
		RestClient.get(this, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				mProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(String json) {
				Trace.sysout(json);
				Api.api_basic answer = Api.get_api_basic(json);
				if (answer != null && !TextUtils.isEmpty(answer.msg)) {
					mMsg.setText(answer.msg);
				} else {
					mMsg.setText("通讯错误请重试");
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				mMsg.setText("通讯错误请重试");
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
			}
		});
	}
}
