/*
 * Shows the device's pictures in a grid grouped by directory and lets the user pick one picture,
 * take a photo, or start a plain-text or WeChat-import post, then hands off to the upload screen.
 * onCreate starts an ImageLoadTask. Its groups pass through getAllPicGroup and an in-place
 * reversal, then fill a directory grid, while the first group fills the picture grid. Picking a
 * picture updates the action-bar counter and forwards at once through ContentProductionManager.
 * Menu tiles and the camera result instead store a type under the "类型" preference key and open
 * SnsUploadActivity. The selection is saved through Util on pause and on back.
 */
package cn.melraro.nb.imagechooser.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.SnsUploadActivity;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.imagechooser.listener.OnTaskResultListener;
import cn.melraro.nb.imagechooser.model.ImageGroup;
import cn.melraro.nb.imagechooser.task.ImageLoadTask;
import cn.melraro.nb.imagechooser.ui.adapter.ImageGroupAdapter;
import cn.melraro.nb.imagechooser.ui.adapter.ImageListAdapter;
import cn.melraro.nb.imagechooser.utils.SDcardUtil;
import cn.melraro.nb.imagechooser.utils.TaskUtil;
import cn.melraro.nb.imagechooser.utils.Util;
import cn.melraro.nb.imagechooser.widget.LoadingLayout;
import cn.melraro.nb.manager.ContentProductionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * 选择图片
 */
