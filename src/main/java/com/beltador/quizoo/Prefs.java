/*
 * Keeps app-wide state in static members: request codes, server endpoint URLs, in-memory lists of
 * categories, achievements and scores, and readers and writers over one private SharedPreferences
 * file. setSelectedCharacter stores the selected character as separate keys, and
 * getSelectedCharacter rebuilds it with defaults; two update methods rewrite only subsets of those
 * keys. Several getters read a flag and then mark it, so each key answers true only once. The
 * sound helpers check the effects setting before creating a MediaPlayer that releases itself when
 * done.
 */
package com.beltador.quizoo;

import android.content.Context;
import android.media.MediaPlayer;

import com.android.volley.SimpleGetRequest;
import com.beltador.utils.DialogUtils;
import com.beltador.utils.listeners.PositiveNegativeListener;

import java.util.ArrayList;

public class Prefs
{
	public static final int CODE_DID_NOT_FINISH_ROUND = 1111;
	public static final int CODE_ROUND_FINISHED = 2222;
	public static final int CODE_SELECT_CAT = 3333;

	// IAB item names
	public static final String IAB_AD_FREE = "werbung_entfernen";

	// API string constants
	public static final String KEY_CHARACTER_ID = "uid";
	public static final String KEY_CHARACTER_PASSWORD = "passwd";
	public static final String KEY_CHARACTER_FB_ID = "fbid";
	public static final String KEY_CHARACTER_SCORE = "score";

	/**
	 * These lists are not persisted and start empty each time the class loads.
	 */
	public static ArrayList<Category> CATEGORIES = new ArrayList<Category>();
	/**
	 * Holds the achievements recorded through addAchievment in this process, which stops the same
	 * one from being reported twice.
	 */
	public static ArrayList<Achievement> achievements = new ArrayList<Achievement>();
	public static ArrayList<Score> scores = new ArrayList<Score>();
	/**
	 * Catalogue built in the static block; the position of each entry equals its id, from 0 to 18.
	 */
	public static ArrayList<Achievement> ACHIEVEMENTS = new ArrayList<Achievement>();

