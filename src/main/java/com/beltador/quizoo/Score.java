package com.beltador.quizoo;

/**
 * Points of one finished round; type 1 online, 2 training.
 */
public class Score
{
	public int score;
	public int category;
	public int type;

	public Score(int score, int category, int type)
	{
		this.score = score;
		this.category = category;
		this.type = type;
	}
}
