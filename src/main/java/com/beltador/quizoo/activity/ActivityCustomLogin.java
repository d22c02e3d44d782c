/*
 * Reads a name and a password, rejects an empty field without contacting the server, then sends a
 * direct-login request with the app version and the stored character carrying the typed values. A
 * loading dialog covers the request, and both listeners remove it. On success the reply becomes
 * the stored character and the lobby opens; every error is reported as a wrong name or password.
 */
package com.beltador.quizoo.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltador.quiz.requests.RequestLoginDirect;
import com.beltador.quizoo.Character;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;
import com.beltador.quizoo.RequestManager;
import com.beltador.utils.DialogUtils;
import com.beltador.utils.StringUtil;

import org.json.JSONObject;

/**
 * Login with name and password. On success the server's user (with the typed password) is stored
 * and the lobby opens.
 */
public class ActivityCustomLogin extends DYActionBarActivity {

	private EditText editName;
	private EditText editPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle("Anmelden");
		setContentView(R.layout.activity_custom_login);

		editName = (EditText) findViewById(R.id.editName);
		editPassword = (EditText) findViewById(R.id.editPassword);

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Prefs.playPop(ActivityCustomLogin.this);
				login();
			}
		});
	}

	private void login() {
		// The name is trimmed but the password is not, so spaces typed into the password are sent
		// as part of it.
		final String name = editName.getText().toString().trim();
		final String password = editPassword.getText().toString();
		if (name.length() == 0 || password.length() == 0) {
			DialogUtils.showDialog(this, "Bitte gib Name und Passwort ein.");
			return;
		}

		// The stored character is changed in place, so the request gets it with only the name and
		// password replaced.
		Character c = Prefs.getSelectedCharacter(this);
		c.setName(name);
		c.setPassword(password);

		String version;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Example: versionName "1.2" and versionCode 7 give "1.2.7". If the package lookup
			// fails, "unknown" is sent instead.
			version = pInfo.versionName + "." + pInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			version = "unknown";
		}

		DialogUtils.showLoadingDialog(this, null, "Anmelden...");
		RequestLoginDirect request = new RequestLoginDirect(version, c, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				DialogUtils.removeLoadingDialog();
				Character s = StringUtil.jsonToCharacter(response);
				// The typed password overwrites whatever the reply held, so the stored character
				// keeps the password that just worked.
				s.setPassword(password);
				Prefs.setSelectedCharacter(ActivityCustomLogin.this, s);
				startActivity(new Intent(ActivityCustomLogin.this, ActivityLobby.class));
				finish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DialogUtils.removeLoadingDialog();
				// Every failure, including one with no network at all, gives this same message.
				DialogUtils.showDialog(ActivityCustomLogin.this, "Name oder Passwort ist falsch.");
			}
		});
		RequestManager.getInstance(this).makeRequest(request);
	}
}