	/**
	 * Each entry sits at the index equal to its id. addAchievment relies on this when it looks one
	 * up with ACHIEVEMENTS.get(aid), so new entries must keep the order.
	 */
	static
	{
		ACHIEVEMENTS.add(new Achievement(0, "Frischfleisch", "Spiele dein erstes Training"));
		ACHIEVEMENTS.add(new Achievement(1, "Amateur", "Spiele dein erstes Online-Spiel"));
		ACHIEVEMENTS.add(new Achievement(2, "Quiz-Gang Mitglied", "Habe 10 Freunde"));
		ACHIEVEMENTS.add(new Achievement(3, "Rudelquizzer", "Lade 10 Freunde ein."));
		ACHIEVEMENTS.add(new Achievement(4, "Punktejäger", "Erreiche 100 Punkte."));
		ACHIEVEMENTS.add(new Achievement(5, "Sport-Quizzer", "Erreiche 1.000 Punkte."));
		ACHIEVEMENTS.add(new Achievement(6, "Alter Hase", "Erreiche 5.000 Punkte."));
		ACHIEVEMENTS.add(new Achievement(7, "Extrem-Quizzer", "Erreiche 10.000 Punkte."));
		ACHIEVEMENTS.add(new Achievement(8, "Quiz-Maniac", "Erreiche 50.000 Punkte."));
		ACHIEVEMENTS.add(new Achievement(9, "Quiz-Held", "Erreiche 100.000 Punkte."));
		ACHIEVEMENTS.add(new Achievement(10, "Quiz-Master", "Erreiche 200.000 Punkte."));
		ACHIEVEMENTS.add(new Achievement(11, "Quiz-Gott", "Erreiche 500.000 Punkte."));
		ACHIEVEMENTS.add(new Achievement(12, "Duell ohne Sieger", "Spiele ein Online-Spiel Unentschieden."));
		ACHIEVEMENTS.add(new Achievement(13, "Anfängerglück", "Gewinne ein Online-Spiel."));
		ACHIEVEMENTS.add(new Achievement(14, "Schlaumeister", "Beende ein Online-Spiel ohne falsche Antwort."));
		ACHIEVEMENTS.add(new Achievement(15, "Quiz-Rebell", "Fordere jemanden zum Duell heraus."));
		ACHIEVEMENTS.add(new Achievement(16, "Überraschungsangriff", "Nimm eine Duell-Einladung an."));
		ACHIEVEMENTS.add(new Achievement(17, "Schlechte Zeiten", "Verliere ein Online-Spiel."));
		ACHIEVEMENTS.add(new Achievement(18, "Schlechter gehts nicht", "Erlange 0 Punkte in einem Online-Spiel."));
	}
	private static final String KEY_CHARACTER_NAME = "char_name";
	private static final String KEY_SELECTED_CHARACTER = "selected_character";
	private static final String KEY_EMAIL = "user_email";
	/**
	 * Sender ID that GCMIntentService passes to the push base class.
	 */
	public static final String GCM_SERVER_ID = "YOUR_GCM_SENDER_ID";
	private static final String KEY_PURCHASED_AD_FREE = "purchasedAdFree";
	/**
	 * Name of the single preference file that every method here reads and writes, always opened in
	 * private mode.
	 */
	private static final String PREFS_NAME = "quizoo_userprefs";
	// the server address; the setting quizoo.server points it at another machine
	private static final String BASE_URL = System.getProperty("quizoo.server", "https://api.quizservice.example/quizoo-prod310/");
	/**
	 * All endpoint URLs are concatenated once when the class loads, so the quizoo.server property
	 * must be set before Prefs is first used; later changes to it have no effect.
	 */
	public static final String URL_CHECK_NAME = BASE_URL + "checkname";
	public static final String URL_LOGIN_DIRECT = BASE_URL + "login_direct";
	public static final String URL_REGISTER = BASE_URL + "register";
	public static final String URL_LOGIN_FACEBOOK = BASE_URL + "login_facebook";
	public static final String URL_LOGIN_GOOGLE = BASE_URL + "login_gplus";
	public static final String URL_DELETE_QUESTION = BASE_URL + "delete_question";
	public static final String URL_UPDATE_QUESTION = BASE_URL + "update_question";
	public static final String URL_REMOVE_FRIEND = BASE_URL + "remove_friend";
	public static final String URL_IS_FRIEND = BASE_URL + "is_friend";
	public static final String URL_FIND_FRIENDS = BASE_URL + "find_users";
	public static final String URL_GET_FRIENDS = BASE_URL + "get_friends";
	public static final String URL_ADD_FRIEND = BASE_URL + "add_friend";
	public static final String URL_REMOVE_GAME = BASE_URL + "remove_game";
	public static final String URL_GET_USER_STATS = BASE_URL + "get_user_stats";
	public static final String URL_GET_GAME_STATS = BASE_URL + "get_game_stats";
	public static final String URL_ADD_GCM = BASE_URL + "add_gcm";
	public static final String URL_NOTIFY_STATUS = BASE_URL + "notify_finish";
	public static final String URL_UPDATE_GAME_INFO = BASE_URL + "update_game2";
	public static final String URL_UPDATE_STATS = BASE_URL + "update_stats2";
	public static final String URL_GET_GAMES = BASE_URL + "get_games3";
	public static final String URL_CREATE_NEW_USERS_GAME = BASE_URL + "create_online_game";
	public static final String URL_GAME_NEW_RANDOM = BASE_URL + "create_game_random";
	public static final String URL_CREATE_NEW_FRIEND_GAME = BASE_URL + "create_facebook_game";
	public static final String URL_GET_USER = BASE_URL + "get_user";
	public static final String URL_UPDATE_AVATAR = BASE_URL + "set_avatar";
	public static final String URL_SEND_MSG = BASE_URL + "send_message";
	public static final String URL_REGISTER_FACEBOOK_ID = BASE_URL + "set_fbid";
	public static final String URL_GET_CATEGORIES = BASE_URL + "get_categories";
	public static final String URL_ADD_CRITIC = BASE_URL + "add_critic";
	public static final String URL_GET_ACHIEVEMENTS = BASE_URL + "get_achievements";
	public static final String URL_ADD_ACHIEVEMENT = BASE_URL + "add_achievement";
	public static final String URL_ADD_SCORE = BASE_URL + "add_score";
	public static final String URL_GET_HIGHSCORE = BASE_URL + "get_highscore";
	public static final String URL_GET_RANDOM_QUESTION = BASE_URL + "q/random";

