/*
 * Drives the settings, lobby and in-game statistics screens under Robolectric, with users created
 * on GameServer through the base class's register and storeLogin. Each test clicks real views and
 * then checks three things: what landed in Prefs, what GameServer holds, and which intents or
 * dialogs were started. Started activities are only recorded, so each follow-up screen is built by
 * hand from its recorded intent. assertBuyIntent accepts the premium dialog when one is showing
 * and checks the billing intent. menuPlaying and field read private fields by reflection so that
 * music state can be asserted.
 */
package com.beltador.quizoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltador.quizoo.activity.ActivityChooseCharacter;
import com.beltador.quizoo.activity.ActivityFriendPickerInGame;
import com.beltador.quizoo.activity.ActivityInGameStatistics;
import com.beltador.quizoo.activity.ActivityLobby;
import com.beltador.quizoo.activity.ActivitySettings;
import com.beltador.quizoo.activity.ActivityTutorial;
import com.beltador.utils.StringUtil;
import com.google.android.gms.ads.AdView;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {
	@Test
	public void settingsStoreTheChecksAndOpenTheirScreens() throws Exception {
		JSONObject user = register("set");
		storeLogin(user);
		ActivitySettings s = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		// The menu music starts asynchronously, so the test waits for the player to run before the
		// boxes are toggled.
		waitFor(this::menuPlaying);
		CheckBox musicBox = (CheckBox) s.findViewById(R.id.checkSoundMusic), msgBox = (CheckBox) s.findViewById(R.id.checkNotiMsg);
		// A freshly stored login starts with both music and message notifications switched on.
		assertTrue(musicBox.isChecked() && msgBox.isChecked());
		musicBox.performClick();
		msgBox.performClick();
		// One click on each box turns off the music preference, stops the menu player and clears
		// notiMsg on the selected character.
		assertFalse(Prefs.playMusic(app) || menuPlaying() || Prefs.getSelectedCharacter(app).notiMsg);

		s.findViewById(R.id.btnRate).performClick();
		// The rate button opens the market URI for the app's own package id.
		assertEquals("market://details?id=com.beltador.quizoo", shadowOf(s).getNextStartedActivity().getDataString());
		s.findViewById(R.id.btnTutorial).performClick();
		// The recorded intent is launched by hand so that the tutorial's first text can be
		// checked.
		Activity tutorial = Robolectric.buildActivity(ActivityTutorial.class, shadowOf(s).getNextStartedActivity()).setup().get();
		assertTrue(((TextView) tutorial.findViewById(R.id.txtTutorial)).getText().toString().startsWith("Neues Spiel"));
		s.findViewById(R.id.btnEditFriends).performClick();
		Intent friends = shadowOf(s).getNextStartedActivity();
		assertEquals(ActivityFriendPickerInGame.class.getName(), friends.getComponent().getClassName());
		// The friend picker is reused for editing friends and is told so by the editFriends extra.
		assertTrue(friends.getBooleanExtra("editFriends", false));
		s.findViewById(R.id.btnInvite).performClick();
		// Invite starts a chooser, and the actual share intent sits inside it under EXTRA_INTENT.
		Intent share = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(s.getString(R.string.invite_text), share.getStringExtra(Intent.EXTRA_TEXT));
		s.findViewById(R.id.btnLicenses).performClick();
		assertEquals(s.getString(R.string.licenses), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		s.findViewById(R.id.btnCritic).performClick();
		AlertDialog critic = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(critic).getView()).setText("Mehr Fragen & Sport für alle!");
		critic.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Sending the critique is asynchronous; it has arrived once a new dialog has replaced the
		// critic dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != critic);
		assertEquals("Vielen Dank!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// GameServer's static critics list is read by reflection, with a null receiver because the
		// field is static; its last entry is the newest critique.
		List<?> critics = (List<?>) field(GameServer.class, null, "critics");
		JSONObject last = (JSONObject) critics.get(critics.size() - 1);
		assertEquals(user.getLong("uid"), last.getLong("uid"));
		// The ampersand and the umlaut reach the server unchanged, so the text was encoded
		// correctly on the way.
		assertEquals("Mehr Fragen & Sport für alle!", last.getString("txt"));
	}

	@Test
	public void editProfileStoresTheAvatarOnServerAndDevice() throws Exception {
		JSONObject user = register("ava");
		storeLogin(user);
		ActivitySettings s = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		s.findViewById(R.id.btnEditProfile).performClick();
		Activity choose = Robolectric.buildActivity(ActivityChooseCharacter.class, shadowOf(s).getNextStartedActivity()).setup().get();
		choose.findViewById(R.id.imgAvatar2).performClick();
		// Picking avatar 2 saves the profile and then finishes the chooser; the test waits for
		// that finish before checking.
		waitFor(choose::isFinishing);
		assertEquals("Profil gespeichert.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, Prefs.getSelectedCharacter(app).getType());
		// The server's own record shows avatar 2 as well, not just the device's Prefs.
		assertEquals(2, new JSONObject(GameServer.call("get_user?uid=" + user.getLong("uid") + "&myID=" + user.getLong("uid"))).getInt("avatar"));
	}

	@Test
	public void lobbySoundDialogSetsMusicEffectsAndNotificationSound() throws Exception {
		storeLogin(register("snd"));
		ActivityLobby lobby = Robolectric.buildActivity(ActivityLobby.class).setup().get();
		waitFor(this::menuPlaying);
		lobby.findViewById(R.id.toggleSound).performClick();
		AlertDialog sound = ShadowAlertDialog.getLatestAlertDialog();
		// Runs pending main-thread work so the dialog is fully set up before its items are
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		// Items 0, 1 and 2 toggle music, effects and notification sound; each starts switched on,
		// so one click turns it off.
		for (int item = 0; item < 3; item++) shadowOf(sound).clickOnItem(item);
		assertFalse(Prefs.playMusic(app) || Prefs.playSFX(app) || Prefs.playNoti(app) || menuPlaying());
		// the service the lobby starts keeps silent while the music is off
		music.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		assertFalse(menuPlaying());
		// Clicking item 0 again turns the music back on and restarts the menu player.
		shadowOf(sound).clickOnItem(0);
		assertTrue(Prefs.playMusic(app) && menuPlaying());
		// a start after the menu track stopped keeps the in-game player it has
		music.resumeMusic2();
		// A reference to the in-game player is kept so that identity, not just state, can be
		// compared after the restart.
		Object inGame = field(music.getClass(), music, "mPlayer2");
		music.stopMusic();
		// After a start with a null intent, the service must still hold the very same mPlayer2
		// object.
		music.onStartCommand(null, 0, 2);
		assertSame(inGame, field(music.getClass(), music, "mPlayer2"));
	}

	@Test
	public void premiumAsksTheStoreAndOnlyAPaidResultRemovesTheAds() throws Exception {
		// Two players are needed so that an online game can be created between them further down.
		JSONObject me = register("pre"), other = register("opp");
		storeLogin(me);
		ActivityLobby lobby = Robolectric.buildActivity(ActivityLobby.class).setup().get();
		settle();
		// Without a purchase, the lobby's banner container holds an AdView.
		assertTrue(((LinearLayout) lobby.findViewById(R.id.containerBanner)).getChildAt(0) instanceof AdView);
		lobby.findViewById(R.id.txtNoBock).performClick();
		assertBuyIntent(lobby);
		ActivitySettings s = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		// In settings, the statistics button sits behind premium and leads to the same purchase
		// flow.
		s.findViewById(R.id.btnStats).performClick();
		assertBuyIntent(s);

		GameInfo game = StringUtil.jsonToGameInfo(new JSONObject(GameServer.call("create_online_game?uid=" + me.getLong("uid") + "&uid2=" + other.getLong("uid"))));
		// showAd is forced on, so the statistics screen requests exactly one interstitial, as seen
		// in its log tag.
		game.showAd = true;
		ActivityInGameStatistics stats = Robolectric.buildActivity(ActivityInGameStatistics.class,
				new Intent(app, ActivityInGameStatistics.class).putExtra("gameInfo", game)).setup().get();
		settle();
		assertEquals(1, ShadowLog.getLogsForTag("AppLovinInterstitialAd").size());
		stats.findViewById(R.id.btnRemoveAd).performClick();
		IntentForResult buy = assertBuyIntent(stats);
		// Until a result comes back, the ad-removal controls in the screens already open stay
		// visible.
		assertEquals(View.VISIBLE, lobby.findViewById(R.id.txtNoBock).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.btnRemoveAds).getVisibility());
		// Only this RESULT_OK answer to the buy intent sets the ad-free flag.
		shadowOf(stats).receiveResult(buy.intent, Activity.RESULT_OK, new Intent());
		assertTrue(Prefs.hasPurchasedAdFree(app));

		ActivityLobby paid = Robolectric.buildActivity(ActivityLobby.class).setup().get();
		// A lobby built after the purchase adds no banner at all and hides the no-ads text.
		assertEquals(0, ((LinearLayout) paid.findViewById(R.id.containerBanner)).getChildCount());
		assertEquals(View.GONE, paid.findViewById(R.id.txtNoBock).getVisibility());
		assertEquals(View.GONE, Robolectric.buildActivity(ActivitySettings.class).setup().get().findViewById(R.id.btnRemoveAds).getVisibility());
	}

	@Test
	public void aCancelledPurchaseKeepsTheAdsAndAPurchaseAtTheStoreRemovesThem() throws Exception {
		storeLogin(register("can"));
		ActivitySettings s = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		s.findViewById(R.id.btnRemoveAds).performClick();
		// A cancelled result from the store leaves the ad-free flag unset.
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
		assertFalse(Prefs.hasPurchasedAdFree(app));

		// The ad-free item is recorded as owned at the store without the app's buy flow; the lobby
		// finds it on its own, asynchronously, and then removes the ads.
		store.recordPurchase(Prefs.IAB_AD_FREE);
		ActivityLobby lobby = Robolectric.buildActivity(ActivityLobby.class).setup().get();
		LinearLayout banner = (LinearLayout) lobby.findViewById(R.id.containerBanner);
		waitFor(() -> banner.getChildCount() == 0 && lobby.findViewById(R.id.txtNoBock).getVisibility() == View.GONE);
		assertTrue(Prefs.hasPurchasedAdFree(app));
	}

	/** Says yes to the premium dialog, if one opens, and checks the store was asked for the purchase. */
	private IntentForResult assertBuyIntent(Activity activity) {
		AlertDialog premium = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog can return an older dialog, or none when a button goes straight to
		// the store, so only a showing dialog titled PREMIUM is accepted.
		if (premium != null && premium.isShowing() && "PREMIUM".equals(shadowOf(premium).getTitle().toString())) {
			assertEquals("Freischalten", premium.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			premium.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Lets the positive button's handler run so that the purchase intent gets started.
			shadowOf(Looper.getMainLooper()).idle();
		}
		IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
		// Request code 1001 and the billing PURCHASE action mark the purchase request; no result
		// has arrived yet, so the flag must still be false.
		assertEquals(1001, buy.requestCode);
		assertEquals("com.android.vending.billing.PURCHASE", buy.intent.getAction());
		assertFalse(Prefs.hasPurchasedAdFree(app));
		return buy;
	}

	/**
	 * A null player means no menu track has been created yet, which counts as not playing.
	 */
	private boolean menuPlaying() {
		try {
			MediaPlayer player = (MediaPlayer) field(music.getClass(), music, "mPlayer");
			return player != null && player.isPlaying();
		} catch (Exception e) {
			// Reflection failures are rethrown unchecked so the method can serve as a waitFor
			// condition.
			throw new RuntimeException(e);
		}
	}

	private static Object field(Class<?> c, Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on c itself, not inherited ones; pass null
		// as o for a static field.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
