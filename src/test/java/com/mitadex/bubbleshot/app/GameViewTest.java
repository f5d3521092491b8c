package com.mitadex.bubbleshot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The jobs of the game, run as the start runs it: the real activity and view, with the game thread going. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameViewTest {
	ActivityController<BubbleShot> controller;
	GameView view;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(BubbleShot.class).setup();
		view = Play.start(controller.get());
	}

	@After
	public void stop() throws InterruptedException {
		Play.stop(view);
	}

	/** Waits for the condition, with a deadline. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(5);
		}
	}

	@Test
	public void startFillsTheTopHalfAndDrawsFrames() throws InterruptedException {
		assertEquals(14, GameView.m_col);
		assertEquals(22, GameView.m_row);
		Play.hold();
		for (int x = 0; x < GameView.m_col; x++)
			for (int y = 0; y < GameView.m_row; y++)
				assertEquals(y < GameView.m_row / 2, view.m_number[x][y] != 99);
		assertTrue(shadowOf(GameView.sp).wasResourcePlayed(R.raw.start));
		Play.screen.eraseColor(0);
		Play.release();
		await(() -> Play.screen.getPixel(16, 16) != 0);
		Play.hold();
		assertEquals(GameView.myTexture[view.m_number[0][0]].getPixel(16, 16), Play.screen.getPixel(16, 16));
		assertEquals(GameView.gamebackground.getPixel(5, 400), Play.screen.getPixel(5, 400));
		Play.release();
	}
}
