/*
 * Checks how a new game opens in each style through GameDriver. The title's Start button leads to
 * the style choice, and the chosen style sets gameStyle and the name of the score file. The board
 * then lays its opening rings on colours that form no run. The last test sets each stage from 1 to
 * 9 by hand and counts the rings that showInitNeonBoard lays.
 */
package com.vellato.gnturnbeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
	@Test
	public void stageStyleOpensWithTwoRowsOfRings() {
		GameDriver game = new GameDriver();
		MainActivity activity = game.activity;
		activity.findViewById(R.id.txtStart).performClick();
		// Start is tapped twice, yet the style list holds one child, so a second tap adds no
		// second choice.
		activity.findViewById(R.id.txtStart).performClick();
		ViewGroup select = (ViewGroup) activity.findViewById(R.id.layoutTitleSelectStyle);
		assertEquals(1, select.getChildCount());
		assertEquals(R.drawable.selectgamestyleen,
				game.shown(R.id.imgSelectStyleTitle));
		assertEquals(R.drawable.stage_leaderboards,
				game.shown(R.id.imgHi));

		activity.findViewById(R.id.layoutSelectStyle1).performClick();
		// Ready shows 1700 ms after the style is chosen and Go 800 ms later; waitForInput then
		// polls until the board takes input.
		GameDriver.idle(1700);
		TextView ready = (TextView) activity.findViewById(R.id.txtGameReady);
		assertEquals(activity.getString(R.string.s_ready), ready.getText().toString());
		GameDriver.idle(800);
		assertEquals(activity.getString(R.string.s_go), ready.getText().toString());
		game.board = activity.myGameBoard;
		game.waitForInput();

		GameBoard board = game.board;
		assertEquals("s", board.gameStyle);
		assertEquals("hiscore.dat", board.gameSaveScoreFileName);
		// Stage 1 fills all of rows 4 and 5 with rings: two rows of 8 make 16.
		assertEquals(16, game.rings());
		for (int i = 0; i < board.totalX; i++) {
			assertTrue(board.beads[i][4].isNeonRing() && board.beads[i][5].isNeonRing());
		}
		assertFalse(game.hasRun());
		// Starting a game passes an ad request to the banner view.
		assertNotNull(((AdView) activity.findViewById(R.id.adView)).getAdRequest());
	}

	@Test
	public void randomStyleScattersNineteenRingsAwayFromTheEdges() {
		GameDriver game = new GameDriver().play(R.id.layoutSelectStyle2);
		GameBoard board = game.board;
		assertEquals("r", board.gameStyle);
		assertEquals("hiscore2.dat", board.gameSaveScoreFileName);
		// The random style lays 19 rings, and the loop finds none in row 0 or column 0 over the
		// first totalX cells of each.
		assertEquals(19, game.rings());
		for (int k = 0; k < board.totalX; k++) {
			assertFalse(board.beads[k][0].isNeonRing() || board.beads[0][k].isNeonRing());
		}
		assertFalse(game.hasRun());
	}

	@Test
	public void freshBoardsHaveNoRunAndEachStageHasItsRingLayout() {
		GameDriver game = new GameDriver().play(R.id.layoutSelectStyle1);
		GameBoard board = game.board;
		// initCheckBoard rerolls runs until none is left, even on a board of one colour.
		for (int i = 0; i < board.totalX; i++) {
			for (int j = 0; j < board.totalY; j++) {
				game.set(i, j, 1);
			}
		}
		// With every bead set to 1, every row and column is a run, which is the hardest case for
		// the rerolling.
		board.initCheckBoard();
		assertFalse(game.hasRun());

		// Each stage of the stage style has its own ring layout.
		int[] rings = {16, 16, 24, 32, 32, 24, 28, 48, 20};
		for (int stage = 1; stage <= 9; stage++) {
			// colour() skips ring cells, so the previous stage's rings were set to 1 at the end of
			// the last pass; only then can colour() repaint them and the count see just this
			// stage's layout.
			game.colour();
			board.gameStage = stage;
			board.showInitNeonBoard();
			assertEquals("stage " + stage, rings[stage - 1], game.rings());
			for (int i = 0; i < board.totalX; i++) {
				for (int j = 0; j < board.totalY; j++) {
					if (board.beads[i][j].isNeonRing()) {
						game.set(i, j, 1);
					}
				}
			}
		}
	}
}
