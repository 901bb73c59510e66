/*
 * Tests FacebookHandler end to end under Robolectric. Before each test, start launches the
 * launcher activity and signs out. It also installs a Graph server that records each request as
 * "METHOD path parameters token" in a queue and answers with the answer field. Each test sets a
 * token with grant, calls the handler, answers any screen through the shadow activity, and then
 * checks the recorded request and the native call that ShadowFacebookHandler received. Both queues
 * are polled with a two-second timeout, so a missing call fails as null instead of hanging.
 */
package com.lantevan.game;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookHandlerTest {
	/**
	 * One shared singleton for every test, which is why start signs out each time.
	 */
	private final FacebookHandler handler = FacebookHandler.getInstance();
	private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
	/**
	 * Volatile because the Graph server reads it on the thread that GraphRequest starts.
	 */
	private volatile JSONObject answer;
	private Intent launcher;
	private Activity activity;

	@Before
	public void start() throws Exception {
		launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lantevan.game");
		activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class)).setup().get();
		// Each test therefore starts signed out; logout empties the user id and token, as
		// userFollowsTheTokenAndLogoutClearsIt checks.
		handler.logout();
		GraphRequest.setServer((method, path, parameters, token) -> {
			// GET and DELETE requests carry no parameters, so "null" appears in the recorded
			// string.
			requests.add(method + " " + path + " " + parameters + " " + token);
			return answer;
		});
	}

	private static void grant(String... permissions) {
		// Sets user u0 with token t0 and exactly these permissions directly, with no sign-in
		// screen.
		AccessToken.setCurrentAccessToken(new AccessToken("t0", "u0", asList(permissions)));
	}

	/** The screen (sign-in or request dialog) that the code last asked for, or null. */
	private Intent screen() {
		// Each call takes the next started activity off the shadow's list, so null means nothing
		// new was asked for.
		var shown = shadowOf(activity).getNextStartedActivityForResult();
		return shown == null ? null : shown.intent;
	}

	private void answer(Intent screen, int resultCode, Intent data) {
		// Delivers the result to the activity's onActivityResult, and through it to the
		// CallbackManager.
		shadowOf(activity).receiveResult(screen, resultCode, data);
	}

	private static Intent signedIn() {
		// The extras that the sign-in stub reads to make token t1 for user u1.
		return new Intent().putExtra(LoginManager.EXTRA_USER_ID, "u1").putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "t1");
	}

	private static void assertNative(String call) throws InterruptedException {
		// The suffix checks that the native call ran on the engine's GLThread.
		assertEquals(call + " on GLThread", ShadowFacebookHandler.next());
	}

	private void assertRequest(String request) throws InterruptedException {
		// Waits because executeAsync runs the request on another thread.
		assertEquals(request, requests.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void launcherStartsAppActivityWhichAnswersSignInToFacebookHandler() throws Exception {
		// The launcher activity is AppActivity, so its onActivityResult is the one that receives
		// the answers below.
		assertEquals(AppActivity.class.getName(), launcher.getComponent().getClassName());
		handler.login();
		Intent screen = screen();
		// A cancel and an error each reach the sign-in callback, but neither sends a native call,
		// as the null check after the success shows.
		answer(screen, Activity.RESULT_CANCELED, null);
		answer(screen, Activity.RESULT_OK, new Intent().putExtra(CallbackManager.EXTRA_ERROR, "denied"));
		answer(screen, Activity.RESULT_OK, signedIn());
		assertNative("onFbLoginSuccess(u1,t1)");
		assertNull(ShadowFacebookHandler.next());
	}

	@Test
	public void loginAsksOnlyForMissingPermissionsAndSkipsTheScreenWhenNoneAre() throws Exception {
		grant("public_profile");
		handler.login();
		// Only the permissions the token lacks are asked for, in this order.
		assertEquals(asList("email", "user_friends"), screen().getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
		grant("public_profile", "email", "user_friends");
		handler.login();
		// With every permission granted, no screen is shown and success is reported with the
		// current u0/t0.
		assertNull(screen());
		assertNative("onFbLoginSuccess(u0,t0)");
	}

	@Test
	public void userFollowsTheTokenAndLogoutClearsIt() {
		grant("public_profile");
		assertTrue(handler.isLogin());
		assertEquals("u0", handler.getUserID());
		assertEquals("t0", handler.getAccessToken());
		handler.logout();
		assertFalse(handler.isLogin());
		// Empty strings, not null, once signed out.
		assertEquals("", handler.getUserID());
		assertEquals("", handler.getAccessToken());
	}

	@Test
	public void getUserProfileSendsTheAnswerOrEmptyJson() throws Exception {
		grant("public_profile", "email");
		answer = new JSONObject("{\"id\":\"u2\"}");
		handler.getUserProfile("u2", 100);
		// The size 100 sets both the picture height and width, and email is among the fields.
		assertRequest("GET /u2?fields=id,name,gender,picture.height(100).width(100),email null t0");
		assertNative("onGetUserProfileFinished({\"id\":\"u2\"})");
		answer = null;
		handler.getUserProfile("u2", 100);
		// When the response has no JSON, "{}" is sent instead.
		assertNative("onGetUserProfileFinished({})");
	}

	@Test
	public void getInvitableFriendsExcludesTheGivenIds() throws Exception {
		grant("user_friends");
		answer = new JSONObject("{}");
		handler.getInvitableFriends(new String[] { "a", "b" }, 50);
		// The excluded ids are written as ['a','b']; with a null array the parameter is left out
		// entirely.
		assertRequest("GET /me/invitable_friends?limit=5000&fields=name,picture.width(50).height(50)&excluded_ids=['a','b'] null t0");
		assertNative("onGetInvitableFriends({})");
		handler.getInvitableFriends(null, 50);
		assertRequest("GET /me/invitable_friends?limit=5000&fields=name,picture.width(50).height(50) null t0");
		assertNative("onGetInvitableFriends({})");
	}

	@Test
	public void getFriendsSendsTheAnswer() throws Exception {
		grant("user_friends");
		answer = new JSONObject("{\"data\":[]}");
		handler.getFriends(50);
		assertRequest("GET /me/friends?fields=id,name,picture.width(50).height(50) null t0");
		assertNative("onGetFriends({\"data\":[]})");
	}

	@Test
	public void confirmRequestShowsTheDialogAndSendsItsRequestId() throws Exception {
		grant("public_profile");
		// Only public_profile is granted, yet the first screen is the dialog itself, with no
		// sign-in before it.
		handler.confirmRequest(new String[] { "a" }, "Title", "Message");
		Intent dialog = screen();
		assertEquals("Title Message [a]", dialog.getStringExtra(GameRequestDialog.EXTRA_TITLE) + " "
				+ dialog.getStringExtra(GameRequestDialog.EXTRA_MESSAGE) + " " + dialog.getStringArrayListExtra(GameRequestDialog.EXTRA_RECIPIENTS));
		answer(dialog, Activity.RESULT_OK, new Intent().putExtra(GameRequestDialog.EXTRA_REQUEST_ID, "r1"));
		// On success the handler wraps the request id as {"request":...}.
		assertNative("onConfirmRequest({\"request\":\"r1\"})");
		handler.confirmRequest(null, "Title", "Message");
		dialog = screen();
		// Null recipients become an empty list.
		assertEquals(asList(), dialog.getStringArrayListExtra(GameRequestDialog.EXTRA_RECIPIENTS));
		answer(dialog, Activity.RESULT_CANCELED, null);
		// A cancelled dialog sends "{}".
		assertNative("onConfirmRequest({})");
	}

	@Test
	public void queryRequestSendsTheAnswer() throws Exception {
		grant("public_profile");
		answer = new JSONObject("{\"data\":[]}");
		handler.queryRequest();
		assertRequest("GET /me/apprequests?fields=id,message,from,created_time null t0");
		assertNative("onQueryRequest({\"data\":[]})");
	}

	@Test
	public void acceptRequestDeletesItAndSucceedsOnlyOnSuccessTrue() throws Exception {
		grant("public_profile");
		answer = new JSONObject("{\"success\":true}");
		handler.acceptRequest("r1");
		// The DELETE path is the bare request id, with no leading slash.
		assertRequest("DELETE r1 null t0");
		assertNative("onAcceptRequest(true)");
		answer = new JSONObject("{}");
		handler.acceptRequest("r1");
		// Any answer without "success": true counts as failure.
		assertNative("onAcceptRequest(false)");
	}

	@Test
	public void sharePostsTheFeedAndSucceedsOnAnyJson() throws Exception {
		grant("publish_actions");
		answer = new JSONObject("{}");
		handler.share("n", "d", "c", "p", "l");
		assertRequest("POST /me/feed {\"link\":\"l\",\"picture\":\"p\",\"name\":\"n\",\"description\":\"d\",\"caption\":\"c\"} t0");
		// Any JSON answer counts as success; a response with no JSON gives false.
		assertNative("onShare(true)");
		answer = null;
		handler.share("n", "d", "c", "p", "l");
		assertNative("onShare(false)");
	}

	@Test
	public void setLevelPostsTheScoreAndSendsNothing() throws Exception {
		grant("publish_actions");
		handler.setLevel(7);
		assertRequest("POST /me/scores {\"score\":7} t0");
		// setLevel reports nothing to the engine.
		assertNull(ShadowFacebookHandler.next());
	}

	@Test
	public void jobsAskOnlyForMissingPermissionsAndRunOnTheAnswer() throws Exception {
		grant("public_profile");
		handler.getFriends(50);
		Intent screen = screen();
		// The token has only public_profile, so sign-in asks only for user_friends.
		assertEquals(asList("user_friends"), screen.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
		answer(screen, Activity.RESULT_OK, signedIn());
		// The pending job runs after sign-in, using the new token t1.
		assertRequest("GET /me/friends?fields=id,name,picture.width(50).height(50) null t1");
		assertNative("onGetFriends({})");
		handler.getUserProfile("u1", 10);
		// The new token keeps public_profile and gains user_friends, so only email is missing.
		assertEquals(asList("email"), (screen = screen()).getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
		answer(screen, Activity.RESULT_CANCELED, null);
		// A cancelled sign-in still answers the job with "{}".
		assertNative("onGetUserProfileFinished({})");
		// No Graph request was made for the cancelled job.
		assertNull(requests.poll());
		handler.logout();
		handler.login();
		answer(screen(), Activity.RESULT_OK, signedIn());
		// The next native call is the sign-in success, so the cancelled profile job was not queued
		// again.
		assertNative("onFbLoginSuccess(u1,t1)");
	}

	@Test
	public void getLevelSendsTheFirstScoreOrMinusOne() throws Exception {
		grant("public_profile");
		// Only the first entry's score is reported; an empty data array gives -1.
		answer = new JSONObject("{\"data\":[{\"score\":42},{\"score\":7}]}");
		handler.getLevel("u2");
		assertRequest("GET /u2/scores?fields=score,application,user null t0");
		assertNative("onGetLevel(42)");
		answer = new JSONObject("{\"data\":[]}");
		handler.getLevel("u2");
		assertNative("onGetLevel(-1)");
	}

	@Test
	public void openFacebookPageOpensTheAppPageOnlyWhenTheAppIsInstalled() {
		handler.openFacebookPage("fb://page/1", "https://facebook.com/1");
		Intent opened = shadowOf(activity).getNextStartedActivity();
		// Without the Facebook app installed, the web address is opened with ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW + " https://facebook.com/1", opened.getAction() + " " + opened.getData());
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(facebook);
		handler.openFacebookPage("fb://page/1", "https://facebook.com/1");
		// Once com.facebook.katana is installed, the app URI is opened instead.
		assertEquals("fb://page/1", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
