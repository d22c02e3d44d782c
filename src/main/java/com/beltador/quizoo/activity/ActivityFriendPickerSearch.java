/*
 * Lets the user search players by name and act on a result: challenge, message, add as friend or
 * view statistics. The menu button runs searchUser, which clears the shared userList, sends the
 * typed text as a query and refills the list through a new FriendsAdapter that reads userList
 * directly. After a failed search the user can retry or leave the screen. A successful invite
 * closes the screen.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.SimpleGetRequest;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.beltador.quiz.requests.RequestCreateOnlineGame;
import com.beltador.quizoo.Character;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;
import com.beltador.quizoo.RequestManager;
import com.beltador.utils.DialogUtils;
import com.beltador.utils.FontUtil;
import com.beltador.utils.StringUtil;
import com.beltador.utils.listeners.PositiveNegativeListener;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityFriendPickerSearch extends DYActionBarActivity {
	private Character me;
	private FriendsAdapter adapter;
	private ListView list;
	/**
	 * Filled only by searchUser's callback and read by the adapter by position; it holds results
	 * of the latest search only.
	 */
	private List<Character> userList = new ArrayList<Character>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendpicker_search);
		setActionBarTitle("Freund Suchen");
		list=(ListView)findViewById(R.id.listFBFriends);
		me = Prefs.getSelectedCharacter(ActivityFriendPickerSearch.this);
		
		FontUtil.setFontNormal(findViewById(R.id.editText1));
		
		
		// Searching happens only on this button; opening the screen shows an empty list.
		findViewById(R.id.menuButton1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Prefs.playPop(ActivityFriendPickerSearch.this);
				searchUser();
			}
		});
		
	}
	protected void searchUser( ) {
		userList.clear();
		// adapter is null until the first search returns; notifying clears old results from view
		// while the new search runs.
		if(adapter != null) adapter.notifyDataSetChanged();
		DialogUtils.showLoadingDialog(ActivityFriendPickerSearch.this, null, "Suche...");
		
		// The field text is URL-encoded so that spaces or '&' in a name cannot break the query
		// string.
		JsonArrayRequest request = new JsonArrayRequest(Prefs.URL_FIND_FRIENDS + "?query=" + StringUtil.urlEncode(((EditText)findViewById(R.id.editText1)).getText().toString()), new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray arrUsers) {
				for(int i=0; i<arrUsers.length(); i++) {
					Character user;
					try {
						// Unparsable entries are printed and skipped, so the list can hold fewer
						// players than the response.
						user = StringUtil.jsonToCharacter(arrUsers.getJSONObject(i));
						userList.add(user);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				adapter = new FriendsAdapter(ActivityFriendPickerSearch.this);
				list.setAdapter(adapter);
				list.setDivider(null);
				list.setDividerHeight(0);
				
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();
				DialogUtils.removeLoadingDialog();	
				
				// A search with no parsable results shows a "no match" dialog but keeps the screen
				// open for another query.
				if(userList.size() == 0)
					DialogUtils.showDialog(ActivityFriendPickerSearch.this, "Es wurde kein passender Spieler gefunden.");
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DialogUtils.removeLoadingDialog();	
				// Choosing retry reruns searchUser, which reads the text field again; the other
				// choice closes the screen.
				Prefs.showConnectionError(ActivityFriendPickerSearch.this, new PositiveNegativeListener() {
					
					@Override
					public void itsDone(boolean positive) {
						if(positive)
						searchUser();
						else{
							finish();
						}
					}
				});
				
			}
		});
		
		
		
		RequestManager.getInstance(ActivityFriendPickerSearch.this).makeRequest(request);
	}

	/**
	 * Same view factory as on the friends screen: items given to ArrayAdapter are never used, and
	 * rows come from the outer userList.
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
			// Index 0 of the type's drawable array is the list-row picture.
			img.setImageResource(Character.CHARACTERS.get(userList.get(position).getType())[0]);
				v.findViewById(R.id.imgQuizUser).setVisibility(View.GONE);
			
 			
			
			// From 0.8 to 0.8 with fillAfter keeps each row at 80% opacity.
			float alpha = 0.8f;
			AlphaAnimation alphaUp = new AlphaAnimation(alpha, alpha);
			alphaUp.setFillAfter(true);
			v.startAnimation(alphaUp);
			
			// offer actions for the found player
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Prefs.playPop(ActivityFriendPickerSearch.this);
					
						
						
						AlertDialog.Builder b = new AlertDialog.Builder(ActivityFriendPickerSearch.this);
						b.setTitle("" + userList.get(position).getName());
						
						String[] types = { "Herausfordern", "Nachricht schreiben", 
								"Als Freund hinzuf\u00fcgen", "Statistik anzeigen" };
						
						b.setItems(types, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Indices follow types: 0 challenge, 1 message, 2 add friend, 3
								// statistics.
								switch(which) {
								case 0:
									Prefs.playPop(ActivityFriendPickerSearch.this);
									inviteFriend(position);
									break;
								case 1:
									Prefs.playPop(ActivityFriendPickerSearch.this);
									Intent i = new Intent(ActivityFriendPickerSearch.this, SendMessage.class);
									i.putExtra("id", "" + userList.get(position).getId());
									startActivity(i);
									break;
								case 2:
									Prefs.playPop(ActivityFriendPickerSearch.this);
									// GET with the player id and the chosen user's id; only
									// success is handled, showing a confirmation, and a failed add
									// shows nothing.
									SimpleGetRequest request = new SimpleGetRequest(
											Prefs.URL_ADD_FRIEND + "?id="+me.getId()+"&uid="+userList.get(position).getId(), new Response.Listener<String>() {

												@Override
												public void onResponse(String response) {
													DialogUtils.showDialog(ActivityFriendPickerSearch.this, "Freund hinzugef\u00fcgt.");
												}
											});
									
									RequestManager.getInstance(ActivityFriendPickerSearch.this).makeRequest(request);
									break;
								case 3:
									Prefs.playPop(ActivityFriendPickerSearch.this);
									Intent intent = new Intent(ActivityFriendPickerSearch.this, ActivityStatistics.class);
									// Needs Character to be Serializable or Parcelable to go into
									// the intent.
									intent.putExtra("user", userList.get(position));
									startActivity(intent);
									
									break;
								}
							}
						});
						b.show();
					}
				
			});
			return v;
		}

		

		/**
		 * Records achievement 15 before sending, then asks the server to create an online game
		 * between the selected character and the chosen player.
		 */
		protected void inviteFriend(final int position) {
			Prefs.addAchievment(ActivityFriendPickerSearch.this, 15);

			DialogUtils.showLoadingDialog(ActivityFriendPickerSearch.this, null, "Sende Einladung...");
			
			
			RequestCreateOnlineGame request = new RequestCreateOnlineGame(Prefs.getSelectedCharacter(ActivityFriendPickerSearch.this).getId(), userList.get(position).getId(), new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// Name is read from userList when the response arrives, after the tap.
					Toast.makeText(ActivityFriendPickerSearch.this, userList.get(position).getName() + " wurde eingeladen!",
							Toast.LENGTH_SHORT).show();

					DialogUtils.removeLoadingDialog();
					// Only a successful invite closes the search; an error leaves the results on
					// screen.
					finish();

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					DialogUtils.removeLoadingDialog();
					Toast.makeText(ActivityFriendPickerSearch.this, "Verbindungsfehler.", Toast.LENGTH_SHORT).show();
					error.printStackTrace();
				}
			});
			RequestManager.getInstance(ActivityFriendPickerSearch.this).makeRequest(request);
		}
	}

	/**
	 * Puts installed users first, then orders by name within each group; missing "installed"
	 * counts as false. As a non-static inner class it needs an ActivityFriendPickerSearch instance
	 * to be created.
	 */
	public class InstalledUsernameComparator implements Comparator<GraphUser> {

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
