package com.lantevan.game;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The engine's native side under Robolectric: it receives what FacebookHandler's native methods
 * send to the engine, each as "method(arguments)", with the thread it came on.
 */
@Implements(FacebookHandler.class)
public class ShadowFacebookHandler {
	/**
	 * Static so tests read it through next(); a blocking queue because calls are added on the GL
	 * thread and taken on the test thread.
	 */
	private static final BlockingQueue<String> sCalls = new LinkedBlockingQueue<>();

	/** The next native call, or null when none comes within two seconds. */
	public static String next() throws InterruptedException {
		return sCalls.poll(2, TimeUnit.SECONDS);
	}

	/**
	 * Robolectric runs this between tests, so calls left over from one test never show up in the
	 * next.
	 */
	@Resetter
	public static void reset() {
		sCalls.clear();
	}

	private static void receive(String method, Object argument) {
		// The thread name is kept so tests can check that calls arrive on GLThread, e.g.
		// "onGetLevel(-1) on GLThread".
		sCalls.add(String.format("%s(%s) on %s", method, argument, Thread.currentThread().getName()));
	}

	@Implementation
	protected void onFbLoginSuccess(String userID, String accessToken) {
		// Both values are joined with a comma, e.g. "onFbLoginSuccess(u1,t1)".
		receive("onFbLoginSuccess", userID + "," + accessToken);
	}

	@Implementation
	protected void onGetUserProfileFinished(String json) {
		receive("onGetUserProfileFinished", json);
	}

	@Implementation
	protected void onGetInvitableFriends(String json) {
		receive("onGetInvitableFriends", json);
	}

	@Implementation
	protected void onGetFriends(String json) {
		receive("onGetFriends", json);
	}

	@Implementation
	protected void onConfirmRequest(String result) {
		receive("onConfirmRequest", result);
	}

	@Implementation
	protected void onQueryRequest(String json) {
		receive("onQueryRequest", json);
	}

	@Implementation
	protected void onAcceptRequest(boolean success) {
		receive("onAcceptRequest", success);
	}

	@Implementation
	protected void onShare(boolean success) {
		receive("onShare", success);
	}

	@Implementation
	protected void onGetLevel(int score) {
		receive("onGetLevel", score);
	}
}
