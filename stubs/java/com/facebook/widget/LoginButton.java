// Stand-in for the Facebook SDK 3 LoginButton: a plain button; a click opens a session for the
// user given to Session.supplyUser, or reports an error when there is none.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
	public interface OnErrorListener {
		void onError(FacebookException error);
	}

	private List<String> readPermissions = new ArrayList<String>();
	private Session.StatusCallback statusCallback;
	private OnErrorListener errorListener;

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Mit Facebook anmelden");
		setOnClickListener(v -> login());
	}

	private void login() {
		Context context = getContext();
		Session session = Session.openActiveSession(context instanceof Activity ? (Activity) context : null, true, null);
		if (session == null) {
			if (errorListener != null) errorListener.onError(new FacebookException("Kein Facebook-Konto verfügbar"));
		} else if (statusCallback != null) {
			statusCallback.call(session, session.getState(), null);
		}
	}

	/**
	 * Permissions are stored but never requested, unlike the SDK's button, which asks for them
	 * when it opens a session.
	 */
	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	public void setSessionStatusCallback(Session.StatusCallback callback) {
		statusCallback = callback;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}
}
