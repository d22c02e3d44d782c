/*
 * Runs one round of quiz questions: either a single-player round or one turn of a four-round
 * online game passed in as gameInfo. onCreate reads the category, question count and game from the
 * intent, wires QuestionBox to the answer buttons, timer and title views, and loads the first
 * question, with this activity as the RoundFinishedListener. A finished single-player round
 * records achievements and a score locally. A finished online turn adds its score to gameInfo,
 * sends it to the server, and opens the next screen based on the reply. The lifecycle methods bind
 * MusicService and use the application's appRunning flag to decide when to stop the music.
 */
package com.beltador.quizoo.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltador.quiz.requests.RequestDeleteQuestion;
import com.beltador.quiz.requests.RequestUpdateGameStatus;
import com.beltador.quizoo.GameInfo;
import com.beltador.quizoo.MenuButton;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.QuestionBox;
import com.beltador.quizoo.QuizooApplication;
import com.beltador.quizoo.R;
import com.beltador.quizoo.RequestManager;
import com.beltador.quizoo.Score;
import com.beltador.utils.DialogUtils;
import com.beltador.utils.FontUtil;
import com.beltador.utils.MusicService;
import com.beltador.utils.StringUtil;
import com.beltador.utils.listeners.PositiveNegativeListener;
import com.beltador.utils.listeners.RoundFinishedListener;
import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityQuestion extends Activity implements RoundFinishedListener{
	private QuestionBox questionBox;
	private MenuButton answer1;
	private MenuButton answer2;
	private MenuButton answer3;
	private MenuButton answer4;
	protected com.beltador.quizoo.Character selectedCharacter;
	private GameInfo gameInfo;
	/**
	 * Stays -1 when the intent has no category; it is passed to QuestionBox and recorded with
	 * every Score.
	 */
	private int category;
	
	/**
	 * Null until the binding connects and again after a disconnect, so every use checks for null.
	 */
	protected MusicService mServ;
	
	protected boolean mIsBound = false;
	
	
/**
 * Repeats the pauseMusic/resumeMusic2 pair from onResume, because the first onResume runs before
 * the binding connects and still sees mServ as null.
 */
protected ServiceConnection Scon =new ServiceConnection(){

        public void onServiceConnected(ComponentName name, IBinder binder) {
                mServ = ((MusicService.ServiceBinder)binder).getService();
                if(((QuizooApplication)getApplication()).appRunning == true && mServ !=null)
                	{
                	mServ.pauseMusic();
                	mServ.resumeMusic2();
                	}
        }

        public void onServiceDisconnected(ComponentName name) {
                mServ = null;
        }

};	
	
	/**
	 * Every finish request, including back, first asks for confirmation; the real close goes
	 * through ActivityQuestion.super.finish(). Confirming during an online game calls fuckUp on
	 * the question box and then sends the turn; confirming offline closes at once. Declining keeps
	 * the round running.
	 */
	@Override
	public void finish() {
		DialogUtils.showYesNoDialog(this, "Frage", "Willst du diese Runde wirklich vorzeitig beenden?", "Beenden", "Weiterspielen", new PositiveNegativeListener() {
			
			@Override
			public void itsDone(boolean positive) {
				if(positive) {
					if(gameInfo!=null) {
						questionBox.fuckUp();
						updateGameInfo();
					} else {
						ActivityQuestion.super.finish();						
					}
				}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		category=-1;
		// Three questions unless the intent says otherwise.
		int countQuestions=3;
		
        EasyTracker  tracker = EasyTracker.getTracker();

        // Record a screen view.
        tracker.sendView("ShowQuestionActivity");

        if(getIntent().hasExtra("category")) {
        	category = getIntent().getExtras().getInt("category");
        }
        
		if(getIntent().hasExtra("countQuestions")) {
			countQuestions=getIntent().getExtras().getInt("countQuestions");
		}
		
		gameInfo = null;
		if(getIntent().hasExtra("gameInfo")) {
			gameInfo = (GameInfo) getIntent().getExtras().get("gameInfo");
			// In an online game the number of questions in gameInfo overrides any countQuestions
			// extra.
			countQuestions=gameInfo.questions.size();
		}
		
		selectedCharacter = Prefs.getSelectedCharacter(this);
		
		questionBox = (QuestionBox)findViewById(R.id.questionBox1);
		answer1 = (MenuButton)findViewById(R.id.menuButton1);
		answer2 = (MenuButton)findViewById(R.id.menuButton2);
		answer3 = (MenuButton)findViewById(R.id.menuButton3);
		answer4 = (MenuButton)findViewById(R.id.menuButton4);
		questionBox.setViews(answer1, answer2, answer3, answer4, (TextView)findViewById(R.id.txtTitle),category, (TextView)findViewById(R.id.txtCategory));
		questionBox.setTimer((ProgressBar)findViewById(R.id.progressBar1));
		questionBox.setQuestionsCount(countQuestions);
		questionBox.setGameInfo(gameInfo);
		// Loaded only after the views, timer, count and game are set on the box.
		questionBox.loadNextQuestion(this);
		FontUtil.setFontNormal(findViewById(R.id.txtTitle));
		FontUtil.setFontNormal(findViewById(R.id.txtRound));
		FontUtil.setFontNormal(findViewById(R.id.txtCategory));
		
		if(gameInfo!=null) {
			((TextView)findViewById(R.id.txtRound)).setText("Runde "+gameInfo.gameStep+" von 4");
		}
		
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The current question is handed over through a static field, not an intent extra.
				ActivityUpdateQuestion.question = questionBox.currentQuestion;
				switchToActivity(ActivityUpdateQuestion.class);
			}
		});
			
		findViewById(R.id.Button01).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Deletes the current question on the server; the round itself continues, and the
				// only feedback is a toast on success.
				RequestDeleteQuestion request = new RequestDeleteQuestion(questionBox.currentQuestion, new Response.Listener<String>() {
					
					@Override
					public void onResponse(String response) {
						Toast.makeText(ActivityQuestion.this, "deleted", Toast.LENGTH_SHORT).show();
					}
				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				});
				RequestManager.getInstance(ActivityQuestion.this).makeRequest(request);
			}
		});
	}



	/**
	 * Online turns go to the server. Offline, a score of 0 adds achievement 18, achievement 0 is
	 * always added, and the score is stored with type 2 (online turns use 1) before the real
	 * finish.
	 */
	@Override
	public void roundFinished() {
		if(gameInfo!=null) {
			updateGameInfo();
		} else {			
			if(questionBox.getScore()==0) Prefs.addAchievment(this, 18);			
			Prefs.addAchievment(this, 0);
			Prefs.addGameScore(new Score(questionBox.getScore(), category, 2));			
			super.finish();
		}
	}
	
	/**
	 * Players are matched by ID: if the saved character is not user1, it is treated as user2. For
	 * example, if user2 has already answered and user1 now finishes, answered1 + answered2 = 2, so
	 * switchUser stays unset, and at gameStep 4 fillQuestions is set. A first answer gives a sum
	 * of 1, which sets switchUser.
	 */
	private void updateGameInfo() {
		com.beltador.quizoo.Character me= Prefs.getSelectedCharacter(this);
		//me = first player
		if(gameInfo.user1==me.getId()) {
			gameInfo.answered1 = 1;
			gameInfo.score1 += questionBox.getScore();
		} else {
			gameInfo.score2 += questionBox.getScore();
			gameInfo.answered2 = 1;
		}
		
		if(gameInfo.answered1 + gameInfo.answered2 < 2) {
			gameInfo.switchUser = true;
		} else {
			if(gameInfo.gameStep==4) {
				gameInfo.fillQuestions = true;	
			}
		}
		sendGameInfo();
	}
	
	/**
	 * The reply is parsed as the updated game. A gameStep of 5 adds achievement 1 and opens the
	 * after-game screen. If both players have answered, the statistics screen opens with intoGame.
	 * Otherwise an ad is flagged for user1 at step 2 or user2 at step 3. A parse error still
	 * reaches the final finish.
	 */
	private void sendGameInfo() {
		DialogUtils.showLoadingDialog(this, null, "Einen Moment bitte...");
		final com.beltador.quizoo.Character me= Prefs.getSelectedCharacter(this);
		
		RequestUpdateGameStatus request = new RequestUpdateGameStatus(me.getId(), gameInfo, new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				DialogUtils.removeLoadingDialog();
				Prefs.addGameScore(new Score(questionBox.getScore(), category, 1));
				
				try {
					final GameInfo info = StringUtil.jsonToGameInfo(new JSONObject(response));
					if(info.gameStep==5) {
						Prefs.addAchievment(ActivityQuestion.this, 1);
						
						switchToActivityWithGameInfo(ActivityAfterOnlineGame.class, info);
						ActivityQuestion.super.finish();
						return;
					} else {
						if(info.answered1 == 1 && info.answered2 == 1) {
							Intent i = new Intent(ActivityQuestion.this,ActivityInGameStatistics.class);
							i.putExtra("gameInfo", info);
							i.putExtra("intoGame", true);
							
							startActivity(i);
							
						} else {
							if(info.gameStep==3 && me.getId()==info.user2) {
								info.showAd = true;
							}
							if(info.gameStep==2 && me.getId()==info.user1) {
								info.showAd = true;
							}
								
								Intent i = new Intent(ActivityQuestion.this,ActivityInGameStatistics.class);
								i.putExtra("gameInfo", info);
								
								startActivity(i);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ActivityQuestion.super.finish();
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				DialogUtils.removeLoadingDialog();
				// Choosing yes resends the same gameInfo; choosing no calls this class's finish,
				// which shows the confirmation dialog again.
				Prefs.showConnectionError(ActivityQuestion.this, new PositiveNegativeListener() {
					
					@Override
					public void itsDone(boolean positive) {
						if(positive) sendGameInfo();
						else finish();
					}
				});
			}
		});
		RequestManager.getInstance(this).makeRequest(request);
		DialogUtils.showLoadingDialog(this, null, "Bitte warten...");
	}
	
	protected void switchToActivityWithGameInfo(Class clazz, GameInfo gameInfo) {
		Intent i = new Intent(this, clazz);
		i.putExtra("gameInfo", gameInfo);
		startActivity(i);
	}
	
	protected void switchToActivity(Class clazz) {
		Intent i = new Intent(this, clazz);
		startActivity(i);
	}
	
	@Override
	protected void onPause() {
		  ((QuizooApplication)this.getApplication()).appRunning = false;
		  System.out.println("PAUSE -> RUNNING: " + ((QuizooApplication)this.getApplication()).appRunning);
		  super.onPause();
		}
	
	@Override
	protected void onStop() {
		  System.out.println("STOP -> RUNNING: " + ((QuizooApplication)this.getApplication()).appRunning);
		  // The music stops only if no activity has set appRunning back to true since this one
		  // paused.
		  if (((QuizooApplication)this.getApplication()).appRunning == false)
		  {
		   if(mServ !=null ){
		       mServ.stopMusic();
		       mServ.stopMusic2();
		      }
		  }
		  super.onStop();
		}
	
	@Override
	protected void onResume() {
		// Binds again on every resume; doUnbindService runs only in onDestroy.
		doBindService();
		((QuizooApplication)this.getApplication()).appRunning = true;
	
		System.out.println("RESUME -> RUNNING: " + ((QuizooApplication)this.getApplication()).appRunning);
		
		if (((QuizooApplication)this.getApplication()).appRunning && mServ !=null ){
			mServ.pauseMusic();
            mServ.resumeMusic2();
		}
		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		   System.out.println("DESTROY -> RUNNING: " + ((QuizooApplication)this.getApplication()).appRunning);
		   // Uses the same rule as onStop before the service is unbound.
		   if (!((QuizooApplication)this.getApplication()).appRunning && mServ !=null)
		   {
		    mServ.stopMusic();
		    mServ.stopMusic2();
		   }
		  
		   doUnbindService();
		   super.onDestroy();
		 }
	
	protected void doBindService(){
        bindService(new Intent(ActivityQuestion.this, MusicService.class), Scon, Context.BIND_AUTO_CREATE);
        mIsBound = true;
}
	
protected void doUnbindService()
{
        // Unbinds only after a bind call, so a destroy that was never preceded by a resume does
        // not unbind a connection that was never bound.
        if(mIsBound)
        {
                unbindService(Scon);
                mIsBound = false;
        }
}
	
}
