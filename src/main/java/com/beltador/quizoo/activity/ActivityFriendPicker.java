/*
 * Lists the Facebook users in the static userList, first sorted with the comparator of the in-game
 * friend picker. Each row shows the name, the image of avatar type 0 and a mark when the user's
 * "installed" property is true. A tap records achievement 15 and sends a friend-game request with
 * the player's id and the friend's Facebook id. The screen closes when the request succeeds and
 * shows that the friend does not play yet on any error. userList must be set before the screen
 * starts, because onCreate sorts it straight away.
 */
package com.beltador.quizoo.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beltador.quizoo.Character;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;
import com.beltador.quizoo.RequestManager;
import com.beltador.utils.DialogUtils;
import com.beltador.utils.FontUtil;
import com.beltador.utils.StringUtil;
import com.facebook.model.GraphUser;

import java.util.Collections;
import java.util.List;

/**
 * The player's Facebook friends, app users first. A tap invites the friend to a game.
 */
public class ActivityFriendPicker extends DYActionBarActivity {
	/**
	 * Filled by whoever starts this screen; both onCreate and the adapter read it.
	 */
	public static List<GraphUser> userList;

	private Character me;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendpicker);
		setActionBarTitle("Facebook-Freunde");
		findViewById(R.id.menuButton1).setVisibility(View.GONE);
		me = Prefs.getSelectedCharacter(this);

		Collections.sort(userList, new ActivityFriendPickerInGame.InstalledUsernameComparator());

		ListView list = (ListView) findViewById(R.id.listFBFriends);
		list.setDivider(null);
		list.setDividerHeight(0);
		list.setAdapter(new FriendsAdapter(this));
	}

	private static boolean isInstalled(GraphUser user) {
		Object installed = user.getProperty("installed");
		// A friend without the property counts as not installed.
		return installed != null && (Boolean) installed;
	}

	private void inviteFriend(final GraphUser user) {
		// The achievement is recorded as soon as the invite is attempted, before the server
		// answers.
		Prefs.addAchievment(this, 15);
		DialogUtils.showLoadingDialog(this, null, "Sende Einladung...");
		// Only the Facebook id needs encoding; the uid is a number.
		StringRequest request = new StringRequest(Request.Method.GET, Prefs.URL_CREATE_NEW_FRIEND_GAME + "?uid=" + me.getId() + "&fbid="
				+ StringUtil.urlEncode(user.getId()), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				DialogUtils.removeLoadingDialog();
				Toast.makeText(ActivityFriendPicker.this, user.getName() + " wurde eingeladen!", Toast.LENGTH_SHORT).show();
				finish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DialogUtils.removeLoadingDialog();
				// Every error, including a network failure, is shown as the friend not playing
				// yet.
				DialogUtils.showDialog(ActivityFriendPicker.this, user.getName() + " spielt noch nicht mit.");
			}
		});
		RequestManager.getInstance(this).makeRequest(request);
	}

	class FriendsAdapter extends ArrayAdapter<GraphUser> {
		public FriendsAdapter(Context context) {
			super(context, R.layout.list_row_friend, userList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when the list passes one. A new row is inflated with
			// attachToRoot false, because the ListView adds it itself.
			View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.list_row_friend, parent, false);
			final GraphUser user = getItem(position);
			TextView txtName = (TextView) v.findViewById(R.id.txtFriendName);
			txtName.setText(user.getName());
			FontUtil.setFontNormal(txtName);
			((ImageView) v.findViewById(R.id.imgFriend)).setImageResource(Character.CHARACTERS.get(0)[0]);
			v.findViewById(R.id.imgQuizUser).setVisibility(isInstalled(user) ? View.VISIBLE : View.GONE);
			// The listener is set again on every bind, so a recycled row invites the user it now
			// shows and not the one it showed before.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Prefs.playPop(ActivityFriendPicker.this);
					inviteFriend(user);
				}
			});
			return v;
		}
	}
}
