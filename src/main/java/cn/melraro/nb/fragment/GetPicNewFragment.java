/*
 * Shows a bottom-sheet dialog for picking a picture, by camera or from the album, with an optional
 * delete entry. The real work happens in the host activity: each choice calls
 * getActivity().startActivityForResult, so results go to the activity's onActivityResult with one
 * of the request codes below, and the dialog dismisses itself. initDir fills the static URIs in
 * the QFile cache directory that the camera and crop screens write to. Because they are static,
 * the host and the static cropImageUri can read them after the dialog is gone.
 */
package cn.melraro.nb.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.DataStorage;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.CropPhotoActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.QFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

/**
 * 获得图片DialogFragment
 */
public class GetPicNewFragment extends RoboDialogFragment implements
        View.OnClickListener {

    @InjectView(R.id.take_a_photo)
    TextView mCapture;
    @InjectView(R.id.select_local)
    TextView mLocal;


    /**
     * Request codes seen by the host's onActivityResult. Odd/even pairs tell cropped from
     * uncropped flows, for example 1 is a camera shot to crop and 2 is one used as is.
     */
    public static final int CROP_BIG_PICTURE = 3;// 裁剪

    public static final int TAKE_BIG_PICTURE_WITH_NO_CROP = 2; // 拍摄,不裁剪
    public static final int TAKE_BIG_PICTURE = 1; // 拍摄，裁剪

    public static final int CHOOSE_BIG_PICTURE = 5; // 相册，裁剪
    public static final int CHOOSE_BIG_PICTURE_WITH_NO_CROP = 4; //相册， 不裁剪

    /**
     * Passed to OnItemClickListener.onItemClick when the delete entry is tapped.
     */
    public static final int CODE_DEETE = 100;


    public static final String NEED_CROP = "need_crop";


    /**
     * Static so the paths outlive this dialog. Every new instance rebuilds them in onCreate.
     */
    private static String imageFilePath = "";

    /**
     * imageUri is the crop output (img_temp.jpg) and captureUri is where the camera writes its
     * full-size photo (capture_temp.jpg).
     */
    public static Uri imageUri;
    public static Uri captureUri;
    private static final String IMG_TEMP = "img_temp.jpg";
    private static final String CAPTURE_TEMP = "capture_temp.jpg";

    /**
     * Read from the NEED_CROP argument. It only chooses between the two camera request codes.
     */
    private boolean mCrop = false;
    private OnItemClickListener mOnItemClickListener;

    @Override
    public void onClick(View v) {
        // If the static URIs are null, the click only rebuilds them and performs no action, so the
        // user has to tap again.
        if (imageUri == null) {
            initDir();
        } else if (v.getId() == R.id.take) {
            take();
        } else if (v.getId() == R.id.album) {
            album();
        } else if (v.getId() == R.id.delete) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(CODE_DEETE);
            }
            this.dismiss();
        }

    }

    private void album() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Sent from the host activity, so the result goes there. This path requests code 4 in
        // every case, and the host decides what to do with the picked image.
        getActivity().startActivityForResult(intent, CHOOSE_BIG_PICTURE_WITH_NO_CROP);

        dismiss();
    }

    private void take() {
        Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);

        // EXTRA_OUTPUT makes the camera write the full image to captureUri instead of returning a
        // thumbnail.
        intent.putExtra( MediaStore.EXTRA_OUTPUT , captureUri);

        if (mCrop)
            getActivity().startActivityForResult(intent, TAKE_BIG_PICTURE);
        else
            getActivity().startActivityForResult(intent, TAKE_BIG_PICTURE_WITH_NO_CROP);
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDir();
        // getArguments() is dereferenced, so the instance must be made with arguments set;
        // create(bundle) does this when given a non-null bundle.
        mCrop = getArguments().getBoolean(NEED_CROP, false);
        
        try {
            File file = getActivity().getExternalCacheDir();
            // When the external cache reports no usable space, the user is told and the dialog
            // closes. Any exception from this check is ignored and the dialog stays.
            if(DataStorage.getUsableSpace(file) <= 0) {
                Toast.makeText(getActivity(), "存储空间不足", Toast.LENGTH_SHORT).show();
                dismiss();
            }
        }catch (Exception e){
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dlg = new Dialog(getActivity(), R.style.MMTheme_DataSheet);
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.dialog_getpic_2, null);
        // A minimum width far beyond any screen makes the sheet span the window's full width.
        final int cFullFillWidth = 10000;
        layout.setMinimumWidth(cFullFillWidth);

        Window w = dlg.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.x = 0;
        // With Gravity.BOTTOM, a large negative y keeps the window against the bottom edge.
        final int cMakeBottom = -1000;
        lp.y = cMakeBottom;
        lp.gravity = Gravity.BOTTOM;
        dlg.onWindowAttributesChanged(lp);
        dlg.setCanceledOnTouchOutside(true);
        dlg.setContentView(layout);

        layout.findViewById(R.id.album).setOnClickListener(this);
        layout.findViewById(R.id.take).setOnClickListener(this);
        // The delete row appears only if setOnItemClick ran before the dialog was created. A
        // listener set later leaves the row hidden.
        if (mOnItemClickListener != null) {
            layout.findViewById(R.id.delete).setOnClickListener(this);
            layout.findViewById(R.id.delete_layout).setVisibility(View.VISIBLE);
        }

        return dlg;
    }

    private void initDir() {
        // The file names are appended straight to QFile.getCacheDir(), so any separator must
        // already be part of that value.
        imageFilePath = QFile.getCacheDir() + IMG_TEMP;
        imageUri = Uri.fromFile(new File(imageFilePath));
        String captureStr = QFile.getCacheDir() + CAPTURE_TEMP;
        captureUri = Uri.fromFile(new File(captureStr));
    }

    public static GetPicNewFragment create(Bundle bundle) {
        GetPicNewFragment getPicFragment = new GetPicNewFragment();
        getPicFragment.setArguments(bundle);
        return getPicFragment;
    }

    /**
     * 裁剪
     *
     * @param activity
     * @param uri
     * @param outputX
     * @param outputY
     * @param requestCode
     */
    public static void cropImageUri(BaseActivity activity, Uri uri, int outputX,
                                    int outputY, int requestCode) {
        // Opens CropPhotoActivity with a 1:1 ratio, a 640 by 640 limit and the static imageUri as
        // output. imageUri is null unless an instance has already run initDir.
        Intent intent = new Intent(activity,
                CropPhotoActivity.class);
        intent.setData(uri);
        intent.putExtra("wratio", 1.0f);
        intent.putExtra("hratio", 1.0f);
        intent.putExtra("maxwidth", 640);
        intent.putExtra("maxheight", 640);
        intent.putExtra("out", imageUri);
        activity.startActivityForResult(intent, requestCode);
    }

    public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
        Bitmap bitmap = null;
        InputStream in = null;
        // Returns null if the URI cannot be opened. decodeStream can also yield null for data it
        // cannot decode. The stream is closed in both cases.
        try {
            in = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return bitmap;
    }

    public interface OnItemClickListener {
        void onItemClick(int x);
    }

    public void setOnItemClick(OnItemClickListener onItemClickListener) {
        // A null argument is ignored, so once a listener is set it cannot be cleared this way.
        if (onItemClickListener != null) {
            mOnItemClickListener = onItemClickListener;
        }
    }
}
