/*
 * Callback base for requests: onInit, onProcess and onPause default to no-ops, while subclasses
 * must handle failure and the raw success body.
 */
package com.qiniu.auth;

import com.qiniu.utils.IOnProcess;

public abstract class CallRet implements IOnProcess {
	public void onInit(int contentLenght) {
	}

	@Override
	public void onProcess(long current, long total) {
	}

	public void onPause(Object ret) {

	}

	public abstract void onFailure(Exception ex);

	public abstract void onSuccess(byte[] respBody);

}
