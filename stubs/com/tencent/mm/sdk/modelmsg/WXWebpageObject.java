// Stand-in for the WeChat SDK's WXWebpageObject: a web page link as the content of a message.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
