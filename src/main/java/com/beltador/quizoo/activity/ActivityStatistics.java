/*
 * Shows the avatar and name of the Character passed in the "user" extra, then fetches that user's
 * statistics by id and writes eight labelled figures into their text views. A failed request shows
 * a toast and closes the screen. The extra must be present, because onCreate reads its type, name
 * and id without checking.
 */
package com.beltador.quizoo.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltador.quizoo.Character;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;
import com.beltador.quizoo.RequestManager;
import com.beltador.utils.FontUtil;

import org.json.JSONObject;

/**
 * Shows a player's avatar, name and figures from get_user_stats. The player comes in the "user"
 * extra.
 */
public class ActivityStatistics extends DYActionBarActivity {

	private Character user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle("Statistik");
		setContentView(R.layout.activity_statistics);

		// The sender must put a Character into the extra as a Serializable, or this cast fails.
		user = (Character) getIntent().getSerializableExtra("user");
		((ImageView) findViewById(R.id.imgAvatar)).setImageResource(Character.CHARACTERS.get(user.getType())[0]);
		TextView txtName = (TextView) findViewById(R.id.txtName);
		txtName.setText(user.getName());
		FontUtil.setFontBold(txtName);

		loadStats();
	}

	private void loadStats() {
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, Prefs.URL_GET_USER_STATS + "?uid=" + user.getId(), (JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject o) {
						// optLong gives 0 for a missing or non-numeric key, so a reply without
						// "draw" shows "Unentschieden: 0".
						setLine(R.id.txtScore, "Punkte", o.optLong("score"));
						setLine(R.id.txtScoreTraining, "Trainingspunkte", o.optLong("score_training"));
						setLine(R.id.txtGames, "Spiele", o.optLong("games"));
						setLine(R.id.txtWon, "Gewonnen", o.optLong("won"));
						setLine(R.id.txtLost, "Verloren", o.optLong("lost"));
						setLine(R.id.txtDraw, "Unentschieden", o.optLong("draw"));
						setLine(R.id.txtRight, "Richtige Antworten", o.optLong("right"));
						setLine(R.id.txtWrong, "Falsche Antworten", o.optLong("wrong"));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(ActivityStatistics.this, "Verbindungsfehler.", Toast.LENGTH_SHORT).show();
						finish();
					}
				});
		RequestManager.getInstance(this).makeRequest(request);
	}

	/**
	 * Example: label "Spiele" and value 12 show "Spiele: 12" in the view with the given id, using
	 * the normal font.
	 */
	private void setLine(int id, String label, long value) {
		TextView tv = (TextView) findViewById(id);
		tv.setText(label + ": " + value);
		FontUtil.setFontNormal(tv);
	}
}
