/*
 * Plays online duels between two freshly registered players, building game state partly by calling
 * the game server directly (create_online_game, update_game2) and partly by driving the app's
 * screens with Robolectric. A test moves from screen to screen by taking the intent the current
 * activity started and setting up its target. It waits for server answers with waitFor or settle,
 * since Volley answers arrive on other threads. Static app state such as ActivityLobby.openGames,
 * the latest dialog and the latest toast carries results between steps, so each step must run
 * after the one before it has settled.
 */
package com.beltador.quizoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beltador.quizoo.activity.*;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import gameserver.GameServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The online duel between two players a and b, through the app's screens. */
public class DuelTest extends AppTest {
	/**
	 * Server answers from register; each carries the new player's uid and unique name.
	 */
	private JSONObject a, b;
	/**
	 * Every invite in these tests goes from a to b, so a is user1 and sends score1, while b is
	 * user2 and sends score2.
	 */
	private long ua, ub;
	private String nameA, nameB;

	@Before
	public void players() throws Exception {
		a = register("a");
		b = register("b");
		ua = a.getLong("uid");
		ub = b.getLong("uid");
		nameA = a.getString("name");
		nameB = b.getString("name");
		Prefs.isFirstLogin(app); // the welcome dialog is not part of the duel
		Prefs.setPlayMusic(false, app); // looping music would keep the looper from idling past the question timer
	}

	@Test
	public void lobbyListsOpenAndFinishedGamesAndTellsAConnectionError() throws Exception {
		// The one open game: b picks category 1 and answers first, scoring 2 and passing the turn,
		// so a sees it as their turn at 0:2 in round 1.
		long open = invite(ua, ub);
		move(ub, open, "category=1");
		move(ub, open, "answered2=1&score2=2&answers=1,1,0&switchUser=true");
		// A fresh invitation nobody has played yet, shown as b's turn in a new game.
		invite(ua, ub);
		// Three finished games. In the first, rightA is 2 and rightB is 0, so round 4 sends 8 and
		// 0 and a wins 8:0; the next ends 0:4 and the last 4:4.
		rounds(invite(ua, ub), 1, 4, "1,1,0", "0,0,0");
		rounds(invite(ua, ub), 1, 4, "0,0,0", "1,0,0");
		rounds(invite(ua, ub), 1, 4, "1,0,0", "1,0,0");
		ActivityLobby lobby = lobby(a);
		ListView list = games(lobby, 5);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			View row = row(list, i);
			// Each row reads as its info texts, plus the round text only when that view is
			// visible; the expected list shows the finished games newest first, then the two
			// unfinished ones.
			rows.add(texts(row, R.id.txtGameInfo, R.id.txtGameInfo1) + (row.findViewById(R.id.txtRound).getVisibility() == View.VISIBLE ? " " + texts(row, R.id.txtRound) : ""));
		}
		assertEquals(Arrays.asList("Unentschieden 4:4", "Niederlage 0:4", "Gewonnen! 8:0", nameB + " spielt 0:0 Neues Spiel",
				"Du bist dran 0:2 Runde\n1 von 4"), rows);
		// Each lookahead needs 12, 13 and 17 as whole numbers somewhere in the answer, in any
		// order; the \b keeps 112 from counting as 12.
		waitFor(() -> call("get_achievements?uid=" + ua).matches("(?=.*\\b12\\b)(?=.*\\b13\\b)(?=.*\\b17\\b).*"));

		// two refreshes, a game apart; the second answer is read while the list is laid out
		List<Runnable> reads = new ArrayList<Runnable>();
		// Async tasks are queued in reads instead of running, so the test decides when each
		// refresh's answer is read.
		ShadowPausedAsyncTask.overrideExecutor(reads::add);
		lobby.findViewById(R.id.imageView1).performClick(); // refresh
		waitFor(() -> reads.size() == 1);
		// A sixth game is created between the refreshes, so only the second answer contains it.
		invite(ua, ub);
		lobby.findViewById(R.id.imageView1).performClick();
		waitFor(() -> reads.size() == 2);
		// The first answer is read and its result delivered on the main looper before the second
		// is read; the second is then applied during the list's layout pass, and the wait ends
		// only once the list shows six games.
		reads.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		reads.get(1).run();
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
		waitFor(() -> list.getAdapter().getCount() == 6);

