// Stand-in for the WeChat SDK's WXImageObject: image content of a message, given by its file path.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {

	private String mImagePath;

	public void setImagePath(String path) {
		mImagePath = path;
	}
}
