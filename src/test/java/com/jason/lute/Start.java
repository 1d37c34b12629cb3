/*
 * Runs the app inside Robolectric as a scripted session, exiting 0 only if the one run test ends
 * without failure. run shows the launcher activity, then for each input line sends an event to the
 * shown activity's window and calls report, which idles the main looper, switches to any activity
 * just started, destroys one that is finishing and prints toasts and a killed process. Fingers
 * that are down, their pointer ids and the gesture's down time persist across commands, so
 * separate down and up lines can build multi-finger gestures. Speaker prints each sound at the
 * moment it plays, apart from report.
 */
package com.jason.lute;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: not a test. It runs the app in Robolectric and does the phone's part: it launches the
 * manifest's launcher activity, shows each activity that the shown one starts, destroys each that
 * finishes, and reads one command a line from standard input: wait MS, down X Y, up X Y, tap X Y,
 * back, shot FILE. After each it prints what the app did: the screen shown, the sounds, the
 * toasts, a finished screen, a killed process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Speaker.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// A nonzero exit code marks a failed session, after each failure's trace is printed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The phone's speaker: prints each sound that a SoundPool plays, by its resource name. */
	@Implements(SoundPool.class)
	public static class Speaker extends ShadowSoundPool {
		/**
		 * Sound id from load to the raw resource it came from, so _play can print the resource's
		 * name.
		 */
		private final Map<Integer, Integer> samples = new HashMap<>();

		@Override
		@Implementation
		protected int load(Context context, int resId, int priority) {
			int soundId = super.load(context, resId, priority);
			samples.put(soundId, resId);
			return soundId;
		}

		@Override
		@Implementation
		protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int player) {
			String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(samples.get(soundId));
			System.out.println("sound " + name + " rate " + rate);
			return super._play(soundId, left, right, priority, loop, rate, player);
		}
	}

	/**
	 * The activity on screen; show replaces it when the app starts another.
	 */
	private ActivityController<? extends Activity> shown;
	/**
	 * Parallel with pointerIds: index i is the position of held finger i.
	 */
	private final List<PointF> held = new ArrayList<>();
	private final List<Integer> pointerIds = new ArrayList<>();
	/**
	 * Time the first finger of the current gesture went down, reused by every event until all
	 * fingers lift.
	 */
	private long downTime;
	/**
	 * Toasts already printed, so each report prints only new ones.
	 */
	private int toasts;

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			// A blank line splits to an empty first word and is reported as an unknown command.
			String[] word = line.trim().split("\\s+");
			switch (word[0]) {
			case "wait":
				long ms = Long.parseLong(word[1]);
				// Sleeps real time as well as advancing the looper, so both wall-clock checks and
				// posted tasks see the wait pass.
				Thread.sleep(ms);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
				break;
			case "down":
			case "up":
			case "tap":
				float x = Float.parseFloat(word[1]), y = Float.parseFloat(word[2]);
				// A tap is a down and then an up at the same point.
				if (!word[0].equals("up")) {
					touch(true, x, y);
				}
				if (!word[0].equals("down")) {
					touch(false, x, y);
				}
				break;
			case "back":
				View decor = shown.get().getWindow().getDecorView();
				decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				break;
			case "shot":
				shot(word[1]);
				break;
			default:
				System.out.println("unknown command: " + line);
			}
			if (report()) {
				return;
			}
		}
	}

	private void show(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		shown = Robolectric.buildActivity(type, intent).setup();
		System.out.println("screen " + type.getSimpleName());
	}

	/** Lets the main looper run what is due, then prints what the app did; true once the process is killed. */
	private boolean report() throws ClassNotFoundException {
		shadowOf(Looper.getMainLooper()).idle();
		// Takes only the next started intent; starter keeps the activity that was shown, so the
		// finishing check below applies to it even after show switches screens.
		Intent started = shadowOf(shown.get()).getNextStartedActivity();
		ActivityController<? extends Activity> starter = shown;
		if (started != null) {
			show(started);
		}
		// The isDestroyed check destroys and reports each finished activity only once.
		if (starter.get().isFinishing() && !starter.get().isDestroyed()) {
			starter.pause().stop().destroy();
			System.out.println("finished " + starter.get().getClass().getSimpleName());
		}
		// If several toasts appeared since the last report, only the latest text is printed.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		}
		if (ShadowProcess.wasKilled(Process.myPid())) {
			System.out.println("process killed");
			return true;
		}
		return false;
	}

	/** A finger goes down at x, y, or the held finger nearest to x, y lifts there. */
	private void touch(boolean down, float x, float y) {
		int index = 0;
		if (down) {
			// Uses the lowest id not in use, so ids freed by lifted fingers are reused.
			int id = 0;
			while (pointerIds.contains(id)) {
				id++;
			}
			pointerIds.add(id);
			held.add(new PointF(x, y));
			index = held.size() - 1;
		} else if (held.isEmpty()) {
			return;
		} else {
			// Lifts the held finger nearest the point, ties keeping the lower index; with fingers
			// at 0,0 and 100,0, an up at 60,0 lifts index 1.
			for (int i = 1; i < held.size(); i++) {
				if (Math.hypot(held.get(i).x - x, held.get(i).y - y) < Math.hypot(held.get(index).x - x, held.get(index).y - y)) {
					index = i;
				}
			}
			// The lifting finger moves to the up point so the event reports where it lifted.
			held.get(index).set(x, y);
		}
		long now = SystemClock.uptimeMillis();
		if (held.size() == 1 && down) {
			downTime = now;
		}
		// held still includes a lifting finger, so size 1 means the only or last finger and gives
		// a plain DOWN or UP; otherwise the pointer action carries the changed finger's index.
		int action = held.size() == 1 ? (down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP)
				: (down ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP)
						| index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[held.size()];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[held.size()];
		for (int i = 0; i < held.size(); i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = pointerIds.get(i);
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = held.get(i).x;
			coords[i].y = held.get(i).y;
			coords[i].pressure = 1;
		}
		MotionEvent event = MotionEvent.obtain(downTime, now, action, held.size(), properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		shown.get().getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
		// The finger is removed only after dispatch, because the up event must still contain it.
		if (!down) {
			held.remove(index);
			pointerIds.remove(index);
		}
	}

	private void shot(String file) throws Exception {
		View decor = shown.get().getWindow().getDecorView();
		// The bitmap takes the window's laid-out size, so the shot covers the whole screen.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("shot " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
	}
}
