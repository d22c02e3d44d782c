/*
 * Reads the finished game from the "gameInfo" extra and works out which side is the selected
 * player by comparing user1 with its id. It then shows the win, loss or draw text and both
 * players, with avatar pictures chosen by the outcome. The statistics button opens the statistics
 * screen with the same game and closes this one.
 */
package com.beltador.quizoo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.quizoo.Character;
import com.beltador.quizoo.GameInfo;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;
import com.beltador.utils.FontUtil;

/**
 * The result of a finished online game: outcome, both players and their scores.
 */
public class ActivityAfterOnlineGame extends GameActivity {
	private GameInfo gameInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_after_online_game);
		gameInfo = (GameInfo) getIntent().getExtras().get("gameInfo");
		Character me = Prefs.getSelectedCharacter(this);

		Character other;
		int myScore;
		int otherScore;
		// Any uid other than user1 is taken as user2; me is replaced by the game's own Character,
		// so name and type come from the game.
		if (gameInfo.user1 == me.getId()) {
			me = gameInfo.character1;
			other = gameInfo.character2;
			myScore = gameInfo.score1;
			otherScore = gameInfo.score2;
		} else {
			me = gameInfo.character2;
			other = gameInfo.character1;
			myScore = gameInfo.score2;
			otherScore = gameInfo.score1;
		}

		TextView txtResult = (TextView) findViewById(R.id.txtResult);
		// avatar pictures: [0] plain (draw), [1] ahead (winner), [2] behind (loser)
		int myPic = 0;
		int otherPic = 0;
		// Compared from the player's side: 7 to 5 gives picture 1 to me and 2 to the other, while
		// equal scores keep 0 for both.
		if (myScore > otherScore) {
			txtResult.setText("Gewonnen!");
			myPic = 1;
			otherPic = 2;
		} else if (myScore < otherScore) {
			txtResult.setText("Niederlage");
			myPic = 2;
			otherPic = 1;
		} else {
			txtResult.setText("Unentschieden");
		}

		showPlayer(me, myScore, myPic, R.id.imgPlayer1, R.id.txtName1, R.id.txtScore1);
		showPlayer(other, otherScore, otherPic, R.id.imgPlayer2, R.id.txtName2, R.id.txtScore2);

		FontUtil.setFontBold(txtResult);
		FontUtil.setFontNormal(findViewById(R.id.btnStatistics));
		findViewById(R.id.btnStatistics).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityAfterOnlineGame.this, ActivityInGameStatistics.class);
				i.putExtra("gameInfo", gameInfo);
				startActivity(i);
				finish();
			}
		});
	}

	/**
	 * The type picks the avatar set and pic the picture within it, so a type outside 0..3 throws.
	 */
	private void showPlayer(Character c, int score, int pic, int imgId, int nameId, int scoreId) {
		TextView txtName = (TextView) findViewById(nameId);
		TextView txtScore = (TextView) findViewById(scoreId);
		FontUtil.setFontNormal(txtName);
		FontUtil.setFontBold(txtScore);
		txtScore.setText("" + score);
		txtName.setText(c.getName());
		((ImageView) findViewById(imgId)).setImageResource(Character.CHARACTERS.get(c.getType())[pic]);
	}
}