		// The lobby's loading then fails, and the app tells it with a toast.
		lobby(new JSONObject().put("uid", 999999999).put("name", "weg")); // the server knows no such player
		waitFor(() -> "Verbindungsfehler.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void invitationIsDeniedOrAcceptedAndItsIntroLeadsToTheCategories() throws Exception {
		// Two invitations from a; b's lobby lists both as request rows and shows a dialog for one
		// of them.
		long first = invite(ua, ub);
		invite(ua, ub);
		ActivityLobby lobby = lobby(b);
		ViewGroup requests = (ViewGroup) lobby.findViewById(R.id.containerRequests);
		waitFor(() -> requests.getChildCount() == 2);
		assertEquals(nameA + " fordert Dich heraus", text(requests.getChildAt(0).findViewById(R.id.txtGameInfo)));
		AlertDialog invitation = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(invitation).getMessage().toString().startsWith(nameA + " fordert Dich heraus!"));
		// Denies the invitation in the shown dialog; the wait also needs a new dialog, the one for
		// the remaining invitation.
		dialog(AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> requests.getChildCount() == 1 && ShadowAlertDialog.getLatestAlertDialog() != invitation);
		// The denied invitation was the later one, so the first is what the server still has.
		assertEquals(first, games(ub).getJSONArray("requests").getJSONObject(0).getLong("id"));

		// Accepting takes b to the category choice and removes the request on the server.
		dialog(AlertDialog.BUTTON_POSITIVE); // the next invitation
		assertTrue(start(lobby) instanceof ActivityChooseCategory);
		assertEquals(0, games(ub).getJSONArray("requests").length());

		// Tapping the row still listed opens an intro screen, and cancelling it finishes that
		// screen.
		requests.getChildAt(0).performClick();
		Activity intro = start(lobby);
		assertEquals(nameA + "\n\nfordert dich heraus!", text(intro.findViewById(R.id.txtChoose)));
		intro.findViewById(R.id.btnCancel).performClick();
		assertTrue(intro.isFinishing());

		requests.getChildAt(0).performClick();
		Activity intro2 = start(lobby);
		intro2.findViewById(R.id.btnContinue).performClick();
		// Peeked before start() takes the intent, since receiveResult needs the very intent the
		// intro asked with to route the category screen's result back.
		Intent asked = shadowOf(intro2).peekNextStartedActivityForResult().intent;
		Activity choose = start(intro2);
		assertTrue(chooseCategory(choose, 1) instanceof ActivityQuestion);
		// Hands the category screen's result code and data to the intro as if that screen had
		// returned.
		shadowOf(intro2).receiveResult(asked, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertTrue(intro2.isFinishing()); // the round is not played again from the intro
	}

