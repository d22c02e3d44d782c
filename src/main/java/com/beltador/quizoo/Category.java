/*
 * Pairs a category's numeric id, used in requests, with its display name.
 */
package com.beltador.quizoo;

public class Category
{
	public int id;
	public String name;

	public Category(int id, String name)
	{
		this.id = id;
		this.name = name;
	}
}
