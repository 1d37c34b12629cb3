/*
 * A four-string lute player driven by touch coordinates on an absolute layout. Touches in the
 * upper band pick a fret semitone for one string through the pitchXY grid. Touches below y 350
 * pluck a string at that string's current rate through a SoundPool. While recording, each note is
 * stored as a row of string, rate and delay in a 50-row table, which a PlayRecord thread replays.
 * A tutorial mode walks a fixed list of steps, highlighting the string to touch next. A tone
 * button shifts the base semitone for all strings.
 */
package com.jason.lute;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.adview.AdViewLayout;
import com.adview.AdViewTargeting;
import com.jason.button.MButton;

import java.util.HashMap;

public class LuteMain extends Activity implements OnTouchListener {
	AbsoluteLayout touchView;
	MButton playButton;
	MButton recordButton;
	MButton musicButton;
	MButton tutorialButton;
	MButton toneButton;
	MButton backgroundButton;
	MButton xian1;
	MButton xian2;
	MButton xian3;
	MButton xian4;
	View bgView;
	PlayRecord playRecord;
	/**
	 * Time of the most recently recorded note (or of the start of recording), so each stored delay
	 * is relative to the previous note.
	 */
	long recordStartTime;

	private Animation animation1;
	private Animation animation2;
	private Animation animation3;
	private Animation animation4;

	/**
	 * Last pluck time per string; a new pluck on the same string within playdelay ms is ignored.
	 */
	private long xiantimer1 = 0;
	private long xiantimer2 = 0;
	private long xiantimer3 = 0;
	private long xiantimer4 = 0;

	int playstate = 0;
	int recordstate = 0;
	/**
	 * Index into pitch for the base tone, cycling 0 to 12.
	 */
	int tone = 0;

	int bgCount = 10;

	/**
	 * Each row is {sound key, playback rate, delay in ms}. Sound keys start at 1, so a 0 in column
	 * 0 marks an unused row.
	 */
	float[][] record = new float[50][3];

	int recordCount;

	boolean isRecord = false;
	boolean isPlay = false;
	boolean isTutorial = false;

	/**
	 * Current playback rate per string, indexed by string number minus one; changed by fret
	 * touches and reset to the base tone on finger up.
	 */
	float playPitch[] = { 1, 1, 1, 1 };
	/**
	 * Equal-tempered semitone ratios 2^(k/12) for k = 0..12; for example pitch[7] = 1.49830 is a
	 * fifth, and pitch[12] = 2 is an octave.
	 */
	float pitch[] = { 1, 1.05946f, 1.12246f, 1.18920f, 1.25992f, 1.33483f,
			1.41421f, 1.49830f, 1.58740f, 1.68179f, 1.78179f, 1.88774f, 2 };


	/**
	 * Thirty-six steps of {string number 1-4, rate}; next indexes the current step.
	 */
	float tutorial[][] = { 
			{2, pitch[0]}, {3, pitch[1]}, {3, pitch[1]}, {3, pitch[1]},
			{1, pitch[0]}, {3, pitch[1]}, {3, pitch[1]}, {3, pitch[1]},
			{3, pitch[1]}, {3, pitch[2]}, {4, pitch[1]}, {4, pitch[1]},	
			{4, pitch[1]}, {2, pitch[0]}, {4, pitch[0]}, {4, pitch[0]},
			{4, pitch[0]}, {1, pitch[0]}, {1, pitch[1]}, {2, pitch[0]},
			{3, pitch[0]}, {3, pitch[2]}, {4, pitch[0]}, {4, pitch[1]},
			{4, pitch[1]}, {4, pitch[4]}, {4, pitch[1]}, {4, pitch[0]},
			{3, pitch[1]}, {4, pitch[0]}, {4, pitch[1]}, {4, pitch[4]},
			{4, pitch[1]}, {4, pitch[0]}, {3, pitch[1]}, {4, pitch[0]}

	};
	/**
	 * Top-left corners of 50x50 fret cells. Cell i sets string i % 4 to semitone i / 4, giving 12
	 * semitones for each of four strings.
	 */
	int pitchXY[][] = { 
			{ 70, 40 }, { 110, 40 }, { 155, 40 }, { 200, 40 }, { 70, 65 },
			{ 110, 65 }, { 155, 65 }, { 200, 65 }, { 70, 90 }, { 110, 90 },
			{ 155, 90 }, { 200, 90 }, { 70, 115 }, { 110, 115 }, { 155, 115 },
			{ 200, 115 }, { 70, 140 }, { 110, 140 }, { 155, 140 },
			{ 200, 140 }, { 70, 165 }, { 110, 165 }, { 155, 165 },
			{ 200, 165 }, { 70, 190 }, { 110, 190 }, { 155, 190 },
			{ 200, 190 }, { 70, 215 }, { 110, 215 }, { 155, 215 },
			{ 200, 215 }, { 210, 240 }, { 110, 240 }, { 155, 240 },
			{ 200, 240 }, { 216, 265 }, { 110, 265 }, { 155, 265 },
			{ 200, 265 }, { 200, 290 }, { 110, 290 }, { 155, 290 },
			{ 200, 290 }, { 190, 315 }, { 110, 315 }, { 155, 315 },
			{ 200, 315 } };
	/**
	 * Minimum gap in ms between plucks of one string, and the pause after each tutorial touch.
	 */
	int playdelay = 200;

