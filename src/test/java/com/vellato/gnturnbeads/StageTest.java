/*
 * Covers clearing the last ring of a stage in the stage style. clearTheLastRing turns every ring
 * but one back into a bead, sets up a run beside the one left, drags to make it and waits for the
 * stage-up overlay. From there, Continue leads to stage 2, or past stage 9 to the red moon round.
 * Other checks cover the best experience sent to the leaderboard or kept in the score files for
 * the next launch, and a pause and resume that leaves the game playing.
 */
package com.vellato.gnturnbeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.leaderboard.Leaderboards;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StageTest {
	private GameDriver game;
	private GameBoard board;

	@Before
	public void setUp() {
		game = new GameDriver().play(R.id.layoutSelectStyle1);
		board = game.board;
	}

	private String text(int id) {
		return ((TextView) game.activity.findViewById(id)).getText().toString();
	}

	/** Leaves one ring, at (2,4), and clears it with a run on row 3; returns the stage score. */
	private int clearTheLastRing() {
		// Every cell is set to 1 first, because colour() skips rings; after that it repaints the
		// whole board, and (2,4) becomes the only ring.
		for (int i = 0; i < board.totalX; i++) {
			for (int j = 0; j < board.totalY; j++) {
				game.set(i, j, 1);
			}
		}
		game.colour(new int[] {0, 3, 1}, new int[] {1, 3, 1}, new int[] {2, 3, 2}, new int[] {2, 2, 1},
				new int[] {2, 4, board.beadNeonRingType});
		// Swapping (2,3)'s 2 with (2,2)'s 1 makes 1,1,1 from (0,3) to (2,3), directly above the
		// ring at (2,4).
		game.drag(new int[] {2, 3}, new int[] {2, 2});
		// Refilled beads may cascade before the overlay comes.
		View next = null;
		// Polls in 100 ms steps for up to 20 s; next is null while the overlay's view is absent,
		// and the loop treats that as not shown yet.
		for (int t = 0; t < 200 && (next == null || !next.isShown()); t++) {
			GameDriver.idle(100);
			next = game.activity.findViewById(R.id.txtStageUpContinue);
		}
		assertTrue(next.isShown());
		return board.gameScore;
	}

	@Test
	public void aClearedStageShowsTheOverlayAndContinueBuildsTheNextStage() {
		// With 1000 experience set first, the new total passes 1000, which unlocks that
		// achievement and shows the best-record mark.
		board.gameExper = 1000;
		int score = clearTheLastRing();
		assertEquals(R.drawable.stageupen, game.shown(R.id.imgStageUp));
		assertEquals("1", text(R.id.txtStageUpStage));
		assertEquals("1000", text(R.id.txtStageUpExp));
		// The new experience is the old experience plus the stage score.
		assertEquals(String.valueOf(1000 + score), text(R.id.txtStageUpNewExp));
		assertTrue(game.activity.findViewById(R.id.imgStageUpBestRecord).isShown());
		assertEquals(1000 + score, game.best(R.string.leaderboard_stage_style_score));
		assertTrue(game.unlocked(R.string.achievement_got_1000_score));

		// The overlay shows only this style's leaderboard.
		View overlay = (View) game.activity.findViewById(R.id.txtStageUpContinue).getParent();
		assertEquals(View.GONE, overlay.findViewById(R.id.imageRandomLeaderboards).getVisibility());
		overlay.findViewById(R.id.imageStageLeaderboards).performClick();
		Intent screen = shadowOf(game.activity).getNextStartedActivityForResult().intent;
		assertEquals(Leaderboards.ACTION_SHOW_LEADERBOARD, screen.getAction());

		// Continue builds stage 2: the experience carries over, and 16 rings lie on the two
		// diagonals (i, totalY - i - 2) and (i, i + 1).
		game.activity.findViewById(R.id.txtStageUpContinue).performClick();
		game.waitForInput();
		assertEquals(2, board.gameStage);
		assertEquals(1000 + score, board.gameExper);
		assertEquals(16, game.rings());
		for (int i = 0; i < board.totalX; i++) {
			assertTrue(board.beads[i][board.totalY - i - 2].isNeonRing() && board.beads[i][i + 1].isNeonRing());
		}
	}

	@Test
	public void pastStageNineTheRedMoonRoundBegins() {
		board.gameStage = 9;
		// Clearing stage 9 with 5000 experience leads into the red moon round and unlocks the 5000
		// achievement.
		board.gameExper = 5000;
		clearTheLastRing();
		assertTrue(game.unlocked(R.string.achievement_got_5000_score));
		game.activity.findViewById(R.id.txtStageUpContinue).performClick();
		game.waitForInput();

		// The red moon round restarts at stage 1, shows it as 1A, sets gameMaxDrop to 4 and uses
		// the moona images.
		assertEquals(1, board.gameStage);
		assertEquals("1A", text(R.id.txtStage));
		assertEquals(4, board.gameMaxDrop);
		assertEquals(R.drawable.moona0,
				game.shown(R.id.imgMoon));
		assertTrue(game.unlocked(R.string.achievement_red_moon));
		assertEquals(16, game.rings());
	}

	@Test
	public void theBestExperienceIsWrittenOfflineAndReadByTheNextLaunch() throws Exception {
		// With the client disconnected, the best is only written to the file; hiscore2.dat, the
		// random style's file, is written by hand with 250.
		board.googlePlayer.mGoogleApiClient.disconnect();
		int best = clearTheLastRing();
		try (FileOutputStream out = game.activity.openFileOutput("hiscore2.dat", 0)) {
			out.write("250\n".getBytes());
		}

		// The second activity reads both files at start: gameHiExper from the stage file and
		// gameHiExper2 from the random one; its random-style board then takes 250.
		GameDriver next = new GameDriver();
		assertEquals(best, next.activity.gameHiExper);
		assertEquals(250, next.activity.gameHiExper2);
		next.play(R.id.layoutSelectStyle2);
		assertEquals(250, next.board.gameHiExper);

		// An empty or non-numeric file leaves the best as it was.
		next.activity.googlePlayer.mGoogleApiClient.disconnect();
		for (String content : new String[] {"", "many"}) {
			// Writing through the first activity reaches the second, since both use the same app's
			// file storage.
			try (FileOutputStream out = game.activity.openFileOutput("hiscore.dat", 0)) {
				out.write(content.getBytes());
			}
			next.activity.loadHiExper();
			assertEquals(best, next.activity.gameHiExper);
		}
	}

	@Test
	public void comingBackToTheGameScreenKeepsTheGameGoing() {
		// Stop disconnects the client, and start and resume reconnect it; the game screen stays
		// shown and the board keeps playGAMECONTINUE.
		game.controller.pause().stop();
		game.controller.start().resume();
		GameDriver.idle(100);
		GoogleApiClient client = board.googlePlayer.mGoogleApiClient;
		assertTrue(client.isConnected());
		assertTrue(game.activity.findViewById(R.id.layoutGame).isShown());
		assertEquals(board.playGAMECONTINUE, board.playMode);
	}
}
