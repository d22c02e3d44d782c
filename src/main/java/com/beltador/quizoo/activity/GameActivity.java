/*
 * Plain Activity base for game screens with the same appRunning-based music handling as
 * DYActionBarActivity, but without an action bar and with MusicService bound in onResume rather
 * than onCreate. onPause clears the flag, onResume sets it, and onStop or onDestroy stop music
 * only when no other activity has resumed in between. Scon starts the music when the connection
 * arrives if the app is in the foreground.
 */
package com.beltador.quizoo.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.beltador.quizoo.QuizooApplication;
import com.beltador.utils.MusicService;

public class GameActivity extends Activity {
	
	protected MusicService mServ;
	protected boolean mIsBound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPause() {
		((QuizooApplication)getApplication()).appRunning = false;
		System.out.println("PAUSE -> RUNNING: " + ((QuizooApplication)getApplication()).appRunning);
		super.onPause();
	}
	@Override
	protected void onStop() {
		System.out.println("STOP -> RUNNING: " + ((QuizooApplication)getApplication()).appRunning);
		if(!((QuizooApplication)getApplication()).appRunning && mServ != null){
			mServ.stopMusic();
			mServ.stopMusic2();
		}
		super.onStop();
	}
	@Override
	protected void onResume() {
		// Binds on every resume, not just at creation; until Scon connects, mServ is null and the
		// check below is skipped.
		doBindService();
		((QuizooApplication)getApplication()).appRunning = true;
		System.out.println("RESUME -> RUNNING: " + ((QuizooApplication)getApplication()).appRunning);
        if(((QuizooApplication)getApplication()).appRunning && mServ != null){
			mServ.resumeMusic();
			mServ.stopMusic2();
		}
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		System.out.println("DESTROY -> RUNNING: " + ((QuizooApplication)getApplication()).appRunning);
		// Stops music only if the app is backgrounded, then releases the binding made in onResume.
		if(!((QuizooApplication)getApplication()).appRunning && mServ != null){
			mServ.stopMusic();
			mServ.stopMusic2();
		}
		doUnbindService();
		super.onDestroy();
	}
	
	protected ServiceConnection Scon = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mServ = ((MusicService.ServiceBinder) binder).getService();
			// Covers the case where onResume ran before the connection existed.
			if(((QuizooApplication)getApplication()).appRunning && mServ != null){
				mServ.resumeMusic();
				mServ.stopMusic2();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServ = null;
		}
	};
	
	protected void doBindService() {
		bindService(new Intent(GameActivity.this,
				MusicService.class), Scon, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	protected void doUnbindService() {
		// mIsBound is a single boolean, so one unbindService call is made however many times
		// onResume bound.
		if (mIsBound) {
			unbindService(Scon);
			mIsBound = false;
		}
	}
}
