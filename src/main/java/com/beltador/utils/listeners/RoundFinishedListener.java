/*
 * Callback run when a round ends; it passes no data.
 */
package com.beltador.utils.listeners;

public interface RoundFinishedListener
{
	void roundFinished();
}
