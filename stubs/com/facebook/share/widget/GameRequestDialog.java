// Plain stand-in for the Facebook SDK's game request dialog. show asks for the dialog with
// startActivityForResult, the title, message and recipients in the intent; the answer comes back
// through the activity's onActivityResult to the CallbackManager, with the request id on success.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;

public class GameRequestDialog {
	public static final String ACTION_GAME_REQUEST = "com.facebook.GAME_REQUEST";
	public static final String EXTRA_TITLE = "com.facebook.title";
	public static final String EXTRA_MESSAGE = "com.facebook.message";
	public static final String EXTRA_RECIPIENTS = "com.facebook.recipients";
	public static final String EXTRA_REQUEST_ID = "com.facebook.request_id";
	public static final int REQUEST_CODE = 0xface + 1;

	private final Activity mActivity;

	public GameRequestDialog(Activity activity) {
		mActivity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, callback, data -> new Result(data.getStringExtra(EXTRA_REQUEST_ID)));
	}

	public void show(GameRequestContent content) {
		Intent intent = new Intent(ACTION_GAME_REQUEST);
		intent.putExtra(EXTRA_TITLE, content.getTitle());
		intent.putExtra(EXTRA_MESSAGE, content.getMessage());
		intent.putStringArrayListExtra(EXTRA_RECIPIENTS, new ArrayList<>(content.getRecipients()));
		mActivity.startActivityForResult(intent, REQUEST_CODE);
	}

	public static final class Result {
		private final String mRequestId;

		Result(String requestId) {
			mRequestId = requestId;
		}

		public String getRequestId() {
			return mRequestId;
		}
	}
}
