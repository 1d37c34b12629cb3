/*
 * Robolectric tests that drive the lute screen through its real view tree and check what it plays,
 * draws and stores. Each test opens a fresh LuteMain, sends taps, multi-finger touches and button
 * clicks to it, and reads back which samples played at which rate from the shadow of the screen's
 * SoundPool, which is reached by reflection. Colours are checked either by drawing the whole
 * window into a bitmap or by sampling a background's current state drawable, and each must equal
 * an exact ARGB value. Where the screen measures time between notes, the tests sleep the real
 * thread instead of only advancing the looper.
 */
package com.jason.lute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adview.AdViewLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LuteTest {
	/**
	 * Exact ARGB values expected from the drawn screen and from button and string art, so any
	 * change to those drawables' colours fails these asserts.
	 */
	private static final int BG = 0xff5a3a1e, STRING = 0xfff0e0b0, HIGHLIGHT = 0xffff4020, PLAY = 0xff80d080, STOP = 0xfff08080;
	/** The x of each string's middle, strings 1 to 4. */
	private static final int[] STRING_X = { 90, 130, 180, 235 };

	/**
	 * Set by open(), so each test works on its own activity.
	 */
	private LuteMain lute;

	@Test
	public void splashOpensTheInstrumentAfterFourSeconds() {
		// Resolves the launcher activity from the manifest, so the test also checks that Loading
		// is the entry point.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jason.lute");
		assertEquals(Loading.class.getName(), launch.getComponent().getClassName());
		long opened = SystemClock.uptimeMillis();
		Loading loading = Robolectric.buildActivity(Loading.class, launch).setup().get();
		// Advances the main looper to 1 ms short of four seconds after launch; nothing may have
		// started yet, and the next 100 ms then crosses the 4000 ms mark.
		pass(opened + 3999 - SystemClock.uptimeMillis());
		assertNull(shadowOf(loading).peekNextStartedActivity());
		pass(100);
		assertEquals(LuteMain.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
		assertTrue(loading.isFinishing());
	}

	@Test
	public void instrumentScreenShowsStringsButtonsAndAd() {
		open();
		View music = lute.findViewById(R.id.musicButton);
		assertEquals(View.INVISIBLE, music.getVisibility());
		assertTrue(((ViewGroup) lute.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdViewLayout);
		View screen = lute.getWindow().getDecorView();
		// The sampled points assume the layout puts background at x 60, each string at its
		// STRING_X along y 400, and the play button's art at 5, 15.
		Bitmap shot = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		assertEquals(BG, shot.getPixel(60, 400));
		for (int x : STRING_X) {
			assertEquals(STRING, shot.getPixel(x, 400));
		}
		assertEquals(PLAY, shot.getPixel(5, 15));
		assertEquals("Tone", ((TextView) lute.findViewById(R.id.toneButton)).getText().toString());
	}

	@Test
	public void pluckPlaysEachStringOnceWithin200Ms() throws Exception {
		open();
		int[] samples = { R.raw.chineepipa_1_5, R.raw.chineepipa_2_1, R.raw.chineepipa_2_2, R.raw.chineepipa_2_5 };
		for (int i = 0; i < 4; i++) {
			tap(STRING_X[i], 400);
			// The second tap comes at once and must not replay, so the list holds a single
			// playback at rate 1.
			tap(STRING_X[i], 400);
			assertEquals(List.of(1f), rates(samples[i]));
		}
	}

	@Test
	public void heldFretSetsItsStringsPitchUntilLifted() throws Exception {
		open();
		// Finger 0 holds string 2's fret at y 115 while finger 1 plucks the same string at y 400,
		// so the pluck must play at lute.pitch[2].
		touch(MotionEvent.ACTION_DOWN, 130, 115);
		// The pointer index 1 is shifted into the action's index bits, naming the second pointer
		// as the one that went down.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 130, 115, 130, 400);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 130, 115, 130, 400);
		touch(MotionEvent.ACTION_UP, 130, 115);
		// Waits past the repeat window so the next tap on the same string plays.
		Thread.sleep(250);
		tap(130, 400);
		// With the fret lifted the string plays at rate 1 again, after the fretted note.
		assertEquals(List.of(lute.pitch[2], 1f), rates(R.raw.chineepipa_2_1));
	}

	@Test
	public void toneRaisesASemitoneAndWrapsAfterTwelve() throws Exception {
		open();
		// The click alone plays each of the four samples once at pitch[1], the rate one semitone
		// up.
		click(R.id.toneButton);
		for (int sample : new int[] { R.raw.chineepipa_1_5, R.raw.chineepipa_2_1, R.raw.chineepipa_2_2, R.raw.chineepipa_2_5 }) {
			assertEquals(List.of(lute.pitch[1]), rates(sample));
		}
		// Forces the tone to 12 so the next click wraps; that click plays at rate 1, after the
		// pitch[1] playback from the first click.
		lute.tone = 12;
		click(R.id.toneButton);
		assertEquals(List.of(lute.pitch[1], 1f), rates(R.raw.chineepipa_2_5));
	}

	@Test
	public void recordStoresUpTo50NotesPerTake() throws Exception {
		open();
		click(R.id.recordButton);
		Thread.sleep(250);
		tap(130, 400);
		// Row 0 holds the string number 2, the rate 1 and a time of at least the 250 ms that
		// passed since recording began.
		assertEquals(2, lute.record[0][0], 0);
		assertEquals(1, lute.record[0][1], 0);
		assertTrue(lute.record[0][2] >= 250);
		click(R.id.recordButton);
		click(R.id.recordButton);
		// Stopping and starting again begins a new take whose first row is cleared.
		assertEquals(0, lute.record[0][0], 0);
		for (int i = 0; i < 50; i++) {
			lute.playSound(lute.SOUND_1_1, 1);
		}
		assertEquals(0, ShadowToast.shownToastCount());
		// After 50 notes the next one shows one toast and is not stored: row 49 still holds string
		// 1 from the last playSound call.
		tap(180, 400);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(1, lute.record[49][0], 0);
	}

	@Test
	public void playReplaysTheTakeAndStops() throws Exception {
		open();
		click(R.id.playButton);
		// With no take recorded, play does nothing.
		assertFalse(lute.isPlay);
		click(R.id.recordButton);
		// Three notes 300 ms apart on strings 1, 2 and 3.
		tap(90, 400);
		Thread.sleep(300);
		tap(130, 400);
		Thread.sleep(300);
		tap(180, 400);
		click(R.id.recordButton);
		// Drops the recording's own playbacks so only the replay is counted.
		pool().clearPlayed();
		click(R.id.playButton);
		assertEquals(STOP, art(R.id.playButton));
		Thread.sleep(100);
		click(R.id.playButton);
		assertEquals(PLAY, art(R.id.playButton));
		// Stopped 100 ms in, before the third note at about 600 ms; join waits for the replay
		// thread to end.
		lute.playRecord.join();
		assertEquals(List.of(), rates(R.raw.chineepipa_2_2));
		pool().clearPlayed();
		click(R.id.playButton);
		lute.playRecord.join();
		// A full replay plays each recorded note once at rate 1.
		for (int sample : new int[] { R.raw.chineepipa_1_5, R.raw.chineepipa_2_1, R.raw.chineepipa_2_2 }) {
			assertEquals(List.of(1f), rates(sample));
		}
	}

	@Test
	public void tutorialHighlightsEachStepsStringUntilEnded() throws Exception {
		open();
		click(R.id.tutorialButton);
		assertEquals(HIGHLIGHT, art(R.id.xian2));
		tap(90, 400);
		// A wrong string plays nothing and the highlight stays on string 2.
		assertEquals(List.of(), rates(R.raw.chineepipa_1_5));
		assertEquals(HIGHLIGHT, art(R.id.xian2));
		tap(130, 400);
		assertEquals(List.of(1f), rates(R.raw.chineepipa_2_1));
		assertEquals(STRING, art(R.id.xian2));
		assertEquals(HIGHLIGHT, art(R.id.xian3));
		// A second click ends the tutorial; after a further tap no string keeps the highlight.
		click(R.id.tutorialButton);
		tap(235, 400);
		for (int string : new int[] { R.id.xian1, R.id.xian2, R.id.xian3, R.id.xian4 }) {
			assertEquals(STRING, art(string));
		}
		click(R.id.tutorialButton);
		for (float[] step : lute.tutorial) {
			assertTrue(lute.isTutorial);
			// step[0] is the 1-based string number, so plucking each step's string in order must
			// end the tutorial on its own.
			tap(STRING_X[(int) step[0] - 1], 400);
		}
		assertFalse(lute.isTutorial);
	}

	@Test
	public void backEndsTheScreenAndTheProcess() {
		open();
		View screen = lute.getWindow().getDecorView();
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back must both finish the activity and kill the app's own process.
		assertTrue(lute.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private void open() {
		lute = Robolectric.buildActivity(LuteMain.class).setup().get();
	}

	private void pass(long ms) {
		// Runs the main-looper tasks that fall due within ms of simulated time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void click(int button) {
		lute.findViewById(button).performClick();
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Delivers a touch event with one pointer for each x, y pair to the screen's window. */
	private void touch(int action, float... xy) {
		// Each pointer takes an x and a y; an odd last value is dropped by the integer division.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their indices, so the index in a pointer action names the matching
			// x, y pair.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no source, flags or edge flags set.
		lute.getWindow().getDecorView().dispatchTouchEvent(
				MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private ShadowSoundPool pool() throws ReflectiveOperationException {
		// The pool is a private field read by reflection, so renaming it breaks these tests.
		Field soundPool = LuteMain.class.getDeclaredField("soundPool");
		soundPool.setAccessible(true);
		return shadowOf((SoundPool) soundPool.get(lute));
	}

	/** The rates at which the sample has played, in order. */
	private List<Float> rates(int sample) throws ReflectiveOperationException {
		List<Float> rates = new ArrayList<>();
		// Playbacks are looked up by the raw resource the sound was loaded from, in the order they
		// played.
		for (ShadowSoundPool.Playback playback : pool().getResourcePlaybacks(sample)) {
			rates.add(playback.rate);
		}
		return rates;
	}

	/** The colour of the art that the view's background shows now. */
	private int art(int view) {
		// getCurrent gives the drawable chosen for the view's present state; it must be a
		// BitmapDrawable, and its pixel 0, 0 stands for its colour.
		return ((BitmapDrawable) lute.findViewById(view).getBackground().getCurrent()).getBitmap().getPixel(0, 0);
	}
}
