/*
 * Holds one player's per-round answers, keyed by uid, for game statistics.
 */
package com.beltador.quizoo;

import java.util.ArrayList;

public class UserStats
{
	public long uid;
	public ArrayList<Round> rounds = new ArrayList<Round>();

	// 1 right, 0 wrong, -1 not played
	public int hasAnsweredCorrectly(int round, int question)
	{
		for (Round r : rounds)
		{
			// A missing round or too large a question index gives -1.
			if (r.roundID == round && question < r.answers.length) return r.answers[question];
		}
		return -1;
	}
}
