/*
 * Loads the highscore list once at start as a JSON array, turns each object into a Character in
 * the users list, and refreshes the adapter bound to that list. Each row shows the rank taken from
 * the list position, the avatar by type, the name and the score. The row whose id equals the
 * stored player's id is drawn bold and green. On error only a toast appears and the list keeps its
 * previous content.
 */
package com.beltador.quizoo.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.beltador.quizoo.Character;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;
import com.beltador.quizoo.RequestManager;
import com.beltador.utils.FontUtil;
import com.beltador.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The highscore list from get_highscore: rank, avatar, name and score; the own row is marked.
 */
public class ActivityHighscore extends DYActionBarActivity {

	/**
	 * The list backing the adapter; it is changed only in the response callback, followed by
	 * notifyDataSetChanged.
	 */
	private final ArrayList<Character> users = new ArrayList<Character>();
	private HighscoreAdapter adapter;
	private long myId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle("Bestenliste");
		setContentView(R.layout.activity_highscore);

		myId = Prefs.getSelectedCharacter(this).getId();
		adapter = new HighscoreAdapter();
		((ListView) findViewById(R.id.listHighscore)).setAdapter(adapter);

		loadHighscore();
	}

	private void loadHighscore() {
		JsonArrayRequest request = new JsonArrayRequest(Prefs.URL_GET_HIGHSCORE, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				// Clearing first makes a repeated load replace the rows rather than append to
				// them.
				users.clear();
				for (int i = 0; i < response.length(); i++) {
					JSONObject o = response.optJSONObject(i);
					// Array entries that are not objects are skipped. Because the rank comes from
					// the list position, skipping leaves no gap; for example, [obj, 5, obj] shows
					// ranks 1 and 2.
					if (o != null) users.add(StringUtil.jsonToCharacter(o));
				}
				adapter.notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(ActivityHighscore.this, "Verbindungsfehler.", Toast.LENGTH_SHORT).show();
			}
		});
		RequestManager.getInstance(this).makeRequest(request);
	}

	private class HighscoreAdapter extends ArrayAdapter<Character> {

		HighscoreAdapter() {
			super(ActivityHighscore.this, R.layout.list_row_highscore, users);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.list_row_highscore, parent, false);
			}
			Character c = getItem(position);
			TextView txtRank = (TextView) row.findViewById(R.id.txtRank);
			TextView txtName = (TextView) row.findViewById(R.id.txtName);
			TextView txtPoints = (TextView) row.findViewById(R.id.txtPoints);
			ImageView imgAvatar = (ImageView) row.findViewById(R.id.imgAvatar);

			imgAvatar.setImageResource(Character.CHARACTERS.get(c.getType())[0]);
			// The server's order is the ranking: the third row shows "3.".
			txtRank.setText((position + 1) + ".");
			txtName.setText(c.getName());
			txtPoints.setText(String.valueOf(c.getScore()));

			// Only the row whose id equals the stored player's id counts as the player's own.
			boolean mine = c.getId() == myId;
			int color = getResources().getColor(mine ? R.color.color_green : R.color.color_button_text);
			TextView[] views = { txtRank, txtName, txtPoints };
			// Both branches set the font and the colour, because a recycled row may have been the
			// own row before; without the else branch a stranger's row would stay bold.
			for (TextView tv : views) {
				if (mine) {
					FontUtil.setFontBold(tv);
					// Adds the bold style on top of whatever typeface FontUtil just set.
					tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
				} else {
					FontUtil.setFontNormal(tv);
				}
				tv.setTextColor(color);
			}
			return row;
		}
	}
}
