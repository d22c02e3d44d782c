/*
 * Plays two looping background tracks with MediaPlayer: the menu track in mPlayer and the in-game
 * track in mPlayer2. onCreate builds both, and onStartCommand starts the menu track when
 * Prefs.playMusic allows it. Bound clients reach the instance through ServiceBinder and pause,
 * resume or stop each track separately. Stopping releases a player and sets it to null; the next
 * pause or resume builds a new one. Exceptions are printed and swallowed, so no call here throws
 * to its caller.
 */
package com.beltador.utils;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;

public class MusicService extends Service implements
        MediaPlayer.OnErrorListener {

    /**
     * One binder for all binds; getService returns this same service object for direct method
     * calls.
     */
    private final IBinder mBinder = new ServiceBinder();

    MediaPlayer mPlayer;

    MediaPlayer mPlayer2;

    /**
     * Playback position in milliseconds saved on pause and used by resumeMusic; starting at 0
     * means a first resume plays from the start.
     */
    private int pausedPosition = 0;

    private int pausedPosition2;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createPlayer();
        createPlayer2();
    }

    private void createPlayer2() {
        try {
            mPlayer2 = MediaPlayer.create(this, R.raw.ingame);
            mPlayer2.setOnErrorListener(this);
            if (mPlayer2 != null) {
                mPlayer2.setLooping(true);
                mPlayer2.setVolume(100, 100);
            }
            mPlayer2.setOnErrorListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void createPlayer() {
        try {
            mPlayer = MediaPlayer.create(this, R.raw.menu);
            mPlayer.setOnErrorListener(this);
            if (mPlayer != null) {
                mPlayer.setLooping(true);
                mPlayer.setVolume(100, 100);
            }
            mPlayer.setOnErrorListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (mPlayer == null) {
                createPlayer();
                if (mPlayer2 == null) {
                    createPlayer2();
                }
            }
            if (Prefs.playMusic(this)) {
                mPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return START_STICKY;
    }

    public void pauseMusic() {
        try {
            if (mPlayer == null) {
                createPlayer();
            }
            // A player that is not playing keeps its saved position untouched; a freshly created
            // one is never playing, so nothing is saved.
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                // Read after pausing so it reflects where playback actually stopped.
                pausedPosition = mPlayer.getCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pauseMusic2() {
        try {
            if (mPlayer2 == null) {
                createPlayer2();
            }
            if (mPlayer2.isPlaying()) {
                mPlayer2.pause();
                pausedPosition2 = mPlayer2.getCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resumeMusic() {
        if (Prefs.playMusic(this)) {
            try {
                if (mPlayer == null) {
                    createPlayer();
                }
                if (!mPlayer.isPlaying()) {
                    // If stopMusic released the player in between, the new player still seeks to
                    // the last saved position.
                    mPlayer.seekTo(pausedPosition);
                    mPlayer.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void resumeMusic2() {
        if (Prefs.playMusic(this)) {
            try {
                if (mPlayer2 == null) {
                    createPlayer2();
                }
                if (!mPlayer2.isPlaying()) {
                    // The in-game track always restarts from the beginning, whatever was stored in
                    // pausedPosition2.
                    mPlayer2.seekTo(0);
                    mPlayer2.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After release the player cannot be reused, so the field is cleared and a later pause or
     * resume creates a new one.
     */
    public void stopMusic() {
        try {
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopMusic2() {
        try {
            if (mPlayer2 != null) {
                mPlayer2.stop();
                mPlayer2.release();
                mPlayer2 = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The finally block clears the field even when stop or release throws.
        if (mPlayer != null) {
            try {
                mPlayer.stop();
                mPlayer.release();
            } finally {
                mPlayer = null;
            }
        }
        if (mPlayer2 != null) {
            try {
                mPlayer2.stop();
                mPlayer2.release();
            } finally {
                mPlayer2 = null;
            }
        }
    }

    public class ServiceBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (Exception e) {
            } finally {
                mPlayer.release();
                mPlayer = null;
            }
        }
        if (mPlayer2 != null) {
            try {
                mPlayer2.stop();
            } catch (Exception e) {
            } finally {
                mPlayer2.release();
                mPlayer2 = null;
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        return true;
    }
}
