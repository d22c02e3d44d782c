package com.beltador.quizoo;

import java.util.ArrayList;

/**
 * The answers of both players of a game, per round.
 */
public class Statistics
{
	public ArrayList<UserStats> users = new ArrayList<UserStats>();

	public UserStats getUserStats(long uid)
	{
		for (UserStats u : users)
		{
			if (u.uid == uid) return u;
		}
		return null;
	}

	// one point per right answer
	public int getScore(long uid)
	{
		int score = 0;
		UserStats u = getUserStats(uid);
		if (u != null)
		{
			for (Round r : u.rounds)
			{
				for (int answer : r.answers)
				{
					if (answer == 1) score++;
				}
			}
		}
		return score;
	}
}
