/*
 * Shows an incoming challenge from gameInfo.character1 and lets the local player accept or decline
 * it. onCreate takes GameInfo from the "gameInfo" extra and writes the local character in as user2
 * and as the moving user. Continue passes the updated GameInfo to category selection for a result.
 * Cancel, or a cancelled result, closes the screen.
 */
package com.beltador.quizoo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.quizoo.GameInfo;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;
import com.beltador.utils.FontUtil;

public class ActivityGameIntro extends GameActivity {
	private GameInfo gameInfo;
	private com.beltador.quizoo.Character myCharacter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// getExtras() is dereferenced outside the try, so opening this screen without extras
		// throws here.
		gameInfo = (GameInfo) getIntent().getExtras().get("gameInfo");
		setContentView(R.layout.activity_game_intro);
		
		FontUtil.setFontNormal(findViewById(R.id.txtChoose));
		FontUtil.setFontNormal(findViewById(R.id.btnContinue));
		FontUtil.setFontNormal(findViewById(R.id.btnCancel));
		
		myCharacter = Prefs.getSelectedCharacter(this);


		// Uses image index 1 of the challenger's type. Any failure in this block is only printed,
		// leaving user2 and movingUser as they arrived.
		try{
			
					((ImageView)findViewById(R.id.imgPlayer1)).setImageResource(com.beltador.quizoo.Character.CHARACTERS.get(gameInfo.character1.getType())[1]);
					((TextView) findViewById(R.id.txtChoose)).setText(gameInfo.character1.getName() + "\n\nfordert dich heraus!");
					gameInfo.user2 = myCharacter.getId();
					gameInfo.movingUser = myCharacter.getId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Prefs.playPop(ActivityGameIntro.this);
				Intent i = new Intent(ActivityGameIntro.this, ActivityChooseCategory.class);
				i.putExtra("gameInfo", gameInfo);
				// Waits for a result so that onActivityResult can close this intro.
				startActivityForResult(i, Prefs.CODE_SELECT_CAT);
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Prefs.playPop(ActivityGameIntro.this);
				finish();
			}
		});
	
	}
	/**
	 * Starts clazz with gameInfo as an extra but without waiting for a result.
	 */
	protected void switchToActivityWithGameInfo(Class clazz, GameInfo gameInfo) {
		Intent i = new Intent(ActivityGameIntro.this, clazz);
		i.putExtra("gameInfo", gameInfo);
		startActivity(i);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any cancelled result closes the intro whatever the requestCode; other results leave it
		// open.
		if(resultCode == RESULT_CANCELED){
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
