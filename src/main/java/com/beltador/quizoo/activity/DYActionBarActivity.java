/*
 * Base action-bar activity that installs a custom bar whose text view serves as the title, binds
 * MusicService in onCreate, and uses the application-wide appRunning flag to decide when music
 * plays. onPause clears the flag and onResume sets it, so when onStop or onDestroy finds it still
 * false, no other activity of the app has resumed and music is stopped. Because Android resumes
 * the next activity before stopping the previous one, moving between screens keeps the music going
 * while leaving the app silences it.
 */
package com.beltador.quizoo.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.beltador.quizoo.QuizooApplication;
import com.beltador.quizoo.R;
import com.beltador.utils.FontUtil;
import com.beltador.utils.MusicService;

public class DYActionBarActivity extends ActionBarActivity {
	
	/**
	 * Null until Scon connects and after a disconnect; every use checks for null first.
	 */
	protected MusicService mServ;
	/**
	 * Set as soon as bindService is called, not when the connection arrives; it makes
	 * doUnbindService unbind at most once.
	 */
	protected boolean mIsBound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		doBindService();
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_actionbar));
    	getSupportActionBar().setCustomView(R.layout.actionbar);
    	// txtChoose is the title view that setActionBarTitle writes to.
    	getSupportActionBar().getCustomView().findViewById(R.id.txtChoose).setVisibility(View.VISIBLE);
        // setting-up the acion bar
    	
    	getSupportActionBar().setDisplayShowCustomEnabled(true);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	FontUtil.setFontNormal(getSupportActionBar().getCustomView().findViewById(R.id.txtChoose));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        // The up arrow just finishes this screen instead of opening a parent activity.
        case android.R.id.home:
            // app icon in action bar clicked; close this screen
            finish();
            return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	protected void setActionBarTitle(String string) {
		((TextView) getSupportActionBar().getCustomView().findViewById(R.id.txtChoose)).setText(string);
	}
	
	@Override
	protected void onPause() {
		((QuizooApplication)getApplication()).appRunning = false;
		System.out.println("PAUSE -> RUNNING: " + ((QuizooApplication)getApplication()).appRunning);
		super.onPause();
	}
	@Override
	protected void onResume() {
		((QuizooApplication)getApplication()).appRunning = true;
		System.out.println("RESUME -> RUNNING: " + ((QuizooApplication)getApplication()).appRunning);
        // appRunning was just set, so in effect only the null check matters; if the service is not
        // bound yet, Scon starts the music once it connects.
        if(((QuizooApplication)getApplication()).appRunning && mServ != null){
			mServ.resumeMusic();
			mServ.stopMusic2();
		}
		super.onResume();
	}
	@Override
	protected void onStop() {
		System.out.println("STOP -> RUNNING: " + ((QuizooApplication)getApplication()).appRunning);
		// Still false means no activity has resumed since this one paused, i.e. the app went to
		// the background.
		if(!((QuizooApplication)getApplication()).appRunning && mServ != null){
			mServ.stopMusic();
			mServ.stopMusic2();
		}
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		System.out.println("DESTROY -> RUNNING: " + ((QuizooApplication)getApplication()).appRunning);
		if(!((QuizooApplication)getApplication()).appRunning && mServ != null){
			mServ.stopMusic();
			mServ.stopMusic2();
		}
		doUnbindService();
		super.onDestroy();
	}
	
	/**
	 * Connection shared with subclasses; it starts music on connect only while an activity is in
	 * the foreground.
	 */
	protected ServiceConnection Scon = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mServ = ((MusicService.ServiceBinder) binder).getService();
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
		bindService(new Intent(DYActionBarActivity.this,
				MusicService.class), Scon, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	protected void doUnbindService() {
		if (mIsBound) {
			unbindService(Scon);
			mIsBound = false;
		}
	}
}
