/*
 * One round's id, category and per-question results; answers starts empty, never null.
 */
package com.beltador.quizoo;

public class Round
{
	public int roundID;
	public int category;
	public int[] answers = new int[0];
}
