package com.beltador.quizoo;

import com.beltador.utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One online game between user1 and user2 as the server sends it. gameStep is the round (1-4), 0
 * before the first category and 5 once the game is over. The flags denied, switchUser,
 * fillQuestions and category tell the server what to do with an update.
 */
public class GameInfo implements Serializable
{
	public long id;
	public long user1;
	public long user2;
	public long movingUser;
	public Character character1;
	public Character character2;
	public int gameStep;
	public int answered1;
	public int answered2;
	public int score1;
	public int score2;
	public ArrayList<Question> questions = new ArrayList<Question>();
	public String age;
	public boolean showAd;
	public boolean denied;
	public boolean switchUser;
	public boolean fillQuestions;
	public int category;
	public String stats;

	public Statistics getStats()
	{
		return stats == null ? null : StringUtil.jsonToStatistics(stats);
	}
}
