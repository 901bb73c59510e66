// Plain stand-in for the Facebook SDK's sign-in result; the new token is the current AccessToken.
package com.facebook.login;

public class LoginResult {
	/**
	 * Holds no token, unlike the SDK's.
	 */
	LoginResult() {
	}
}
