package cn.melraro.nb.imagechooser.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.melraro.nb.imagechooser.listener.OnTaskResultListener;
import cn.melraro.nb.imagechooser.model.ImageGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the device's pictures from MediaStore and groups them by folder. The listener gets an
 * ArrayList of ImageGroup: the folder with the newest picture first, and in each group the
 * pictures from oldest to newest.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Boolean> {

	private final Context mContext;
	private final OnTaskResultListener mListener;
	private final ArrayList<ImageGroup> mResult = new ArrayList<ImageGroup>();

	public ImageLoadTask(Context context, OnTaskResultListener listener) {
		mContext = context.getApplicationContext();
		mListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA },
					null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			if (cursor == null) {
				return false;
			}
			Map<String, ImageGroup> groups = new LinkedHashMap<String, ImageGroup>();
			int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			while (cursor.moveToNext()) {
				String path = cursor.getString(dataIndex);
				if (TextUtils.isEmpty(path)) {
					continue;
				}
				File parent = new File(path).getParentFile();
				String dir = parent == null ? "/" : parent.getName();
				String key = parent == null ? "/" : parent.getAbsolutePath();
				ImageGroup group = groups.get(key);
				if (group == null) {
					group = new ImageGroup(dir);
					groups.put(key, group);
				}
				group.getImages().add(path);
			}
			for (ImageGroup group : groups.values()) {
				Collections.reverse(group.getImages());
				mResult.add(group);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (mListener != null) {
			if (success != null && success) {
				mListener.onResult(true, "", mResult);
			} else {
				mListener.onResult(false, "读取图片失败", null);
			}
		}
	}
}
