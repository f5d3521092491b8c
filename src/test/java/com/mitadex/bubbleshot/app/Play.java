/*
 * Runs the game under Robolectric as a session driven by a player, and gives GameViewTest the same
 * start, stop, touch and hold. The Screen shadow swaps each SurfaceView's holder for one whose
 * lockCanvas draws into one shared bitmap and can park the game thread there; hold and release
 * meet it through the Play.class lock and the holding and parked flags. start calls the surface
 * callbacks by hand, stop reverses them and joins the game thread, and play reads commands from
 * standard input while mirroring the XR preferences to a file between runs.
 */
package com.mitadex.bubbleshot.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of the start, with Robolectric standing in for the phone: it launches BubbleShot
 * on a 480 x 800 mdpi screen, gives the GameView a bitmap to draw on, calls the surface callbacks
 * as Android does and hands on the player's commands from standard input, one a line:
 * down X Y, move X Y, up X Y, wait MS, shot FILE, back. Like a phone, it keeps the game's
 * preferences XR between starts, in target/XR.xml.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	/** The screen: one bitmap, reused by every frame. */
	static Bitmap screen;
	/**
	 * holding is the request and parked the loop's answer that it waits in lockCanvas; both are
	 * read and written only under the Play.class lock.
	 */
	static boolean holding, parked;

	/** A SurfaceView whose holder draws on the screen bitmap, and waits there while the loop is held. */
	@Implements(SurfaceView.class)
	public static class Screen extends ShadowSurfaceView {
		@RealObject SurfaceView view;
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				synchronized (Play.class) {
					// Checked again after every wake, since notifyAll wakes both the loop and a
					// waiting hold().
					while (holding) {
						// parked and notifyAll let hold() return, so the caller knows no frame is
						// in progress.
						parked = true;
						Play.class.notifyAll();
						try {
							Play.class.wait();
						} catch (InterruptedException e) {
							throw new IllegalStateException(e);
						}
					}
					parked = false;
					// Made once, at the view's laid-out size, on the first frame; the tests read
					// and clear this same bitmap.
					if (screen == null) screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
					return new Canvas(screen);
				}
			}

			// Posting does nothing: the frame is already in the bitmap.
			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** Holds the game loop between two frames, in its next lockCanvas. */
	static synchronized void hold() throws InterruptedException {
		// Takes effect at the loop's next lockCanvas; the wait returns once the loop is parked
		// there.
		holding = true;
		while (!parked) Play.class.wait();
	}

	static synchronized void release() {
		holding = false;
		Play.class.notifyAll();
	}

	/** Lays out the activity's GameView and tells it that its surface is ready, which starts the game. */
	static GameView start(Activity activity) {
		// Running pending main-looper work lays the view out, so its width and height are set
		// before the callbacks use them.
		shadowOf(Looper.getMainLooper()).idle();
		GameView view = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		SurfaceHolder holder = view.getHolder();
		// The cast holds because the Screen shadow makes getHolder return its FakeSurfaceHolder.
		for (SurfaceHolder.Callback callback : ((Screen.FakeSurfaceHolder) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		}
		return view;
	}

	/** Tells the view that its surface is gone and waits for the game thread to end. */
	static void stop(GameView view) throws InterruptedException {
		// Release first: a parked loop would never leave lockCanvas to see the surface go, and the
		// join would wait for it.
		release();
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : ((Screen.FakeSurfaceHolder) holder).getCallbacks()) callback.surfaceDestroyed(holder);
		view.th.join();
	}

	static void touch(GameView view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static void shot(String file) throws Exception {
		// Held so the PNG is not taken mid-frame; release in finally lets the game go on even if
		// writing fails.
		hold();
		try (OutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			release();
		}
	}

	@Test
	public void play() throws Exception {
		File stored = new File("target/XR.xml");
		File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/XR.xml");
		// Put in place before the activity starts, so the game reads the last run's preferences.
		if (stored.exists()) {
			prefs.getParentFile().mkdirs();
			Files.copy(stored.toPath(), prefs.toPath());
		}
		// The preferences keep their listeners weakly: this one lives as long as the game.
		SharedPreferences.OnSharedPreferenceChangeListener keep = (changed, key) -> {
			try {
				// The whole file is copied on every change.
				Files.copy(prefs.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
		RuntimeEnvironment.getApplication().getSharedPreferences("XR", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(keep);
		ActivityController<BubbleShot> controller = Robolectric.buildActivity(BubbleShot.class).setup();
		GameView view = start(controller.get());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			String[] word = line.trim().split("\\s+");
			switch (word[0]) {
				case "down":
				case "up":
				case "move":
					// The list's order gives ACTION_DOWN 0, ACTION_UP 1 and ACTION_MOVE 2.
					touch(view, Arrays.asList("down", "up", "move").indexOf(word[0]), Integer.parseInt(word[1]), Integer.parseInt(word[2]));
					break;
				case "wait":
					Thread.sleep(Long.parseLong(word[1]));
					break;
				case "shot":
					shot(word[1]);
					break;
				case "back":
					controller.get().onBackPressed();
					break;
				default:
					// Unknown commands are reported and skipped.
					System.err.println("unknown command: " + line);
			}
		}
		// End of input ends the game thread.
		stop(view);
	}

	public static void main(String[] args) {
		// play runs through JUnit so the Robolectric runner sets up the environment; the exit code
		// is 0 only when it succeeds.
		Result result = JUnitCore.runClasses(Play.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
