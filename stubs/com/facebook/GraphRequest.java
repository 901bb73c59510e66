// Plain stand-in for the Facebook SDK's Graph API request. It holds no answers: executeAsync hands
// the request, on another thread, to the Graph server stand-in that the host sets with setServer.
// With none set, or when the answer can't be made, the response has no JSON.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	/** Answers a Graph request with its JSON, or null for none. */
	public interface Server {
		JSONObject answer(String httpMethod, String graphPath, JSONObject parameters, String accessToken) throws JSONException;
	}

	private static volatile Server sServer;
	private final Runnable mRequest;

	private GraphRequest(AccessToken accessToken, String httpMethod, String graphPath, JSONObject parameters, Callback callback) {
		mRequest = () -> {
			Server server = sServer;
			JSONObject answer = null;
			try {
				if (server != null)
					answer = server.answer(httpMethod, graphPath, parameters, accessToken != null ? accessToken.getToken() : null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callback.onCompleted(new GraphResponse(answer));
		};
	}

	public static void setServer(Server server) {
		sServer = server;
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
		return new GraphRequest(accessToken, "GET", graphPath, null, callback);
	}

	public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
		return new GraphRequest(accessToken, "DELETE", id, null, callback);
	}

	public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Callback callback) {
		return new GraphRequest(accessToken, "POST", graphPath, graphObject, callback);
	}

	public void executeAsync() {
		// The callback runs on this new thread; the SDK delivers it on the main thread.
		new Thread(mRequest, "GraphRequest").start();
	}
}
