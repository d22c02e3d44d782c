package com.beltador.quizoo.chat;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands a newly received chat message on to the open chat screens.
 */
public class ChatUpdateHandler
{
	private static final ChatUpdateHandler inst = new ChatUpdateHandler();
	private final CopyOnWriteArrayList<ChatMessageReceiver> receivers = new CopyOnWriteArrayList<ChatMessageReceiver>();

	public static ChatUpdateHandler getInst()
	{
		return inst;
	}

	public void registerHandler(ChatMessageReceiver receiver)
	{
		receivers.addIfAbsent(receiver);
	}

	public void unregisterHandler(ChatMessageReceiver receiver)
	{
		receivers.remove(receiver);
	}

	// true when a registered screen took the message of uid
	public boolean notify(String uid)
	{
		boolean taken = false;
		for (ChatMessageReceiver r : receivers)
		{
			taken |= r.newChat(uid);
		}
		return taken;
	}
}
