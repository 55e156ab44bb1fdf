package cn.melraro.nb.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.CropPhotoActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.QFile;

import java.io.File;

/**
 * 拍照或从相册选择. The camera and the gallery are started from the host activity, which gets the
 * result in its onActivityResult: camera 1 (need_crop) or 2, gallery 5 (need_crop) or 4. The
 * camera writes the photo to the shared imageUri; the gallery answers with its Uri in the data.
 */
public class GetPicFragment extends DialogFragment implements View.OnClickListener {

	public static final int TAKE_BIG_PICTURE = 1; // 拍摄，裁剪
	public static final int TAKE_BIG_PICTURE_WITH_NO_CROP = 2; // 拍摄,不裁剪
	public static final int CROP_BIG_PICTURE = 3;// 裁剪
	public static final int CHOOSE_BIG_PICTURE_WITH_NO_CROP = 4; //相册， 不裁剪
	public static final int CHOOSE_BIG_PICTURE = 5; // 相册，裁剪

	public static final String NEED_CROP = "need_crop";

	private static final String IMG_TEMP = "img_temp.jpg";

	/**
	 * Where the camera writes the photo (and the crop screen its result). Screens that start the
	 * camera themselves use it too, so it is set when the class loads.
	 */
	public static Uri imageUri;

	static {
		try {
			initDir();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean mCrop = false;

	public static GetPicFragment create(Bundle bundle) {
		GetPicFragment getPicFragment = new GetPicFragment();
		getPicFragment.setArguments(bundle);
		return getPicFragment;
	}

	private static void initDir() {
		imageUri = Uri.fromFile(new File(QFile.getCacheDir() + IMG_TEMP));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDir();
		if (getArguments() != null) {
			mCrop = getArguments().getBoolean(NEED_CROP, false);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = new Dialog(getActivity(), R.style.MMTheme_DataSheet);
		LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_getpic, null);
		// fill the window width, at the bottom of the screen
		layout.setMinimumWidth(10000);
		Window w = dlg.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		lp.y = -1000;
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(layout);

		layout.findViewById(R.id.getpic_take).setOnClickListener(this);
		layout.findViewById(R.id.getpic_album).setOnClickListener(this);
		layout.findViewById(R.id.getpic_cancel).setOnClickListener(this);
		return dlg;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.getpic_take) {
			take();
		} else if (id == R.id.getpic_album) {
			album();
		}
		dismiss();
	}

	private void take() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		getActivity().startActivityForResult(intent,
				mCrop ? TAKE_BIG_PICTURE : TAKE_BIG_PICTURE_WITH_NO_CROP);
	}

	private void album() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		getActivity().startActivityForResult(intent,
				mCrop ? CHOOSE_BIG_PICTURE : CHOOSE_BIG_PICTURE_WITH_NO_CROP);
	}

	/**
	 * 裁剪: opens the crop screen on uri; the square result (at most outputX by outputY) is
	 * written to imageUri and the host gets requestCode back.
	 */
	public static void cropImageUri(BaseActivity activity, Uri uri, int outputX,
			int outputY, int requestCode) {
		initDir();
		Intent intent = new Intent(activity, CropPhotoActivity.class);
		intent.setData(uri);
		intent.putExtra("wratio", 1.0f);
		intent.putExtra("hratio", 1.0f);
		intent.putExtra("maxwidth", outputX);
		intent.putExtra("maxheight", outputY);
		intent.putExtra("out", imageUri);
		activity.startActivityForResult(intent, requestCode);
	}
}
