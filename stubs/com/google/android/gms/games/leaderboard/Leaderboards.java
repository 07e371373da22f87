// Stand-in for the Play Games client library (not served here). Each signed-in client keeps, per
// leaderboard id, the best raw score submitted to it, and hands it back on load; the leaderboard
// screen is an intent that names the leaderboard and that score.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Leaderboards {
	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";
	public static final String EXTRA_RAW_SCORE = "raw_score";

	public interface LoadPlayerScoreResult {
		LeaderboardScore getScore();
	}

	private final Map<GoogleApiClient, Map<String, Long>> best = new WeakHashMap<GoogleApiClient, Map<String, Long>>();

	private Map<String, Long> scores(GoogleApiClient client) {
		return best.computeIfAbsent(client, c -> new HashMap<String, Long>());
	}

	private long bestScore(GoogleApiClient client, String leaderboardId) {
		Long score = scores(client).get(leaderboardId);
		return score == null ? 0 : score;
	}

	/** Kept only while signed in; a lower score than the best leaves the best as it is. */
	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		if (client.isConnected() && score > bestScore(client, leaderboardId)) {
			scores(client).put(leaderboardId, score);
		}
	}

	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
			String leaderboardId, int span, int leaderboardCollection) {
		final LeaderboardScore score = new LeaderboardScore(bestScore(client, leaderboardId));
		return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
			public LeaderboardScore getScore() {
				return score;
			}
		});
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent(ACTION_SHOW_LEADERBOARD)
				.putExtra(EXTRA_LEADERBOARD_ID, leaderboardId)
				.putExtra(EXTRA_RAW_SCORE, bestScore(client, leaderboardId));
	}
}
