/*
 * Exercises MainActivity's title screen and its Games sign-in handling under Robolectric. Each
 * test builds a fresh activity with setup(), after which the client is already connected. The
 * tests then call the activity's callbacks (onConnectionFailed, onActivityResult,
 * onConnectionSuspended, onKeyDown) directly. They read the outcome from Robolectric's shadows of
 * dialogs, started activities and intent-sender requests. convertStreamToString is checked on its
 * own at the end.
 */
package com.vellato.gnturnbeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
	 */
	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void titleScreenShowsVersionStartAndGamesButtonsOnceSignedIn() {
		String version = ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString();
		assertEquals("1.0", version);
		// Because setup() leaves the client connected, the connecting text is hidden and the Start
		// and Games buttons are visible.
		assertTrue(activity.googlePlayer.mGoogleApiClient.isConnected());
		assertFalse(shown(R.id.txtConnectingGoogle));
		assertTrue(shown(R.id.txtStart));
		assertTrue(shown(R.id.imageStageLeaderboards));
		assertTrue(shown(R.id.imageRandomLeaderboards));
		assertTrue(shown(R.id.imageAchievements));
		System.out.println("Title screen: version " + version + " | "
				+ ((TextView) activity.findViewById(R.id.txtStart)).getText()
				+ " | stage leaderboard | random leaderboard | achievements (signed in as the stand-in player)");
	}

	private ConnectionResult needsSignIn() {
		// The PendingIntent makes hasResolution true, so the activity can start it through
		// startIntentSenderForResult; newer platform levels require a mutability flag such as
		// FLAG_IMMUTABLE when a PendingIntent is created.
		return new ConnectionResult(4, PendingIntent.getActivity(activity, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE));
	}

	@Test
	public void failedSignInStartsTheResolutionOrShowsTheErrorDialog() {
		// With the intent sender set to throw, starting the resolution fails, and the activity
		// shows the sign-in button and a dialog.
		shadowOf(activity).setThrowIntentSenderException(true);
		activity.onConnectionFailed(needsSignIn());
		assertTrue(shown(R.id.sign_in_button));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// A failure with no resolution leads to an alert whose message contains the error code,
		// here 7.
		activity.onConnectionFailed(new ConnectionResult(7, null));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertTrue(shadowOf(error).getMessage().toString().contains("7"));

		shadowOf(activity).setThrowIntentSenderException(false);
		// Once sending succeeds, the resolution is started with request code 9001.
		activity.onConnectionFailed(needsSignIn());
		ShadowActivity.IntentSenderRequest prompt = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(9001, prompt.requestCode);

		// A cancelled prompt is not opened again by the reconnect that follows, only by the sign-in button.
		activity.onActivityResult(9001, Activity.RESULT_CANCELED, null);
		activity.onConnectionFailed(needsSignIn());
		// assertSame shows that no new intent-sender request was recorded after the cancel.
		assertSame(prompt, shadowOf(activity).getLastIntentSenderRequest());
		// A click on the sign-in button lets the next failure start the resolution again, which
		// records a new request object.
		activity.findViewById(R.id.sign_in_button).performClick();
		activity.onConnectionFailed(needsSignIn());
		assertNotSame(prompt, shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void signInResultsReconnectOrShowWhyItFailed() {
		activity.googlePlayer.mGoogleApiClient.disconnect();
		// The client is disconnected and the button hidden first, so the checks show that the
		// failed result itself brings the button back and starts no connect.
		activity.findViewById(R.id.sign_in_button).setVisibility(View.INVISIBLE);
		activity.onActivityResult(9001, GamesActivityResultCodes.RESULT_SIGN_IN_FAILED, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's title is the name of the result code.
		assertEquals("RESULT_SIGN_IN_FAILED", shadowOf(dialog).getTitle());
		assertTrue(shown(R.id.sign_in_button));
		assertFalse(activity.googlePlayer.mGoogleApiClient.isConnecting());

		activity.onActivityResult(9001, Activity.RESULT_OK, null);
		// RESULT_OK for 9001 starts a connect, which completes only once the main looper runs;
		// hence the idle before isConnected.
		assertTrue(activity.googlePlayer.mGoogleApiClient.isConnecting());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.googlePlayer.mGoogleApiClient.isConnected());

		activity.googlePlayer.mGoogleApiClient.disconnect();
		// Request code 1001 with RESULT_OK also starts connecting, and so does a suspension below.
		activity.onActivityResult(1001, Activity.RESULT_OK, null);
		assertTrue(activity.googlePlayer.mGoogleApiClient.isConnecting());

		activity.googlePlayer.mGoogleApiClient.disconnect();
		activity.onConnectionSuspended(1);
		assertTrue(activity.googlePlayer.mGoogleApiClient.isConnecting());

		// Pausing and stopping the activity leaves the client disconnected.
		controller.pause().stop();
		assertFalse(activity.googlePlayer.mGoogleApiClient.isConnected());
	}

	@Test
	public void signInButtonConnects() {
		controller.pause().stop();
		// After stop, the sign-in button connects the client again once the looper has run.
		activity.findViewById(R.id.sign_in_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.googlePlayer.mGoogleApiClient.isConnected());
	}

	@Test
	public void gamesButtonsStartTheirScreensForAResult() {
		activity.findViewById(R.id.imageRandomLeaderboards).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The random leaderboard button starts its screen for a result with request code 100,
		// carrying that leaderboard's id as an extra; achievements use 200 and the
		// show-achievements action.
		assertEquals(100, started.requestCode);
		assertEquals(activity.getString(R.string.leaderboard_random_style_score),
				started.intent.getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID));

		activity.findViewById(R.id.imageAchievements).performClick();
		started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(200, started.requestCode);
		assertEquals(Achievements.ACTION_SHOW_ACHIEVEMENTS, started.intent.getAction());
	}

	@Test
	public void backKeyAsksBeforeQuitting() {
		// For back, onKeyDown returns false and opens a quit dialog titled with s_quit.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.s_quit), shadowOf(quit).getTitle());
		quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The dismissal after a button click goes through the main looper, so the looper is idled
		// before isShowing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(quit.isShowing());
		assertFalse(activity.isFinishing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button finishes the activity and leaves the client disconnected.
		assertTrue(activity.isFinishing());
		assertFalse(activity.googlePlayer.mGoogleApiClient.isConnected());
	}

	@Test
	public void convertStreamToStringEndsEveryLineWithNewline() throws Exception {
		// The \r of a \r\n break is dropped, and every line ends with \n, including the last line,
		// which had none; empty input gives an empty string.
		assertEquals("a\nb\n", MainActivity.convertStreamToString(new ByteArrayInputStream("a\r\nb".getBytes())));
		assertEquals("", MainActivity.convertStreamToString(new ByteArrayInputStream(new byte[0])));
	}
}
