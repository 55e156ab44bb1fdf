// Stand-in for the Baidu map SDK's OnGetSuggestionResultListener: told of a SuggestionSearch's results.
package com.baidu.mapapi.search.sug;

public interface OnGetSuggestionResultListener {
	void onGetSuggestionResult(SuggestionResult result);
}