	int next;


	int[] bglist = new int[] {
			R.drawable.bg0_portrait_pipa
	};

	/**
	 * Keys into soundPoolMap that double as string numbers and as the value stored in record
	 * column 0.
	 */
	public int SOUND_1_1 = 1;
	public int SOUND_1_2 = 2;
	public int SOUND_1_3 = 3;
	public int SOUND_1_4 = 4;
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	static float streamVolumeCurrent;
	static float streamVolumeMax;
	/**
	 * Current music-stream volume over its maximum, computed once in onCreate; for example 5 of 15
	 * gives about 0.333 for both channels.
	 */
	static float volume;
	/**
	 * String highlighted for the current tutorial step; cleared when the tutorial ends.
	 */
	MButton tutorView = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initAd();
		touchView = (AbsoluteLayout) this.findViewById(R.id.touchview);
		bgView = this.findViewById(R.id.bg);
		playButton = (MButton) this.findViewById(R.id.playButton);
		recordButton = (MButton) this.findViewById(R.id.recordButton);
		musicButton = (MButton) this.findViewById(R.id.musicButton);
		tutorialButton = (MButton) this.findViewById(R.id.tutorialButton);
		toneButton = (MButton) this.findViewById(R.id.toneButton);
		backgroundButton = (MButton) this.findViewById(R.id.backgroundButton);
		xian1 = (MButton) this.findViewById(R.id.xian1);
		xian2 = (MButton) this.findViewById(R.id.xian2);
		xian3 = (MButton) this.findViewById(R.id.xian3);
		xian4 = (MButton) this.findViewById(R.id.xian4);

