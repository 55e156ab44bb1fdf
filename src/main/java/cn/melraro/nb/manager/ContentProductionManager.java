/*
 * Routes the posting flow between screens according to the current content type, which is cached
 * in memory and persisted in the Config preferences. start opens the first screen, and then
 * onShopSelected and onPicSelected decide where each step continues. The dianping path needs a
 * chosen shop before the writing screen, and the linjuquan path goes from image picking to
 * SnsUploadActivity. The selected shop is held only in this instance.
 */
package cn.melraro.nb.manager;

import android.content.Context;
import android.content.Intent;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.nb.SnsUploadActivity;
import cn.melraro.nb.activityv2.CTDianpingActivity;
import cn.melraro.nb.activityv2.PoiShopsActivity;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.datav2.Shop;
import cn.melraro.nb.imagechooser.ui.QLImageListActivity;

public class ContentProductionManager {
	private static ContentProductionManager instance;
	private Context mContext;
	
	public enum ContentType{
		CT_dianping,
		CT_linjuquan
	}

	private ContentType mCurrentType;

	/**
	 * Only CT_dianping maps to a category, 11, and every other type returns -1.
	 */
	public int getCatIdbyContentType(ContentType type) {
		 int catid=-1;
		switch (type) {
		case CT_dianping:
			catid=11;
			break;
		case CT_linjuquan:
			break;
		}
		return catid;
	}

	private ContentProductionManager(Context context) {
		this.mContext = context;
	}

	/**
	 * The first caller's Context is kept for the lifetime of the singleton, and later Context
	 * arguments are ignored.
	 */
	public static ContentProductionManager getInstance(Context context) {
		if (instance == null) {
			instance = new ContentProductionManager(context);
		}
		return instance;
	}

	/**
	 * A null intent is replaced by an empty one so that extras are optional. For dianping, the
	 * writing screen opens only after a shop has been chosen, and otherwise the shop list opens
	 * first.
	 */
	public void start(Intent intent){
		if (intent==null) {
			intent=new Intent();
		}
		ContentType type=getCurrentType();
		switch (type) {
		case CT_dianping:
			if (getCurrentShop()!=null) {
				intent.setClass(mContext, CTDianpingActivity.class);
				mContext.startActivity(intent);
			}else {
				intent.setClass(mContext, PoiShopsActivity.class);
				mContext.startActivity(intent);
			}
			break;
		case CT_linjuquan:
			intent.setClass(mContext, QLImageListActivity.class);
			mContext.startActivity(intent);
			break;
		}
	}
	
	/**
	 * For dianping, the picker just closes and returns to the screen beneath it. For linjuquan,
	 * the PIC type is committed to the preferences before SnsUploadActivity starts.
	 */
	public void onPicSelected(QLImageListActivity target, Intent intent) {
		if (intent==null) {
			intent=new Intent();
		}
		ContentType type=getCurrentType();
		switch (type) {
		case CT_dianping:
			target.finish();
			break;
		case CT_linjuquan:
			Config.getEditor(mContext, null)
					.putString("\u7c7b\u578b",
							SnsUploadActivity.Type.PIC.toString())
					.commit();
			intent.setClass(mContext, SnsUploadActivity.class);
			mContext.startActivity(intent);
			break;
		}
	}

	/**
	 * The type is read lazily from the "mCurrentType" preference and defaults to CT_dianping.
	 * ContentType.valueOf throws IllegalArgumentException if the stored string names no constant.
	 */
	public ContentType getCurrentType() {
		if (mCurrentType==null) {
			String str = Config.getSharedPreferences(mContext, null).getString(
					"mCurrentType", ContentType.CT_dianping.toString());
			mCurrentType = ContentType.valueOf(str);
		}
		return mCurrentType;
	}

	/**
	 * The in-memory cache and the preference are updated together, so getCurrentType agrees with
	 * them after a restart.
	 */
	public void setCurrentType(ContentType type) {
		this.mCurrentType = type;
		Config.getEditor(mContext, null)
				.putString("mCurrentType", mCurrentType.toString())
				.commit();
	}

	public void onShopSelected(PoiShopsActivity poiShopsActivity, Intent intent) {
		if (intent==null) {
			intent=new Intent();
		}
		// If a CTDianpingActivity is already tracked, closing the shop list returns to it, and
		// otherwise a new one is opened before the shop list closes.
		if (Tools.activityhelper.contains(CTDianpingActivity.class)) {
			poiShopsActivity.finish();
		}else {
			
			intent.setClass(poiShopsActivity, CTDianpingActivity.class);
			poiShopsActivity.startActivity(intent);
			poiShopsActivity.finish();
		}
	}

	/**
	 * This field is never written to preferences, so it is empty again after the process restarts.
	 */
	private Shop mCurrentSchool;

	public Shop getCurrentShop() {
		return mCurrentSchool;
	}

	public void setCurrentSchool(Shop shop) {
		this.mCurrentSchool = shop;
	}
}
