/*
 * Shows the selected character's friends, loaded from the server, and lets the user challenge one
 * of them. When the intent carries "editFriends", the user can instead pick challenge, message,
 * remove or statistics for a friend. onCreate reads that flag and the selected character, then
 * loadFriends fills the shared userList and installs a FriendsAdapter whose count and rows come
 * straight from that list. Invites and removals are sent as further Volley requests. A successful
 * invite or a failed load closes the screen, and the menu button swaps this screen for the player
 * search.
 */
package com.beltador.quizoo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.SimpleGetRequest;
import com.android.volley.VolleyError;
import com.beltador.quiz.requests.RequestCreateOnlineGame;
import com.beltador.quiz.requests.RequestGetFriends;
import com.beltador.quizoo.Character;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;
import com.beltador.quizoo.RequestManager;
import com.beltador.utils.DialogUtils;
import com.beltador.utils.FontUtil;
import com.beltador.utils.StringUtil;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityFriendPickerInGame extends DYActionBarActivity {
	private Character me;
	private FriendsAdapter adapter;
	/**
	 * Set once in onCreate and read on every row tap to choose between inviting at once and
	 * showing the action menu.
	 */
	private boolean editFriends;
	private ListView list;
	/**
	 * Shared by the load callback, the adapter and the remove callback; the adapter reads it
	 * directly, so every change here needs a notifyDataSetChanged to reach the ListView.
	 */
	private List<Character> userList = new ArrayList<Character>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendpicker);
		setActionBarTitle("Deine Freunde");
		// hasExtra only checks that the key exists, so an "editFriends" extra set to false still
		// turns on edit mode.
		editFriends = getIntent().hasExtra("editFriends");
		list=(ListView)findViewById(R.id.listFBFriends);
		// loadFriends and removeFriend call me.getId(), so a character must already be selected
		// when this screen opens.
		me = Prefs.getSelectedCharacter(ActivityFriendPickerInGame.this);
		FontUtil.setFontNormal(findViewById(R.id.menuButton1));
		if(!editFriends){
			
		}
		findViewById(R.id.menuButton1).setVisibility(View.VISIBLE);
		loadFriends();
		findViewById(R.id.menuButton1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Prefs.playPop(ActivityFriendPickerInGame.this);
				Intent i = new Intent(ActivityFriendPickerInGame.this, ActivityFriendPickerSearch.class);
				startActivity(i);
				// Finishing here means that Back from the search screen does not return to this
				// list.
				finish();
			}
		});
	}
	private void loadFriends( ) {
		// Clearing first keeps a second load from appending duplicates to the entries already
		// shown.
		userList.clear();
		DialogUtils.showLoadingDialog(ActivityFriendPickerInGame.this, null, "Lade Freunde...");
		
		RequestGetFriends request = new RequestGetFriends(me.getId(), new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray arrUsers) {
				for(int i=0; i<arrUsers.length(); i++) {
					Character user;
					try {
						// A parse failure is printed and that entry is skipped, so userList can
						// end up shorter than the JSON array.
						user = StringUtil.jsonToCharacter(arrUsers.getJSONObject(i));
						userList.add(user);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// viel freunde?
				if(userList.size() >= 10) {
					Prefs.addAchievment(ActivityFriendPickerInGame.this, 2);
				}
				// A new adapter is built on every load; it holds no items of its own, so userList
				// alone decides what is shown.
				adapter = new FriendsAdapter(ActivityFriendPickerInGame.this);
				list.setAdapter(adapter);
				list.setDivider(null);
				list.setDividerHeight(0);
				
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();
				DialogUtils.removeLoadingDialog();	
				
				// An empty result leaves the screen open and adds an explanatory dialog after the
				// loading dialog is gone.
				if(userList.size() == 0)
					DialogUtils.showDialog(ActivityFriendPickerInGame.this, "Du hast noch keine Freunde. Du kannst deine Freunde hier suchen oder w\u00e4hrend eines Online-Spiels deine Mitspieler als Freunde hinzuf\u00fcgen oder einen Zufallsgegner \u00fcber die Funktion \"Neues Spiel\" im Hauptbildschirm herausfordern.");
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DialogUtils.removeLoadingDialog();	
				Toast.makeText(ActivityFriendPickerInGame.this, "Verbindungsfehler", Toast.LENGTH_SHORT).show();
				// A failed load shows a toast and closes the screen instead of leaving an empty
				// list.
				finish();
			}
		});
		
		
		
		RequestManager.getInstance(ActivityFriendPickerInGame.this).makeRequest(request);
	}

	/**
	 * ArrayAdapter used only as a view factory: the items passed to super are never filled, and
	 * getCount and getView index into the outer userList.
	 */
	class FriendsAdapter extends ArrayAdapter<Character> {
		public FriendsAdapter(Context context) {
			super(context, R.layout.list_row_friend);
		}

		@Override
		public int getCount() {
			return userList.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(getContext()).inflate(R.layout.list_row_friend, null);
			((TextView)v.findViewById(R.id.txtFriendName)).setText(userList.get(position).getName());
			FontUtil.setFontNormal(v.findViewById(R.id.txtFriendName));
			ImageView img = (ImageView)v.findViewById(R.id.imgFriend);
			// CHARACTERS maps a character type to an array of drawable ids; this list uses index
			// 0, while the game intro screen uses index 1.
			img.setImageResource(Character.CHARACTERS.get(userList.get(position).getType())[0]);
				v.findViewById(R.id.imgQuizUser).setVisibility(View.GONE);
			
 			
			// Starting and ending at 0.8 with fillAfter holds every row at 80% opacity instead of
			// fading it.
			float alpha = 0.8f;
			AlphaAnimation alphaUp = new AlphaAnimation(alpha, alpha);
			alphaUp.setFillAfter(true);
			v.startAnimation(alphaUp);
			
			// invite directly, or offer friend actions when editing friends
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Prefs.playPop(ActivityFriendPickerInGame.this);
					if(!editFriends) {
						inviteFriend(position);
					} else {
						
						
						AlertDialog.Builder b = new AlertDialog.Builder(ActivityFriendPickerInGame.this);
						b.setTitle("" + userList.get(position).getName());
						
						String[] types = { "Herausfordern", "Nachricht schreiben", 
								"Als Freund entfernen", "Statistik anzeigen" };
						
						b.setItems(types, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// which is the index into types, so 0 invites, 1 opens messaging,
								// 2 removes and 3 shows statistics; reordering the array changes
								// what each entry does.
								switch(which) {
								case 0:
									Prefs.playPop(ActivityFriendPickerInGame.this);
									inviteFriend(position);
									break;
								case 1:
									Prefs.playPop(ActivityFriendPickerInGame.this);
									Intent i = new Intent(ActivityFriendPickerInGame.this, SendMessage.class);
									// The id is passed as a String extra, built by concatenating
									// with an empty string, not as a long.
									i.putExtra("id", "" + userList.get(position).getId());
									startActivity(i);
									break;
								case 2:
									Prefs.playPop(ActivityFriendPickerInGame.this);
									removeFriend(me.getId(), userList.get(position).getId(), position);
									break;
								case 3:
									Prefs.playPop(ActivityFriendPickerInGame.this);
									Intent intent = new Intent(ActivityFriendPickerInGame.this, ActivityStatistics.class);
									// The whole Character goes in as an extra, which requires
									// Character to be Serializable or Parcelable.
									intent.putExtra("user", userList.get(position));
									startActivity(intent);
									
									break;
								}
							}
						});
						b.show();
					}
				}
			});
			return v;
		}

		/**
		 * Sends a GET with the player id and the friend's id; only a success callback is given, so
		 * on failure the row stays and nothing is shown.
		 */
		private void removeFriend( long id, long friendId, final int position) {
			// The friend is captured before the request so the response removes that object rather
			// than whatever sits at position by then.
			final Character friend = userList.get(position);
			SimpleGetRequest req = new SimpleGetRequest(
					Prefs.URL_REMOVE_FRIEND + "?id="+id+"&uid="+friendId, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							userList.remove(friend);
							adapter.notifyDataSetChanged();
						}
					});
			RequestManager.getInstance(ActivityFriendPickerInGame.this).makeRequest(req);
		}

		

		/**
		 * Achievement 15 is recorded before the request, so it is granted even when the invite
		 * fails.
		 */
		protected void inviteFriend(final int position) {
			Prefs.addAchievment(ActivityFriendPickerInGame.this, 15);

			DialogUtils.showLoadingDialog(ActivityFriendPickerInGame.this, null, "Sende Einladung...");
			
			
			// The inviter id is read again from Prefs here instead of using me.
			RequestCreateOnlineGame request = new RequestCreateOnlineGame(Prefs.getSelectedCharacter(ActivityFriendPickerInGame.this).getId(), userList.get(position).getId(), new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Toast.makeText(ActivityFriendPickerInGame.this, userList.get(position).getName() + " wurde eingeladen!",
							Toast.LENGTH_SHORT).show();

					DialogUtils.removeLoadingDialog();
					// Only a successful invite closes the screen; after an error the list stays
					// open for another try.
					finish();

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					DialogUtils.removeLoadingDialog();
					Toast.makeText(ActivityFriendPickerInGame.this, "Verbindungsfehler", Toast.LENGTH_SHORT).show();
					error.printStackTrace();
				}
			});
			RequestManager.getInstance(ActivityFriendPickerInGame.this).makeRequest(request);
		}
	}

	/**
	 * Orders GraphUsers with "installed" true ahead of the rest and sorts each group by name. A
	 * missing property counts as false, and a value that is not a Boolean throws
	 * ClassCastException. Example: an installed "Zoe" against an uninstalled "Adam" gives -1, so
	 * Zoe comes first.
	 */
	public static class InstalledUsernameComparator implements Comparator<GraphUser> {

		@Override
		public int compare(GraphUser object1, GraphUser object2) {
			boolean installed1 = false;
			if (object1.getProperty("installed") != null) {
				installed1 = (Boolean) object1.getProperty("installed");
			}
			boolean installed2 = false;
			if (object2.getProperty("installed") != null) {
				installed2 = (Boolean) object2.getProperty("installed");
			}
			int result;
			if (installed1 && installed2) {
				result = object1.getName().compareTo(object2.getName());
			} else if (!installed1 && !installed2) {
				result = object1.getName().compareTo(object2.getName());

			} else if (installed1 && !installed2) {
				result = -1;
			} else if (!installed1 && installed2) {
				result = 1;
			} else {
				result = 0;
			}
			return result;
		}
	}
}
