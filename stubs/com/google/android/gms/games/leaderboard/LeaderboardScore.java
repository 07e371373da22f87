// Stand-in for the Play Games client library (not served here): one player's score on a leaderboard.
package com.google.android.gms.games.leaderboard;

public final class LeaderboardScore {
	private final long rawScore;

	LeaderboardScore(long rawScore) {
		this.rawScore = rawScore;
	}

	public long getRawScore() {
		return rawScore;
	}
}
