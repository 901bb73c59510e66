// Plain stand-in for the Facebook SDK's Graph API response: the JSON that the Graph server
// stand-in answered, or null when there is none.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject mJSONObject;

	GraphResponse(JSONObject jsonObject) {
		mJSONObject = jsonObject;
	}

	public JSONObject getJSONObject() {
		return mJSONObject;
	}
}
