/*
 * Robolectric tests of the account flows against GameServer: login with stored credentials, the
 * custom login and registration forms, Facebook login and Google sign-in. Each test drives the
 * real activities, waits until a screen starts the lobby or shows a dialog, then checks the stored
 * character and, where useful, asks the server directly for the same user. Names and ids get
 * System.nanoTime suffixes so each run creates new users. app, register and waitFor are inherited
 * through AppTest. The tests log in with "pw", so they rely on register creating users with that
 * password.
 */
package com.beltador.quizoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.beltador.quizoo.activity.ActivityCustomLogin;
import com.beltador.quizoo.activity.ActivityCustomRegistration;
import com.beltador.quizoo.activity.ActivityLobby;
import com.beltador.quizoo.activity.ActivityLogin;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppTest {

	/** Waits for the screen to open the lobby and returns the lobby's intent. */
	private static Intent waitForLobby(Activity a) {
		// A one-element array lets the lambda store the intent, since a lambda may only capture
		// effectively final locals.
		Intent[] next = new Intent[1];
		// getNextStartedActivity takes the intent off the shadow's queue, so the array keeps the
		// first non-null one for the checks below.
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(ActivityLobby.class.getName(), next[0].getComponent().getClassName());
		// Every success path calls finish() after starting the lobby.
		assertTrue(a.isFinishing());
		return next[0];
	}

	/** Waits for a dialog with the message; the screen stays and opens nothing. */
	private static void waitForMessage(Activity a, String message) {
		// Polls until the latest alert dialog shows exactly this message.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// Neither finished nor started anything: the failure path kept the user on the screen.
		assertFalse(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/**
	 * Clicks the button, checks that the started intent targets cls, then builds cls from that
	 * very intent and runs setup (create, start, resume), so the screen gets the same extras.
	 */
	private static <T extends Activity> T open(Activity from, int button, Class<T> cls) {
		from.findViewById(button).performClick();
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private static void type(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	@Test
	public void storedNameAndPasswordLogInDirectlyAndTheLobbyLoadsTheGames() throws Exception {
		JSONObject user = register("direct");
		Character c = new Character(0);
		c.setName(user.getString("name"));
		c.setPassword("pw");
		// A stored name and password are what make ActivityLogin log in by itself on start.
		Prefs.updateSelectedCharacter(app, c);

		ActivityLogin login = Robolectric.setupActivity(ActivityLogin.class);
		Intent lobbyIntent = waitForLobby(login);
		// The stored id now equals the server's uid, so the login replaced the locally built
		// character.
		assertEquals(user.getLong("uid"), Prefs.getSelectedCharacter(app).getId());
		assertEquals("pw", Prefs.getSelectedCharacter(app).getPassword());

		ActivityLobby lobby = Robolectric.buildActivity(ActivityLobby.class, lobbyIntent).setup().get();
		// The progress bar going away marks the end of loading; an enabled imageView1 and no
		// connection-error toast show that it succeeded.
		waitFor(() -> lobby.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		assertTrue(lobby.findViewById(R.id.imageView1).isEnabled());
		assertFalse("Verbindungsfehler.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void storedNameWithWrongPasswordShowsConnectionErrorAndTheButtons() throws Exception {
		Character c = new Character(0);
		c.setName(register("wrong").getString("name"));
		c.setPassword("nope");
		Prefs.updateSelectedCharacter(app, c);

		ActivityLogin login = Robolectric.setupActivity(ActivityLogin.class);
		// A stored wrong password is reported as a connection error by ActivityLogin, not with the
		// custom login's message.
		waitForMessage(login, "Verbindungsfehler.");
		assertEquals(View.VISIBLE, login.findViewById(R.id.containerLoginButtons).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.sign_in_button).getVisibility());
		// another way to log in works from the buttons shown again
		Session.supplyUser(new GraphUser("fb" + System.nanoTime(), "Fritz Buch", "fritz" + System.nanoTime(), true), null);
		login.findViewById(R.id.authButton).performClick();
		waitForLobby(login);
	}

	@Test
	public void customLoginWithRightPasswordOpensTheLobbyWithTheServersUser() throws Exception {
		JSONObject user = register("custom");
		// Starting from the login screen's button also covers the navigation to the form.
		ActivityCustomLogin screen = open(Robolectric.setupActivity(ActivityLogin.class), R.id.btnLogin, ActivityCustomLogin.class);
		type(screen, R.id.editName, user.getString("name"));
		type(screen, R.id.editPassword, "pw");
		screen.findViewById(R.id.btnLogin).performClick();
		waitForLobby(screen);
		Character stored = Prefs.getSelectedCharacter(app);
		assertEquals(user.getLong("uid"), stored.getId());
		assertEquals(user.getString("name"), stored.getName());
		// The password comes from the typed value, not from the server reply.
		assertEquals("pw", stored.getPassword());
	}

	@Test
	public void customLoginWithWrongPasswordIsToldAndStays() throws Exception {
		ActivityCustomLogin screen = Robolectric.setupActivity(ActivityCustomLogin.class);
		type(screen, R.id.editName, register("custom").getString("name"));
		type(screen, R.id.editPassword, "nope");
		screen.findViewById(R.id.btnLogin).performClick();
		waitForMessage(screen, "Name oder Passwort ist falsch.");
		// Id 0 shows that the failed login stored no user.
		assertEquals(0, Prefs.getSelectedCharacter(app).getId());
	}

	@Test
	public void registrationWithNewNameOpensTheLobbyWithTheNewUser() throws Exception {
		// The modulo keeps at most 8 digits: nanoTime 123456789012 gives "neu56789012".
		String name = "neu" + System.nanoTime() % 100000000;
		ActivityCustomRegistration screen = open(Robolectric.setupActivity(ActivityLogin.class), R.id.btnRegister,
				ActivityCustomRegistration.class);
		type(screen, R.id.editName, name);
		type(screen, R.id.editEmail, "neu@b.de");
		type(screen, R.id.editPassword, "geheim");
		screen.findViewById(R.id.btnRegister).performClick();
		waitForLobby(screen);
		Character stored = Prefs.getSelectedCharacter(app);
		assertTrue(stored.getId() > 0);
		assertEquals(name, stored.getName());
		assertEquals("geheim", stored.getPassword());
		// A direct login on the server with the typed password returns the same uid, which proves
		// the registration sent the password as typed.
		assertEquals(stored.getId(), new JSONObject(GameServer.call("login_direct?version=1&name=" + name + "&passwd=geheim")).getLong("uid"));
	}

	@Test
	public void registrationWithTakenNameOrEmptyFieldIsToldAndStays() throws Exception {
		ActivityCustomRegistration screen = Robolectric.setupActivity(ActivityCustomRegistration.class);
		// register already created this name, so the server answers with the status the screen
		// reports as taken.
		type(screen, R.id.editName, register("taken").getString("name"));
		type(screen, R.id.editEmail, "x@b.de");
		type(screen, R.id.editPassword, "pw");
		screen.findViewById(R.id.btnRegister).performClick();
		waitForMessage(screen, "Dieser Name ist leider schon vergeben.");

		// With the email cleared the local check fires before any request, on the same screen
		// instance.
		type(screen, R.id.editEmail, "");
		screen.findViewById(R.id.btnRegister).performClick();
		waitForMessage(screen, "Bitte f\u00fclle alle Felder aus.");
		assertEquals(0, Prefs.getSelectedCharacter(app).getId());
	}

	@Test
	public void facebookLoginOpensTheLobbyWithTheServersUser() throws Exception {
		String fbid = "fb" + System.nanoTime();
		Session.supplyUser(new GraphUser(fbid, "Fritz Buch", "fritz" + fbid, true), null);
		ActivityLogin login = Robolectric.setupActivity(ActivityLogin.class);
		login.findViewById(R.id.authButton).performClick();
		waitForLobby(login);
		Character stored = Prefs.getSelectedCharacter(app);
		// The test expects the server to return the existing user for a known fbid, so its uid
		// must match the stored one.
		JSONObject server = new JSONObject(GameServer.call("login_facebook?version=1&name=x&fbid=" + fbid));
		assertEquals(server.getLong("uid"), stored.getId());
		// The stored name is the third GraphUser argument, not the display name "Fritz Buch".
		assertEquals("fritz" + fbid, stored.getName());
		assertEquals(fbid, stored.getFacebookId());
	}

	@Test
	public void facebookLoginTheServerRefusesShowsTheButtonsForAnotherTry() throws Exception {
		String fbid = "fb" + System.nanoTime();
		Character c = new Character(0);
		c.setFacebookId(fbid);
		Prefs.setSelectedCharacter(app, c);
		// the stored id logs in from the open session; the server takes no new player without a name
		Session.supplyUser(new GraphUser(fbid, "Fritz Buch", "", true), null);
		Session.openActiveSession(null, true, null);
		ActivityLogin login = Robolectric.setupActivity(ActivityLogin.class);
		// One toast marks the refused login; after it the login buttons must be visible again.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(View.VISIBLE, login.findViewById(R.id.containerLoginButtons).getVisibility());
		// The retry supplies a non-empty name, which the server accepts.
		Session.supplyUser(new GraphUser(fbid, "Fritz Buch", "fritz" + fbid, true), null);
		login.findViewById(R.id.authButton).performClick();
		waitForLobby(login);
	}

	@Test
	public void googleSignInOpensTheLobbyWithTheServersUser() throws Exception {
		String name = "g" + System.nanoTime();
		// A Google account in the shadow AccountManager is what sign-in finds; the expected name
		// is the part before "@".
		shadowOf(AccountManager.get(app)).addAccount(new Account(name + "@gmail.com", "com.google"));
		ActivityLogin login = Robolectric.setupActivity(ActivityLogin.class);
		login.findViewById(R.id.sign_in_button).performClick();
		waitForLobby(login);
		Character stored = Prefs.getSelectedCharacter(app);
		assertTrue(stored.getId() > 0);
		assertEquals(name, stored.getName());
		assertEquals(name + "@gmail.com", stored.getEmail());
		JSONObject server = new JSONObject(GameServer.call("get_user?uid=" + stored.getId()));
		// The gplusid kept on the device must equal the one the server stored for that uid.
		assertEquals(stored.getGPlusID(), server.getString("gplusid"));
	}
}
