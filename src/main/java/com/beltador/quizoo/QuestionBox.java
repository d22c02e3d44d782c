/*
 * Runs one quiz round on a main-looper Handler. Call setViews, optionally setTimer and
 * setGameInfo, and setQuestionsCount before the first loadNextQuestion. Each load shows the next
 * game question or fetches one, and showQuestion shuffles the answers onto the buttons and starts
 * the tick. answer then scores the tap or time-out and schedules the next load until asked reaches
 * questionsCount.
 */
package com.beltador.quizoo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltador.utils.StringUtil;
import com.beltador.utils.listeners.PositiveNegativeListener;
import com.beltador.utils.listeners.RoundFinishedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the questions of a round one at a time: online the questions of the game in order, in
 * training random questions of the category from the server. Each question has a countdown; a
 * time-out counts as a wrong answer.
 */
public class QuestionBox extends LinearLayout {
	/**
	 * A question gets 20000 ms, drained in 100 ms steps, so it lasts 200 ticks; the ProgressBar
	 * max equals TIME, so its progress is the milliseconds left.
	 */
	private static final int TIME = 20000;
	private static final int STEP = 100;
	private static final int DELAY_NEXT = 1500;

	public Question currentQuestion;

	private MenuButton[] buttons;
	private TextView txtTitle;
	private TextView txtCategory;
	private ProgressBar timer;
	private int category;
	private int questionsCount;
	/**
	 * Incremented when a question is shown, so online it is also the index of the next question in
	 * gameInfo.questions.
	 */
	private int asked;
	private int score;
	private int rightButton;
	private int timeLeft;
	// true while no question is open for an answer: taps are ignored
	private boolean answerShown = true;
	/**
	 * Set on round end, abort or detach; it blocks later loads, taps and late server answers.
	 */
	private boolean finished;
	private GameInfo gameInfo;
	private RoundFinishedListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Reposts itself until timeLeft reaches 0, then answers -1, which never matches rightButton
	 * (0..3) and so counts as wrong.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			timeLeft -= STEP;
			if (timer != null) timer.setProgress(Math.max(timeLeft, 0));
			if (timeLeft <= 0) {
				answer(-1);
			} else {
				handler.postDelayed(this, STEP);
			}
		}
	};

	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			loadNextQuestion(listener);
		}
	};

	public QuestionBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViews(MenuButton a1, MenuButton a2, MenuButton a3, MenuButton a4, TextView title, int category, TextView txtCategory) {
		buttons = new MenuButton[] { a1, a2, a3, a4 };
		this.txtTitle = title;
		this.category = category;
		this.txtCategory = txtCategory;
		for (int i = 0; i < buttons.length; i++) {
			final int index = i;
			buttons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					answer(index);
				}
			});
		}
	}

	public void setTimer(ProgressBar timer) {
		this.timer = timer;
		timer.setMax(TIME);
		timer.setProgress(TIME);
	}

	public void setQuestionsCount(int count) {
		this.questionsCount = count;
	}

	// null = training
	public void setGameInfo(GameInfo gameInfo) {
		this.gameInfo = gameInfo;
	}

	public int getScore() {
		return score;
	}

	/**
	 * The listener is stored even when finished. With questionsCount 5, the call made after five
	 * questions were shown finishes the round; a count left at 0 finishes it on the first call.
	 */
	public void loadNextQuestion(RoundFinishedListener listener) {
		this.listener = listener;
		if (finished) return;
		if (asked >= questionsCount) {
			finished = true;
			if (listener != null) listener.roundFinished();
			return;
		}
		if (gameInfo != null) {
			showQuestion(gameInfo.questions.get(asked));
		} else {
			loadRandomQuestion();
		}
	}

	private void loadRandomQuestion() {
		// The (JSONObject) null cast picks the constructor that takes a request body, and no body
		// is sent.
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, Prefs.URL_GET_RANDOM_QUESTION + "?category=" + category, (JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (finished) return;
						try {
							showQuestion(StringUtil.jsonToQuestion(response));
						} catch (JSONException e) {
							e.printStackTrace();
							showError();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						if (!finished) showError();
					}
				});
		RequestManager.getInstance(getContext()).makeRequest(request);
	}

	/**
	 * asked is unchanged after a failed load, so a retry fetches the same slot.
	 */
	private void showError() {
		Prefs.showConnectionError(getContext(), new PositiveNegativeListener() {
			@Override
			public void itsDone(boolean positive) {
				if (positive) {
					loadRandomQuestion();
				} else if (getContext() instanceof Activity) {
					((Activity) getContext()).finish();
				}
			}
		});
	}

	private void showQuestion(Question q) {
		currentQuestion = q;
		asked++;
		txtTitle.setText(q.text);
		// Category id n is shown from list index n-1, e.g. id 3 reads CATEGORIES.get(2); an id
		// outside the list leaves the label as it was.
		int cat = q.category > 0 ? q.category : category;
		if (txtCategory != null && cat > 0 && Prefs.CATEGORIES != null && cat <= Prefs.CATEGORIES.size()) {
			txtCategory.setText(Prefs.CATEGORIES.get(cat - 1).name);
		}

		// order.get(i) is the answer shown on button i; with order [2,0,3,1], answers[0] lands on
		// button 1, so rightButton becomes 1.
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < buttons.length; i++) order.add(i);
		Collections.shuffle(order);
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].resetBackground();
			buttons[i].setText(q.answers[order.get(i)]);
			if (order.get(i) == 0) rightButton = i;
		}

		timeLeft = TIME;
		if (timer != null) timer.setProgress(TIME);
		answerShown = false;
		handler.postDelayed(tick, STEP);
	}

	// index -1 = time-out
	private void answer(int index) {
		// Blocks a second tap, a tap after a time-out and taps before any question, so one
		// question is never scored twice.
		if (answerShown || finished || currentQuestion == null) return;
		answerShown = true;
		handler.removeCallbacks(tick);

		boolean right = index == rightButton;
		if (index >= 0 && !right) buttons[index].setBackgroundResource(R.drawable.indicator_red);
		buttons[rightButton].setBackgroundResource(R.drawable.indicator_green);
		currentQuestion.result = right ? 1 : 0;
		if (right) score++;

		handler.postDelayed(next, DELAY_NEXT);
	}

	/**
	 * Ends the round early: timers and pending steps stop, the unanswered questions count wrong.
	 * roundFinished is not called.
	 */
	public void fuckUp() {
		finished = true;
		answerShown = true;
		handler.removeCallbacksAndMessages(null);
		// Online, every unanswered question of the game becomes 0, including those not yet shown;
		// in training only the question on screen is known.
		if (gameInfo != null) {
			for (Question q : gameInfo.questions) {
				if (q.result < 0) q.result = 0;
			}
		} else if (currentQuestion != null && currentQuestion.result < 0) {
			currentQuestion.result = 0;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Also marks the round finished, so a server answer that arrives after detach neither
		// shows a question nor opens a dialog.
		finished = true;
		handler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}
}
