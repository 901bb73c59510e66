// Plain stand-in for the Facebook SDK's sign-in (sign-in services are not rebuilt). It asks for the
// sign-in screen with startActivityForResult, the requested permissions in the intent; the answer
// comes back through the activity's onActivityResult to the CallbackManager. RESULT_OK with a user
// id and a token makes the new current token, holding the requested permissions and those of the
// token before.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoginManager {
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final String EXTRA_PERMISSIONS = "com.facebook.permissions";
	public static final String EXTRA_USER_ID = "com.facebook.user_id";
	public static final String EXTRA_ACCESS_TOKEN = "com.facebook.access_token";
	public static final int REQUEST_CODE = 0xface;

	private static final LoginManager sInstance = new LoginManager();
	private volatile List<String> mRequestedPermissions = new ArrayList<>();

	public static LoginManager getInstance() {
		return sInstance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		mRequestedPermissions = new ArrayList<>(permissions);
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, callback, data -> {
			// The new token gets the requested and earlier permissions; the SDK takes the granted
			// ones from the answer.
			List<String> permissions = new ArrayList<>(mRequestedPermissions);
			AccessToken before = AccessToken.getCurrentAccessToken();
			if (before != null)
				permissions.addAll(before.getPermissions());
			AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN), data.getStringExtra(EXTRA_USER_ID), permissions));
			return new LoginResult();
		});
	}
}
