/*
 * Serializable player record filled by the login and game code: an id for each login route, a
 * password, two scores, the avatar type and a friend flag, all behind getters and setters. Being
 * Serializable lets it travel inside GameInfo intent extras. type is set only by the constructor
 * and has no setter. It indexes CHARACTERS, so it must lie in 0..3, matching the four entries the
 * static block adds.
 */
package com.beltador.quizoo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A player: account data, avatar type and scores. CHARACTERS holds the drawables of each avatar
 * type: [0] plain, [1] ahead, [2] behind.
 */
public class Character implements Serializable
{
	/**
	 * Filled once by the static block when the class loads; the list itself stays mutable, so
	 * anything added to it widens the valid type range.
	 */
	public static final ArrayList<int[]> CHARACTERS = new ArrayList<int[]>();

	static
	{
		CHARACTERS.add(new int[] { R.drawable.avatar0, R.drawable.avatar0_ahead, R.drawable.avatar0_behind });
		CHARACTERS.add(new int[] { R.drawable.avatar1, R.drawable.avatar1_ahead, R.drawable.avatar1_behind });
		CHARACTERS.add(new int[] { R.drawable.avatar2, R.drawable.avatar2_ahead, R.drawable.avatar2_behind });
		CHARACTERS.add(new int[] { R.drawable.avatar3, R.drawable.avatar3_ahead, R.drawable.avatar3_behind });
	}

	private long id;
	private String name;
	private String email;
	private String password;
	private String facebookId;
	private String gPlusID;
	private long score;
	private long scoreTraining;
	private int type;
	private boolean friend;
	/**
	 * The three notification switches start on for every new Character; unlike the other fields
	 * they are public and have no accessors.
	 */
	public boolean notiMsg = true;
	public boolean notiInv = true;
	public boolean notiGame = true;

	public Character(int type)
	{
		this.type = type;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getFacebookId()
	{
		return facebookId;
	}

	public void setFacebookId(String facebookId)
	{
		this.facebookId = facebookId;
	}

	public String getGPlusID()
	{
		return gPlusID;
	}

	public void setGPlusID(String gPlusID)
	{
		this.gPlusID = gPlusID;
	}

	public long getScore()
	{
		return score;
	}

	public void setScore(long score)
	{
		this.score = score;
	}

	public long getScoreTraining()
	{
		return scoreTraining;
	}

	public void setScoreTraining(long scoreTraining)
	{
		this.scoreTraining = scoreTraining;
	}

	public int getType()
	{
		return type;
	}

	public boolean isFriend()
	{
		return friend;
	}

	public void setFriend(boolean friend)
	{
		this.friend = friend;
	}
}
