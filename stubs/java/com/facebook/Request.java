// Stand-in for the Facebook SDK 3 Request: the "me" and "my friends" requests answer with the
// user and friends given to Session.supplyUser, posted on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.List;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final GraphUserListCallback listCallback;
	private Bundle parameters = new Bundle();

	private Request(GraphUserListCallback listCallback) {
		this.listCallback = listCallback;
	}

	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		final GraphUser user = session == null ? null : session.user;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (callback != null) callback.onCompleted(user, new Response());
		});
	}

	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
		return new Request(callback);
	}

	/**
	 * Parameters are stored but never read, so asked-for fields change nothing; the SDK sends them
	 * with the Graph request.
	 */
	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		final List<GraphUser> friends = Session.suppliedFriends();
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listCallback != null) listCallback.onCompleted(friends, new Response());
		});
	}
}
