/*
 * Connects the game's native code to the Facebook Android SDK: each request first makes sure the
 * needed permissions are granted, then runs a Graph API call or a dialog, and returns the outcome
 * to native code. checkFbPermission either answers at once or starts a login screen and pushes the
 * caller's callback onto a shared deque, which dispatchFbLoginRet pops when a login result
 * arrives. Results pass through the onJ methods, which post the matching native method onto the
 * activity's GL thread. init must run before any other call, because every path uses mActivity.
 * Most failures and cancels reach native code as "{}", false or -1.
 */
package com.lantevan.game;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHandler {
	private AppActivity mActivity;
	/**
	 * Created eagerly with the class, but mActivity stays null until init is called.
	 */
	private static FacebookHandler mInstance = new FacebookHandler();
	/**
	 * Callbacks waiting for a login result, newest at the head; a concurrent deque, so push and
	 * poll need no extra lock.
	 */
	private final Deque<FbLoginCallback> mFbLoginCallbacks = new ConcurrentLinkedDeque<>();

	public static FacebookHandler getInstance() {
		return mInstance;
	}
	
	public void init(AppActivity appActivity){
		mActivity = appActivity;
	}

	/**
	 * At most one of these methods runs per checkFbPermission call, either at once or later from
	 * dispatchFbLoginRet.
	 */
	public interface FbLoginCallback {
		public void onSuccess();
		public void onError();
		public void onCancel();
	}
	
	
	/**
	 * Opens installUrl when the Facebook app is installed, else url.
	 */
	public void openFacebookPage(final String installUrl, final String url) {
		Log.i("openFacebookPage", String.format("installUrl:%s,url:%s", installUrl, url));
		String page = installUrl;
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which
			// switches page to the fallback url.
			mActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
		} catch (PackageManager.NameNotFoundException e) {
			page = url;
		}
		// ACTION_VIEW lets the system choose whichever app handles the parsed URI.
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
	}

	public void checkFbPermission(List<String> permissions, FbLoginCallback fbLoginCallback) {
		List<String> missingPermissions = filterFbPermission(permissions);
		if (missingPermissions != null && missingPermissions.size() > 0) {
			// Only the permissions still missing are requested, so a user who already granted some
			// is asked just for the rest.
			LoginManager.getInstance().logInWithReadPermissions(mActivity, missingPermissions);
			// The newest sign-in screen is on top and ends first, so its answer goes to the
			// newest pending callback; earlier ones wait for their own screens.
			mFbLoginCallbacks.push(fbLoginCallback);
		} else
			fbLoginCallback.onSuccess();
	}
	/**
	 * Returns the requested permissions that the current token lacks, in request order, or all of
	 * them when no one is logged in; the list is never null. Example: granted {public_profile},
	 * requested [public_profile, email] gives [email].
	 */
	public List<String> filterFbPermission(List<String> permissions) {
		List<String> missingPermission = new ArrayList<>();
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			Set<String> grantedPermissions = accessToken.getPermissions();
			for (String permission : permissions) {
				if (!grantedPermissions.contains(permission))
					missingPermission.add(permission);
			}

		} else
			missingPermission.addAll(permissions);
		return missingPermission;
	}

	/**
	 * No callback is pushed here, so when a login screen is needed, its success reaches native
	 * code through the empty-deque branch of dispatchFbLoginRet.
	 */
	public void login() {
		List<String> permissions = new ArrayList<>();
		permissions.add("public_profile");
		permissions.add("email");
		permissions.add("user_friends");
		
		List<String> missingPermissions = filterFbPermission(permissions);
		if (missingPermissions != null && missingPermissions.size() > 0) 
			LoginManager.getInstance().logInWithReadPermissions(mActivity, missingPermissions);
		else
			this.onJFbLoginSuccess();
	}
	/**
	 * Maps a login result code to the newest pending callback: 1 is success, 0 is cancel, -1 is
	 * error; any other code is ignored. Each pending callback is removed once answered, so a later
	 * login result reaches native code.
	 */
	public void dispatchFbLoginRet(int code, String errorStr){
		// poll takes the head, which is the callback pushed most recently by checkFbPermission.
		FbLoginCallback fbLoginCallback = this.mFbLoginCallbacks.poll();
		if(fbLoginCallback != null){
			if(code == 1)
				fbLoginCallback.onSuccess();
			else if(code ==0)
				fbLoginCallback.onCancel();
			else if(code == -1)
				fbLoginCallback.onError();
		}else{
			// With no pending callback only success is forwarded; cancel and error results are
			// dropped.
			if(code ==1)
				this.onJFbLoginSuccess();
		}
		
	}
	
	public void onJFbLoginSuccess(){
		// The user ID and token are read when the runnable runs on the GL thread, not when it is
		// posted.
		mActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onFbLoginSuccess(getUserID(), getAccessToken());
			}
		});		
	}
	private native void onFbLoginSuccess(String userID, String accessToken);

	public void logout() {
		LoginManager.getInstance().logOut();
	}

	public boolean isLogin() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	public String getUserID() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// An empty string stands for "not logged in", both here and in getAccessToken.
		return accessToken != null ? accessToken.getUserId() : "";
	}

	public String getAccessToken() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null ? accessToken.getToken() : "";
	}

	/**
	 * Needs public_profile and email; every outcome ends in exactly one onJGetUserProfileFinished
	 * call.
	 */
	public void getUserProfile(final String userId, final int size) {
		List<String> permissions = new ArrayList<>();
		permissions.add("public_profile");
		permissions.add("email");
		
		
		this.checkFbPermission(permissions, new FbLoginCallback() {

			@Override
			public void onSuccess() {

				// Example: userId "me" and size 100 give
				// "/me?fields=id,name,gender,picture.height(100).width(100),email", a square
				// picture.
				String path = String.format("/%s?fields=id,name,gender,picture.height(%d).width(%d),email", userId, size, size);

				GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), path, new GraphRequest.Callback() {

					@Override
					public void onCompleted(GraphResponse response) {
						// Stays "{}" when there is no response or its body is not a JSON object,
						// so native code always receives parseable JSON.
						String json = "{}";
						if (response != null && response.getJSONObject() != null)
							json = response.getJSONObject().toString();
						onJGetUserProfileFinished(json);
					}
				}).executeAsync();
			}

			@Override
			public void onError() {
				onJGetUserProfileFinished("{}");
			}

			@Override
			public void onCancel() {
				onJGetUserProfileFinished("{}");
			}
		});

	}

	public void onJGetUserProfileFinished(final String json) {
		mActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onGetUserProfileFinished(json);
			}

		});
	}

	public native void onGetUserProfileFinished(String json);

	// getInvitableFriends
	public void getInvitableFriends(final String[] excludedIds, final int size) {
		// The log line shows the array reference, not its contents.
		Log.i("getInvitableFriends", "" + excludedIds);

		List<String> permissions = new ArrayList<>();
		permissions.add("user_friends");

		this.checkFbPermission(permissions, new FbLoginCallback() {
			@Override
			public void onSuccess() {
				String path = String.format("/me/invitable_friends?limit=5000&fields=name,picture.width(%d).height(%d)", size, size);

				// The IDs are joined with "','" and wrapped in "['...']". Example: {"a","b"}
				// appends "&excluded_ids=['a','b']"; a null or empty array leaves the path
				// unchanged.
				if (excludedIds != null && excludedIds.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < excludedIds.length; i++) {
						sb.append(excludedIds[i]);
						if (i < excludedIds.length - 1)
							sb.append("','");

					}
					path = String.format("%s&excluded_ids=['%s']", path, sb.toString());
				}

				GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), path, new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						final String json = null != response && response.getJSONObject() != null ? response.getJSONObject().toString() : "{}";
						onJGetInvitableFriends(json);
					}

				}).executeAsync();
			}

			@Override
			public void onError() {
				onJGetInvitableFriends("{}");
			}

			@Override
			public void onCancel() {
				onJGetInvitableFriends("{}");
			}

		});

	}

	public void onJGetInvitableFriends(final String json) {
		mActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onGetInvitableFriends(json);
			}
		});
	}

	public native void onGetInvitableFriends(String json);

	// getFriends
	public void getFriends(final int size) {
		Log.i("getFriends", "" + size);

		List<String> permissions = new ArrayList<>();
		permissions.add("user_friends");

		this.checkFbPermission(permissions, new FbLoginCallback() {

			@Override
			public void onSuccess() {
				// The size is used for both width and height, as in the other picture requests.
				String path = String.format("/me/friends?fields=id,name,picture.width(%d).height(%d)", size, size);
				GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), path, new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						String json = null != response && response.getJSONObject() != null ? response.getJSONObject().toString() : "{}";
						onJGetFriends(json);
					}

				}).executeAsync();
			}

			@Override
			public void onError() {
				onJGetFriends("{}");
			}

			@Override
			public void onCancel() {
				onJGetFriends("{}");
			}

		});

	}

	public void onJGetFriends(final String json) {
		mActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onGetFriends(json);
			}
		});
	}

	public native void onGetFriends(String json);

	// confirmRequest
	void confirmRequest(final String[] recipients, final String title, final String message) {
		Log.i("NativeHelper", "confirmRequest");

		// Only public_profile is checked; the dialog below asks for no further permission.
		List<String> permissions = new ArrayList<>();
		permissions.add("public_profile");

		this.checkFbPermission(permissions, new FbLoginCallback() {
			@Override
			public void onSuccess() {
				ArrayList<String> tos = new ArrayList<>();
				// A null recipients array yields an empty recipient list, not an error.
				if (recipients != null) {
					for (String to : recipients)
						tos.add(to);
				}

				GameRequestContent content = new GameRequestContent.Builder().setTitle(title).setMessage(message).setRecipients(tos).build();

				GameRequestDialog requestDialog = new GameRequestDialog(mActivity);
				// The dialog's outcome comes back through the activity's mCallbackManager, which
				// is why the callback is registered before show.
				requestDialog.registerCallback(mActivity.mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
					public void onSuccess(GameRequestDialog.Result result) {
						handleResult(result);
					}

					public void handleResult(GameRequestDialog.Result result) {
						Log.i("confirmReq", "success");
						// Example: request ID "42" becomes {"request":"42"}.
						String json = String.format("{\"request\":\"%s\"}", result.getRequestId());
						onJConfirmRequest(json);
					}

					public void onCancel() {
						onJConfirmRequest("{}");
					}

					public void onError(FacebookException e) {
						onJConfirmRequest("{}");
					}
				});
				// Every outcome of the dialog ends in one onJConfirmRequest call.
				requestDialog.show(content);
			}

			@Override
			public void onError() {
				onJConfirmRequest("{}");
			}

			@Override
			public void onCancel() {
				onJConfirmRequest("{}");
			}

		});

	}

	public void onJConfirmRequest(final String result) {
		// Like the other onJ methods, this defers the native call to the GL thread.
		mActivity.runOnGLThread(() -> onConfirmRequest(result));
	}

	public native void onConfirmRequest(String result);

	// queryRequest
	void queryRequest() {
		Log.i("NativeHelper", "queryRequest");
		List<String> permissions = new ArrayList<>();
		permissions.add("public_profile");

		this.checkFbPermission(permissions, new FbLoginCallback() {
			@Override
			public void onSuccess() {
				// Lists the current user's app requests with sender and creation time; the raw
				// response JSON goes to native code unchanged.
				GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me/apprequests?fields=id,message,from,created_time",
						new GraphRequest.Callback() {


							@Override
							public void onCompleted(GraphResponse response) {
								String json = null != response && response.getJSONObject() != null ? response.getJSONObject().toString() : "{}";
								onJQueryRequest(json);
							}
						}).executeAsync();
			}

			@Override
			public void onError() {
				onJQueryRequest("{}");
			}

			@Override
			public void onCancel() {
				onJQueryRequest("{}");
			}

		});

	}

	public void onJQueryRequest(final String json) {
		mActivity.runOnGLThread(() -> onQueryRequest(json));
	}

	public native void onQueryRequest(String json);

	// acceptRequest
	void acceptRequest(final String requestId) {
		Log.i("NativeHelper", "acceptRequest:" + requestId);
		List<String> permissions = new ArrayList<>();
		permissions.add("public_profile");

		this.checkFbPermission(permissions, new FbLoginCallback() {

			@Override
			public void onSuccess() {
				// Accepting a request deletes its Graph object by ID.
				GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(), requestId, new GraphRequest.Callback() {

					@Override
					public void onCompleted(GraphResponse response) {
						boolean success = false;
						if (null != response && response.getJSONObject() != null)
							success = response.getJSONObject().optBoolean("success");
						onJAcceptRequest(success);
					}
				}).executeAsync();
			}

			@Override
			public void onError() {
				onJAcceptRequest(false);
			}

			@Override
			public void onCancel() {
				onJAcceptRequest(false);
			}

		});

	}

	public void onJAcceptRequest(final boolean success) {
		mActivity.runOnGLThread(() -> onAcceptRequest(success));
	}

	public native void onAcceptRequest(boolean success);

	// share
	void share(final String name, final String description, final String caption, final String picture, final String link) {
		Log.i("NativeHelper", "share");

		List<String> permissions = new ArrayList<>();
		// Sharing needs publish_actions, which checkFbPermission asks for through
		// logInWithReadPermissions like every other permission here.
		permissions.add("publish_actions");

		this.checkFbPermission(permissions, new FbLoginCallback() {

			@Override
			public void onSuccess() {
				// The five strings become the fields of the POST body sent to /me/feed.
				JSONObject jsonParam = new JSONObject();
				try {
					jsonParam.put("link", link);
					jsonParam.put("picture", picture);
					jsonParam.put("name", name);
					jsonParam.put("description", description);
					jsonParam.put("caption", caption);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "/me/feed", jsonParam, new GraphRequest.Callback() {

					@Override
					public void onCompleted(GraphResponse response) {
						// Any JSON body counts as success; its contents are not inspected.
						if (null != response && response.getJSONObject() != null)
							onJShare(true);
						else
							onJShare(false);
					}
				}).executeAsync();
			}

			@Override
			public void onError() {
				onJShare(false);
			}

			@Override
			public void onCancel() {
				onJShare(false);
			}

		});

	}

	void onJShare(final boolean success) {
		mActivity.runOnGLThread(() -> onShare(success));
	}

	native void onShare(boolean success);

	// setLevel
	void setLevel(final int score) {
		Log.i("NativeHelper", "setLevel");

		List<String> permissions = new ArrayList<>();
		permissions.add("publish_actions");

		this.checkFbPermission(permissions, new FbLoginCallback() {

			@Override
			public void onSuccess() {
				// The score is posted to /me/scores; the response is only logged, and native code
				// gets no callback on any path.
				JSONObject jsonParam = new JSONObject();
				try {
					jsonParam.put("score", score);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "/me/scores", jsonParam, new GraphRequest.Callback() {

					@Override
					public void onCompleted(GraphResponse response) {
						Log.i("onShare", response + "");
					}
				}).executeAsync();
			}

			@Override
			public void onError() {

			}

			@Override
			public void onCancel() {

			}

		});

	}

	/**
	 * Receives the score found by getLevel, or -1 when none was found.
	 */
	native void onGetLevel(int score);

	// getLevel
	void getLevel(final String userId) {
		Log.i("NativeHelper", "getLevel");
		List<String> permissions = new ArrayList<>();
		permissions.add("public_profile");

		this.checkFbPermission(permissions, new FbLoginCallback() {
			@Override
			public void onSuccess() {
				// Example: userId "me" gives "/me/scores?fields=score,application,user".
				String path = String.format("/%s/scores?fields=score,application,user", userId);

				GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), path, new GraphRequest.Callback() {

					@Override
					public void onCompleted(GraphResponse response) {
						// Native code gets the score of the first entry in data, or -1 when there is
						// no answer or no entry.
						int score = -1;
						if (null != response && response.getJSONObject() != null) {
							JSONArray data = response.getJSONObject().optJSONArray("data");
							// optInt falls back to -1 when the first entry has no usable "score".
							if (data != null && data.length() > 0)
								score = data.optJSONObject(0).optInt("score", -1);
						}
						onJGetLevel(score);
					}
				}).executeAsync();

			}

			@Override
			public void onError() {
				onJGetLevel(-1);
			}

			@Override
			public void onCancel() {
				onJGetLevel(-1);
			}

		});

	}

	void onJGetLevel(final int score) {
		// Posts the score to onGetLevel on the GL thread, as the other result methods do.
		mActivity.runOnGLThread(() -> onGetLevel(score));
	}
}
