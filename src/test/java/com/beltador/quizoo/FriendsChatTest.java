/*
 * Tests the friends list, player search, chat screen and pushed messages, each with a freshly
 * registered player that login() stores as the device's login. Friendships and games are set up by
 * calling the game server directly, screens are built with Robolectric, and list contents are read
 * by building rows from their adapters. Push messages are fed straight into
 * GCMIntentService.onHandleIntent as C2DM intents, and the resulting notifications are read from
 * the shadow NotificationManager. Server answers arrive asynchronously, so most checks go through
 * waitFor.
 */
package com.beltador.quizoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beltador.quizoo.activity.ActivityFriendPickerInGame;
import com.beltador.quizoo.activity.ActivityFriendPickerSearch;
import com.beltador.quizoo.activity.ActivityLobby;
import com.beltador.quizoo.activity.ActivityStatistics;
import com.beltador.quizoo.activity.SendMessage;
import com.beltador.quizoo.chat.SQLiteAdapter;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FriendsChatTest extends AppTest {
	/**
	 * The logged-in player's server answer; it stays null until login() runs, so a test that needs
	 * an account calls login() first.
	 */
	private JSONObject me;

	/**
	 * Registers a new player and stores it as the login, replacing me; calling it again switches
	 * the device to another player.
	 */
	private void login() throws Exception {
		me = register("me");
		storeLogin(me);
	}

	/**
	 * Adds the friend to me's friend list on the server, where the app's lists load it from.
	 */
	private void befriend(JSONObject friend) throws Exception {
		GameServer.call("add_friend?id=" + me.getLong("uid") + "&uid=" + friend.getLong("uid"));
	}

	private static int count(View list) {
		// -1 means no adapter is set yet, so waits can tell a list that is still loading from an
		// empty one, which gives 0.
		return ((ListView) list).getAdapter() == null ? -1 : ((ListView) list).getAdapter().getCount();
	}

	private static String name(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.txtFriendName)).getText().toString();
	}

	/** Taps the row and picks an action of the dialog it opens. */
	private static void pick(ListView list, int row, int action) {
		// action indexes the dialog's items: in the friends list 0 challenges, 1 opens the chat, 2
		// removes and 3 opens the statistics; in the search list 2 adds the friend.
		list.getAdapter().getView(row, null, list).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
	}

	private static String dialogText() {
		// String.valueOf turns a missing message into "null", so a comparison fails instead of
		// throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private ActivityFriendPickerInGame friends() {
		ActivityFriendPickerInGame a = Robolectric.buildActivity(ActivityFriendPickerInGame.class,
				new Intent(app, ActivityFriendPickerInGame.class).putExtra("editFriends", true)).setup().get();
		// Done once the list has an adapter, or once the screen closes itself after a failed load.
		waitFor(() -> count(a.findViewById(R.id.listFBFriends)) >= 0 || a.isFinishing());
		return a;
	}

	private SendMessage chat(String partner) {
		SendMessage a = Robolectric.buildActivity(SendMessage.class, new Intent(app, SendMessage.class).putExtra("id", partner)).setup().get();
		// The header starts as Chat and changes once the partner is loaded; an unknown partner
		// finishes the screen instead.
		waitFor(() -> !"Chat".equals(((TextView) a.findViewById(R.id.txtHeader)).getText().toString()) || a.isFinishing());
		return a;
	}

	@Test
	public void friendsListOffersChallengeMessageRemoveAndStatistics() throws Exception {
		login();
		// bert is befriended before anna, yet the list must show anna first.
		JSONObject anna = register("anna"), bert = register("bert");
		befriend(bert);
		befriend(anna);
		ActivityFriendPickerInGame a = friends();
		ListView list = (ListView) a.findViewById(R.id.listFBFriends);
		assertEquals(2, count(list));
		assertEquals(anna.getString("name"), name(list, 0));
		assertEquals(bert.getString("name"), name(list, 1));

		// Action 1 on bert opens the chat with bert's uid as a string extra; action 3 opens his
		// statistics with the player object.
		pick(list, 1, 1);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(SendMessage.class.getName(), chat.getComponent().getClassName());
		assertEquals(bert.getString("uid"), chat.getStringExtra("id"));
		pick(list, 1, 3);
		Intent stats = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityStatistics.class.getName(), stats.getComponent().getClassName());
		assertEquals(bert.getLong("uid"), ((Character) stats.getSerializableExtra("user")).getId());

		// Removing anna shrinks the list to bert and removes her on the server too.
		pick(list, 0, 2);
		waitFor(() -> count(list) == 1);
		assertEquals(bert.getString("name"), name(list, 0));
		assertFalse(GameServer.call("get_friends?uid=" + me.getLong("uid")).contains(anna.getString("name")));

		// Challenging bert closes the picker and creates a game on the server with me as user1.
		pick(list, 0, 0);
		waitFor(a::isFinishing);
		assertEquals(bert.getString("name") + " wurde eingeladen!", ShadowToast.getTextOfLatestToast());
		assertTrue(GameServer.call("get_games3?uid=" + bert.getLong("uid")).contains("\"user1\":" + me.getLong("uid")));
	}

	@Test
	public void friendsListHintAchievementAndError() throws Exception {
		// no account on the server: the list can't load
		assertTrue(friends().isFinishing());
		// The failed load closes the screen, and a toast names the error.
		assertEquals("Verbindungsfehler", ShadowToast.getTextOfLatestToast());

		login();
		friends();
		// With an empty list, a hint dialog says there are no friends yet.
		assertTrue(dialogText().startsWith("Du hast noch keine Freunde."));
		for (int i = 0; i < 10; i++) befriend(register("f"));
		// Clears the hint dialog, so the check below sees only a dialog from the ten-friend list,
		// which must not be showing.
		ShadowAlertDialog.reset();
		assertEquals(10, count(friends().findViewById(R.id.listFBFriends)));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The server's achievement list for me must become exactly [2].
		waitFor(() -> GameServer.call("get_achievements?uid=" + me.optLong("uid")).equals("[2]"));
	}

	@Test
	public void searchListsPlayersAndAddsFriend() throws Exception {
		login();
		JSONObject found = register("zorro");
		ActivityFriendPickerInGame friends = friends();
		// The search button opens the search screen, which the test then builds itself.
		friends.findViewById(R.id.menuButton1).performClick();
		assertEquals(ActivityFriendPickerSearch.class.getName(), shadowOf(friends).getNextStartedActivity().getComponent().getClassName());

		ActivityFriendPickerSearch a = Robolectric.setupActivity(ActivityFriendPickerSearch.class);
		ListView list = (ListView) a.findViewById(R.id.listFBFriends);
		EditText query = (EditText) a.findViewById(R.id.editText1);
		// A query that matches no player gives an empty list and a dialog saying no player was
		// found.
		query.setText("keiner-heisst-so");
		a.findViewById(R.id.menuButton1).performClick();
		waitFor(() -> count(list) == 0);
		assertEquals("Es wurde kein passender Spieler gefunden.", dialogText());

		// The name in capitals still finds the player, so the search must ignore case.
		query.setText(found.getString("name").toUpperCase());
		a.findViewById(R.id.menuButton1).performClick();
		waitFor(() -> count(list) == 1);
		// searching again empties the list until the answer comes, while it is laid out
		a.findViewById(R.id.menuButton1).performClick();
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
		waitFor(() -> count(list) == 1);
		assertEquals(found.getString("name"), name(list, 0));
		// Action 2 in the search list adds the player as a friend, and the friends list then shows
		// that player.
		pick(list, 0, 2);
		waitFor(() -> "Freund hinzugef\u00fcgt.".equals(dialogText()));
		ListView mine = (ListView) friends().findViewById(R.id.listFBFriends);
		assertEquals(1, count(mine));
		assertEquals(found.getString("name"), name(mine, 0));
	}

	@Test
	public void chatShowsConversationAndStoresWhatServerTook() throws Exception {
		login();
		JSONObject tom = register("tom");
		String tomId = tom.getString("uid");
		// A message from me to tom is written straight into the local chat database, so the chat
		// opens with one row.
		new SQLiteAdapter(app).openToWrite().insert("Hallo", me.getString("uid"), tomId).close();
		SendMessage a = chat(tomId);
		ListView list = (ListView) a.findViewById(R.id.listView1);
		EditText field = (EditText) a.findViewById(R.id.editText1);
		assertEquals("Chat mit " + tom.getString("name"), ((TextView) a.findViewById(R.id.txtHeader)).getText().toString());
		assertEquals(1, count(list));

		a.findViewById(R.id.button1).performClick();
		assertEquals("Bitte erst eine Nachricht eingeben.", ShadowToast.getTextOfLatestToast());
		// the server refuses a blank message: nothing is stored, the text stays
		field.setText(" ");
		a.findViewById(R.id.button1).performClick();
		waitFor(() -> "Verbindungsfehler...".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(" ", field.getText().toString());
		assertEquals(1, count(list));

		// An accepted message is added to the list, clears the field and is stored locally with me
		// as its sender.
		field.setText("Revanche?");
		a.findViewById(R.id.button1).performClick();
		waitFor(() -> count(list) == 2);
		assertEquals("", field.getText().toString());
		Cursor c = new SQLiteAdapter(app).openToRead().getConversations(tomId);
		assertTrue(c.moveToLast());
		assertEquals("Revanche?", c.getString(c.getColumnIndex("msg")));
		assertEquals(me.getString("uid"), c.getString(c.getColumnIndex("sender")));
		c.close();

		// an unknown partner closes the chat
		assertTrue(chat("999999").isFinishing());
	}

	/**
	 * extras come as key, value pairs; an odd count throws on the missing value.
	 */
	private static Intent push(String... extras) {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return i;
	}

	@Test
	public void pushedChatRefreshesOpenChatOrNotifies() throws Exception {
		login();
		JSONObject tom = register("tom"), ute = register("ute");
		GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class).create().get();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// the partner's message comes before the conversation has loaded
		ActivityController<SendMessage> started = Robolectric.buildActivity(SendMessage.class, new Intent(app, SendMessage.class).putExtra("id", tom.getString("uid"))).create().start();
		// The push is handled after create and start but before resume; once visible, the list
		// still shows it, and no notification is posted.
		gcm.onHandleIntent(push("action", "message", "fromname", tom.getString("name"), "text", "Hi", "uid", tom.getString("uid")));
		SendMessage a = started.postCreate(null).resume().visible().get();
		waitFor(() -> count(a.findViewById(R.id.listView1)) == 1);
		assertEquals(0, shadowOf(nm).size());

		// A message from ute while tom's chat is open gives a notification whose id is ute's uid
		// and whose intent opens the chat with ute, which then lists the message.
		gcm.onHandleIntent(push("action", "message", "fromname", ute.getString("name"), "text", "Na?", "uid", ute.getString("uid")));
		Notification n = shadowOf(nm).getNotification(ute.getInt("uid"));
		assertEquals("Nachricht von " + ute.getString("name"), shadowOf(n).getContentTitle());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SendMessage.class.getName(), open.getComponent().getClassName());
		assertEquals(ute.getString("uid"), open.getStringExtra("id"));
		assertEquals(1, count(chat(ute.getString("uid")).findViewById(R.id.listView1)));
	}

	@Test
	public void notificationsFollowSettings() throws Exception {
		login();
		GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class).create().get();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With notiInv and notiMsg off, only the game message may notify; each notification's id
		// is the push's uid extra.
		Character c = Prefs.getSelectedCharacter(app);
		c.notiInv = c.notiMsg = false;
		Prefs.setSelectedCharacter(app, c);
		gcm.onHandleIntent(push("message", "Ute fordert Dich heraus!", "uid", "7"));
		gcm.onHandleIntent(push("message", "Ute hat gespielt.", "uid", "8"));
		gcm.onHandleIntent(push("action", "message", "fromname", "Ute", "text", "Na?", "uid", "9"));
		assertEquals(1, shadowOf(nm).size());
		assertEquals("Ute hat gespielt.", shadowOf(shadowOf(nm).getNotification(8)).getContentText());

		// Now only invitations notify, and their intent opens the lobby.
		c.notiInv = true;
		c.notiGame = false;
		Prefs.setSelectedCharacter(app, c);
		// Cancelling first makes the count below cover only the two new pushes.
		nm.cancelAll();
		gcm.onHandleIntent(push("message", "Ute hat gespielt.", "uid", "8"));
		gcm.onHandleIntent(push("message", "Ute fordert Dich heraus!", "uid", "7"));
		assertEquals(1, shadowOf(nm).size());
		assertEquals(ActivityLobby.class.getName(), shadowOf(shadowOf(nm).getNotification(7).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void registrationIdReachesServer() throws Exception {
		login();
		// no id yet: the lobby asks the push service, which answers with a registration
		ActivityController<ActivityLobby> lobby = Robolectric.buildActivity(ActivityLobby.class).setup();
		GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class).create().get();
		// The registration intent carries reg-1, which the app hands to the server for me.
		gcm.onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		waitFor(() -> "reg-1".equals(GameServer.pushId(me.optLong("uid"))));
		lobby.destroy();

		// the next player's lobby on this device hands the stored id to the server
		login();
		// No registration intent is sent this time, so reg-1 can only come from what the device
		// stored.
		lobby = Robolectric.buildActivity(ActivityLobby.class).setup();
		waitFor(() -> "reg-1".equals(GameServer.pushId(me.optLong("uid"))));
		lobby.destroy();
	}
}
