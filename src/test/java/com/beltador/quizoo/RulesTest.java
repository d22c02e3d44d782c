/*
 * Exercises pure rules without any screen. It parses a GameInfo stats string into per-player
 * scores and per-round answers, and parses server JSON into characters and categories through
 * StringUtil. It reads one partner's conversation from the SQLite chat store, and routes chat
 * notifications through the ChatUpdateHandler instance to whichever receiver accepts them.
 */
package com.beltador.quizoo;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.beltador.quizoo.chat.ChatMessageReceiver;
import com.beltador.quizoo.chat.ChatUpdateHandler;
import com.beltador.quizoo.chat.SQLiteAdapter;
import com.beltador.utils.StringUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: a game's statistics, the server's JSON, the chat store and its updates. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void statisticsCountRightAnswersPerPlayerAndRound() {
		GameInfo g = new GameInfo();
		g.stats = "[{\"uid\":1,\"rounds\":[{\"round\":1,\"category\":2,\"answers\":[1,0,1]},{\"round\":2,\"category\":3,\"answers\":[1,1,1]}]},"
				+ "{\"uid\":2,\"rounds\":[{\"round\":1,\"category\":2,\"answers\":[0,0,1]}]}]";
		Statistics stats = g.getStats();
		// Player 1 answered [1,0,1] and [1,1,1], so the score is 2 + 3 = 5; player 2 answered
		// [0,0,1], so the score is 1; player 3 is absent, so the score is 0.
		assertEquals(5, stats.getScore(1));
		assertEquals(1, stats.getScore(2));
		assertEquals(0, stats.getScore(3));
		assertNull(stats.getUserStats(3));
		UserStats second = stats.getUserStats(2);
		// The arguments are round and answer position: in round 1 player 2 answered [0,0,1], so
		// position 0 gives 0 and position 2 gives 1.
		assertEquals(0, second.hasAnsweredCorrectly(1, 0));
		assertEquals(1, second.hasAnsweredCorrectly(1, 2));
		assertEquals(-1, second.hasAnsweredCorrectly(2, 0)); // round 2 not played yet
		// Without a stats string, getStats returns null, not an empty Statistics.
		assertNull(new GameInfo().getStats());
	}

	@Test
	public void serverJsonKeepsMissingValuesAndSkipsBrokenAnswers() throws Exception {
		// A JSON null for fbid, and a Google+ id that is not present at all, must both come out as
		// Java null.
		Character c = StringUtil.jsonToCharacter(new JSONObject("{\"uid\":7,\"name\":\"Eva\",\"fbid\":null,\"avatar\":2,\"score\":40,\"friend\":true}"));
		assertEquals(7, c.getId());
		assertNull(c.getFacebookId()); // the login screen tells social users by a non-null id
		assertNull(c.getGPlusID());
		assertEquals(2, c.getType());
		assertTrue(c.isFriend());
		assertEquals(2, StringUtil.jsonToCategories("[{\"id\":1,\"name\":\"A\"},{\"id\":2,\"name\":\"B\"}]").size());
		// A body that is not JSON yields an empty list instead of an exception.
		assertEquals(0, StringUtil.jsonToCategories("Fehler").size());
		// Form encoding: a space becomes '+', '&' becomes %26, and ü becomes its UTF-8 bytes
		// %C3%BC.
		assertEquals("a+%26+%C3%BC", StringUtil.urlEncode("a & \u00fc"));
	}

	@Test
	public void chatStoreKeepsEachConversationInOrderAndUpdatesReachTheOpenOne() {
		// The rows are written and closed here and then read through a second adapter, so the data
		// persists beyond one adapter instance.
		SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication()).openToWrite();
		db.insert("Hallo", "anna", "me").insert("Wer da?", "ben", "me").insert("Ich", "me", "anna").close();
		Cursor c = new SQLiteAdapter(RuntimeEnvironment.getApplication()).openToRead().getConversations("anna");
		// Of the three rows, only the two involving anna come back; ben's row is left out, and the
		// order is the order of insertion.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Hallo", c.getString(c.getColumnIndex("msg")));
		c.moveToNext();
		assertEquals("anna", c.getString(c.getColumnIndex("sender")));
		c.close();

		ChatMessageReceiver open = uid -> uid.equals("anna");
		// notify reports whether a registered receiver accepted the uid: false with no receiver,
		// true for anna, false for ben, whom the receiver rejects, and false again once the
		// receiver is unregistered.
		assertFalse(ChatUpdateHandler.getInst().notify("anna"));
		ChatUpdateHandler.getInst().registerHandler(open);
		assertTrue(ChatUpdateHandler.getInst().notify("anna"));
		assertFalse(ChatUpdateHandler.getInst().notify("ben"));
		ChatUpdateHandler.getInst().unregisterHandler(open);
		assertFalse(ChatUpdateHandler.getInst().notify("anna"));
	}
}
