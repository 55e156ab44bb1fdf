/*
 * Turns the status broadcasts sent by SendService into four callbacks for subclasses. onReceive
 * keeps only intents with SendService.BROADCAST_ACTION and a draft package, sets the package's own
 * status code (2 on start, 1 on completion, 0 on error), then calls the matching hook. On error it
 * first saves the package to disk through DraftManager.saveDraft. On completion it stores an empty
 * string under Var.snsupload.content. A subclass must call register with an Activity before
 * broadcasts can arrive, and unregister with the same Activity when done.
 */
package cn.melraro.nb.draft;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Var;

public abstract class AbstractSendServiceReceiver extends BroadcastReceiver {

	public abstract void onProgress(String uploadId, int progress,
			RequestParamsToFile requestParamsToFile);

	public abstract void onCompleted(Api.api_basic serverResponse,
			RequestParamsToFile requestParamsToFile);

	public abstract void onError(String uploadId, Exception exception,
			RequestParamsToFile requestParamsToFile);

	public abstract void onStart(String uploadId,
			RequestParamsToFile requestParamsToFile);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		String uploadId;
		int status;
		RequestParamsToFile requestParamsToFile;
		if (SendService.BROADCAST_ACTION.equals(action)) {
			status = intent.getIntExtra(SendService.STATUS, 0);
			uploadId = intent.getStringExtra(SendService.UPLOAD_ID);
			requestParamsToFile = (RequestParamsToFile) intent
					.getSerializableExtra(SendService.SERVER_RESPONSE_PACKAGE);
			// A broadcast without the serialized package is dropped, so none of the hooks run for
			// it.
			if (requestParamsToFile == null) {
				return;
			}
			// A missing STATUS extra reads as 0, which matches no case, so such an intent is
			// ignored.
			switch (status) {
			case SendService.STATUS_IN_PROGRESS:
				int progress = intent.getIntExtra(SendService.PROGRESS, 0);
				onProgress(uploadId, progress, requestParamsToFile);
				break;

			case SendService.STATUS_COMPLETED:
				Api.api_basic serverResponse = (Api.api_basic) intent
						.getSerializableExtra(SendService.SERVER_RESPONSE_MODEL);
				// Status 1 marks the package as sent; DraftManager.listDraftFile leaves status-1
				// packages out of the draft list.
				requestParamsToFile.setStatus(1);
				Var.put(Var.snsupload.content, "");
				onCompleted(serverResponse, requestParamsToFile);
				break;

			case SendService.STATUS_ERROR:
				Exception exception = (Exception) intent
						.getSerializableExtra(SendService.ERROR_EXCEPTION);
				requestParamsToFile.setStatus(0);// 0 error 1 ok 2 ing
				// The draft is saved before onError runs, so the subclass can rely on it being on
				// disk. Files are named by the package key, so repeated failures of one post
				// overwrite the same file.
				DraftManager.saveDraft(context, requestParamsToFile);
				onError(uploadId, exception, requestParamsToFile);

				break;

			case SendService.STATUS_START:

				requestParamsToFile.setStatus(2);
				onStart(uploadId, requestParamsToFile);
				break;

			}

		}

	}

	/**
	 * Registers this receiver for the service's action only; broadcasts sent before this call are
	 * not delivered to it.
	 */
	public void register(Activity context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(SendService.BROADCAST_ACTION);
		context.registerReceiver(this, filter);
	}

	/**
	 * Android throws IllegalArgumentException if this receiver was never registered on that
	 * context, so calls must pair with register.
	 */
	public void unregister(Activity context) {
		context.unregisterReceiver(this);
	}
}
