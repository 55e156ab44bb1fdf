// Stand-in for the Baidu map SDK's PoiDetailResult: the details of one place. The app never asks
// for details, so this stand-in never makes one.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {

	private String mName;
	private String mAddress;

	public String getName() {
		return mName;
	}

	public String getAddress() {
		return mAddress;
	}
}