	@Test
	public void newGameWithAFriendAFacebookFriendOrARandomOpponent() throws Exception {
		// Sets up both sources of opponents: b is a's friend on the server and has a Facebook id
		// matching the one friend the Facebook session supplies.
		call("add_friend?id=" + ua + "&uid=" + ub);
		call("set_fbid?uid=" + ub + "&fbid=fb" + ub);
		Session.supplyUser(new GraphUser("fb" + ua, nameA, nameA, true), Arrays.asList(new GraphUser("fb" + ub, nameB, nameB, true)));
		ActivityLobby lobby = lobby(a);
		newGame(lobby, 0);
		Activity friends = start(lobby);
		ListView list = (ListView) friends.findViewById(R.id.listFBFriends);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// Choosing the only friend invites b and closes the picker; b's request list on the server
		// then has one entry.
		row(list, 0).performClick();
		waitFor(() -> friends.isFinishing());
		assertEquals(nameB + " wurde eingeladen!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, games(ub).getJSONArray("requests").length());

		newGame(lobby, 1); // signs in to Facebook
		newGame(lobby, 1);
		Activity fbFriends = start(lobby);
		row((ListView) fbFriends.findViewById(R.id.listFBFriends), 0).performClick();
		waitFor(() -> fbFriends.isFinishing());
		assertEquals(2, games(ub).getJSONArray("requests").length());

		// An answer of [] leaves the new player waiting, so a second one is paired with it; either
		// way nobody is left waiting when a asks below.
		if (call("create_game_random?uid=" + register("w").getLong("uid")).equals("[]")) { // nobody waits any more
			call("create_game_random?uid=" + register("w").getLong("uid"));
		}
		newGame(lobby, 2);
		// a's random search finds nobody and is told so in a dialog, which leaves a waiting for an
		// opponent.
		waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Es ist leider gerade kein Spieler frei"));
		// b's random search is paired with the waiting a, giving one open game whose user1 is a.
		newGame(lobby(b), 2);
		waitFor(() -> ActivityLobby.openGames.size() == 1 && ActivityLobby.openGames.get(0).user1 == ua);
		long random = ActivityLobby.openGames.get(0).id;
		// a's lobby then lists three open games, with the random one first.
		lobby(a);
		waitFor(() -> ActivityLobby.openGames.size() == 3 && ActivityLobby.openGames.get(0).id == random);
	}

	@Test
	public void roundsArePlayedInTurnUntilTheGameEnds() throws Exception {
		// b accepts a's invitation and picks category 2, which is CATEGORIES index 1 because the
		// helper counts from 1.
		long game = invite(ua, ub);
		ActivityLobby lobby = lobby(b);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		dialog(AlertDialog.BUTTON_POSITIVE);
		ActivityQuestion question = (ActivityQuestion) chooseCategory(start(lobby), 2);
		assertEquals("Runde 1 von 4", text(question.findViewById(R.id.txtRound)));
		assertEquals(Prefs.CATEGORIES.get(1).name, text(question.findViewById(R.id.txtCategory)));
		// The first question is answered right; the second is left until its timer runs out, which
		// scores it 0.
		answer(question);
		Question late = ((QuestionBox) question.findViewById(R.id.questionBox1)).currentQuestion;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); // the time runs out
		assertEquals(0, late.result);
		// Lets the app move past the timed-out question before the screen is closed on the third,
		// which the confirmation dialog accepts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		question.finish(); // gives up the last question
		dialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(start(question) instanceof ActivityInGameStatistics);
		// On the server the turn has passed to a, and b's stats (index 1, as user2) hold round 1
		// with category 2 and answers 1, 0, 0.
		JSONObject g = games(ub).getJSONArray("open").getJSONObject(0);
		assertEquals(ua, g.getLong("movingUser"));
		assertEquals("[{\"round\":1,\"category\":2,\"answers\":[1,0,0]}]", g.getJSONArray("stats").getJSONObject(1).getString("rounds"));

		// a answers all three questions of round 1; the statistics then offer round 2, in which a
		// picks category 1.
		question = turn(a);
		for (int i = 0; i < 3; i++) answer(question);
		Activity stats = start(question);
		assertEquals("STARTE RUNDE 2 von 4", text(stats.findViewById(R.id.btnContinue)));
		stats.findViewById(R.id.btnContinue).performClick();
		question = (ActivityQuestion) chooseCategory(start(stats), 1);
		assertEquals("Runde 2 von 4", text(question.findViewById(R.id.txtRound)));

		// Rounds 2 and 3 are filled in on the server, then round 4's category and a's answers,
		// with a's score set to 12, leaving b to finish the game.
		rounds(game, 2, 3, "1,1,1", "1,0,0");
		move(ua, game, "category=4");
		move(ua, game, "answered1=1&score1=12&answers=1,1,1&switchUser=true");
		// b's score was set to 1 times 3 = 3 in round 3, and three right answers in the app bring
		// it to 6, so b loses 6 to 12.
		question = turn(b);
		for (int i = 0; i < 3; i++) answer(question);
		Activity after = start(question);
		assertTrue(after instanceof ActivityAfterOnlineGame);
		assertEquals("Niederlage " + nameB + " 6 " + nameA + " 12",
				texts(after.getWindow().getDecorView(), R.id.txtResult, R.id.txtName1, R.id.txtScore1, R.id.txtName2, R.id.txtScore2));
	}

