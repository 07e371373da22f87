/*
 * Drives the stage style to its end states through GameDriver. Each test starts a fresh game and
 * recolours the board so that no run exists. It then sets score and drop counters directly on
 * GameBoard, makes a missed swap and lets the clock run so that the board's delayed steps play
 * out. The checks cover rings spreading after gameMaxDrop missed turns, a game over when the score
 * reaches zero or a column fills with rings, and a restart from the game-over image.
 */
package com.vellato.gnturnbeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameEndTest {
	private GameDriver game;
	private GameBoard board;

	@Before
	public void setUp() {
		game = new GameDriver().play(R.id.layoutSelectStyle1);
		board = game.board;
		// With no cells given, colour() paints every non-ring bead as (i + 2j) % 5 + 1, so nothing
		// clears unless a test sets cells itself.
		game.colour();
	}

	/** Swaps two beads into no run, so the turn clears no ring. */
	private void missTurn() {
		// Under colour(), (7,0) holds 3 and (7,1) holds 5; after the swap, neither matches its
		// neighbours, so the turn is a miss. The 3500 ms covers the miss image and the ring that
		// follows it.
		game.drag(new int[] {7, 0}, new int[] {7, 1});
		GameDriver.idle(3500);
	}

	@Test
	public void afterGameMaxDropTurnsTheRingsSpread() {
		board.gameScore = 300;
		// Starting at gameMaxDrop drops makes this missed turn the one that spreads the rings.
		board.playDropCount = board.gameMaxDrop;
		missTurn();

		for (int i = 0; i < board.totalX; i++) {
			// Stage 1 opens with rows 4 and 5 of rings, and the spread fills rows 3 and 6 as well.
			assertTrue(board.beads[i][3].isNeonRing() && board.beads[i][6].isNeonRing());
		}
		// 5 for the missed turn's ring, 5 for each ring the spread made.
		int spread = game.rings() - 17;
		// 17 is the 16 opening rings plus the missed turn's ring; rows 3 and 6 hold 16 cells
		// between them, so at least 16 rings are new.
		assertTrue(spread >= 16);
		// If the spread made exactly 16 rings, the score goes 300 - 5 - 80 = 215.
		assertEquals(295 - 5 * spread, board.gameScore);
		// After the spread, the moon image is back to moon0 and playDropCount is back to 1.
		assertEquals(R.drawable.moon0, game.shown(R.id.imgMoon));
		assertEquals(1, board.playDropCount);
		assertEquals(board.playGAMECONTINUE, board.playMode);
	}

	@Test
	public void aZeroScoreEndsTheGameAndATapStartsAgain() {
		// A score of 5 equals the 5 taken for the missed turn's ring, so the miss leaves exactly
		// 0.
		board.gameScore = 5;
		board.gameExper = 300;
		board.gameStage = 3;
		missTurn();

		assertEquals(board.playGAMEOVER, board.playMode);
		assertEquals(0, board.gameScore);
		assertEquals(R.drawable.gameoversen, game.shown(R.id.imgGame1));
		assertTrue(game.unlocked(R.string.achievement_zero_score));
		// The beaten best experience went to the stage style's leaderboard.
		assertEquals(300, game.best(R.string.leaderboard_stage_style_score));

		// Tapping the game-over image restarts the game: the ready text shows by 1700 ms, and
		// stage 1 is rebuilt with experience reset, 16 rings and no run.
		game.activity.findViewById(R.id.imgGame1).performClick();
		GameDriver.idle(1700);
		assertEquals(game.activity.getString(R.string.s_ready),
				((TextView) game.activity.findViewById(R.id.txtGameReady)).getText().toString());
		game.waitForInput();
		assertEquals(1, board.gameStage);
		assertEquals(0, board.gameExper);
		assertEquals(16, game.rings());
		assertFalse(game.hasRun());
	}

	@Test
	public void aColumnOfRingsEndsTheGameAtTheSpread() {
		// Column 0 is filled with rings before the spreading turn; this ending shows gameovernen,
		// not the zero-score gameoversen.
		for (int j = 0; j < board.totalY; j++) {
			game.set(0, j, board.beadNeonRingType);
		}
		board.gameScore = 300;
		board.playDropCount = board.gameMaxDrop;
		missTurn();

		assertEquals(board.playGAMEOVER, board.playMode);
		assertEquals(R.drawable.gameovernen, game.shown(R.id.imgGame1));
		// At game over, the ring at (0,0) has no colour filter, while the bead at (1,0) gets one.
		assertNull(board.beads[0][0].beadImage.getColorFilter());
		assertNotNull(board.beads[1][0].beadImage.getColorFilter());
	}
}
