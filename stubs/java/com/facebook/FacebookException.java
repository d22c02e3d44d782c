// Stand-in for the Facebook SDK 3 FacebookException: a failed Facebook sign-in.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
