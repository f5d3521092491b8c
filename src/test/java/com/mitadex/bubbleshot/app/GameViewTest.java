/*
 * Drives the real BubbleShot activity and its GameView under Robolectric, with the game thread
 * running, and checks the board, score, sounds and drawn pixels. Each test begins in start(),
 * which builds the activity, starts the loop through Play and waits for the next ball's position;
 * stop() ends the thread. Tests that change the view's fields first hold the loop between frames
 * with Play.hold, write their state, then release it, so no frame sees a half-set board. Touches
 * arrive as real MotionEvents through Play.touch, and await polls until the game thread has
 * answered.
 */
package com.mitadex.bubbleshot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;

import java.util.Arrays;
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
	/**
	 * Both are replaced in the high-score test, so stop() always ends the view that was started
	 * last.
	 */
	ActivityController<BubbleShot> controller;
	GameView view;

	@Before
	public void start() throws InterruptedException {
		controller = Robolectric.buildActivity(BubbleShot.class).setup();
		view = Play.start(controller.get());
		// Waits until the next ball's position has been set, since taps in the tests are aimed
		// relative to it.
		await(() -> view.m_nextpos.y > 0);
	}

	@After
	public void stop() throws InterruptedException {
		// Play.stop releases a held loop first, so a test that fails while holding still lets the
		// thread end and be joined.
		Play.stop(view);
	}

	/** Waits for the condition, with a deadline. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Ten seconds; a condition still false by then fails the test instead of hanging it.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Short sleeps let the game thread run between polls.
			Thread.sleep(5);
		}
	}

	/** Holds the loop and empties the board; the test sets its cells, then releases the loop. */
	void holdOnAnEmptyBoard() throws InterruptedException {
		// The loop must be parked before cells change; 99 marks an empty cell, as the start test's
		// count of filled cells shows.
		Play.hold();
		for (int[] column : view.m_number) Arrays.fill(column, 99);
	}

	/** A tap at (x, y): above the next ball it aims, and the lift fires. */
	void tap(int x, int y) {
		// The flight itself is begun later by the game thread, which is why tests await isflying
		// after a tap.
		Play.touch(view, MotionEvent.ACTION_DOWN, x, y);
		Play.touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** Row 0 full of one colour, with the next ball given. */
	void topRow(int colour, int next) throws InterruptedException {
		holdOnAnEmptyBoard();
		// The loop is left held; the caller may set more cells and must release it.
		for (int x = 0; x < GameView.m_col; x++) view.m_number[x][0] = colour;
		view.m_next = next;
	}

	@Test
	public void startFillsTheTopHalfAndDrawsFrames() throws InterruptedException {
		// The board is 14 columns by 22 rows; coordinates in the other tests rely on this size.
		assertEquals(14, GameView.m_col);
		assertEquals(22, GameView.m_row);
		Play.hold();
		for (int x = 0; x < GameView.m_col; x++)
			for (int y = 0; y < GameView.m_row; y++)
				assertEquals(y < GameView.m_row / 2, view.m_number[x][y] != 99);
		assertTrue(shadowOf(GameView.sp).wasResourcePlayed(R.raw.start));
		// Clearing the bitmap to 0 means any nonzero pixel at (16, 16) proves a frame was drawn
		// after release.
		Play.screen.eraseColor(0);
		Play.release();
		await(() -> Play.screen.getPixel(16, 16) != 0);
		Play.hold();
		// The top-left ball is drawn from its colour's texture, so its pixel at (16, 16) shows on
		// screen; (5, 400), in the empty lower half, shows the background.
		assertEquals(GameView.myTexture[view.m_number[0][0]].getPixel(16, 16), Play.screen.getPixel(16, 16));
		assertEquals(GameView.gamebackground.getPixel(5, 400), Play.screen.getPixel(5, 400));
		Play.release();
	}

	@Test
	public void touchAboveTheNextBallTurnsTheCannon() {
		// The next ball lies at (240, 696).
		Play.touch(view, MotionEvent.ACTION_DOWN, 340, 596);
		// The angle comes from the touch's offset to the next ball: 100 px right and 100 up gives
		// 45 degrees, 100 left and 100 up gives -45.
		assertEquals(45, view.cannon_rotation, 0.01);
		Play.touch(view, MotionEvent.ACTION_MOVE, 140, 596);
		assertEquals(-45, view.cannon_rotation, 0.01);
	}

	@Test
	public void shotBouncesOffTheSideWall() throws InterruptedException {
		holdOnAnEmptyBoard();
		view.m_next = 2;
		Play.release();
		// 200 px right and 200 up of the next ball: a 45-degree shot toward the right wall.
		tap(440, 496);
		// flyingball takes the m_next colour set while held, so the fired ball is the one chosen
		// here.
		await(() -> view.isflying && view.flyingball == 2);
		await(() -> view.isrightout);
		int x = view.flyingballpos.x;
		// isrightout marks the ball at the right wall; x then falling 50 px below that point shows
		// it moving back left.
		await(() -> view.flyingballpos.x < x - 50);
		Play.hold();
		assertTrue(shadowOf(GameView.sp).wasResourcePlayed(R.raw.shot));
		assertTrue(shadowOf(GameView.sp).wasResourcePlayed(R.raw.hitwall));
		Play.release();
	}

	@Test
	public void shotSticksBelowTheBallItHitsAndTwoOfAColourStay() throws InterruptedException {
		// Row 0 is colour 1 except (7, 0), which is 0; the next ball is 0 too.
		topRow(1, 0);
		view.m_number[7][0] = 0;
		Play.release();
		tap(240, 500);
		// Straight up column 7 the shot sticks at (7, 1) below the 0 it hits; two of a colour are
		// too few to clear, so the score stays 0.
		await(() -> view.m_number[7][1] == 0);
		Play.hold();
		assertTrue(shadowOf(GameView.sp).wasResourcePlayed(R.raw.hit));
		assertEquals(0, view.m_number[7][0]);
		assertEquals(99, view.m_number[6][1]);
		assertEquals(0, view.score);
		Play.release();
	}

	@Test
	public void threeOrMoreOfAColourClearAPointEach() throws InterruptedException {
		// All 14 of row 0 and the shot are colour 0: 14 plus the landed ball make 15 cleared, one
		// point each.
		topRow(0, 0);
		Play.release();
		tap(240, 500);
		await(() -> view.score == 15);
		Play.hold();
		for (int x = 0; x < GameView.m_col; x++) assertEquals(99, view.m_number[x][0]);
		// The landed ball at (7, 1) is cleared with them.
		assertEquals(99, view.m_number[7][1]);
		assertTrue(shadowOf(GameView.sp).wasResourcePlayed(R.raw.erase));
		assertTrue(shadowOf(GameView.sp).wasResourcePlayed(R.raw.applause));
		Play.release();
	}

	@Test
	public void ballsCutLooseFall() throws InterruptedException {
		topRow(1, 0);
		view.m_number[6][1] = 0;
		view.m_number[7][2] = 0;
		view.m_number[8][2] = 2;
		Play.release();
		// The shot lands at (7, 3), below the 0 it hits, and clears the three of colour 0; (8, 2)
		// then hangs from nothing.
		tap(240, 500);
		// Score 4 is the three cleared plus one for the ball at (8, 2) that falls; isdroping false
		// means that fall has ended.
		await(() -> view.score == 4 && !view.isdroping);
		Play.hold();
		assertEquals(99, view.m_number[8][2]);
		assertEquals(99, view.m_number[7][3]);
		for (int x = 0; x < GameView.m_col; x++) assertEquals(1, view.m_number[x][0]);
		assertTrue(shadowOf(GameView.sp).wasResourcePlayed(R.raw.drop));
		// deletecell is empty once clearing and falling are done.
		assertEquals(0, view.deletecell.size());
		Play.release();
	}

	@Test
	public void aShotLandingWhileBallsFallCountsOnlyItsOwnMatch() throws InterruptedException {
		topRow(1, 0);
		view.m_number[7][0] = 0;
		// Nine balls hanging from nothing, away from column 7: they fall one at a time.
		for (int x : new int[] {0, 1, 2, 3, 4, 10, 11, 12, 13}) view.m_number[x][2] = 2;
		Play.release();
		// Firing only after the fall has started makes the shot land while isdrop is still set.
		await(() -> view.isdrop);
		tap(240, 500);
		await(() -> view.isflying);
		await(() -> !view.isflying);
		// Nine balls falling one at a time outlast the shot's flight.
		assertTrue(view.isdrop);
		await(() -> !view.isdrop && !view.isdeling);
		Play.hold();
		// The shot sticks below the 0 it hits, and the pair stays.
		assertEquals(0, view.m_number[7][0]);
		assertEquals(0, view.m_number[7][1]);
		// One point per fallen ball gives 9; the shot's pair of 0s adds nothing, so the landing
		// did not take the falling balls as its match.
		assertEquals(9, view.score);
		Play.release();
	}

	@Test
	public void aShotThatReachesTheTopSticksInRowZero() throws InterruptedException {
		holdOnAnEmptyBoard();
		view.m_next = 3;
		Play.release();
		// Straight up, the ball's centre lies at 256 px, in the slot of column 7 (245 to 280).
		tap(240, 500);
		await(() -> view.m_number[7][0] == 3);
		// This one reaches the top at 416 px, centre 432: column 12, drawn at 420.
		tap(340, 348);
		// Waits for the ball in either of the last two columns, then shows it took 12.
		await(() -> view.m_number[12][0] != 99 || view.m_number[13][0] != 99);
		assertEquals(99, view.m_number[13][0]);
	}

	@Test
	public void aBallMeetingTakenCellsInTheTopRowIsNotPlacedAndMatchesNothing() throws InterruptedException {
		// As when lines are pushed in while a ball is about to reach the top.
		topRow(1, 0);
		// A colour-2 ball from x 0, tilted left, meets the taken cells of row 0 and leaves (1, 0)
		// as it was.
		reachTheTop(2, 0, -5);
		assertEquals(1, view.m_number[1][0]);
		// A colour-1 ball, which would match the whole row, also lands on taken cells: nothing is
		// marked for deleting and row 0 stays whole.
		reachTheTop(1, 200, 1);
		assertFalse(view.isdeling);
		for (int x = 0; x < GameView.m_col; x++) assertEquals(1, view.m_number[x][0]);
		// reachTheTop leaves the loop held.
		Play.release();
	}

	/** From a held loop: a ball of the colour flies from (x, 8) at the angle; the loop is held again once it has landed. */
	void reachTheTop(int colour, int x, float rotation) throws InterruptedException {
		// Set while held, these fields make the loop's next frame fly the ball from here with no
		// tap; y 8 starts it near the top.
		view.flyingball = colour;
		view.flyingballpos.set(x, 8);
		view.cannon_rotation = rotation;
		view.isflying = true;
		Play.release();
		await(() -> !view.isflying);
		Play.hold();
	}

	@Test
	public void neighboursOfEvenAndOddRows() throws InterruptedException {
		// Offsets as (dx, dy): left, right, the three above, the three below.
		int[][] offsets = {{-1, 0}, {1, 0}, {-1, -1}, {0, -1}, {1, -1}, {-1, 1}, {0, 1}, {1, 1}};
		// One digit per offset is appended, in the order of offsets.
		String even = "", odd = "";
		holdOnAnEmptyBoard();
		for (int[] offset : offsets) {
			even += linkedTo(5, 4, offset);
			odd += linkedTo(5, 3, offset);
		}
		Play.release();
		// Above and below, even rows touch columns x - 1 and x; odd rows, shifted right, x and x + 1.
		assertEquals("11110110", even);
		assertEquals("11011011", odd);
	}

	/** 1 when a ball at the offset from (x, y) and one at (x, y) of its colour are linked, else 0. */
	int linkedTo(int x, int y, int[] offset) {
		// Both finders run on the same two-ball setup, each after the cells are set again, and
		// must find the same count; 2 means the cells are neighbours, any other count gives 0. The
		// cells are emptied afterwards so the next offset starts on an empty board.
		view.m_number[x][y] = 4;
		view.m_number[x + offset[0]][y + offset[1]] = 4;
		view.killthesamecolor(x, y, 4);
		int same = view.deletecell.size();
		view.deletecell.clear();
		view.m_number[x][y] = 4;
		view.m_number[x + offset[0]][y + offset[1]] = 4;
		view.getlinkedballs(x, y, 4);
		int linked = view.deletecell.size();
		view.deletecell.clear();
		view.m_number[x][y] = 99;
		view.m_number[x + offset[0]][y + offset[1]] = 99;
		assertEquals(same, linked);
		return same == 2 ? 1 : 0;
	}

	@Test
	public void linesArePushedInOnceThePlayTimeIsReached() throws InterruptedException {
		topRow(5, 0);
		// With addalinespan 1 and the accumulator reset, a line comes soon after release.
		view.addalinespan = 1;
		view.timeaccumlator = 0;
		Play.release();
		// The row of 5s has moved down to row 2, with new balls in rows 0 and 1 and row 3 still
		// empty.
		await(() -> view.m_number[0][2] == 5);
		Play.hold();
		for (int x = 0; x < GameView.m_col; x++) {
			assertNotEquals(99, view.m_number[x][0]);
			assertNotEquals(99, view.m_number[x][1]);
			assertEquals(5, view.m_number[x][2]);
			assertEquals(99, view.m_number[x][3]);
		}
		assertTrue(shadowOf(GameView.sp).wasResourcePlayed(R.raw.dropline));
		Play.release();
	}

	@Test
	public void noLineComesWhilePausedOrAfterGameOver() throws InterruptedException {
		topRow(5, 0);
		view.addalinespan = 1;
		view.timeaccumlator = 0;
		// Paused, then game over, each must keep row 1 empty and the accumulator at 0 for 1.5 s
		// despite the span of 1.
		view.pauseflag = true;
		Play.release();
		Thread.sleep(1500);
		Play.hold();
		assertEquals(99, view.m_number[0][1]);
		assertEquals(0, view.timeaccumlator);
		view.pauseflag = false;
		view.isgameover = true;
		Play.release();
		Thread.sleep(1500);
		Play.hold();
		assertEquals(99, view.m_number[0][1]);
		assertEquals(0, view.timeaccumlator);
		Play.release();
	}

	@Test
	public void theLevelRisesAt80Points() throws InterruptedException {
		Play.hold();
		// At 80 points the loop raises m_level to 1 and shortens addalinespan to 56.
		view.score = 80;
		Play.release();
		await(() -> view.m_level == 1);
		Play.hold();
		assertEquals(56, view.addalinespan);
		assertTrue(shadowOf(GameView.sp).wasResourcePlayed(R.raw.upgrade));
		Play.release();
	}

	@Test
	public void pauseStopsShotsUntilResumed() throws InterruptedException {
		// PAUSE lies in the bottom right corner, the resume image in the middle of the view.
		tap(400, 730);
		// The touch sets pauseflag at once, on this thread.
		assertTrue(view.pauseflag);
		tap(240, 300);
		// While paused a tap above the next ball does not fire.
		assertFalse(view.isfiring);
		// Pixel (80, 30) of the resume image lands on (240, 372), so the image is drawn from (160,
		// 342); the tap waits until it shows.
		await(() -> Play.screen.getPixel(240, 372) == GameView.resume.getPixel(80, 30));
		tap(240, 372);
		assertFalse(view.pauseflag);
		// The tap that resumes fires nothing.
		assertFalse(view.isfiring);
		tap(240, 300);
		await(() -> view.isflying);
	}

	@Test
	public void touchesBesidePauseOrBelowTheNextBallDoNothing() {
		Play.touch(view, MotionEvent.ACTION_DOWN, 340, 596);
		// (100, 720) lies below the next ball's 696, so the angle keeps the 45 of the first touch.
		Play.touch(view, MotionEvent.ACTION_DOWN, 100, 720);
		assertEquals(45, view.cannon_rotation, 0.01);
		// (339, 730) lies just left of PAUSE and (400, 713) just above it; neither pauses.
		tap(339, 730);
		tap(400, 713);
		assertFalse(view.pauseflag);
	}

	@Test
	public void aBallInTheBottomRowEndsTheGameAndRestartDealsANewBoard() throws InterruptedException {
		holdOnAnEmptyBoard();
		// Column 0 is filled top to bottom with colours 0 to 6 repeating; the ball in row 21 ends
		// the game.
		for (int y = 0; y < GameView.m_row; y++) view.m_number[0][y] = y % 7;
		// Raised level and span show that game over resets them to 0 and 60, while the score waits
		// for the restart.
		view.score = 250;
		view.m_level = 3;
		view.addalinespan = 48;
		Play.release();
		await(() -> view.isgameover);
		Play.hold();
		assertEquals(0, view.m_level);
		assertEquals(60, view.addalinespan);
		assertTrue(shadowOf(GameView.sp).wasResourcePlayed(R.raw.fail));
		Play.release();
		// The board drains, last queued first, and the restart image shows.
		await(() -> view.m_number[0][GameView.m_row - 1] == 99);
		await(() -> Play.screen.getPixel(240, 372) == GameView.restart.getPixel(80, 30));
		tap(240, 372);
		// Held after the tap, so the dealt board is read between frames.
		Play.hold();
		assertFalse(view.isgameover);
		assertEquals(0, view.score);
		for (int x = 0; x < GameView.m_col; x++)
			for (int y = 0; y < GameView.m_row; y++)
				assertEquals(y < GameView.m_row / 2, view.m_number[x][y] != 99);
		Play.release();
	}

	@Test
	public void theHighScoreIsReadAtStartAndKeptWhenTheActivityIsRecreated() throws InterruptedException {
		// The game keeps its high score under fontSize in preferences XR; highscore is zeroed so
		// only the stored 50 can set it.
		controller.get().getSharedPreferences("XR", Context.MODE_PRIVATE).edit().putInt("fontSize", 50).commit();
		Play.stop(view);
		GameView.highscore = 0;
		controller = Robolectric.buildActivity(BubbleShot.class).setup();
		// The high score is read while the activity is set up, before the game thread starts.
		assertEquals(50, GameView.highscore);
		view = Play.start(controller.get());
		Play.hold();
		view.score = 70;
		Play.release();
		// The loop lifts highscore to a score above it.
		await(() -> GameView.highscore == 70);
		Play.stop(view);
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// The instance state holds 70 and the preferences 50.
		controller = Robolectric.buildActivity(BubbleShot.class).setup(state);
		// Recreated from saved state, the game takes 70 from it over the 50 in preferences.
		assertEquals(70, GameView.highscore);
		// Started again so stop() after the test has a thread to end.
		view = Play.start(controller.get());
	}

	@Test
	public void leavingTheGameStoresTheHighScore() {
		GameView.highscore = 42;
		// Pausing the activity writes the high score to preferences.
		controller.pause();
		assertEquals(42, controller.get().getSharedPreferences("XR", Context.MODE_PRIVATE).getInt("fontSize", 0));
	}

	@Test
	public void backStoresTheHighScore() {
		GameView.highscore = 42;
		// save() writes the same key as pausing does.
		controller.get().save();
		assertEquals(42, controller.get().getSharedPreferences("XR", Context.MODE_PRIVATE).getInt("fontSize", 0));
	}
}
