/*
 * Keeps unsent posts as Java-serialized RequestParamsToFile objects, one file per package, named
 * by the package key plus ".draft" in a "draft" directory. saveDraft writes or overwrites a file,
 * deleteDraft removes it, and listDraftFile reads every matching file back, drops status-1
 * packages and sorts the rest newest first. getDraftList turns that list into SchoolFeed items for
 * display. reSend deletes the file and hands the package back to SendService; if the send fails
 * again, the receiver's error path writes the draft anew.
 */
package cn.melraro.nb.draft;

import android.content.Context;
import android.text.TextUtils;

import cn.melraro.lib.utlis.DataStorage;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.SchoolFeed;
import cn.melraro.nb.data.SchoolFeedPic;
import cn.melraro.nb.data.User;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DraftManager {

	/**
	 * Exceptions from startUpload are only printed; because the file was already deleted, a start
	 * that throws leaves no draft behind.
	 */
	public static void reSend(Context mContext, RequestParamsToFile mPackage) {

		deleteDraft(mContext, mPackage);
		try {

			// Status 2 is the in-progress code used by the receiver and the service.
			mPackage.setStatus(2);
			SendService.startUpload(mContext, mPackage);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();

		} catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The path is built the same way saveDraft builds it, so the same key always names the same
	 * file; a missing file is a no-op.
	 */
	public static void deleteDraft(Context mContext, RequestParamsToFile mPackage) {
		String path = getDraftRoot(mContext);
		File file = new File(path + File.separator + mPackage.getKey() + DRAFT);
		Trace.sysout(file.getAbsolutePath());
		if (file.exists()) {
			boolean result = file.delete();
			Trace.sysout("草稿箱删除缓存>>" + mPackage.getKey() + "；结果是：" + String.valueOf(result));
		}
	}

	/**
	 * The same suffix is passed to MyFilter, so only files written by saveDraft are listed.
	 */
	private static final String DRAFT = ".draft";

	/**
	 * A null package is ignored, and any I/O or serialization error is printed and swallowed, so
	 * callers never see a failure.
	 */
	public static void saveDraft(Context mContext, RequestParamsToFile mPackage) {
		if (mPackage != null) {
			try {
				String path = getDraftRoot(mContext);
				File saveFileDir = new File(path);

				if (!saveFileDir.exists()) {
					saveFileDir.mkdirs();
				}

				File saveFile = new File(saveFileDir.getAbsolutePath() + File.separator + mPackage.getKey() + DRAFT);

				if (!saveFile.exists()) {
					saveFile.createNewFile();
				}

				FileOutputStream fout = new FileOutputStream(saveFile);
				try {
					ObjectOutputStream oout = new ObjectOutputStream(new BufferedOutputStream(fout));
					oout.writeObject(mPackage);

					oout.close();
				} finally {
					fout.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the app's internal files directory; external storage is tried only if getFilesDir
	 * throws, and the result stays null if that is not available either.
	 */
	private static String getDraftRoot(Context mContext) {
		String path = null;
		try {
			File filesDir = mContext.getFilesDir();
			path = filesDir.getAbsolutePath() + File.separator + "draft";
		} catch (Exception e) {
			if (DataStorage.externalStorageAvailable() && DataStorage.externalStorageWriteable()) {

				File externalFilesDir = DataStorage.getExternalFileDir(mContext);
				path = externalFilesDir.getAbsolutePath() + File.separator + "draft";
			}
		}
		return path;
	}

	/**
	 * The feed's id is the hash code of the package key, and its tag holds the package itself, so
	 * a later resend or delete can reach it.
	 */
	public static SchoolFeed convert(RequestParamsToFile requestParamsToFile, User user) {
		SchoolFeed schoolFeed = new SchoolFeed();

		schoolFeed.setContent(requestParamsToFile.getValueByKey("content"));
		schoolFeed.setUser(user);
		schoolFeed.setId(requestParamsToFile.getKey().hashCode());
		schoolFeed.setImportUrl(requestParamsToFile.getValueByKey("importUrl"));
		schoolFeed.setImportTitle(requestParamsToFile.getValueByKey("importTitle"));
		schoolFeed.setImportContent(requestParamsToFile.getValueByKey("importContent"));
		schoolFeed.setImportPicUrl(requestParamsToFile.getValueByKey("importPicUrl"));

		schoolFeed.setAddTime(new Date(requestParamsToFile.getTime()));

		// For a value such as ["a.jpg","b.jpg"], the brackets are cut off, the comma split gives 2
		// entries, each entry loses its quotes, and picCnt becomes 2.
		String pics = requestParamsToFile.getValueByKey("pics");// [\"201310_1066_a625d2ed00c73263.jpg\",\"201310_1066_a625d2ed00c73263.jpg\",\"201310_1066_a625d2ed00c73263.jpg\"]

		if (!TextUtils.isEmpty(pics)) {
			int start = pics.indexOf("[");
			int end = pics.lastIndexOf("]");
			// The value must hold a '[' followed later by a ']'; otherwise substring gets an
			// invalid range.
			pics = pics.substring(start + 1, end);

			List<SchoolFeedPic> list = new ArrayList<SchoolFeedPic>();
			String[] picsStringArray = pics.split(",");

			schoolFeed.setPicCnt(picsStringArray.length);
			for (int i = 0; i < picsStringArray.length; i++) {
				SchoolFeedPic sfp = new SchoolFeedPic();
				// \"201310_1066_a625d2ed00c73263.jpg\"

				String picName = picsStringArray[i];
				int _start = picName.indexOf("\"");
				int _end = picName.lastIndexOf("\"");
				picName = picName.substring(_start + 1, _end);

				sfp.setPicName(picName);
				list.add(sfp);
			}
			schoolFeed.setPics(list);
		}

		schoolFeed.setTag(requestParamsToFile);
		return schoolFeed;
	}

	/**
	 * Never returns null: a missing or empty draft list gives an empty list. Items keep the
	 * newest-first order produced by listDraftFile.
	 */
	public static List<SchoolFeed> getDraftList(Context mContext, User user) {
		List<RequestParamsToFile> listDraft = getApisDrafts(mContext);
		List<SchoolFeed> list = new ArrayList<SchoolFeed>();
		if (listDraft == null || listDraft.size() <= 0) {
			return list;
		} else {
			for (int i = 0; i < listDraft.size(); i++) {
				SchoolFeed schoolFeed = DraftManager.convert(listDraft.get(i), user);
				list.add(schoolFeed);
			}
			Collections.sort(listDraft, new Comparator<RequestParamsToFile>() {
				@Override
				public int compare(RequestParamsToFile lhs, RequestParamsToFile rhs) {
					long time1 = lhs.getTime();
					long time2 = rhs.getTime();
					long subtract = time2 - time1;
					return subtract > 0 ? -1 : subtract < 0 ? 1 : 0;
				}
			});
			return list;
		}
	}

	/**
	 * Returns null when no root path could be found, an empty list when the directory does not
	 * exist, and null if listing failed inside listDraftFile.
	 */
	public static List<RequestParamsToFile> getApisDrafts(Context mContext) {
		List<RequestParamsToFile> apis = new ArrayList<RequestParamsToFile>();
		String rootPath = getDraftRoot(mContext);
		if (TextUtils.isEmpty(rootPath)) {
			return null;
		} else {
			File saveFileDir = new File(rootPath);

			if (saveFileDir.exists()) {
				apis = listDraftFile(mContext);
			}
		}
		return apis;
	}

	private static List<RequestParamsToFile> listDraftFile(Context mContext) {
		try {
			String parentPath = DraftManager.getDraftRoot(mContext);
			List<RequestParamsToFile> list = new ArrayList<RequestParamsToFile>();
			File saveFileDir = new File(parentPath);
			File files[] = saveFileDir.listFiles(new MyFilter(DRAFT));
			// listFiles can return null for an unreadable directory; the resulting exception is
			// caught below and the method returns null.
			int draftCounts = files.length;
			for (int index = 0; index < draftCounts; index++) {
				File item = files[index];
				RequestParamsToFile readObject = (RequestParamsToFile) DraftManager.readObject(item);
				// Files that fail to deserialize give null and are skipped, so one bad file does
				// not hide the others.
				if (readObject != null && readObject.getStatus() != 1) {
					list.add(readObject);
				}
			}
			// With times 200 and 100, kb is 100, so compare returns -1 and the newer package (200)
			// sorts first.
			Collections.sort(list, new Comparator<RequestParamsToFile>() {
				@Override
				public int compare(RequestParamsToFile lhs, RequestParamsToFile rhs) {
					long l2 = lhs.getTime();
					long r2 = rhs.getTime();
					long kb = l2 - r2;
					return kb > 0 ? -1 : kb < 0 ? 1 : 0;
				}
			});
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Matches files whose absolute path ends with the given suffix; directories with that suffix
	 * would match too.
	 */
	public static class MyFilter implements FileFilter {
		private String endWithStr;

		public MyFilter(String endWithStr) {
			this.endWithStr = endWithStr;
		}

		@Override
		public boolean accept(File pathname) {
			return pathname.getAbsolutePath().endsWith(endWithStr);
		}
	}

	/**
	 * Returns null on any failure (missing file, I/O error or unknown class) after printing the
	 * stack trace.
	 */
	private static Object readObject(File file) {
		Object readObject = null;
		try {

			FileInputStream fin = new FileInputStream(file);
			try {
				ObjectInputStream oin = new ObjectInputStream(new BufferedInputStream(fin));
				readObject = oin.readObject();
				oin.close();
			} finally {
				fin.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return readObject;
	}
}
