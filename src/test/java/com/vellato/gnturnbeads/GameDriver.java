package com.vellato.gnturnbeads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** Plays the game as a user would: MainActivity as Robolectric starts it, taps, drags and the clock. */
final class GameDriver {
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	GameBoard board;

	GameDriver() {
		// MediaPlayer.create needs the host to know the sounds' lengths.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** Moves the main looper's clock in small steps, so that delayed runnables run in their order and time. */
	static void idle(long ms) {
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** Taps Start and a style (R.id.layoutSelectStyle1 or 2), then waits until the board takes input. */
	GameDriver play(int styleId) {
		activity.findViewById(R.id.txtStart).performClick();
		activity.findViewById(styleId).performClick();
		idle(100);
		board = activity.myGameBoard;
		waitForInput();
		return this;
	}

	void waitForInput() {
		for (int t = 0; t < 200 && !(board.areInitBeadsBoardEnd && board.playMode == board.playGAMECONTINUE); t++) {
			idle(100);
		}
		assertTrue("input opens", board.playMode == board.playGAMECONTINUE);
	}

	/** Gives every bead a colour that forms no run, rings and given cells aside: {x, y, type}. */
	void colour(int[]... cells) {
		for (int i = 0; i < board.totalX; i++) {
			for (int j = 0; j < board.totalY; j++) {
				if (!board.beads[i][j].isNeonRing()) {
					set(i, j, (i + 2 * j) % 5 + 1);
				}
			}
		}
		for (int[] c : cells) {
			set(c[0], c[1], c[2]);
		}
	}

	void set(int x, int y, int type) {
		board.beads[x][y].type = type;
		board.beads[x][y].refreshImage();
	}

	/** The drawable resource a view shows. */
	int shown(int viewId) {
		return drawable((ImageView) activity.findViewById(viewId));
	}

	static int drawable(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Whether the stand-in's achievements screen lists this achievement as unlocked. */
	boolean unlocked(int achievementId) {
		return Games.Achievements.getAchievementsIntent(activity.googlePlayer.mGoogleApiClient)
				.getStringArrayListExtra(Achievements.EXTRA_UNLOCKED).contains(activity.getString(achievementId));
	}

	/** The best score the stand-in's leaderboard screen names. */
	long best(int leaderboardId) {
		return Games.Leaderboards.getLeaderboardIntent(activity.googlePlayer.mGoogleApiClient,
				activity.getString(leaderboardId)).getLongExtra(Leaderboards.EXTRA_RAW_SCORE, 0);
	}

	int rings() {
		int n = 0;
		for (int i = 0; i < board.totalX; i++) {
			for (int j = 0; j < board.totalY; j++) {
				n += board.beads[i][j].isNeonRing() ? 1 : 0;
			}
		}
		return n;
	}

	/** True when three equal colours stand in a row or a column. */
	boolean hasRun() {
		for (int i = 0; i < board.totalX; i++) {
			for (int j = 0; j < board.totalY; j++) {
				int t = board.beads[i][j].type;
				if (t == 0 || t == board.beadNeonRingType) {
					continue;
				}
				if (i + 2 < board.totalX && board.beads[i + 1][j].type == t && board.beads[i + 2][j].type == t) {
					return true;
				}
				if (j + 2 < board.totalY && board.beads[i][j + 1].type == t && board.beads[i][j + 2].type == t) {
					return true;
				}
			}
		}
		return false;
	}

	/** A finger pressed on the first cell, moved through the others and lifted on the last: {x, y} each. */
	void drag(int[]... cells) {
		for (int k = 0; k < cells.length; k++) {
			touch(k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, cells[k]);
			idle(150);
		}
		touch(MotionEvent.ACTION_UP, cells[cells.length - 1]);
	}

	void touch(int action, int... cell) {
		long now = SystemClock.uptimeMillis();
		float x = cell[0] * board.beadImageSize + board.beadImageSize / 2f;
		float y = board.beadsTopY + cell[1] * board.beadImageSize + board.beadImageSize / 2f;
		activity.findViewById(R.id.layoutGame).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
}
