/*
 * Converts server JSON into the app's model objects and URL-encodes query values. Character
 * parsing is lenient: missing numbers become 0 or false and missing strings become null. Questions
 * and games use strict getters and throw JSONException when a field is absent. Statistics and
 * categories parse a whole string and, on failure, return what was read before the error.
 */
package com.beltador.utils;

import com.beltador.quizoo.Category;
import com.beltador.quizoo.Character;
import com.beltador.quizoo.GameInfo;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.Question;
import com.beltador.quizoo.Round;
import com.beltador.quizoo.Statistics;
import com.beltador.quizoo.UserStats;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the server's JSON into the app's objects.
 */
public class StringUtil
{
	public static String urlEncode(String s)
	{
		try
		{
			// null is encoded as an empty string. Form encoding turns a space into "+": "a b&c"
			// becomes "a+b%26c".
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	// a missing or null value gives null
	private static String optString(JSONObject o, String key)
	{
		// optString alone would give "" for a missing key and the text "null" for a JSON null;
		// isNull covers both cases.
		return o.isNull(key) ? null : o.optString(key);
	}

	public static Character jsonToCharacter(JSONObject o)
	{
		// A reply without "avatar" yields type 0.
		Character c = new Character(o.optInt("avatar"));
		// A missing id gives 0, which the tests treat as no user stored.
		c.setId(o.optLong(Prefs.KEY_CHARACTER_ID));
		c.setName(optString(o, "name"));
		c.setEmail(optString(o, "email"));
		c.setPassword(optString(o, Prefs.KEY_CHARACTER_PASSWORD));
		c.setFacebookId(optString(o, Prefs.KEY_CHARACTER_FB_ID));
		c.setGPlusID(optString(o, "gplusid"));
		c.setScore(o.optLong(Prefs.KEY_CHARACTER_SCORE));
		c.setScoreTraining(o.optLong("score_training"));
		c.setFriend(o.optBoolean("friend"));
		return c;
	}

	public static Question jsonToQuestion(JSONObject o) throws JSONException
	{
		Question q = new Question();
		q.id = o.getLong("id");
		q.category = o.getInt("category");
		q.text = o.getString("text");
		JSONArray answers = o.getJSONArray("answers");
		// The number of answers comes from the size of Question's array, not from the JSON. A
		// shorter JSON array throws JSONException, and extra entries are ignored.
		for (int i = 0; i < q.answers.length; i++)
		{
			q.answers[i] = answers.getString(i);
		}
		return q;
	}

	public static GameInfo jsonToGameInfo(JSONObject o) throws JSONException
	{
		GameInfo g = new GameInfo();
		g.id = o.getLong("id");
		g.user1 = o.getLong("user1");
		g.user2 = o.getLong("user2");
		g.movingUser = o.getLong("movingUser");
		// A null or absent character stays null instead of becoming a default Character.
		g.character1 = o.isNull("character1") ? null : jsonToCharacter(o.getJSONObject("character1"));
		g.character2 = o.isNull("character2") ? null : jsonToCharacter(o.getJSONObject("character2"));
		g.gameStep = o.getInt("gameStep");
		g.answered1 = o.getInt("answered1");
		g.answered2 = o.getInt("answered2");
		g.score1 = o.getInt("score1");
		g.score2 = o.getInt("score2");
		// optString gives "" when "age" is absent.
		g.age = o.optString("age");
		JSONArray questions = o.optJSONArray("questions");
		// A missing "questions" array leaves the list as GameInfo created it.
		for (int i = 0; questions != null && i < questions.length(); i++)
		{
			g.questions.add(jsonToQuestion(questions.getJSONObject(i)));
		}
		// The stats array is kept as JSON text, the form jsonToStatistics takes.
		g.stats = o.isNull("stats") ? null : o.getJSONArray("stats").toString();
		return g;
	}

	// [{"uid": 1, "rounds": [{"round": 1, "category": 2, "answers": [1, 0, -1]}]}]
	public static Statistics jsonToStatistics(String json)
	{
		Statistics stats = new Statistics();
		try
		{
			JSONArray users = new JSONArray(json);
			for (int i = 0; i < users.length(); i++)
			{
				JSONObject u = users.getJSONObject(i);
				UserStats userStats = new UserStats();
				userStats.uid = u.getLong("uid");
				JSONArray rounds = u.getJSONArray("rounds");
				for (int j = 0; j < rounds.length(); j++)
				{
					JSONObject r = rounds.getJSONObject(j);
					Round round = new Round();
					round.roundID = r.getInt("round");
					round.category = r.getInt("category");
					JSONArray answers = r.getJSONArray("answers");
					// The array length follows the JSON: [1, 0, -1] gives an int[3].
					round.answers = new int[answers.length()];
					for (int k = 0; k < answers.length(); k++)
					{
						round.answers[k] = answers.getInt(k);
					}
					userStats.rounds.add(round);
				}
				stats.users.add(userStats);
			}
		} catch (JSONException e)
		{
			// Users completed before the error stay in the result; the user being read when the
			// error occurred is dropped.
			e.printStackTrace();
		}
		return stats;
	}

	// an answer that can't be read gives no categories
	public static ArrayList<Category> jsonToCategories(String json)
	{
		ArrayList<Category> categories = new ArrayList<Category>();
		try
		{
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject c = arr.getJSONObject(i);
				// Any exception, not only JSONException, ends the loop with the categories read so
				// far.
				categories.add(new Category(c.getInt("id"), c.getString("name")));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return categories;
	}
}
