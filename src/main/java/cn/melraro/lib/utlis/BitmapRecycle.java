package cn.melraro.lib.utlis;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 释放界面上图片占用的内存
 */
public class BitmapRecycle {

	public static void freeeBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * ImageView：清掉图片并回收；ViewGroup：对所有子 view 逐个释放
	 */
	public static void release(View view) {
		if (view == null) return;
		if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			Drawable d = iv.getDrawable();
			iv.setImageDrawable(null);
			if (d instanceof BitmapDrawable) {
				freeeBitmap(((BitmapDrawable) d).getBitmap());
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				release(group.getChildAt(i));
			}
		}
	}

	/**
	 * 同 release(view)，tag 用于日志
	 */
	public static void release(View view, String tag) {
		Trace.sysout(tag, "release " + (view == null ? "null" : view.getClass().getSimpleName()));
		release(view);
	}
}
