/*
 * Starts the game's activity and routes Facebook sign-in answers to FacebookHandler. onCreate
 * makes one CallbackManager and registers a sign-in callback on it that reports success as 1,
 * cancel as 0 and error as -1 with the error message, all through dispatchFbLoginRet. It then
 * hands the activity to FacebookHandler.init. Each activity result goes on to that
 * CallbackManager, which is how sign-in answers reach the callback.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lantevan.game.FacebookHandler;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	public CallbackManager mCallbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager must exist before registerCallback uses it, and before any activity result
		// arrives.
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				FacebookHandler.getInstance().dispatchFbLoginRet(1, "");
			}

			@Override
			public void onCancel() {
				FacebookHandler.getInstance().dispatchFbLoginRet(0, "");
			}

			@Override
			public void onError(FacebookException error) {
				FacebookHandler.getInstance().dispatchFbLoginRet(-1, error.getMessage());
			}
		});
		FacebookHandler.getInstance().init(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, results from the sign-in screen never reach the registered
		// callback.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
