// Plain stand-in for the Facebook SDK's callback manager: it hands each activity result to the
// callback registered for its request code. RESULT_OK with an error message gives onError,
// RESULT_OK without one onSuccess, any other result onCancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class CallbackManager {
	public static final String EXTRA_ERROR = "com.facebook.error";

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private final Map<Integer, BiConsumer<Integer, Intent>> mCallbacks = new HashMap<>();

	/** Registers callback for requestCode; toResult makes the success result from the answer. */
	public <RESULT> void registerCallback(int requestCode, FacebookCallback<RESULT> callback, Function<Intent, RESULT> toResult) {
		mCallbacks.put(requestCode, (resultCode, data) -> {
			if (resultCode != Activity.RESULT_OK)
				callback.onCancel();
			else if (data.hasExtra(EXTRA_ERROR))
				callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
			else
				callback.onSuccess(toResult.apply(data));
		});
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		BiConsumer<Integer, Intent> callback = mCallbacks.get(requestCode);
		if (callback == null)
			return false;
		callback.accept(resultCode, data);
		return true;
	}
}
