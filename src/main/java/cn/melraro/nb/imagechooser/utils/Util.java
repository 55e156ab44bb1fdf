/*
 * Keeps the list of chosen image paths as one comma-joined ConfigUtil value and turns it back into
 * a list.
 */
package cn.melraro.nb.imagechooser.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

public class Util {

	public static ArrayList<String> getSeletedImages(Context context) {
		ArrayList<String> selectedList = new ArrayList<String>();
		String images = ConfigUtil.getInstance(context).get(
				ConfigUtil.C_SELECTED_IMAGES);
		if (!TextUtils.isEmpty(images)) {
			String[] imgArr = images.split(",");
			for (String item : imgArr) {
				// Empty pieces are skipped, so the trailing comma written by saveSelectedImags
				// never produces a blank entry.
				if (!TextUtils.isEmpty(item)) {
					selectedList.add(item);
				}
			}
		}
		return selectedList;
	}

	public static void saveSelectedImags(Context context,
			ArrayList<String> imgList) {
		// A null list leaves the stored value unchanged, while an empty list stores "". Each path
		// is followed by a comma, so ["a","b"] is saved as "a,b,".
		if (imgList != null) {
			StringBuffer result = new StringBuffer("");
			for (String item : imgList) {
				result.append(item).append(",");
			}
			ConfigUtil.getInstance(context).save(ConfigUtil.C_SELECTED_IMAGES,
					result.toString());
		}
	}

}
