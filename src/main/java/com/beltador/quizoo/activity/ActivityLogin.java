/*
 * Logs the stored character in to the game server and then opens the lobby. onCreate loads the
 * selected character from Prefs. If it has a name and a password, a direct login is sent at once.
 * Otherwise the login buttons appear only when neither a Facebook nor a Google Plus ID is stored.
 * A Google Plus sign-in, reported through onSignInSucceeded, or an open Facebook session whose
 * user lookup returns fills in the character and sends the matching login request. On success each
 * request stores the server's character and starts ActivityLobby; on failure it shows the buttons
 * again and clears isLoggingIn.
 */
package com.beltador.quizoo.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltador.quiz.requests.RequestLoginDirect;
import com.beltador.quiz.requests.RequestLoginFacebook;
import com.beltador.quiz.requests.RequestLoginGPlus;
import com.beltador.quizoo.BaseGameActivity;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;
import com.beltador.quizoo.RequestManager;
import com.beltador.utils.DialogUtils;
import com.beltador.utils.FontUtil;
import com.beltador.utils.StringUtil;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.SignInButton;

import java.util.Arrays;

import org.json.JSONObject;

public class ActivityLogin extends BaseGameActivity {

	/**
	 * The character being logged in: read from Prefs in onCreate, filled in by the social login
	 * paths, and replaced by the server's version after a successful login.
	 */
	protected com.beltador.quizoo.Character selectedCharacter;
	/**
	 * Given both to the Facebook login button and to openActiveSession, so a cached session and a
	 * fresh button login reach the same code.
	 */
	private Session.StatusCallback fbSessionCallback;

	/**
	 * Holds the login and register buttons; hidden while a login request runs and shown again when
	 * one fails.
	 */
	private View containerLoginButtons;
	private SignInButton signInButton;

	/**
	 * Read from the show_gplus_login resource; when false the Google button never appears and
	 * onSignInSucceeded ignores the sign-in.
	 */
	private boolean showGPlusLogin;
	
	/**
	 * Guards all three login paths. It is set when a login request is sent and reset in onCreate
	 * and when a request fails, so each activity instance has at most one login request under way.
	 */
	private boolean isLoggingIn;
	
