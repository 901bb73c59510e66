/*
 * A runnable example that plays the engine's part under Robolectric. It starts the launcher
 * activity and installs a Graph server that answers only the token TOKEN, from the constants. It
 * then signs in by answering the sign-in screen and prints each native callback from
 * ShadowFacebookHandler. The order matters: the server is set before any request is made, and
 * sign-in comes first, because the user id and token used later come from it.
 */
package com.lantevan.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The example, doing the engine's part: it signs a made-up user in, answers Graph requests from
 * the values below and prints each native callback. Run it with: mvn test -Dtest=FacebookExample
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookExample {
	private static final String USER_ID = "1001", NAME = "Ada", TOKEN = "example-token";
	private static final String[][] FRIENDS = { { "1002", "Grace" }, { "1003", "Alan" } };

	@Test
	public void run() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lantevan.game");
		// setup() runs onCreate, so FacebookHandler is initialised with this activity before the
		// calls below.
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class)).setup().get();
		GraphRequest.setServer((method, path, parameters, token) -> {
			JSONArray friends = new JSONArray();
			for (String[] friend : FRIENDS)
				friends.put(new JSONObject().put("id", friend[0]).put("name", friend[1]));
			// A request with any other token gets no JSON, as a request made before sign-in would.
			if (!TOKEN.equals(token))
				return null;
			// Matches the profile path, e.g. "/1001?fields=...", and answers with id 1001 and name
			// Ada.
			if (path.startsWith("/" + USER_ID + "?"))
				return new JSONObject().put("id", USER_ID).put("name", NAME);
			return path.startsWith("/me/friends?") ? new JSONObject().put("data", friends) : null;
		});
		FacebookHandler handler = FacebookHandler.getInstance();

		handler.login();
		ShadowActivity screen = shadowOf(activity);
		// RESULT_OK with a user id and token makes 1001/example-token the current token, so later
		// requests pass the token check.
		screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(LoginManager.EXTRA_USER_ID, USER_ID).putExtra(LoginManager.EXTRA_ACCESS_TOKEN, TOKEN));
		// next() waits up to two seconds and prints null when no native call arrives.
		System.out.println(ShadowFacebookHandler.next());
		// getUserID gives "1001" here, the id taken from the sign-in just answered.
		handler.getUserProfile(handler.getUserID(), 100);
		System.out.println(ShadowFacebookHandler.next());
		handler.getFriends(50);
		System.out.println(ShadowFacebookHandler.next());
	}
}
