// Stand-in for the WeChat SDK's BaseReq: a request between the app and WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public String transaction;

	/** 1 sign-in, 2 send a message, 3 WeChat asks for a message, 4 WeChat shows a message. */
	public abstract int getType();
}
