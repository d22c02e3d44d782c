/*
 * Callback that reports a yes-or-no outcome through itsDone.
 */
package com.beltador.utils.listeners;

public interface PositiveNegativeListener
{
	void itsDone(boolean positive);
}
