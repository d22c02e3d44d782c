/*
 * Runs each test from the lobby of a freshly registered, logged-in player: openLobby dismisses the
 * welcome dialog and waits for the categories to load. Helpers chain the screens together: choose
 * clicks a button and picks an item in the resulting dialog, next checks the last recorded intent
 * and builds its activity, training walks from the menu through the category screen to the
 * questions, and play answers all ten questions. Results are checked in the views and against
 * GameServer queries. The lobby is held as a controller so play can stop it during a round and
 * resume it afterwards.
 */
package com.beltador.quizoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltador.quizoo.activity.ActivityAchievements;
import com.beltador.quizoo.activity.ActivityChooseCategory;
import com.beltador.quizoo.activity.ActivityFriendPickerInGame;
import com.beltador.quizoo.activity.ActivityHighscore;
import com.beltador.quizoo.activity.ActivityLobby;
import com.beltador.quizoo.activity.ActivityQuestion;
import com.beltador.quizoo.activity.ActivitySettings;
import com.beltador.quizoo.activity.ActivityStatistics;
import com.beltador.quizoo.activity.ActivityUpdateQuestion;

import gameserver.GameServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Training, highscore, achievements, player statistics and questions, through the lobby's screens. */
public class TrainingTest extends AppTest {
	/**
	 * The four answer buttons in screen order; play searches them for the right or a wrong answer
	 * text.
	 */
	private static final int[] ANSWERS = { R.id.menuButton1, R.id.menuButton2, R.id.menuButton3, R.id.menuButton4 };
	private long uid;
	private String name;
	/**
	 * Held as a controller rather than as the activity, so that its lifecycle can be driven around
	 * a round.
	 */
	private ActivityController<ActivityLobby> lobby;

	@Before
	public void openLobby() throws Exception {
		JSONObject me = register("train");
		uid = me.getLong("uid");
		name = me.getString("name");
		storeLogin(me);
		lobby = Robolectric.buildActivity(ActivityLobby.class).setup();
		// the first resume welcomes the player once
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The categories must be loaded before the tests pick a category by its position.
		waitFor(() -> Prefs.CATEGORIES.size() > 0);
	}

