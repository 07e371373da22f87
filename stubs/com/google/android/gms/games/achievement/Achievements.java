// Stand-in for the Play Games client library (not served here). Each signed-in client remembers the
// achievements it unlocked; the achievements screen is an intent that names them.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public final class Achievements {
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
	public static final String EXTRA_UNLOCKED = "unlocked";

	private final Map<GoogleApiClient, ArrayList<String>> unlocked = new WeakHashMap<GoogleApiClient, ArrayList<String>>();

	private ArrayList<String> unlocked(GoogleApiClient client) {
		return unlocked.computeIfAbsent(client, c -> new ArrayList<String>());
	}

	/** Kept only while signed in; an achievement is unlocked once. */
	public void unlock(GoogleApiClient client, String id) {
		if (client.isConnected() && !unlocked(client).contains(id)) {
			unlocked(client).add(id);
		}
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent(ACTION_SHOW_ACHIEVEMENTS).putStringArrayListExtra(EXTRA_UNLOCKED, unlocked(client));
	}
}