@ContentView(R.layout.activity_qlimage_list)
public class QLImageListActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "QLImageListActivity";
    private static final String NAME = QLImageListActivity.class.getName();
    /**
     * Menu keys start with the full class name and share the string list with image paths in the
     * first group, so onItemClick tells them apart by a MENU_MAP lookup.
     */
    public static final String MENU_WEIXIN = NAME + "导入微信文章";
    public static final String MENU_PAIZHAO = NAME + "拍照";
    public static final String MENU_PLAINTXT = NAME + "纯文本";

    /**
     * Maps each menu key to a drawable; in this class the value is only checked for null, to spot
     * menu tiles.
     */
    public static final Map<String, Integer> MENU_MAP = new HashMap<String, Integer>();

    static {
        MENU_MAP.put(MENU_WEIXIN, R.drawable.bg_qlist_weixin_share);
        MENU_MAP.put(MENU_PAIZHAO, R.drawable.bg_qlist_camera);
        MENU_MAP.put(MENU_PLAINTXT, R.drawable.bg_qlist_text);
    }

    @InjectView(R.id.loading_layout)
    LoadingLayout mLoadingLayout;

    @InjectView(R.id.images_gv_0)
    GridView mGroupImagesGv;

    @InjectView(R.id.button1)
    Button mChangeDir;

    @InjectView(R.id.images_gv)
    GridView mImagesGv;
    private ContentProductionManager mManagerContentProduction;

    /**
     * Holds the shown group's own image list, not a copy, so for the first group it also contains
     * the menu keys.
     */
    private ArrayList<String> mImages = new ArrayList<String>();
    private ImageListAdapter mImageAdapter = null;
    private ImageLoadTask mLoadTask = null;
    private ImageGroupAdapter mGroupAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mManagerContentProduction = ContentProductionManager.getInstance(getApplicationContext());
        loadImages();
        mChangeDir.setOnClickListener(this);
    }

    @Override
    protected void setActionBarCustormView() {
        super.setActionBarCustormView();
        View view = getSupportActionBar().getCustomView();
        if (view != null) {
            // Starting at count 0 leaves the "完成" text disabled until a picture is picked.
            onRightTextChanged(view, 0);
            View rightpanel = view.findViewById(R.id.right_panel);
            rightpanel.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendPICType();
                        }
                    });
            rightpanel.setVisibility(View.VISIBLE);
        }
    }

    private void sendPICType() {
        mManagerContentProduction.onPicSelected(QLImageListActivity.this, null);
    }

    private void onRightTextChanged(View view, int count) {
        TextView right = (TextView) view.findViewById(R.id.title_area_right);
        right.setVisibility(View.VISIBLE);
        String rightTxt = "完成";
        if (count > 0) {
            // With one selected picture the text reads "1/1完成".
            rightTxt = count + "/1完成";
            right.setEnabled(true);
            right.setBackgroundColor(getResources().getColor(R.color.tk_right_bg_noraml));
            if (count >= 1) {
                // only one picture can be chosen, so go on as soon as it is selected
                sendPICType();
            }
        } else {
            right.setEnabled(false);
            right.setBackgroundColor(getResources().getColor(R.color.tk_right_bg_unuserd));
        }
        right.setText(rightTxt);
    }

    private void changeGroup(ImageGroup group) {
        String title = group.getDirName();
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
            mChangeDir.setText(group.getDirName());
        }

        // Assigned by reference, so grid positions and the list later passed to
        // ImageBrowseActivity refer to the same entries.
        mImages = group.getImages();
        setAdapter(mImages);
    }

    private void loadImages() {
        mLoadingLayout.showLoading(true);
        if (!SDcardUtil.hasExternalStorage()) {
            mLoadingLayout.showEmpty(getString(R.string.donot_has_sdcard));
        } else if (mLoadTask == null || mLoadTask.getStatus() != AsyncTask.Status.RUNNING) {
            mLoadTask = new ImageLoadTask(this, new OnTaskResultListener() {

                @Override
                public void onResult(boolean success, String errorMsg, Object data) {
                    mLoadingLayout.showLoading(false);
                    // Any failure, null data or non-list result shows the load-failed message
                    // instead of the grids.
                    if (success && data != null && data instanceof ArrayList<?>) {

                        @SuppressWarnings("unchecked")
                        ArrayList<ImageGroup> listOfallImageGroup = getAllPicGroup((ArrayList<ImageGroup>) data);

                        for (int i = 0; i < listOfallImageGroup.size(); i++) {
                            ImageGroup item_imageGroup = listOfallImageGroup.get(i);
                            // Reversal is in place. For the first group the three menu keys,
                            // appended last, move to the front in the order WEIXIN, PAIZHAO,
                            // PLAINTXT.
                            Collections.reverse(item_imageGroup.getImages());
                        }

                        // The first group is shown by default; an empty result leaves the picture
                        // grid unset.
                        if (!listOfallImageGroup.isEmpty()) {
                            ImageGroup group = listOfallImageGroup.get(0);
                            changeGroup(group);
                        }

                        setImageAdapter(listOfallImageGroup);
                    } else {
                        mLoadingLayout.showFailed(getString(R.string.loaded_fail));
                    }
                }
            });
            TaskUtil.execute(mLoadTask, new Void[0]);
        }
    }

    /**
     * Appends the three menu keys to the first group's own image list and returns the input list,
     * so the caller sees that group with the extra entries. Empty input is returned unchanged.
     */
    private ArrayList<ImageGroup> getAllPicGroup(ArrayList<ImageGroup> data) {
        if (data.isEmpty()) {
            return data;
        }
        ArrayList<ImageGroup> list = new ArrayList<ImageGroup>();
        ImageGroup imagegroup = data.get(0);
        imagegroup.getImages().add(MENU_PLAINTXT);//纯文本
        imagegroup.getImages().add(MENU_PAIZHAO);//拍照
        imagegroup.getImages().add(MENU_WEIXIN);
        list.add(imagegroup);
        list.addAll(data);
        return data;
    }

    private void setAdapter(ArrayList<String> imgs) {
        mImageAdapter = new ImageListAdapter(this, imgs, mImagesGv);
        // Add and remove both recompute the counter from the whole selection size, so the title
        // always reflects the current count.
        mImageAdapter.setOnSelectedListChange(
                new ImageListAdapter.OnSelectedListChange() {

                    @Override
                    public void remove(List<String> selectedImgs, String rmImg) {
                        handle(selectedImgs);
                    }

                    @Override
                    public void add(List<String> selectedImgs, String addImg) {
                        handle(selectedImgs);
                    }

                    private void handle(List<String> selectedImgs) {
                        View view = getSupportActionBar().getCustomView();
                        if (view != null) {
                            onRightTextChanged(view, selectedImgs.size());
                        }
                    }
                });
        mImagesGv.setAdapter(mImageAdapter);
        mImagesGv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String content = mImageAdapter.getItem(position);
        // A non-null value means the tapped tile is a menu entry rather than a picture path.
        Integer value = MENU_MAP.get(content);
        if (value != null) {
            if (content.equals(MENU_PAIZHAO)) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes to GetPicFragment.imageUri, and onActivityResult reads the
                // photo back from that URI. Request code 2 pairs with case 2 there.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, GetPicFragment.imageUri);
                startActivityForResult(intent, 2);
            } else if (content.equals(MENU_WEIXIN)) {
                Intent intent = new Intent();
                // The post type travels through shared preferences rather than intent extras.
                // commit() writes synchronously, so the value is stored before SnsUploadActivity
                // starts.
                Config.getEditor(getApplicationContext(), null).putString("类型", SnsUploadActivity.Type.IMPORT.toString()).commit();
                intent.setClass(getApplicationContext(), SnsUploadActivity.class);
                startActivity(intent);
            } else if (content.equals(MENU_PLAINTXT)) {
                Intent intent = new Intent();
                Config.getEditor(getApplicationContext(), null).putString("类型", SnsUploadActivity.Type.TEXT.toString()).commit();
                intent.setClass(getApplicationContext(), SnsUploadActivity.class);
                startActivity(intent);
            }
        } else {
            Intent data = new Intent(this, ImageBrowseActivity.class);
            // Passes the whole current list with the tapped position as the index. For the first
            // group the list still holds the menu keys ahead of the pictures.
            data.putExtra("extra_images", mImages);
            data.putExtra("extra_index", position);
            startActivity(data);
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are only logged; no screen change happens.
		if (resultCode == RESULT_OK) {
			Trace.logV(TAG, "data = " + data);
			switch (requestCode) {
			//拍照上传
			case 2:
				if (GetPicFragment.imageUri != null) {
					set(GetPicFragment.imageUri);
				}
				break;
			// Here the picture URI comes from the returned intent, so a null intent is skipped.
			case 4://相册上传
				if (data != null) {
					Uri img = data.getData();
					set(img);
				}
				break;
			}
			
		} else {
			Trace.logE(TAG, "requestCode = " + requestCode);
            Trace.logE(TAG, "resultCode = " + resultCode);
            Trace.logE(TAG, "data = " + data);
		}
	}

	/**
	 * Copies the picture into the camera directory and writes a 640 by 640 limited version to a
	 * cache file. It moves that file to a path keyed by an MD5 of the cache path, makes it the
	 * only selection, and opens SnsUploadActivity as a picture post. The final path is returned.
	 */
	private String set(Uri img) {
        // The name has millisecond resolution, so each capture writes its own file in the camera
        // directory.
        long nowMillis = System.currentTimeMillis();
        // The millisecond part is not zero-padded: at nowMillis ending in 045 the suffix is "_45".
        String now = String.valueOf(DateFormat.format("yyyy_MM_dd_kk_mm_ss", nowMillis)) + "_" + (nowMillis % 1000);
        String filname = now + ".jpg";
        String dir = QFile.getCameraDir();
        String dstPath = dir + filname;
        QFile.saveBitmap(getApplicationContext(), img, dstPath);
        // The cache name depends only on the package name, so every call reuses and overwrites the
        // same temp file before it is moved.
        String temp = QFile.getCacheTemp() + Tools.MD5.toMd5(getPackageName().getBytes());
        QFile.saveBitmapForBig(getApplicationContext(), dstPath, temp, 640, 640);

        // The final media path comes from RestClient.getMd5 of the temp path, so it is the same
        // for every capture in this package.
        String tempMedia = QFile.getPathByKey(RestClient.getMd5(getApplicationContext(), temp), true);

        QFile.moveFile(temp, tempMedia);
        //每次拍照 都清空原来的list集合
        ArrayList<String> list = new ArrayList<String>();
        list.add(tempMedia);
        // Replaces any earlier selection, so a fresh photo is the only selected item.
        mImageAdapter.resetSelectedImgs(list);
        Intent intent = new Intent();
        Config.getEditor(getApplicationContext(), null).putString("类型", SnsUploadActivity.Type.PIC.toString()).commit();
        intent.setClass(getApplicationContext(), SnsUploadActivity.class);
        startActivity(intent);
        return tempMedia;
    }

	@Override
    public void onBackPressed() {
        if(mImageAdapter != null) {
            // The adapter exists only after a group has loaded, so the null check covers leaving
            // before the task finishes.
            Util.saveSelectedImags(this, mImageAdapter.getSelectedImgs());
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        if(mImageAdapter != null) {
            Util.saveSelectedImags(this, mImageAdapter.getSelectedImgs());
        }
        super.onPause();
    }

    private void setImageAdapter(ArrayList<ImageGroup> imageGroup) {
        // The empty message is shown, yet the adapter is still built, so the directory grid ends
        // up empty rather than unset.
        if (imageGroup == null || imageGroup.size() == 0) {
            mLoadingLayout.showEmpty(getString(R.string.no_images));
        }
        mGroupAdapter = new ImageGroupAdapter(this, imageGroup, mGroupImagesGv);
        mGroupImagesGv.setAdapter(mGroupAdapter);
        mGroupImagesGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageGroup group = mGroupAdapter.getItem(position);
                if (group != null) {
                    changeGroup(group);
                    // The directory grid closes after a choice; tapping mChangeDir opens it again
                    // through onClick.
                    mGroupImagesGv.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == mChangeDir) {
            mGroupImagesGv.setVisibility(View.VISIBLE);
        }
    }
}