	@Test
	public void statisticsShowTheRoundsAndOfferRematchDeleteFriendAndChat() throws Exception {
		// One finished game in which a answers 1,0,1 and b answers 0,0,0 in every round.
		long game = invite(ua, ub);
		rounds(game, 1, 4, "1,0,1", "0,0,0");
		ActivityLobby lobby = lobby(a);
		row(games(lobby, 1), 0).performClick();
		Intent intent = shadowOf(lobby).getNextStartedActivity();
		// The statistics screen is built from the intent the row started, so the same intent can
		// build a second screen later.
		Activity stats = Robolectric.buildActivity(ActivityInGameStatistics.class, intent).setup().get();
		assertEquals("Endergebnis", text(stats.findViewById(R.id.txtStatistics_header)));
		ViewGroup rounds = (ViewGroup) stats.findViewById(R.id.containerRounds);
		assertEquals(4, rounds.getChildCount());
		// Round 3 used category 3, which is CATEGORIES index 2; a's marks follow 1,0,1 as green,
		// red, green, and b's first answer is red.
		View round = rounds.getChildAt(2);
		assertEquals("Runde 3 " + Prefs.CATEGORIES.get(2).name, texts(round, R.id.txtRoundInfo, R.id.txtCategory));
		assertEquals(Arrays.asList(R.drawable.indicator_green, R.drawable.indicator_red, R.drawable.indicator_green, R.drawable.indicator_red),
				Arrays.asList(mark(round, R.id.row_me, R.id.icoQ1), mark(round, R.id.row_me, R.id.icoQ2), mark(round, R.id.row_me, R.id.icoQ3),
						mark(round, R.id.row_enemy, R.id.icoQ1)));

		// The opponent's header opens b's profile, and the chat button opens SendMessage with b's
		// uid as a string extra.
		stats.findViewById(R.id.statsOther).performClick();
		assertEquals(ub, ((Character) shadowOf(stats).getNextStartedActivity().getSerializableExtra("user")).getId());
		stats.findViewById(R.id.btnChat).performClick();
		Intent chat = shadowOf(stats).getNextStartedActivity();
		assertEquals(SendMessage.class.getName() + " " + ub, chat.getComponent().getClassName() + " " + chat.getStringExtra("id"));
		// Adding b as a friend needs a confirmation; the wait then polls the server's friend list
		// for b's uid.
		stats.findViewById(R.id.btnAddFriend).performClick();
		dialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> call("get_friends?uid=" + ua).contains("\"uid\":" + ub + ","));
		stats.findViewById(R.id.btnAgain).performClick(); // rematch
		waitFor(() -> (nameB + " wurde eingeladen!").equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, games(ub).getJSONArray("requests").length());

