/*
 * Holds one achievement: the numeric id the server reports, plus the title and description.
 */
package com.beltador.quizoo;

public class Achievement
{
	public int id;
	public String title;
	public String description;

	public Achievement(int id, String title, String description)
	{
		this.id = id;
		this.title = title;
		this.description = description;
	}
}
