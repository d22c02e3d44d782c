/*
 * Shows a fixed German help text in one text view with the normal font.
 */
package com.beltador.quizoo.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.beltador.quizoo.R;
import com.beltador.utils.FontUtil;

/**
 * How to play, as text.
 */
public class ActivityTutorial extends DYActionBarActivity {

	private static final String TEXT =
			"Neues Spiel\n"
			+ "Tippe in der Lobby auf das \"+\", um ein neues Spiel zu starten. Du kannst einen Freund herausfordern, "
			+ "einen Facebook-Freund einladen, gegen einen zuf\u00e4lligen Gegner spielen oder allein trainieren.\n\n"
			+ "Ablauf\n"
			+ "Ein Duell hat 4 Runden mit je 3 Fragen. Wer am Zug ist, w\u00e4hlt die Kategorie der Runde; "
			+ "danach beantwortet ihr beide dieselben Fragen. Du wirst benachrichtigt, wenn du wieder dran bist.\n\n"
			+ "Zeit und Punkte\n"
			+ "F\u00fcr jede Frage hast du nur wenig Zeit. Jede richtige Antwort bringt Punkte, "
			+ "wer am Ende mehr hat, gewinnt das Duell. Deine Punkte z\u00e4hlen f\u00fcr die Bestenliste und f\u00fcr Erfolge; "
			+ "im Training sammelst du Trainingspunkte.\n\n"
			+ "Chat und Freunde\n"
			+ "Im Spiel kannst du deinem Gegner Nachrichten schreiben. Spieler, die dir gefallen, "
			+ "f\u00fcgst du zu deinen Freunden hinzu, um sie sp\u00e4ter schnell wieder herauszufordern.\n\n"
			+ "Einstellungen\n"
			+ "In den Einstellungen \u00e4nderst du deinen Avatar, schaltest Musik, Ger\u00e4usche und Benachrichtigungen "
			+ "ein oder aus, bearbeitest deine Freunde und findest diese Anleitung wieder.";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle("Anleitung");
		setContentView(R.layout.activity_tutorial);

		TextView txt = (TextView) findViewById(R.id.txtTutorial);
		txt.setText(TEXT);
		FontUtil.setFontNormal(txt);
	}
}
