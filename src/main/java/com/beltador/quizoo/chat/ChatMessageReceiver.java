package com.beltador.quizoo.chat;

/**
 * A screen that shows a conversation; true when the new message belongs to it.
 */
public interface ChatMessageReceiver
{
	boolean newChat(String uid);
}
