/*
 * Lists every entry of Prefs.ACHIEVEMENTS and, after one GET for the selected player, marks those
 * whose ids the server returned. Until the answer arrives all rows show as open. The response
 * fills the reached set, and notifyDataSetChanged redraws each row's texts and colours from that
 * set. A failed request only shows a toast and leaves every row open.
 */
package com.beltador.quizoo.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.beltador.quizoo.Achievement;
import com.beltador.quizoo.Character;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;
import com.beltador.quizoo.RequestManager;
import com.beltador.utils.FontUtil;

import org.json.JSONArray;

import java.util.HashSet;

/**
 * All achievements; the ones the player has reached (get_achievements) are marked.
 */
public class ActivityAchievements extends DYActionBarActivity {

	/**
	 * ARGB colour for every text of a row not yet reached.
	 */
	private static final int COLOR_OPEN = 0xFF9A9A9A;

	/**
	 * Reached achievement ids; the set makes each row's contains check cheap and collapses
	 * duplicates in the answer.
	 */
	private final HashSet<Integer> reached = new HashSet<Integer>();
	private AchievementAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle("Erfolge");
		setContentView(R.layout.activity_achievements);

		adapter = new AchievementAdapter();
		((ListView) findViewById(R.id.listAchievements)).setAdapter(adapter);

		Character me = Prefs.getSelectedCharacter(this);
		JsonArrayRequest request = new JsonArrayRequest(Prefs.URL_GET_ACHIEVEMENTS + "?uid=" + me.getId(),
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						// Cleared first, so the set reflects only this answer.
						reached.clear();
						for (int i = 0; i < response.length(); i++) {
							// Entries that are not numbers become -1 and are skipped, e.g. [3,
							// "x", 7] marks 3 and 7.
							int aid = response.optInt(i, -1);
							if (aid >= 0) reached.add(aid);
						}
						adapter.notifyDataSetChanged();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(ActivityAchievements.this, "Verbindungsfehler.", Toast.LENGTH_SHORT).show();
					}
				});
		RequestManager.getInstance(this).makeRequest(request);
	}

	private class AchievementAdapter extends ArrayAdapter<Achievement> {

		AchievementAdapter() {
			// Backed by Prefs.ACHIEVEMENTS, so rows follow that list's order.
			super(ActivityAchievements.this, R.layout.list_row_achievement, Prefs.ACHIEVEMENTS);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Rows are recycled, and every text, font and colour below is set again, so nothing
			// from a previous row carries over.
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.list_row_achievement, parent, false);
			}
			Achievement a = getItem(position);
			TextView txtTitle = (TextView) row.findViewById(R.id.txtTitle);
			TextView txtDescription = (TextView) row.findViewById(R.id.txtDescription);
			TextView txtState = (TextView) row.findViewById(R.id.txtState);

			boolean done = reached.contains(a.id);
			txtTitle.setText(a.title);
			txtDescription.setText(a.description);
			txtState.setText(done ? "\u2605 erreicht" : "offen");

			FontUtil.setFontBold(txtTitle);
			FontUtil.setFontNormal(txtDescription);
			FontUtil.setFontNormal(txtState);

			int color = done ? getResources().getColor(R.color.color_green) : COLOR_OPEN;
			txtTitle.setTextColor(done ? getResources().getColor(R.color.color_button_text) : COLOR_OPEN);
			txtDescription.setTextColor(done ? getResources().getColor(R.color.color_button_text) : COLOR_OPEN);
			txtState.setTextColor(color);
			return row;
		}
	}
}
