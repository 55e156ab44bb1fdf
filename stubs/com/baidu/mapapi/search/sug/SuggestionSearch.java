// Stand-in for the Baidu map SDK's SuggestionSearch: up to 10 names from the stand-in's place list
// (PoiData) that hold the keyword, answered later on the main thread, as the SDK does.
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiData;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {

	private static final int MAX_SUGGESTIONS = 10;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetSuggestionResultListener mListener;

	private SuggestionSearch() {
	}

	public static SuggestionSearch newInstance() {
		return new SuggestionSearch();
	}

	public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
		mListener = listener;
	}

	public boolean requestSuggestion(final SuggestionSearchOption option) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				List<SuggestionResult.SuggestionInfo> infos = new ArrayList<SuggestionResult.SuggestionInfo>();
				for (PoiData.Place p : PoiData.suggestions(option.mKeyword, option.mCity, option.mLocation)) {
					if (infos.size() == MAX_SUGGESTIONS) {
						break;
					}
					SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
					info.key = p.name;
					info.city = p.city;
					info.district = p.district;
					infos.add(info);
				}
				if (mListener != null) {
					mListener.onGetSuggestionResult(new SuggestionResult(infos));
				}
			}
		});
		return true;
	}

	/** After this the listener hears nothing more. */
	public void destroy() {
		mListener = null;
	}
}
