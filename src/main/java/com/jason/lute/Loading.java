/*
 * Shows the splash layout, loads four lute samples into a sound pool, and after four seconds
 * starts the main player activity and closes itself. The delayed switch is posted to a Handler on
 * the main thread; onDestroy cancels it if the splash goes away first.
 */
package com.jason.lute;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;

public class Loading extends Activity {
	SoundPool soundPool;
	Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.loading);
        
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
        soundPool.load(this, R.raw.chineepipa_2_1, 1);
        soundPool.load(this, R.raw.chineepipa_1_5, 1);
        soundPool.load(this, R.raw.chineepipa_2_2, 1);
        soundPool.load(this, R.raw.chineepipa_2_5, 1);
        
        handler = new Handler();
        handler.postDelayed(new splashhandler(), 4000);
     }

	@Override
	protected void onDestroy() {
		// Leaving the splash early cancels the pending switch; the pool's samples are released.
		handler.removeCallbacksAndMessages(null);
		soundPool.release();
		super.onDestroy();
	}

     /**
      * Runs on the main thread after the delay. It finishes the splash after starting the player,
      * so Back from the player does not return to it.
      */
     class splashhandler implements Runnable {
        public void run() {
         Loading.this.startActivity(new Intent(Loading.this.getApplication(),LuteMain.class));
         Loading.this.finish();
           
        }
     }


	}
