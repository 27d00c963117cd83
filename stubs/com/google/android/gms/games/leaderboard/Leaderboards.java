/*
 * Stand-in for Play Games' leaderboards: each keeps every player's best score, ranked highest first
 * in collection 0 (public) or 1 (social). One that no score was ever submitted to is unknown, and
 * loading it fails.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Games.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Scores live in memory and each load is answered at once from them, where Play Games fetches them
 * from its servers; the span and forceReload arguments are ignored, so every load ranks each
 * player's all-time best score whatever daily or weekly span is asked for.
 */
public class Leaderboards {
	public static class Scores extends ArrayList<LeaderboardScore> {
		public int getCount() { return size(); }
	}

	/** A load's answer, scores null for an unknown leaderboard; it is its own status and leaderboard. */
	public static class LoadScoresResult {
		private final String leaderboardId;
		private final Scores scores;

		LoadScoresResult(String leaderboardId, Scores scores) {
			this.leaderboardId = leaderboardId;
			this.scores = scores;
		}

		public LoadScoresResult getStatus() { return this; }
		public boolean isSuccess() { return scores != null; }
		public LoadScoresResult getLeaderboard() { return this; }
		public String getLeaderboardId() { return leaderboardId; }
		public Scores getScores() { return scores; }
		public LeaderboardScore getScore() { return ((scores == null) || scores.isEmpty()) ? null : scores.get(0); }
		public void release() { if (scores != null) scores.clear(); }
	}

	public static class LoadPlayerScoreResult extends LoadScoresResult {
		LoadPlayerScoreResult(String leaderboardId, Scores scores) { super(leaderboardId, scores); }
	}

	// leaderboard id -> player id -> that player's best score
	private final Map<String, Map<String, LeaderboardScore>> boards = new HashMap<>();

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent("com.google.android.gms.games.LEADERBOARD").putExtra("leaderboardId", leaderboardId);
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.ALL_LEADERBOARDS");
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		Player player = Games.Players.getCurrentPlayer(client);
		Map<String, LeaderboardScore> board = boards.computeIfAbsent(leaderboardId, id -> new HashMap<>());
		LeaderboardScore best = board.get(player.getPlayerId());
		if ((best == null) || (best.getRawScore() < score)) board.put(player.getPlayerId(), new LeaderboardScore(player, score, 0));
	}

	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
		return new PendingResult<>(new LoadScoresResult(leaderboardId, ranked(client, leaderboardId, leaderboardCollection, false, maxResults)));
	}

	public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
		return new PendingResult<>(new LoadScoresResult(leaderboardId, ranked(client, leaderboardId, leaderboardCollection, true, maxResults)));
	}

	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection) {
		Scores own = ranked(client, leaderboardId, leaderboardCollection, true, 1);
		if ((own != null) && !own.isEmpty() && !own.get(0).getScoreHolder().getPlayerId().equals(Games.Players.getCurrentPlayerId(client))) own.clear();
		return new PendingResult<>(new LoadPlayerScoreResult(leaderboardId, own));
	}

	private Scores ranked(GoogleApiClient client, String leaderboardId, int collection, boolean aroundPlayer, int count) {
		Map<String, LeaderboardScore> board = boards.get(leaderboardId);
		if (board == null) return null;

		ArrayList<LeaderboardScore> sorted = new ArrayList<>(board.values());
		if (collection == 1) sorted.removeIf(score -> !Games.Players.isSocial(client, score.getScoreHolder().getPlayerId()));
		sorted.sort((a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));
		int from = 0;
		if (aroundPlayer) from = Math.max(0, Math.min(sorted.indexOf(board.get(Games.Players.getCurrentPlayerId(client))) - count / 2, sorted.size() - count));

		Scores scores = new Scores();
		for (int i = from; (i < sorted.size()) && (i < from + count); i++)
			scores.add(new LeaderboardScore(sorted.get(i).getScoreHolder(), sorted.get(i).getRawScore(), i + 1));
		return scores;
	}
}
