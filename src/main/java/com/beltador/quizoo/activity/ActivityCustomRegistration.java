/*
 * Checks that name, email and password are all filled, builds a GET URL with each value
 * URL-encoded, and sends it under a loading dialog. On success it stores the server's user with
 * the typed password and opens the lobby. HTTP 409 is reported as a name already taken; any other
 * failure is reported as a connection error.
 */
package com.beltador.quizoo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltador.quizoo.Character;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;
import com.beltador.quizoo.RequestManager;
import com.beltador.utils.DialogUtils;
import com.beltador.utils.StringUtil;

import org.json.JSONObject;

/**
 * Registers a new account with name, email and password, stores it and opens the lobby.
 */
public class ActivityCustomRegistration extends DYActionBarActivity {

	private EditText editName;
	private EditText editEmail;
	private EditText editPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle("Registrieren");
		setContentView(R.layout.activity_custom_registration);

		editName = (EditText) findViewById(R.id.editName);
		editEmail = (EditText) findViewById(R.id.editEmail);
		editPassword = (EditText) findViewById(R.id.editPassword);

		findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Prefs.playPop(ActivityCustomRegistration.this);
				register();
			}
		});
	}

	private void register() {
		String name = editName.getText().toString().trim();
		String email = editEmail.getText().toString().trim();
		// The password is sent exactly as typed, without trimming.
		final String password = editPassword.getText().toString();
		if (name.length() == 0 || email.length() == 0 || password.length() == 0) {
			DialogUtils.showDialog(this, "Bitte f\u00fclle alle Felder aus.");
			return;
		}

		// Encoding keeps a value from breaking the query; for example, the name "a&b" goes out as
		// "a%26b" instead of starting a new parameter.
		String url = Prefs.URL_REGISTER + "?name=" + StringUtil.urlEncode(name) + "&email=" + StringUtil.urlEncode(email)
				+ "&passwd=" + StringUtil.urlEncode(password);

		DialogUtils.showLoadingDialog(this, null, "Registrieren...");
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				DialogUtils.removeLoadingDialog();
				Character c = StringUtil.jsonToCharacter(response);
				// The stored character takes the typed password, whatever the reply contains.
				c.setPassword(password);
				Prefs.setSelectedCharacter(ActivityCustomRegistration.this, c);
				startActivity(new Intent(ActivityCustomRegistration.this, ActivityLobby.class));
				finish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DialogUtils.removeLoadingDialog();
				// networkResponse is null when no HTTP reply arrived at all, such as on a timeout.
				// The null check must therefore come first, and such errors fall through to the
				// connection message.
				if (error.networkResponse != null && error.networkResponse.statusCode == 409) {
					DialogUtils.showDialog(ActivityCustomRegistration.this, "Dieser Name ist leider schon vergeben.");
				} else {
					DialogUtils.showDialog(ActivityCustomRegistration.this, "Verbindungsfehler.");
				}
			}
		});
		RequestManager.getInstance(this).makeRequest(request);
	}
}
