package com.beltador.quiz.requests;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.beltador.quizoo.GameInfo;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.Question;

/**
 * Sends the player's view of a game: an answer to an invitation, a chosen category or a played
 * round. The server answers with the updated game.
 */
public class RequestUpdateGameStatus extends StringRequest
{
	public RequestUpdateGameStatus(long uid, GameInfo g, Response.Listener<String> listener, Response.ErrorListener errorListener)
	{
		super(Method.GET, Prefs.URL_UPDATE_GAME_INFO + "?uid=" + uid + "&id=" + g.id + "&gameStep=" + g.gameStep + "&answered1=" + g.answered1
				+ "&answered2=" + g.answered2 + "&score1=" + g.score1 + "&score2=" + g.score2 + "&denied=" + g.denied + "&switchUser="
				+ g.switchUser + "&fillQuestions=" + g.fillQuestions + "&category=" + g.category + "&answers=" + answers(g), listener,
				errorListener);
	}

	// the round's results, e.g. "1,0,-1"
	private static String answers(GameInfo g)
	{
		StringBuilder s = new StringBuilder();
		for (Question q : g.questions)
		{
			if (s.length() > 0) s.append(',');
			s.append(q.result);
		}
		return s.toString();
	}
}
