package com.beltador.quizoo;

import java.io.Serializable;

/**
 * A question of a category. answers[0] is the right answer; result is 1 (right), 0 (wrong) or -1
 * (not answered yet).
 */
public class Question implements Serializable
{
	public long id;
	public int category;
	public String text;
	public String[] answers = new String[4];
	public int result = -1;
}