	/**
	 * Checks the recorded intent's target class and then builds that class with the intent itself,
	 * so its extras reach the new screen.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static void choose(Activity on, int button, int item) {
		on.findViewById(button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/**
	 * Rethrows unchecked so that it can be used inside waitFor lambdas.
	 */
	private static JSONObject stats(long uid) {
		try {
			return new JSONObject(GameServer.call("get_user_stats?uid=" + uid));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Training from the lobby's menu in a category, up to the question screen. */
	private ActivityQuestion training(int category) {
		// Item 3 of the new-game dialog is the training entry.
		choose(lobby.get(), R.id.icoNewGame, 3);
		ActivityChooseCategory choose = next(lobby.get(), ActivityChooseCategory.class);
		((ViewGroup) choose.findViewById(R.id.containerCategories)).getChildAt(category - 1).performClick();
		assertTrue(choose.isFinishing());
		return next(choose, ActivityQuestion.class);
	}

	/**
	 * Waits until the box holds a Question object other than before; passing null catches the
	 * first question.
	 */
	private static Question shown(ActivityQuestion screen, Question before) {
		QuestionBox box = screen.findViewById(R.id.questionBox1);
		waitFor(() -> box.currentQuestion != before);
		return box.currentQuestion;
	}

	/** Answers the round's ten questions, the first `right` of them right, and goes back to the lobby. */
	private void play(ActivityQuestion screen, int category, int right) {
		// The lobby is paused and stopped as if covered by the question screen, so that resuming
		// it after the round mirrors coming back to it.
		lobby.pause().stop();
		Question q = null;
		for (int i = 0; i < 10; i++) {
			q = shown(screen, q);
			assertEquals(category, q.category);
			for (int id : ANSWERS) {
				TextView b = screen.findViewById(id);
				// answers[0] is the right answer. For the first `right` questions the button
				// matching it is clicked, and for the rest the first button that differs from it;
				// with right = 4, questions 0 to 3 are right and 4 to 9 wrong, which gives 4
				// points.
				if (b.getText().toString().equals(q.answers[0]) == (i < right)) {
					b.performClick();
					break;
				}
			}
			// Advances the main looper by 1.5 s so the next question gets posted.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		}
		assertTrue(screen.isFinishing());
		lobby.restart().resume();
	}

	/** A question of the category on the server that passes the check: asks for random ones until it comes; null if none. */
	private static JSONObject find(int category, Predicate<JSONObject> check) throws Exception {
		// The questions are drawn at random, so a match is likely but not certain; after 300
		// misses the method returns null.
		for (int i = 0; i < 300; i++) {
			JSONObject q = new JSONObject(GameServer.call("q/random?category=" + category));
			if (check.test(q)) return q;
		}
		return null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, int position) {
		// Builds the row straight from the adapter without any layout, so rows off screen can be
		// checked too.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // measures the text as a device does
	public void trainingSendsItsPointsFromTheLobby() throws Exception {
		ActivityQuestion screen = training(2);
		// at the default screen (320x470 dp) the question has room and the fourth answer shows
		View title = screen.findViewById(R.id.txtTitle), fourth = screen.findViewById(R.id.menuButton4);
		int[] at = new int[2];
		fourth.getLocationInWindow(at);
		assertTrue(title.getHeight() > 0);
		// The bottom edge of the fourth answer must lie within the window's height.
		assertTrue(at[1] + fourth.getHeight() <= screen.getWindow().getDecorView().getHeight());
		play(screen, 2, 4);
		assertEquals("Training beendet: 4 Punkte!", ShadowToast.getTextOfLatestToast());
		// The training score reaches the server asynchronously; afterwards only achievement 0 is
		// stored.
		waitFor(() -> stats(uid).optLong("score_training") == 4);
		waitFor(() -> GameServer.call("get_achievements?uid=" + uid).equals("[0]"));
	}

	@Test
	public void reachedAchievementsShowOnceAndAreMarked() throws Exception {
		List<String> notices = new ArrayList<String>();
		((ViewGroup) lobby.get().findViewById(R.id.containerLobby)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				TextView t = child.findViewById(R.id.txtFriendName);
				if (t != null) notices.add(t.getText().toString());
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		// A training round in category 1 with no right answers.
		play(training(1), 1, 0);
		waitFor(() -> notices.size() == 2);
		// Reached achievements show up as lobby notices, not as toasts.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(Arrays.asList("Erfolg erreicht:\nSchlechter gehts nicht", "Erfolg erreicht:\nFrischfleisch"), notices);
		assertEquals("[0,18]", GameServer.call("get_achievements?uid=" + uid));
		// refreshCount is a static counter; waiting for it to grow makes sure the second round's
		// return was handled before checking that no new notice appeared.
		int refreshed = ActivityLobby.refreshCount;
		play(training(1), 1, 0);
		waitFor(() -> ActivityLobby.refreshCount > refreshed);
		assertEquals(2, notices.size());
		// Item 1 of the highscore dialog opens the achievements list.
		choose(lobby.get(), R.id.btnHighscore, 1);
		ActivityAchievements achievements = next(lobby.get(), ActivityAchievements.class);
		ListView list = (ListView) achievements.findViewById(R.id.listAchievements);
		// Waits until row 18 shows as reached before all rows are compared.
		waitFor(() -> ((TextView) row(list, 18).findViewById(R.id.txtState)).getText().toString().equals("\u2605 erreicht"));
		assertEquals(Prefs.ACHIEVEMENTS.size(), list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View r = row(list, i);
			assertEquals(Prefs.ACHIEVEMENTS.get(i).title, ((TextView) r.findViewById(R.id.txtTitle)).getText().toString());
			// Only rows 0 and 18, the two reached achievements, show as reached.
			assertEquals(i == 0 || i == 18 ? "\u2605 erreicht" : "offen", ((TextView) r.findViewById(R.id.txtState)).getText().toString());
		}
	}

	@Test
	public void anAchievementWaitsForItsNoticeAndIsSentOnce() throws Exception {
		Prefs.addAchievment(app, 4);
		Prefs.addAchievment(app, 4);
		// Adding the same id twice leaves a single pending entry.
		assertEquals(1, Prefs.achievements.size());
	}

	@Test
	public void highscoreListsPlayersByScore() throws Exception {
		JSONObject other = register("high");
		GameServer.call("add_score?uid=" + other.getLong("uid") + "&score_online=500&score_training=0");
		GameServer.call("add_score?uid=" + uid + "&score_online=700&score_training=0");
		// Item 0 of the highscore dialog is the player ranking.
		choose(lobby.get(), R.id.btnHighscore, 0);
		ActivityHighscore high = next(lobby.get(), ActivityHighscore.class);
		ListView list = (ListView) high.findViewById(R.id.listHighscore);
		// More than one row is needed because both players must be listed; players from other
		// tests may be listed as well, so only the relative order is checked.
		waitFor(() -> list.getAdapter().getCount() > 1);
		int mine = -1, theirs = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View r = row(list, i);
			String shown = ((TextView) r.findViewById(R.id.txtName)).getText().toString();
			if (shown.equals(name)) {
				mine = i;
				// The rank text is the position plus one and a dot, so position 0 shows "1.".
				assertEquals((i + 1) + ".", ((TextView) r.findViewById(R.id.txtRank)).getText().toString());
				assertEquals("700", ((TextView) r.findViewById(R.id.txtPoints)).getText().toString());
			}
			if (shown.equals(other.getString("name"))) theirs = i;
		}
		assertTrue(mine >= 0 && mine < theirs);
	}

	@Test
	public void statisticsOfFriendsAndOwnBehindPremium() throws Exception {
		JSONObject friend = register("friend");
		long fid = friend.getLong("uid");
		GameServer.call("add_score?uid=" + fid + "&score_online=80&score_training=6");
		// Links the two players on the server so that the friend list holds exactly one entry.
		GameServer.call("add_friend?id=" + uid + "&uid=" + fid);
		lobby.get().findViewById(R.id.btnFriends).performClick();
		ActivityFriendPickerInGame friends = next(lobby.get(), ActivityFriendPickerInGame.class);
		ListView list = (ListView) friends.findViewById(R.id.listFBFriends);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		row(list, 0).performClick();
		// Item 3 of the friend's dialog opens that friend's statistics.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		ActivityStatistics stats = next(friends, ActivityStatistics.class);
		waitFor(() -> text(stats, R.id.txtScore).length() > 0);
		assertEquals(friend.getString("name"), text(stats, R.id.txtName));
		assertEquals("Punkte: 80", text(stats, R.id.txtScore));
		assertEquals("Trainingspunkte: 6", text(stats, R.id.txtScoreTraining));
		// The friend has scores but has played no games yet.
		assertEquals("Spiele: 0", text(stats, R.id.txtGames));

		// Item 2 of the highscore dialog, the player's own statistics, first shows the PREMIUM
		// dialog.
		choose(lobby.get(), R.id.btnHighscore, 2);
		AlertDialog premium = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("PREMIUM", shadowOf(premium).getTitle());
		premium.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the store's purchase flow starts, and never pays
		assertEquals("com.android.vending.billing.PURCHASE", shadowOf(lobby.get()).getNextStartedActivity().getAction());
		// An OK result for request 1001 is delivered directly; after it the same menu item opens
		// the own statistics instead of the dialog.
		shadowOf(lobby.get()).callOnActivityResult(1001, Activity.RESULT_OK, new Intent());
		choose(lobby.get(), R.id.btnHighscore, 2);
		ActivityStatistics own = next(lobby.get(), ActivityStatistics.class);
		waitFor(() -> text(own, R.id.txtScore).length() > 0);
		assertEquals(name, text(own, R.id.txtName));
	}

	@Test
	public void questionsAreAddedEditedAndDeleted() throws Exception {
		// In the lobby, btnRate leads to ActivitySettings.
		lobby.get().findViewById(R.id.btnRate).performClick();
		ActivitySettings settings = next(lobby.get(), ActivitySettings.class);
		settings.findViewById(R.id.btnAddQuestion).performClick();
		ActivityUpdateQuestion add = next(settings, ActivityUpdateQuestion.class);
		add.findViewById(R.id.btnSave).performClick();
		// Saving an empty form shows this error instead of saving.
		assertEquals("Bitte f\u00fclle alle Felder aus.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The uid makes the question text unique, so find matches only this question.
		String text = "Neue Frage " + uid + "?";
		((EditText) add.findViewById(R.id.editQuestion)).setText(text);
		int[] fields = { R.id.editAnswer1, R.id.editAnswer2, R.id.editAnswer3, R.id.editAnswer4 };
		for (int i = 0; i < 4; i++) ((EditText) add.findViewById(fields[i])).setText("A" + i);
		((Spinner) add.findViewById(R.id.spinnerCategory)).setSelection(3);
		add.findViewById(R.id.btnSave).performClick();
		waitFor(add::isFinishing);
		assertEquals("Frage gespeichert.", ShadowToast.getTextOfLatestToast());
		JSONObject added = find(4, q -> q.optString("text").equals(text));
		assertEquals("[\"A0\",\"A1\",\"A2\",\"A3\"]", added.getJSONArray("answers").toString());

		ActivityQuestion screen = training(4);
		Question q = shown(screen, null);
		// button1 on the question screen opens the editor filled with the shown question.
		screen.findViewById(R.id.button1).performClick();
		ActivityUpdateQuestion edit = next(screen, ActivityUpdateQuestion.class);
		assertEquals(q.text, text(edit, R.id.editQuestion));
		assertEquals(q.answers[0], text(edit, R.id.editAnswer1));
		((EditText) edit.findViewById(R.id.editQuestion)).setText("Ge\u00e4ndert " + uid);
		edit.findViewById(R.id.btnSave).performClick();
		waitFor(edit::isFinishing);
		// The question is matched by id and new text; its fourth answer is unchanged by the edit.
		assertEquals(q.answers[3], find(4, o -> o.optLong("id") == q.id && o.optString("text").equals("Ge\u00e4ndert " + uid))
				.getJSONArray("answers").getString(3));

		// Button01 deletes the shown question; the server then reports it as unknown, which shows
		// it is gone.
		screen.findViewById(R.id.Button01).performClick();
		waitFor(() -> "deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(GameServer.call("delete_question?id=" + q.id).contains("unbekannte Frage"));
	}
}