	/**
	 * Walks only the direct children of the button and changes the first TextView found (size 16
	 * plus the text); if no direct child is a TextView the button is left unchanged.
	 */
	protected void setGooglePlusButtonText(SignInButton signInButton,
			String buttonText) {
		// Find the TextView that is inside of the SignInButton and set its
		// text
		for (int i = 0; i < signInButton.getChildCount(); i++) {
			View v = signInButton.getChildAt(i);

			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				tv.setTextSize(16);
				tv.setText(buttonText);
				return;
			}
		}
	 }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared here so a new instance starts with no login under way and the first login path
		// to run can claim the guard.
		isLoggingIn=false;
		selectedCharacter = Prefs.getSelectedCharacter(this);
		FontUtil.init(this);
		
		showGPlusLogin=getResources().getBoolean(R.bool.show_gplus_login);

		// Must run before initFacebook and the visibility calls below, because it sets the layout
		// and assigns the view fields they use.
		createContent();
        FontUtil.setFontNormal(findViewById(R.id.textView1));

		initFacebook();
		
		// Both controls start hidden so a character with stored credentials goes straight to the
		// direct login without the buttons appearing first.
		signInButton.setVisibility(View.GONE);
         setGooglePlusButtonText(signInButton, "Mit Google anmelden");
        containerLoginButtons.setVisibility(View.GONE);

		// Direct login needs both a non-empty name and a non-empty password; a character with only
		// a name stored falls to the else branch.
		if (selectedCharacter.getName() != null
				&& selectedCharacter.getName().length() > 0
				&& selectedCharacter.getPassword() != null
				&& selectedCharacter.getPassword().length() > 0) {
			System.out.println("login direct");
			loginDirect();
		} else {
			System.out.println("no login direct");
			// A stored social ID keeps the buttons hidden; the Facebook session callback or the
			// Google sign-in is then expected to log the character in.
			if (selectedCharacter.getFacebookId() == null
					&& selectedCharacter.getGPlusID()==null) {
				System.out.println("WE HAVE NO SOCIAL USER ID");
				if(showGPlusLogin) signInButton.setVisibility(View.VISIBLE);
				containerLoginButtons.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Starts clazz with no extras; callers that leave this screen call finish themselves.
	 */
	protected void switchToActivity(Class clazz) {
		Intent i = new Intent(this, clazz);
		startActivity(i);
	}

	/*
	 * Click methods
	 */

	private void createContent() {
		setContentView(R.layout.activity_login);
		
		signInButton = (SignInButton) findViewById(R.id.sign_in_button);
		containerLoginButtons = findViewById(R.id.containerLoginButtons);
		
		signInButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Prefs.playPop(ActivityLogin.this);
				beginUserInitiatedSignIn();
			}
		});
		
		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Prefs.playPop(ActivityLogin.this);
				customLogin();
			}
		});
		
		findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Prefs.playPop(ActivityLogin.this);
				customRegistration();
			}
		});
		
	}
	
	/**
	 * Finishing here keeps this screen off the back stack, so returning from registration does not
	 * land on it again.
	 */
	protected void customRegistration() {
		switchToActivity(ActivityCustomRegistration.class);
		finish();
	}	

	protected void customLogin() {
		switchToActivity(ActivityCustomLogin.class);
		finish();
	}	
	
	/**
	 * The guard makes repeated sign-in callbacks send at most one request; the name, e-mail and
	 * player ID come from the connected games client.
	 */
	protected void loginWithGooglePlus() {
		if (!isLoggingIn) {
			isLoggingIn = true;
		
		selectedCharacter.setEmail(getGamesClient().getCurrentAccountName());
		selectedCharacter.setName(getGamesClient().getCurrentPlayer().getDisplayName());
		selectedCharacter.setGPlusID(getGamesClient().getCurrentPlayer().getPlayerId());
		
		// The filled-in character is saved locally before the request is sent.
		Prefs.updateSelectedCharacter(this, selectedCharacter);

		String version;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// For example versionName "1.2" with versionCode 15 gives "1.2.15"; the value is
			// "unknown" if the package lookup throws.
			version = pInfo.versionName + "." + pInfo.versionCode;
		} catch (Exception e1) {
			e1.printStackTrace();
			version = "unknown";
		}

		RequestLoginGPlus request = new RequestLoginGPlus(version, selectedCharacter, new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject response) {
				DialogUtils.removeLoadingDialog();
				try {
					// If parsing the reply throws, the exception is only printed and the activity
					// stays open with the guard still set.
					selectedCharacter = StringUtil.jsonToCharacter(response);
					Prefs.updateSelectedCharacterRemote(ActivityLogin.this,selectedCharacter);
					
					switchToActivity(ActivityLobby.class);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				DialogUtils.removeLoadingDialog();
				Toast.makeText(ActivityLogin.this,"Die Anmeldung hat leider nicht geklappt. Versuche es später noch einmal.",Toast.LENGTH_SHORT).show();
				isLoggingIn=false;
				if(showGPlusLogin) signInButton.setVisibility(View.VISIBLE);
				containerLoginButtons.setVisibility(View.VISIBLE);
				// Calls signOut and then onSignInFailed (empty in this class) after the buttons
				// are shown again.
				signOut();
				onSignInFailed();
			}
		});
		
		RequestManager.getInstance(this).makeRequest(request);
		}
	}
	
	/**
	 * Same flow as the Google path, but the e-mail is set to an empty string and the Facebook
	 * username becomes the character name.
	 */
	protected void loginWithFacebook(String username, String fbid) {
		
		if(!isLoggingIn){
			isLoggingIn=true;
		
		System.out.println("LOGIN WITH FACEBOOK");
		
		selectedCharacter.setEmail("");
		selectedCharacter.setName(username);
		selectedCharacter.setFacebookId(fbid);

		Prefs.updateSelectedCharacter(this, selectedCharacter);

		String version;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName + "." + pInfo.versionCode;
		} catch (Exception e1) {
			e1.printStackTrace();
			version = "unknown";
		}

		RequestLoginFacebook request = new RequestLoginFacebook(version, selectedCharacter, new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject response) {
				DialogUtils.removeLoadingDialog();
				try {
					selectedCharacter = StringUtil.jsonToCharacter(response);
					Prefs.updateSelectedCharacterRemote(ActivityLogin.this,selectedCharacter);
					
					System.out.println("SWITCH TO LOBBY AFTER FACEBOOK LOGIN");
					
					switchToActivity(ActivityLobby.class);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				DialogUtils.removeLoadingDialog();
				Toast.makeText(ActivityLogin.this,"Die Anmeldung hat leider nicht geklappt. Versuche es später noch einmal.",Toast.LENGTH_SHORT).show();
				isLoggingIn=false;
				if(showGPlusLogin) signInButton.setVisibility(View.VISIBLE);
				containerLoginButtons.setVisibility(View.VISIBLE);
				onSignInFailed();
			}
		});
		
		RequestManager.getInstance(this).makeRequest(request);
		
		}
	}

	/**
	 * The buttons are hidden even when a login is already under way; the stored character with its
	 * name and password is sent unchanged.
	 */
	protected void loginDirect() {
		
		signInButton.setVisibility(View.GONE);
		containerLoginButtons.setVisibility(View.GONE);
		
		if(!isLoggingIn){
			isLoggingIn=true;
	
			String version;
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = pInfo.versionName + "." + pInfo.versionCode;
			} catch (Exception e1) {
				e1.printStackTrace();
				version = "unknown";
			}
			
			RequestLoginDirect request = new RequestLoginDirect(version, selectedCharacter, new Response.Listener<JSONObject>() {
				
				@Override
				public void onResponse(JSONObject response) {
					DialogUtils.removeLoadingDialog();
					try {
						selectedCharacter = StringUtil.jsonToCharacter(response);
						Prefs.updateSelectedCharacterRemote(ActivityLogin.this,selectedCharacter);
						
						switchToActivity(ActivityLobby.class);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
					DialogUtils.removeLoadingDialog();
					// This path reports failure in a dialog, where the two social paths show a
					// toast instead.
					DialogUtils.showDialog(ActivityLogin.this,"Verbindungsfehler.");
					
					isLoggingIn=false;
					if(showGPlusLogin) signInButton.setVisibility(View.VISIBLE);
					containerLoginButtons.setVisibility(View.VISIBLE);
					signOut();
					onSignInFailed();
				}
			});

			RequestManager.getInstance(this).makeRequest(request);
		}
	}	
	
	/*
	 * BaseGameActivity
	 */
	
	@Override
	public void onSignInFailed() {
	}

	/**
	 * Ignored unless Google login is enabled; otherwise the buttons are hidden and
	 * loginWithGooglePlus fills in and sends the character.
	 */
	@Override
	public void onSignInSucceeded() {
		if(showGPlusLogin){
			signInButton.setVisibility(View.GONE);
			containerLoginButtons.setVisibility(View.GONE);
			loginWithGooglePlus();
		}
	}

	
	/*
	 * Facebook
	 */
	
	private void initFacebook() {
		// add facebook integration
		LoginButton authButton = (LoginButton) findViewById(R.id.authButton);
	    authButton.setOnErrorListener(new LoginButton.OnErrorListener() {
	        @Override
	        public void onError(FacebookException error) {
	           Log.i("quizoo","Error "+error.getMessage());
	        }

	    });
		// Runs on every session state change, but only an opened session triggers the user lookup.
		// A non-null user first unlocks the achievement when the games client is connected, then
		// logs in with the user's ID and username. Repeated callbacks send no second request while
		// isLoggingIn is set.
		fbSessionCallback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				Log.i("quizoo", "NO FB SESSION");
				if (session.isOpened()) {
					Log.i("quizoo", "Facebook session opened");

					Request.executeMeRequestAsync(session,
							new Request.GraphUserCallback() {

								@Override
								public void onCompleted(GraphUser user,
										com.facebook.Response response) {
									if (user != null) {

										if (getGamesClient() != null
												&& getGamesClient()
														.isConnected()) {
											getGamesClient()
													.unlockAchievement(
															getString(R.string.achievement_besserquizzer));
										}

										String facebookUserId = user.getId();

										String username = user.getUsername();
										
										loginWithFacebook(username, facebookUserId);
									}
								}
							});
				}
			}
		};
		// Asks only for the basic_info read permission.
		authButton.setReadPermissions(Arrays.asList("basic_info"));
		authButton.setSessionStatusCallback(this.fbSessionCallback);
		// With allowLoginUI false this opens a session only from a cached token, without showing
		// any login screen.
		Session.openActiveSession(this, false, this.fbSessionCallback);
	}

	/**
	 * Forwards the result to the active Facebook session so a login started from the button can
	 * complete; any exception thrown there is ignored, and the base class still receives the
	 * result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent data) {
		try {
			Session.getActiveSession().onActivityResult(this, requestCode,
					responseCode, data);
		} catch (Exception e) {
		}
		super.onActivityResult(requestCode, responseCode, data);
	}

}
