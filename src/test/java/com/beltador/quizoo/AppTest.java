package com.beltador.quizoo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;
import com.beltador.quizoo.activity.ActivityLobby;
import com.beltador.utils.MusicService;
import com.beltador.utils.StringUtil;
import com.facebook.Session;

import gameserver.GameServer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app against the game server stand-in, with the store stand-in bound for billing.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected QuizooApplication app;
	protected StoreBillingService store;
	protected MusicService music;

	@BeforeClass
	public static void startServer() {
		GameServer.start();
	}

	@Before
	public void setUpApp() {
		app = (QuizooApplication) RuntimeEnvironment.getApplication();
		store = new StoreBillingService(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), new ComponentName("com.android.vending", "Billing"), store);
		// the host's media player plays every sound the app has
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		music = Robolectric.buildService(MusicService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), music.onBind(null));
		Session.supplyUser(null, null);
		// the app's static state outlives a test: every 16th lobby refresh offers premium
		ActivityLobby.refreshCount = 0;
		Prefs.scores.clear();
		Prefs.achievements.clear();
	}

	/** Idles the main looper until the condition holds; Volley answers from its own threads. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets queued requests and their answers run for a while. */
	public static void settle() {
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** A new player on the server, named uniquely after prefix; the password is "pw". */
	public static JSONObject register(String prefix) throws Exception {
		return new JSONObject(GameServer.call("register?name=" + prefix + System.nanoTime() % 100000000 + "&email=a%40b.de&passwd=pw"));
	}

	/** Stores the player as the device's account, as a login does. */
	public void storeLogin(JSONObject user) {
		Character c = StringUtil.jsonToCharacter(user);
		c.setPassword("pw");
		Prefs.setSelectedCharacter(app, c);
	}
}