	/**
	 * Saves every field of the character, including its notification flags, with one commit per
	 * key. commit writes synchronously, so the calling thread waits for eleven separate writes.
	 */
	public static void setSelectedCharacter(Context context, Character selectedCharacter)
	{
		System.out.println("saving character...");
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_SELECTED_CHARACTER, selectedCharacter.getType()).commit();
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CHARACTER_NAME, selectedCharacter.getName()).commit();
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(Prefs.KEY_EMAIL, selectedCharacter.getEmail()).commit();
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CHARACTER_PASSWORD, selectedCharacter.getPassword()).commit();
		// The literal keys uid, fbid and score equal KEY_CHARACTER_ID, KEY_CHARACTER_FB_ID and
		// KEY_CHARACTER_SCORE above, and must stay in step with them.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong("uid", selectedCharacter.getId()).commit();
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("fbid", selectedCharacter.getFacebookId()).commit();
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("gplusid", selectedCharacter.getGPlusID()).commit();
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong("score", selectedCharacter.getScore()).commit();
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("notiMsg", selectedCharacter.notiMsg).commit();
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("notiInv", selectedCharacter.notiInv).commit();
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("notiGame", selectedCharacter.notiGame).commit();

	}

	// get the character currently set by the user.
	public static Character getSelectedCharacter(Context context)
	{
		// Builds a fresh Character on each call from the stored keys. Before anything is saved, it
		// gets id 0, type 0, a null password, null Facebook and Google ids, and all three
		// notification flags true.
		long score = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong("score", 0);
		long id = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong("uid", 0);
		int type = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_SELECTED_CHARACTER, 0);
		String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_CHARACTER_NAME, "");
		String email = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(Prefs.KEY_EMAIL, "");
		String fbid = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("fbid", null);
		String gplusid = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("gplusid", null);
		String passwd = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_CHARACTER_PASSWORD, null);
		boolean notiMsg = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("notiMsg", true);
		boolean notiInv = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("notiInv", true);
		boolean notiGame = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("notiGame", true);

		// Changes to the returned object are not persisted until it is passed to one of the save
		// methods.
		Character c = new Character(type);
		c.setName(name);
		c.setEmail(email);
		c.setPassword(passwd);
		c.setId(id);
		c.setFacebookId(fbid);
		c.setGPlusID(gplusid);
		c.setScore(score);
		c.notiGame = notiGame;
		c.notiInv = notiInv;
		c.notiMsg = notiMsg;
		return c;

	}

	// returns if it's your first login on the device - set to false after retrieve
	public static boolean isFirstLogin(Context context)
	{
		// Reads the flag and then clears it, so the first call on a device returns true and every
		// later call returns false, whatever the first caller did.
		boolean retrieve = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("firstlogin", true);
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("firstlogin", false).commit();
		return retrieve;

	}

	public static void addGameScore(Score score)
	{
		// The list field is public and can be replaced, so a null list is rebuilt before the score
		// is added.
		if (Prefs.scores == null)
		{
			Prefs.scores = new ArrayList<Score>();
		}

		Prefs.scores.add(score);
	}

	public static void addAchievment(Context context, int aid)
	{
		// Skips ids already marked in preferences or already reported in this process.
		// hasAchievement is called with set false, so this check never sets the stored flag. aid
		// must lie in 0..18, because ACHIEVEMENTS.get runs outside the try and an out-of-range id
		// throws to the caller.
		if (!hasAchievement(context, new Achievement(aid, "", ""), false) && !achievements.contains(ACHIEVEMENTS.get(aid)))
		{
			try
			{
				// The entry is added to the in-memory list before the request is sent, so later
				// calls in this process skip this id even when the request throws.
				achievements.add(ACHIEVEMENTS.get(aid));
				// For example, uid 7 and aid 4 send a plain GET to the add_achievement endpoint
				// with query uid=7&aid=4.
				String address = URL_ADD_ACHIEVEMENT + "?uid=" + getSelectedCharacter(context).getId() + "&aid=" + aid;
				SimpleGetRequest request = new SimpleGetRequest(address);
				RequestManager.getInstance(context).makeRequest(request);
			} catch (Exception e)
			{

			}
		}
	}

	public static void showConnectionError(Context context, PositiveNegativeListener l)
	{
		// Shows a two-button dialog with fixed German texts; l receives the retry or cancel
		// choice.
		DialogUtils.showYesNoDialog(context, "Hoppla!", "Es gab einen Verbindungsfehler!", "Wiederholen", "Abbrechen", l);
	}

	public static void savePurchasedAdFree(boolean purchased, Context context)
	{
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_PURCHASED_AD_FREE, purchased).commit();
	}

	public static boolean hasPurchasedAdFree(Context context)
	{
		// Returns false until savePurchasedAdFree stores a value.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(Prefs.KEY_PURCHASED_AD_FREE, false);
	}

	public static boolean hasNotShownStatsHint(Context context)
	{
		// Follows the same read-then-clear pattern as isFirstLogin, so it returns true only on the
		// first call.
		boolean notShown = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("statshintnotshown", true);
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("statshintnotshown", false).commit();
		return notShown;

	}

	/**
	 * Rewrites only name, password and email. Type, id, score, linked ids and notification flags
	 * keep their stored values.
	 */
	public static void updateSelectedCharacter(Context context, Character selectedCharacter)
	{
		System.out.println("update selected character...");

		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CHARACTER_NAME, selectedCharacter.getName()).commit();
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CHARACTER_PASSWORD, selectedCharacter.getPassword()).commit();
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(Prefs.KEY_EMAIL, selectedCharacter.getEmail()).commit();
	}

	/**
	 * Writes type, name, email, id, linked ids and score. The stored password and the three
	 * notification flags are left as they are.
	 */
	public static void updateSelectedCharacterRemote(Context context, Character selectedCharacter)
	{
		System.out.println("update selected character remote...");
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_SELECTED_CHARACTER, selectedCharacter.getType()).commit();
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CHARACTER_NAME, selectedCharacter.getName()).commit();
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(Prefs.KEY_EMAIL, selectedCharacter.getEmail()).commit();
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong("uid", selectedCharacter.getId()).commit();
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("fbid", selectedCharacter.getFacebookId()).commit();
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("gplusid", selectedCharacter.getGPlusID()).commit();
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong("score", selectedCharacter.getScore()).commit();

	}

	public static boolean hasAchievement(Context context, Achievement achievement, boolean set)
	{
		// Returns the state from before this call, so with set true the first call still returns
		// false and later calls return true. Keys are achi followed by the id, for example achi4.
		boolean has = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("achi" + achievement.id, false);

		if (set) context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("achi" + achievement.id, true).commit();

		return has;
	}

	public static boolean hasAlreadyAnsweredRequest(Context context, long otherId)
	{
		// Uses one key per other user, accep plus otherId, for example accep15. The first call for
		// an id returns false and marks it, so later calls return true.
		boolean already = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("accep" + otherId, false);
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("accep" + otherId, true).commit();
		return already;

	}

	/**
	 * Each call creates its own MediaPlayer, so quick repeated taps overlap instead of cutting
	 * each other off. The completion listener frees each player once its playback ends.
	 */
	public static void playPop(final Context context)
	{
		if (playSFX(context))
		{
			try
			{
				// MediaPlayer.create returns null when the resource cannot be prepared. The
				// exception that follows on the next line is caught and printed, so a sound
				// failure does not reach the caller.
				MediaPlayer mp = MediaPlayer.create(context, R.raw.finger_click);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{

					@Override
					public void onCompletion(MediaPlayer mp)
					{
						mp.release();

					}
				});
				mp.start();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same pattern as playPop, using the bell sound that generateNotification also attaches.
	 */
	public static void playRing(final Context context)
	{
		if (playSFX(context))
		{
			try
			{
				MediaPlayer mp = MediaPlayer.create(context, R.raw.bicycle_bell_ring);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{

					@Override
					public void onCompletion(MediaPlayer mp)
					{
						mp.release();

					}
				});
				mp.start();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Overload for any raw resource id; it shares the effects check by calling the one-argument
	 * playSFX below.
	 */
	public static void playSFX(final Context context, int res)
	{
		if (playSFX(context))
		{
			try
			{
				MediaPlayer mp = MediaPlayer.create(context, res);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{

					@Override
					public void onCompletion(MediaPlayer mp)
					{
						mp.release();

					}
				});
				mp.start();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Defaults to true, so music stays on until it is switched off.
	 */
	public static boolean playMusic(Context context)
	{
		boolean play = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("playmusic", true);

		return play;
	}

	/**
	 * generateNotification reads this to decide whether to attach the bell sound; it defaults to
	 * true.
	 */
	public static boolean playNoti(Context context)
	{
		boolean play = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("playnoti", true);

		return play;
	}


	/**
	 * Flips the stored music flag and returns the new value, so from the default true the first
	 * call stores and returns false.
	 */
	public static boolean toggleMusic(Context context)
	{
		boolean play = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("playmusic", true);

		play = !play;

		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("playmusic", play).commit();

		return play;
	}

	/**
	 * Flips the effects flag the same way toggleMusic flips music, and returns the new value.
	 */
	public static boolean toggleSFX(Context context)
	{
		boolean play = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("playsfx", true);

		play = !play;

		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("playsfx", play).commit();

		return play;
	}

	/**
	 * Gate for every sound helper above; it defaults to true.
	 */
	public static boolean playSFX(Context context)
	{
		boolean play = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("playsfx", true);

		return play;
	}

	/**
	 * Writes the value directly instead of flipping it, using the same key that playMusic and
	 * toggleMusic read.
	 */
	public static void setPlayMusic(boolean checked, Context context)
	{
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("playmusic", checked).commit();

	}

	public static void setPlayFX(boolean checked, Context context)
	{
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("playsfx", checked).commit();
	}

	public static void setPlayNoti(boolean checked, Context context)
	{
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("playnoti", checked).commit();
	}

}
