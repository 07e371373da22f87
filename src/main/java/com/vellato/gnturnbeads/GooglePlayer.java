package com.vellato.gnturnbeads;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Holds the Games client that MainActivity and GameBoard share, and the chosen game style: "s"
 * for stage style, "r" for random style.
 */
public class GooglePlayer {
	GoogleApiClient mGoogleApiClient;
	String pGameStyle = "";

	public GooglePlayer(Activity activity) {
		mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.build();
	}

	public void setConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callbacks) {
		mGoogleApiClient.registerConnectionCallbacks(callbacks);
	}

	public void setOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
		mGoogleApiClient.registerConnectionFailedListener(listener);
	}
}
