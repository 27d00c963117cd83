/*
 * Stand-in for Play Games (not served here; Google's game server is not rebuilt): each
 * leaderboard keeps every player's best score, ranked highest first. A leaderboard that no score
 * was ever submitted to is unknown, and loading it fails.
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

public class Leaderboards
{
	public static final String ACTION_LEADERBOARD = "com.google.android.gms.games.LEADERBOARD";
	public static final String ACTION_ALL_LEADERBOARDS = "com.google.android.gms.games.ALL_LEADERBOARDS";
	public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

	public static class Status
	{
		private final boolean success;

		Status(boolean success)
		{
			this.success = success;
		}

		public boolean isSuccess()
		{
			return success;
		}
	}

	public static class Leaderboard
	{
		private final String leaderboardId;

		Leaderboard(String leaderboardId)
		{
			this.leaderboardId = leaderboardId;
		}

		public String getLeaderboardId()
		{
			return leaderboardId;
		}
	}

	public static class Scores extends ArrayList<LeaderboardScore>
	{
		public int getCount()
		{
			return size();
		}
	}

	public static class LoadScoresResult
	{
		private final Status status;
		private final Leaderboard leaderboard;
		private final Scores scores;

		LoadScoresResult(String leaderboardId, Scores scores)
		{
			status = new Status(scores != null);
			leaderboard = new Leaderboard(leaderboardId);
			this.scores = scores;
		}

		public Status getStatus()
		{
			return status;
		}

		public Leaderboard getLeaderboard()
		{
			return leaderboard;
		}

		public Scores getScores()
		{
			return scores;
		}
	}

	public static class LoadPlayerScoreResult
	{
		private final Status status;
		private final LeaderboardScore score;

		LoadPlayerScoreResult(boolean success, LeaderboardScore score)
		{
			status = new Status(success);
			this.score = score;
		}

		public Status getStatus()
		{
			return status;
		}

		public LeaderboardScore getScore()
		{
			return score;
		}
	}

	// leaderboard id -> player id -> that player's best score
	private final Map<String, Map<String, LeaderboardScore>> boards = new HashMap<>();

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
	{
		return new Intent(ACTION_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client)
	{
		return new Intent(ACTION_ALL_LEADERBOARDS);
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score)
	{
		Player player = Games.Players.getCurrentPlayer(client);
		Map<String, LeaderboardScore> board = boards.computeIfAbsent(leaderboardId, id -> new HashMap<>());
		LeaderboardScore best = board.get(player.getPlayerId());
		if ((best == null) || (best.getRawScore() < score)) board.put(player.getPlayerId(), new LeaderboardScore(player, score, 0));
	}

	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload)
	{
		return new PendingResult<>(new LoadScoresResult(leaderboardId, ranked(leaderboardId, 0, maxResults)));
	}

	public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload)
	{
		Scores all = ranked(leaderboardId, 0, Integer.MAX_VALUE);
		int from = (all == null) ? 0 : Math.max(0, Math.min(indexOfCurrentPlayer(client, all) - maxResults / 2, all.size() - maxResults));
		return new PendingResult<>(new LoadScoresResult(leaderboardId, ranked(leaderboardId, from, maxResults)));
	}

	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection)
	{
		Scores all = ranked(leaderboardId, 0, Integer.MAX_VALUE);
		int at = (all == null) ? -1 : indexOfCurrentPlayer(client, all);
		return new PendingResult<>(new LoadPlayerScoreResult(all != null, (at < 0) ? null : all.get(at)));
	}

	// the entries ranked from..from+count-1 (rank 1 is the highest score), null for an unknown leaderboard
	private Scores ranked(String leaderboardId, int from, int count)
	{
		Map<String, LeaderboardScore> board = boards.get(leaderboardId);
		if (board == null) return null;

		ArrayList<LeaderboardScore> sorted = new ArrayList<>(board.values());
		sorted.sort((a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));

		Scores scores = new Scores();
		for (int i = from; (i < sorted.size()) && (i < from + count); i++)
			scores.add(new LeaderboardScore(sorted.get(i).getScoreHolder(), sorted.get(i).getRawScore(), i + 1));
		return scores;
	}

	private int indexOfCurrentPlayer(GoogleApiClient client, Scores scores)
	{
		String playerId = Games.Players.getCurrentPlayerId(client);
		for (int i = 0; i < scores.size(); i++)
			if (scores.get(i).getScoreHolder().getPlayerId().equals(playerId)) return i;
		return -1;
	}
}
