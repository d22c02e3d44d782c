/*
 * Shows four avatar images, highlights the one whose index equals the stored character's type, and
 * sends the tapped index to the avatar-update URL together with the player's id. The server's
 * reply is parsed into a Character that replaces the stored one, and the screen then closes.
 * onCreate must run before any tap, because the listeners read the character it loads.
 */
package com.beltador.quizoo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.SimpleGetRequest;
import com.beltador.quizoo.Character;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;
import com.beltador.quizoo.RequestManager;
import com.beltador.utils.StringUtil;

import org.json.JSONObject;

/**
 * Lets the player pick one of the four avatars; a tap saves it on the server.
 */
public class ActivityChooseCharacter extends DYActionBarActivity {

	/**
	 * The array index is the avatar type: it picks the image from Character.CHARACTERS and is the
	 * value sent as "avatar". View order must therefore match type order.
	 */
	private static final int[] AVATAR_IDS = { R.id.imgAvatar0, R.id.imgAvatar1, R.id.imgAvatar2, R.id.imgAvatar3 };

	private Character me;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle("Profil bearbeiten");
		setContentView(R.layout.activity_choose_character);

		me = Prefs.getSelectedCharacter(this);

		for (int type = 0; type < AVATAR_IDS.length; type++) {
			ImageView img = (ImageView) findViewById(AVATAR_IDS[type]);
			img.setImageResource(Character.CHARACTERS.get(type)[0]);
			if (type == me.getType()) {
				img.setBackgroundColor(getResources().getColor(R.color.color_green));
			} else {
				// 0 is a fully transparent colour, so only the current avatar keeps a coloured
				// background.
				img.setBackgroundColor(0);
			}
			// The anonymous listener can only capture a final local, so each image keeps its own
			// copy of the index; for example, the third image sends 2.
			final int t = type;
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Prefs.playPop(ActivityChooseCharacter.this);
					chooseAvatar(t);
				}
			});
		}
	}

	private void chooseAvatar(int type) {
		String url = Prefs.URL_UPDATE_AVATAR + "?uid=" + me.getId() + "&avatar=" + type;
		SimpleGetRequest request = new SimpleGetRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// Any failure while parsing or storing the reply lands in the catch below, so
					// the screen stays open and shows the connection error.
					Prefs.updateSelectedCharacterRemote(ActivityChooseCharacter.this, StringUtil.jsonToCharacter(new JSONObject(response)));
					Toast.makeText(ActivityChooseCharacter.this, "Profil gespeichert.", Toast.LENGTH_SHORT).show();
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ActivityChooseCharacter.this, "Verbindungsfehler.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		RequestManager.getInstance(this).makeRequest(request);
	}
}
