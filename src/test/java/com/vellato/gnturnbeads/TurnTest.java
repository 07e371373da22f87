/*
 * Checks single turns of the stage style, through GameDriver drags and direct GameBoard calls. It
 * covers how a run clears nearby rings and scores, how a missed turn adds a ring, and how a drag
 * counts its swaps. Other checks cover which praise image a turn's points pick, how runs and rings
 * are scored, and how beads fall. Drag tests wait on the main looper's clock, because the board
 * clears, refills and shows popups as delayed steps. Direct calls to checkBoardHorizontal,
 * checkBoardVertical, clearNeonRing and downwardBeadArray check one step each, without the clock.
 */
package com.vellato.gnturnbeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TurnTest {
	private GameDriver game;
	private GameBoard board;

	@Before
	public void setUp() {
		game = new GameDriver().play(R.id.layoutSelectStyle1);
		board = game.board;
	}

	private boolean showsImage(int drawableId) {
		ViewGroup layout = board.gameLayout;
		for (int k = 0; k < layout.getChildCount(); k++) {
			View v = layout.getChildAt(k);
			// Children with no drawable are skipped before their drawable's resource is asked for.
			if (v instanceof ImageView && v.getVisibility() == View.VISIBLE && ((ImageView) v).getDrawable() != null
					&& GameDriver.drawable((ImageView) v) == drawableId) {
				return true;
			}
		}
		return false;
	}

	/** The "+n" / "n" score popups the board added, the swaps-left label aside. */
	private int scorePopups() {
		int n = 0;
		for (int k = 0; k < board.gameLayout.getChildCount(); k++) {
			View v = board.gameLayout.getChildAt(k);
			// Popups are told apart as TextViews with no id, other than the swaps-left label.
			n += v instanceof TextView && v.getId() == View.NO_ID && v != board.tvPlayMoveCount ? 1 : 0;
		}
		return n;
	}

	@Test
	public void aRunNextToRingsClearsThemAndTheKeptBeadDoublesTheTurn() {
		// Lifting bead (2,3) onto (2,2) leaves a run of 1s on row 3, above three rings of row 4.
		game.colour(new int[] {0, 3, 1}, new int[] {1, 3, 1}, new int[] {2, 3, 2}, new int[] {2, 2, 1});
		game.drag(new int[] {2, 3}, new int[] {2, 2});
		// Right after the lift, matched beads show the beaddestory image before they are removed.
		assertEquals(R.drawable.beaddestory, GameDriver.drawable(board.beads[1][3].beadImage));
		// 2 for the run and 5 for each ring.
		assertEquals(17, board.gameScore);
		assertTrue(scorePopups() > 0);
		game.waitForInput();

		// Refilled beads may cascade, even through the dragged bead's cell, which then forfeits the bonus;
		// while that cell was kept, the turn's points are doubled.
		assertTrue(board.gameGotScore >= 17);
		// With 17 points and the dragged cell kept, gameScore would be 34; if a cascade cleared
		// that cell, it would stay 17.
		assertEquals((board.playTouchBeadNotCleared ? 1 : 2) * board.gameGotScore, board.gameScore);
		// At least the three rings under the run are gone, so no more than 13 of the 16 remain.
		assertTrue(game.rings() <= 13);
		assertFalse(board.beads[0][4].isNeonRing() || board.beads[1][4].isNeonRing() || board.beads[2][4].isNeonRing());
		for (int i = 0; i < board.totalX; i++) {
			for (int j = 0; j < board.totalY; j++) {
				assertFalse(board.beads[i][j].isEmpty());
			}
		}
		assertFalse(game.hasRun());
		assertEquals(board.playGAMECONTINUE, board.playMode);
		assertEquals(2, board.playDropCount);
		// Each popup leaves the board once it has floated away.
		GameDriver.idle(1000);
		assertEquals(0, scorePopups());
	}

	@Test
	public void aTurnThatClearsNoRingTurnsABeadIntoARing() {
		game.colour();
		// gameNumMiss starts at 9, so the single miss here is enough to unlock missed_master.
		board.gameScore = 12;
		board.gameNumMiss = 9;
		game.drag(new int[] {7, 0}, new int[] {7, 1});
		// At 1500 ms, the not-cleared image shows and no ring has been added yet.
		GameDriver.idle(1500);
		assertEquals(1, board.gameNumMiss - 9);
		assertTrue(showsImage(R.drawable.notcleareden));
		assertEquals(16, game.rings());
		GameDriver.idle(1500);

		// By 3000 ms, a 17th ring is in place and 5 has been taken from the score: 12 - 5 = 7.
		assertEquals(17, game.rings());
		assertEquals(7, board.gameScore);
		assertFalse(showsImage(R.drawable.notcleareden));
		assertTrue(game.unlocked(R.string.achievement_missed_master));
		assertEquals(board.playGAMECONTINUE, board.playMode);
	}

	@Test
	public void aDragShowsTheSwapsLeftAndEndsAfterGameMaxMove() {
		// Type 7 is never painted by colour(), whose pattern gives only 1 to 5, so its path can be
		// followed.
		game.colour(new int[] {0, 0, 7});
		board.gameScore = 50;
		// A press with no swap changes nothing.
		game.drag(new int[] {0, 0});
		GameDriver.idle(1000);
		assertEquals(7, board.beads[0][0].type);
		assertEquals(50, board.gameScore);
		assertEquals(board.playGAMECONTINUE, board.playMode);

		game.touch(MotionEvent.ACTION_DOWN, 0, 0);
		assertEquals("8", board.tvPlayMoveCount.getText().toString());
		int[][] path = {{1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {7, 0}, {7, 1}, {7, 2}};
		for (int[] cell : path) {
			game.touch(MotionEvent.ACTION_MOVE, cell);
			GameDriver.idle(150);
		}
		assertEquals("1", board.tvPlayMoveCount.getText().toString());
		game.touch(MotionEvent.ACTION_UP, 7, 2);
		// The type-7 bead ends at (7,1), the eighth cell of the path, so the move on to (7,2) made
		// no swap; the lift then pauses the board.
		assertEquals(7, board.beads[7][1].type);
		assertEquals(board.playGAMEPAUSE, board.playMode);
	}

	@Test
	public void aTurnsPointsPickItsPraise() {
		ImageView praise = (ImageView) game.activity.findViewById(R.id.imgGame1);
		// 21, 31 and 51 pick the wonderful, amazing and incredible images, and -1 picks the
		// fallback; each shows within 100 ms and is gone by 1100 ms, before the next case.
		int[][] cases = {{21, R.drawable.wonderfulen}, {31, R.drawable.amazingen}, {51, R.drawable.incredibleen},
				{-1, R.drawable.fallbacken}};
		for (int[] c : cases) {
			board.showScoreAnim(c[0]);
			assertEquals(c[1], GameDriver.drawable(praise));
			GameDriver.idle(100);
			assertEquals(View.VISIBLE, praise.getVisibility());
			GameDriver.idle(1000);
			assertEquals(View.GONE, praise.getVisibility());
		}
		board.showScoreAnim(20);
		// 20 points leave the praise image invisible.
		assertEquals(View.INVISIBLE, praise.getVisibility());
	}

	@Test
	public void runsScoreOneLessThanTheirLengthForEachStart() {
		game.colour(new int[] {0, 0, 1}, new int[] {1, 0, 1}, new int[] {2, 0, 1});
		board.checkBoardHorizontal();
		// A run of three scores 3 - 1 = 2; matchCombo marks its three cells but not (3,0).
		assertEquals(2, board.gameScore);
		assertTrue(board.beads[2][0].matchCombo && !board.beads[3][0].matchCombo);

		game.colour(new int[] {7, 6, 1}, new int[] {7, 7, 1}, new int[] {7, 8, 1}, new int[] {7, 9, 1});
		board.gameScore = 0;
		board.checkBoardVertical();
		// The column of four from (7,6) scores 3 from its start and 2 from (7,7): 3 + 2 = 5.
		assertEquals(5, board.gameScore);
		// The vertical run leaves no horizontal one, so checkBoardHorizontal returns false.
		assertFalse(board.checkBoardHorizontal());
	}

	@Test
	public void ringsNextToMatchedBeadsScoreForEachMatchedNeighbour() {
		game.colour();
		board.beads[0][3].matchCombo = true;
		board.beads[1][6].matchCombo = true;
		board.beads[2][3].matchCombo = true;
		// (0,4) and (2,4) touch one matched bead each, (1,5) touches (1,6).
		assertTrue(board.clearNeonRing(false));
		// Three rings each touch one matched bead: 3 * 5 = 15.
		assertEquals(15, board.gameScore);

		// clearMatchCombo resets the marks from the first call before the new ones are set.
		board.clearMatchCombo();
		board.gameScore = 0;
		game.set(3, 3, board.beadNeonRingType);
		board.beads[2][3].matchCombo = true;
		board.beads[4][3].matchCombo = true;
		// (3,3) touches both matched beads, (2,4) and (4,4) one each.
		board.clearNeonRing(false);
		// (3,3) counts once for each matched neighbour: 2 * 5 + 5 + 5 = 20.
		assertEquals(20, board.gameScore);
	}

	@Test
	public void beadsFallIntoEmptyCellsButNotPastARing() {
		game.colour();
		board.beads[3][2].setEmpty();
		board.beads[3][3].setEmpty();
		board.beads[3][6].setEmpty();
		int top = board.beads[3][0].type, second = board.beads[3][1].type;
		// downwardBeadArray is called until it returns false.
		while (board.downwardBeadArray()) {
		}
		// The two top beads fall two cells into (3,2) and (3,3), leaving (3,0) and (3,1) empty;
		// (3,6) stays empty, because nothing falls past the ring at (3,4).
		assertTrue(board.beads[3][0].isEmpty() && board.beads[3][1].isEmpty());
		assertEquals(top, board.beads[3][2].type);
		assertEquals(second, board.beads[3][3].type);
		assertTrue(board.beads[3][4].isNeonRing());
		assertTrue(board.beads[3][6].isEmpty());
	}
}
