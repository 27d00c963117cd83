/* Stand-in for Play Games (not served here): one player's entry on a leaderboard. */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Games.Player;

public class LeaderboardScore {
	private final Player holder;
	private final long rawScore;
	private final long rank;

	public LeaderboardScore(Player holder, long rawScore, long rank) {
		this.holder = holder;
		this.rawScore = rawScore;
		this.rank = rank;
	}

	public Player getScoreHolder() { return holder; }
	public String getScoreHolderDisplayName() { return holder.getDisplayName(); }
	public long getRawScore() { return rawScore; }
	public long getRank() { return rank; }
}
