/*
 * Keeps chat messages in one local SQLite table through an SQLiteOpenHelper that creates the table
 * on first use. Callers must call openToRead or openToWrite before insert or getConversations,
 * because both use the db field that only those methods set. Afterwards callers close the helper.
 * insert stamps each row with the current time.
 */
package com.beltador.quizoo.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The chat messages stored on the device.
 */
public class SQLiteAdapter
{
	/**
	 * Changing the file name or the table name leaves existing messages behind in the old
	 * database.
	 */
	private static final String DB_NAME = "quizoo_chat";
	private static final String TABLE = "messages";

	private final Helper helper;
	private SQLiteDatabase db;

	public SQLiteAdapter(Context context)
	{
		helper = new Helper(context);
	}

	public SQLiteAdapter openToRead()
	{
		db = helper.getReadableDatabase();
		return this;
	}

	public SQLiteAdapter openToWrite()
	{
		db = helper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		helper.close();
	}

	public SQLiteAdapter insert(String msg, String recipient, String sender)
	{
		ContentValues values = new ContentValues();
		values.put("msg", msg);
		values.put("recipient", recipient);
		values.put("sender", sender);
		// The time is stored as decimal text of epoch milliseconds, not as a number column.
		values.put("tstamp", String.valueOf(System.currentTimeMillis()));
		db.insert(TABLE, null, values);
		return this;
	}

	// the messages that partner sent or was sent, oldest first
	public Cursor getConversations(String partnerId)
	{
		// The partner id is bound to both placeholders, so messages in either direction match.
		// Ordering by the autoincrement _id gives the order of insertion.
		return db.query(TABLE, new String[] { "_id", "sender", "msg", "tstamp" }, "sender = ? OR recipient = ?", new String[] { partnerId,
				partnerId }, null, null, "_id");
	}

	private static class Helper extends SQLiteOpenHelper
	{
		Helper(Context context)
		{
			// Version 1; only a higher number passed here makes the helper call onUpgrade.
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT, recipient TEXT, msg TEXT, tstamp TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
