// Stand-in for the Facebook SDK 3 Session: the signed-in Facebook user and friends come only
// from supplyUser(...), called by a run or a test; nothing talks to Facebook.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session active;
	private static GraphUser suppliedUser;
	private static List<GraphUser> suppliedFriends = new ArrayList<GraphUser>();

	private final SessionState state;
	final GraphUser user;

	private Session(SessionState state, GraphUser user) {
		this.state = state;
		this.user = user;
	}

	/**
	 * Sets the Facebook user and friends. A null user means none; it, or another user, clears the
	 * active session (a session belongs to one user).
	 */
	public static synchronized void supplyUser(GraphUser user, List<GraphUser> friends) {
		suppliedUser = user;
		suppliedFriends = friends == null ? new ArrayList<GraphUser>() : new ArrayList<GraphUser>(friends);
		if (active != null && active.user != user) active = null;
	}

	static synchronized List<GraphUser> suppliedFriends() {
		return new ArrayList<GraphUser>(suppliedFriends);
	}

	/**
	 * An opened active session is handed to the callback. Otherwise, with allowLoginUI, a new opened
	 * session for the supplied user becomes the active one (none: null, no call).
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session;
		synchronized (Session.class) {
			session = active;
			if (session == null || !session.isOpened()) {
				if (!allowLoginUI || suppliedUser == null) return null;
				session = active = new Session(SessionState.OPENED, suppliedUser);
			}
		}
		if (callback != null) callback.call(session, session.getState(), null);
		return session;
	}

	public static synchronized Session getActiveSession() {
		return active;
	}

	public static void saveSession(Session session, Bundle bundle) {
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public SessionState getState() {
		return state;
	}
}
