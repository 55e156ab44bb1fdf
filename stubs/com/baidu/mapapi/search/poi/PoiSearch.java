// Stand-in for the Baidu map SDK's PoiSearch: searches the stand-in's place list (PoiData) and
// answers the listener later on the main thread, as the SDK does.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiData;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

public class PoiSearch {

	private static final int CITY_PAGE_CAPACITY = 10;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener mListener;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		mListener = listener;
	}

	public boolean searchInCity(final PoiCitySearchOption option) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				answer(PoiData.page(PoiData.inCity(option.mCity, option.mKeyword), option.mPageNum, CITY_PAGE_CAPACITY));
			}
		});
		return true;
	}

	public boolean searchNearby(final PoiNearbySearchOption option) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				answer(PoiData.page(PoiData.nearby(option.mKeyword, option.mLocation, option.mRadius), option.mPageNum,
						option.mPageCapacity));
			}
		});
		return true;
	}

	private void answer(List<PoiInfo> pois) {
		if (mListener != null) {
			mListener.onGetPoiResult(new PoiResult(pois));
		}
	}

	/** After this the listener hears nothing more. */
	public void destroy() {
		mListener = null;
	}
}
