// Stand-in for the Baidu map SDK's SuggestionResult: place names that complete a typed keyword.
package com.baidu.mapapi.search.sug;

import java.util.List;

public class SuggestionResult {

	public static class SuggestionInfo {
		public String key;
		public String city;
		public String district;

		@Override
		public String toString() {
			return "SuggestionInfo [key=" + key + ", city=" + city + ", district=" + district + "]";
		}
	}

	private final List<SuggestionInfo> mSuggestions;

	SuggestionResult(List<SuggestionInfo> suggestions) {
		mSuggestions = suggestions;
	}

	public List<SuggestionInfo> getAllSuggestions() {
		return mSuggestions;
	}
}