		// A second statistics screen for the same game is used to delete it; after confirming, the
		// screen closes and the lobby's static openGames is empty.
		Activity deleting = Robolectric.buildActivity(ActivityInGameStatistics.class, intent).setup().get();
		deleting.findViewById(R.id.btnDelete).performClick();
		dialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> deleting.isFinishing());
		assertEquals(0, ActivityLobby.openGames.size());
		assertFalse(games(ua).getJSONArray("open").getJSONObject(0).getLong("id") == game); // only the rematch is left
	}

	/**
	 * Stores the player as the login, builds the lobby and lets its first requests run for half a
	 * second; callers still wait for the exact state they check.
	 */
	private ActivityLobby lobby(JSONObject player) {
		storeLogin(player);
		ActivityLobby lobby = Robolectric.buildActivity(ActivityLobby.class).setup().get();
		settle();
		return lobby;
	}

	/**
	 * The games list is the view with id scrollView2; this waits until it holds exactly count
	 * rows.
	 */
	private static ListView games(ActivityLobby lobby, int count) {
		ListView list = (ListView) lobby.findViewById(R.id.scrollView2);
		waitFor(() -> list.getAdapter().getCount() == count);
		return list;
	}

	/**
	 * Builds a new row view from the adapter instead of using a laid-out child, so a click reaches
	 * only listeners the adapter put on the row itself.
	 */
	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/**
	 * which is the item in the new-game dialog: 0 picks a friend, 1 a Facebook friend, 2 a random
	 * opponent.
	 */
	private static void newGame(ActivityLobby lobby, int which) {
		lobby.findViewById(R.id.icoNewGame).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		settle();
	}

	/**
	 * Presses a button of the most recent dialog, so one must have been shown.
	 */
	private static void dialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	/** The screen the given one started, set up. */
	@SuppressWarnings("unchecked")
	private static Activity start(Activity from) throws Exception {
		// A one-slot array lets the lambda keep the intent it popped; getNextStartedActivity
		// removes it, so each started screen is taken only once.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		Intent next = started[0];
		// The class comes from the intent's component name, and setup() takes the screen through
		// create, start and resume so its views exist.
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
	}

	/** The player's only game from the lobby, through its statistics, into the round. */
	private ActivityQuestion turn(JSONObject player) throws Exception {
		// Expects exactly one game in the lobby; its row leads to the statistics, and Continue
		// there starts the round.
		ActivityLobby lobby = lobby(player);
		row(games(lobby, 1), 0).performClick();
		Activity stats = start(lobby);
		stats.findViewById(R.id.btnContinue).performClick();
		return (ActivityQuestion) start(stats);
	}

	private static Activity chooseCategory(Activity choose, int category) throws Exception {
		ViewGroup categories = (ViewGroup) choose.findViewById(R.id.containerCategories);
		waitFor(() -> categories.getChildCount() > 0);
		// Categories are counted from 1, so category 2 taps child 1.
		categories.getChildAt(category - 1).performClick();
		return start(choose);
	}

	/** Taps the right answer. */
	private static void answer(ActivityQuestion question) {
		// The right answer is answers[0]; the loop taps whichever of the four buttons shows it,
		// and taps none if no text matches.
		String right = ((QuestionBox) question.findViewById(R.id.questionBox1)).currentQuestion.answers[0];
		for (int id : new int[] { R.id.menuButton1, R.id.menuButton2, R.id.menuButton3, R.id.menuButton4 }) {
			if (right.equals(text(question.findViewById(id)))) question.findViewById(id).performClick();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // on to the next question
	}

	private static int mark(View round, int row, int question) {
		// Gives the resource id the background drawable was created from, for comparison with the
		// indicator drawables.
		return shadowOf(round.findViewById(row).findViewById(question).getBackground()).getCreatedFromResId();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String texts(View parent, int... ids) {
		String texts = "";
		// Joins the texts with single spaces and keeps any line break inside a text, as in
		// Runde\n1 von 4.
		for (int id : ids) texts += (texts.isEmpty() ? "" : " ") + text(parent.findViewById(id));
		return texts;
	}

	private static String call(String request) {
		return GameServer.call(request);
	}

	private static long invite(long from, long to) throws Exception {
		// from becomes user1 of the new game, and the answer's id names the game in later moves.
		return new JSONObject(call("create_online_game?uid=" + from + "&uid2=" + to)).getLong("id");
	}

	private static void move(long uid, long game, String params) {
		// params is appended as given, so it must already be query text such as category=1.
		call("update_game2?uid=" + uid + "&id=" + game + "&" + params);
	}

	/** Plays rounds on the server: a picks category n for round n (unless it is open), then both answer. */
	private void rounds(long game, int from, int to, String answersA, String answersB) {
		// Counts the 1s: "1,0,1" loses its zeros and commas to "11", so rightA is 2. The score
		// sent for round n is right times n, which is 8 after round 4 in this example.
		int rightA = answersA.replaceAll("[0,]", "").length(), rightB = answersB.replaceAll("[0,]", "").length();
		for (int round = from; round <= to; round++) {
			// In each round a picks category n, answers and passes the turn, then b answers and
			// passes it back.
			move(ua, game, "category=" + round);
			move(ua, game, "answered1=1&score1=" + rightA * round + "&answers=" + answersA + "&switchUser=true");
			move(ub, game, "answered2=1&score2=" + rightB * round + "&answers=" + answersB + "&switchUser=true");
		}
	}

	private static JSONObject games(long uid) throws Exception {
		// Gives the player's games as JSON, with the requests and open arrays the tests read.
		return new JSONObject(call("get_games3?uid=" + uid));
	}
}
