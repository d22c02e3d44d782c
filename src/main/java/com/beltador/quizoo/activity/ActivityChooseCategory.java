/*
 * Builds one button per entry of Prefs.CATEGORIES. Without a game, a tap sends the category id and
 * the question count (10 unless the "countQuestions" extra is given) to the question screen for
 * training. With a game, the id is written into gameInfo.category and the whole game state is sent
 * under a loading dialog. The parsed reply then opens the question screen, and failures offer a
 * retry.
 */
package com.beltador.quizoo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltador.quiz.requests.RequestUpdateGameStatus;
import com.beltador.quizoo.Category;
import com.beltador.quizoo.GameInfo;
import com.beltador.quizoo.MenuButton;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;
import com.beltador.quizoo.RequestManager;
import com.beltador.utils.DialogUtils;
import com.beltador.utils.ScreenUtils;
import com.beltador.utils.StringUtil;
import com.beltador.utils.listeners.PositiveNegativeListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the categories. In training a tap starts a round of that category; with a "gameInfo" extra
 * the category is sent to the server, which starts the next round of the game.
 */
public class ActivityChooseCategory extends DYActionBarActivity {
	private LinearLayout container;
	private GameInfo gameInfo;
	/**
	 * Used only for training, since only that branch passes it on.
	 */
	private int countQuestions = 10;
	private com.beltador.quizoo.Character me;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_category);
		setActionBarTitle("Kategorie w\u00e4hlen");
		container = (LinearLayout) findViewById(R.id.containerCategories);
		me = Prefs.getSelectedCharacter(this);

		if (getIntent().hasExtra("gameInfo")) {
			gameInfo = (GameInfo) getIntent().getExtras().get("gameInfo");
		}
		if (getIntent().hasExtra("countQuestions")) {
			countQuestions = getIntent().getExtras().getInt("countQuestions");
		}

		showCategories();
	}

	// the categories the lobby loaded
	private void showCategories() {
		int margin = ScreenUtils.dp2Px(this, 6);
		// Each listener captures its own final category, so a tap sends that entry.
		for (final Category category : Prefs.CATEGORIES) {
			MenuButton button = new MenuButton(this);
			button.setCategory(category);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, margin);
			button.setLayoutParams(params);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseCategory(category);
				}
			});
			container.addView(button);
		}
	}

	private void chooseCategory(Category category) {
		if (gameInfo == null) {
			Intent i = new Intent(this, ActivityQuestion.class);
			i.putExtra("category", category.id);
			i.putExtra("countQuestions", countQuestions);
			startActivity(i);
			// Closes the chooser, so going back skips it.
			finish();
		} else {
			// Stored in gameInfo before sending, so a retry from showError resends the same
			// category.
			gameInfo.category = category.id;
			sendCategory();
		}
	}

	private void sendCategory() {
		DialogUtils.showLoadingDialog(this, null, "Einen Moment bitte...");
		RequestUpdateGameStatus request = new RequestUpdateGameStatus(me.getId(), gameInfo, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Removed on success and error alike, before parsing, so a parse failure's retry
				// dialog opens with no loading dialog left.
				DialogUtils.removeLoadingDialog();
				try {
					// A body that is not a JSON object throws JSONException and leads to the retry
					// dialog instead.
					GameInfo info = StringUtil.jsonToGameInfo(new JSONObject(response));
					Intent i = new Intent(ActivityChooseCategory.this, ActivityQuestion.class);
					i.putExtra("gameInfo", info);
					startActivity(i);
					finish(); // with no result set, the intro that asked for one closes too
				} catch (JSONException e) {
					e.printStackTrace();
					showError();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				DialogUtils.removeLoadingDialog();
				showError();
			}
		});
		RequestManager.getInstance(this).makeRequest(request);
	}

	private void showError() {
		Prefs.showConnectionError(this, new PositiveNegativeListener() {
			@Override
			public void itsDone(boolean positive) {
				// Declining leaves the buttons in place, so another category can be tapped.
				if (positive) sendCategory();
			}
		});
	}
}