		animation1 = AnimationUtils.loadAnimation(this, R.anim.alpha_scale);
		animation2 = AnimationUtils.loadAnimation(this, R.anim.alpha_scale);
		animation3 = AnimationUtils.loadAnimation(this, R.anim.alpha_scale);
		animation4 = AnimationUtils.loadAnimation(this, R.anim.alpha_scale);
		touchView.setOnTouchListener(this);
		musicButton.setPressedBg(R.drawable.button_music_protrait_pipa, R.drawable.button_music_protrait_pipa1,R.drawable.button_music_protrait_pipa1);
		musicButton.setVisibility(View.INVISIBLE);
		backgroundButton.setPressedBg(R.drawable.button_background_protrait_pipa, R.drawable.button_background_protrait_pipa1,R.drawable.button_background_protrait_pipa1);
		toneButton.setPressedBg(R.drawable.button_tone_protrait_pipa,R.drawable.button_tone_protrait_pipa1,R.drawable.button_tone_protrait_pipa1);
		tutorialButton.setBackgroundResource(R.drawable.button_tutorial_portrait_pipa);
		xian1.setPressedBg(R.drawable.xian_1_1_pipa, R.drawable.xian_0_1_pipa,R.drawable.xian_0_1_pipa);
		xian2.setPressedBg(R.drawable.xian_1_2_pipa, R.drawable.xian_0_2_pipa,R.drawable.xian_0_2_pipa);
		xian3.setPressedBg(R.drawable.xian_1_3_pipa, R.drawable.xian_0_3_pipa,R.drawable.xian_0_3_pipa);
		xian4.setPressedBg(R.drawable.xian_1_4_pipa, R.drawable.xian_0_4_pipa,R.drawable.xian_0_4_pipa);
		// A zero first sound key means nothing has been recorded yet, which keeps the play button
		// inactive.
		record[0][0] = 0;
		bgView.setBackgroundResource(bglist[0]);
		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Playback starts only when a take exists and nothing is playing. Recording is
				// switched off first, because replayed notes go through playSound and would
				// otherwise be appended to the take.
				if (record[0][0] != 0 && !isPlay) {
					isRecord = false;
					isPlay = true;
					recordButton.setBackgroundResource(R.drawable.button_record_portrait_pipa);
					playButton.setBackgroundResource(R.drawable.button_playstop_pipa);
					playRecord = new PlayRecord();
					playRecord.start();
				} else if (isPlay) {
					playButton.setBackgroundResource(R.drawable.button_play_portrait_pipa);
					// Sets the thread's flag. The thread checks it only before each sleep, so it
					// stops before the next note rather than mid-delay.
					if (playRecord.isAlive()) {
						playRecord.shutDownThread();
					}
					isPlay = false;
				}
			}
		});
		recordButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// A new take starts only while idle, and the fresh array discards the previous
				// take. Any other press stops recording.
				if (!isRecord && !isPlay) {
					recordButton.setBackgroundResource(R.drawable.button_playstop_pipa);					
					recordStartTime = System.currentTimeMillis();
					isRecord = true;
					recordCount = 0;
					record = new float[50][3];
				} else {
					recordButton.setBackgroundResource(R.drawable.button_record_portrait_pipa);
					isRecord = false;
				}
			}
		});
		musicButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

			}
		});
		tutorialButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Turning the tutorial off clears all highlights; turning it on restarts at step 0
				// and highlights that step's string.
				if (isTutorial) {
					xian1.setPressed(false);
					xian2.setPressed(false);
					xian3.setPressed(false);
					xian4.setPressed(false);
					isTutorial = false;
					tutorView = null;
					tutorialButton.setBackgroundResource(R.drawable.button_tutorial_portrait_pipa);
				} else {
					 isTutorial = true;
					 next = 0;
					 Tutorial((int) tutorial[next][0], tutorial[next][1]);
					tutorialButton.setBackgroundResource(R.drawable.button_tutorial_portrait_pipa1);

				}

			}
		});

		toneButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				try {
					// Steps through 13 base tones and wraps from 12 back to 0. All four strings
					// are reset to the new base.
					if (tone == 12)
						tone = 0;
					else
						tone++;
					playPitch[0] = pitch[tone];
					playPitch[1] = pitch[tone];
					playPitch[2] = pitch[tone];
					playPitch[3] = pitch[tone];
					// Previews the new tone by plucking the four strings 250 ms apart; these notes
					// are recorded too if recording is on.
					playSound(SOUND_1_1, playPitch[0]);
					Thread.sleep(250);
					playSound(SOUND_1_2, playPitch[1]);
					Thread.sleep(250);
					playSound(SOUND_1_3, playPitch[2]);
					Thread.sleep(250);
					playSound(SOUND_1_4, playPitch[3]);
					Thread.sleep(250);
				} catch (Exception e) {

				}

			}
		});

		initSounds();
		// Get audio/sound volume level
		AudioManager mgr = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		streamVolumeMax = mgr
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Float division yields a ratio between 0 and 1, which SoundPool.play expects.
		volume = streamVolumeCurrent / streamVolumeMax;

	}

	@Override
	public void onBackPressed() {
		// Finishes the activity and then kills the app's own process.
		Log.w("", "backPressed");
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		soundPool.release();
		super.onDestroy();
	}

	/**
	 * Each load returns the pool's sample ID, which is stored under its string key. Samples load
	 * asynchronously, so a play issued before loading ends may be silent.
	 */
	private void initSounds() {
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);

		soundPoolMap = new HashMap<Integer, Integer>();
		soundPoolMap.put(SOUND_1_1,this.soundPool.load(this, R.raw.chineepipa_1_5, 1));
		soundPoolMap.put(SOUND_1_2,this.soundPool.load(this, R.raw.chineepipa_2_1, 1));
		soundPoolMap.put(SOUND_1_3,this.soundPool.load(this, R.raw.chineepipa_2_2, 1));
		soundPoolMap.put(SOUND_1_4,this.soundPool.load(this, R.raw.chineepipa_2_5, 1));

	}

	private void initAd() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
		// The ad is added only if the layout has an adLayout container.
		if (layout == null) {
			return;
		}
		AdViewTargeting.setUpdateMode(AdViewTargeting.UpdateMode.EVERYTIME);
		AdViewLayout adView = new AdViewLayout(this,
				"YOUR_ADVIEW_SDK_KEY");	
		layout.addView(adView);
		layout.invalidate();

	}

	/**
	 * Plays once (loop 0) at the given rate. While recording, it stores the note with its delay
	 * since the previous one: a start at t 1000 and notes at 1300 and 1800 give delays 300 and
	 * 500.
	 */
	public void playSound(int sound, float pitch) {
		this.soundPool.play(soundPoolMap.get(sound), volume, volume, 1, 0,
				pitch);
		if (isRecord) {
			// When all 50 rows are full, the note still plays but is not stored, and a toast is
			// shown instead.
			if (recordCount != record.length) {
				long now = System.currentTimeMillis();
				record[recordCount][0] = sound;
				record[recordCount][1] = pitch;
				record[recordCount][2] = now - recordStartTime;
				recordStartTime = now;
				playstate = 1;
				recordCount++;
			}
			else Toast.makeText(this, "\u7481\u677f\u7d8d\u5bb8\u53c9\u5f27", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Handles every pointer of the event. Returning true keeps the layout receiving the rest of
	 * the gesture.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		for (int i = 0; i < event.getPointerCount(); i++) {
			// In tutorial mode, only a touch down on the highlighted string plays the current step,
			// and the method returns after handling the first pointer. The tutorial ends once its
			// last step has been played.
			if (isTutorial && next < tutorial.length) {
				if (event.getAction() != MotionEvent.ACTION_DOWN
						|| !IsTutorial((int) event.getX(i), (int) event.getY(i)))
					return true;
				TouchXian((int) event.getX(i), (int) event.getY(i), tutorial[next][1]);
				next++;
				if (next==tutorial.length){
					
					tutorialButton.setBackgroundResource(R.drawable.button_tutorial_portrait_pipa);
					isTutorial=false;
					tutorView=null;
					return true;
				}
				// Highlights the string for the following step; this returns true for any string
				// number 1-4.
				return Tutorial((int) tutorial[next][0],tutorial[next][1]);
			} else if (!isTutorial) {
				switch (event.getAction()) {
				// Lifting the finger resets every string to the base tone, so a fret change lasts
				// only while it is held.
				case MotionEvent.ACTION_UP:
					playPitch[0] = pitch[tone];
					playPitch[1] = pitch[tone];
					playPitch[2] = pitch[tone];
					playPitch[3] = pitch[tone];
					if (tutorView != null) {
						tutorView.setPressed(true);
						tutorView = null;
					}
					return false;

				// Down, move and other actions all reach the pluck and fret logic, so sliding
				// along the bottom band plucks each string crossed, limited by playdelay.
				default:
					TouchXian((int) event.getX(i), (int) event.getY(i));
				}
			}
		}

		return true;
	}

	/**
	 * Touches with y strictly between 60 and 350 change frets. Touches below 350 pluck one of four
	 * disjoint 20-pixel columns, so at most one string sounds per pointer. A y of exactly 350 or
	 * at most 60 does nothing.
	 */
	public void TouchXian(int x, int y) {

		long now = System.currentTimeMillis();
		Log.e("xian", x + " " + y + "");
		if (y > 60 && y < 350)
			PitchChange(x, y);
		else if (y > 350) {
			if (x > 80 && x < 100 && now - xiantimer1 > playdelay) {
				xiantimer1 = now;
				xian1.startAnimation(animation1);
				playSound(SOUND_1_1, playPitch[0]);
				Log.e("pthch[0]", playPitch[0] + "");
			}
			if (x > 120 && x < 140 && now - xiantimer2 > playdelay) {
				xiantimer2 = now;
				xian2.startAnimation(animation2);
				playSound(SOUND_1_2, playPitch[1]);
			}
			if (x > 170 && x < 190 && now - xiantimer3 > playdelay) {
				xiantimer3 = now;
				xian3.startAnimation(animation3);
				playSound(SOUND_1_3, playPitch[2]);
			}
			if (x > 225 && x < 245 && now - xiantimer4 > playdelay) {
				xiantimer4 = now;
				xian4.startAnimation(animation4);
				playSound(SOUND_1_4, playPitch[3]);
			}
		}
	}
	/**
	 * Returns true only when the touch is in the bottom band and in the column of the highlighted
	 * string.
	 */
	public boolean IsTutorial(int x, int y) {

		if (y > 350) {
			if (x > 80 && x < 100 && xian1.getId()==tutorView.getId()) {
				Log.e("IsTutorial", "xian1");
				return true;
			}
			if (x > 120 && x < 140 && xian2.getId()==tutorView.getId()) {
				Log.e("IsTutorial", "xian2");
				return true;
			}

			if (x > 170 && x < 190 && xian3.getId()==tutorView.getId()) {
				Log.e("IsTutorial", "xian3");
				return true;
			}
			if (x > 225 && x < 245 && xian4.getId()==tutorView.getId()) {
				Log.e("IsTutorial", "xian4");
				return true;
			}
		}
		return false;
	}

	/**
	 * Tutorial pluck: it plays the step's rate instead of playPitch and clears the string's
	 * highlight. It then pauses playdelay ms whether or not a string was hit.
	 */
	public void TouchXian(int x, int y, float pitch) {

		long now = System.currentTimeMillis();
		if (y > 350) {
			if (x > 80 && x < 100 && now - xiantimer1 > playdelay
					&& xian1.getId()==tutorView.getId()) {
				xiantimer1 = now;
				xian1.startAnimation(animation1);
				xian1.setPressed(false);
				Log.e("press", "1 false");
				playSound(SOUND_1_1, pitch);
			}
			if (x > 120 && x < 140 && now - xiantimer2 > playdelay
					&& xian2.getId()==tutorView.getId()) {
				xiantimer2 = now;
				xian2.startAnimation(animation2);

				xian2.setPressed(false);
				Log.e("press", "2 false");
				playSound(SOUND_1_2, pitch);
			}
			if (x > 170 && x < 190 && now - xiantimer3 > playdelay
					&& xian3.getId()==tutorView.getId()) {
				xiantimer3 = now;
				xian3.startAnimation(animation3);
				xian3.setPressed(false);
				Log.e("press", "3 false");
				playSound(SOUND_1_3, pitch);
			}
			if (x > 225 && x < 245 && now - xiantimer4 > playdelay
					&& xian4.getId()==tutorView.getId()) {
				xiantimer4 = now;
				xian4.startAnimation(animation4);
				xian4.setPressed(false);
				Log.e("press", "4 false");
				playSound(SOUND_1_4, pitch);
			}
		}
		try {
			Thread.sleep(playdelay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cells are 50 tall but rows are 25 apart, so a touch can match two cells and the later one
	 * wins. At x 120, y 100, cells 5 and 9 both match, so string 2 ends at pitch[2].
	 */
	public void PitchChange(int x, int y) {

		for (int i = 0; i < pitchXY.length; i++) {
			int px = pitchXY[i][0];
			int py = pitchXY[i][1];
			if (x >= px && x < px + 50 && y > py && y < py + 50) {
				playPitch[i % 4] = pitch[i / 4];
				Log.e("PitchChange " + i, "pitch: " + playPitch[i % 4]);
			}
		}

	}
	/**
	 * Any value outside 1-4 returns false and leaves tutorView unchanged.
	 */
	public boolean Tutorial(int xian, float pitch) {

		if (xian == 1) {
			xian1.setPressed(true);
			tutorView = xian1;
			return true;
		} else if (xian == 2) {
			xian2.setPressed(true);
			tutorView = xian2;
			return true;
		} else if (xian == 3) {
			xian3.setPressed(true);
			tutorView = xian3;
			return true;
		} else if (xian == 4) {
			xian4.setPressed(true);
			tutorView = xian4;
			return true;
		}
		else
			return false;
	}

	/**
	 * Replays the take on its own thread, sleeping each row's delay before playing that row's note
	 * and skipping unused rows.
	 */
	public class PlayRecord extends Thread {
		private volatile boolean flag = true;

		public void run() {
			// Resets the flag at start, so a shutDownThread call made before run begins has no
			// effect.
			flag = true;

			try {
				for (int i = 0; i < record.length; i++) {
					if (record[i][0] != 0) {
						if (flag)
							Thread.sleep((long) record[i][2]);
						else
							return;
						playSound((int) record[i][0], record[i][1]);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public synchronized void shutDownThread() {
			flag = false;
		}

		/**
		 * Returns the run flag, which stays true until shutDownThread is called.
		 */
		public synchronized boolean isShutDown() {
			return flag;
		}
	}

}
