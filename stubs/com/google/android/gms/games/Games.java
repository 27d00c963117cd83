/* Stand-in for Play Games: the player signed in on the device, leaderboards and achievements, in memory. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the signed-in player, friend ids and unlocked achievements in memory on the device, and
 * ignores every client argument, where Play Games asks its servers through the connected client.
 */
public class Games {
	public static final String API = "games";
	public static final String SCOPE_GAMES = "games";

	public static final Players Players = new Players();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Achievements Achievements = new Achievements();

	public static class Player {
		private final String playerId;
		private final String displayName;

		Player(String playerId, String displayName) {
			this.playerId = playerId;
			this.displayName = displayName;
		}

		public String getPlayerId() { return playerId; }
		public String getDisplayName() { return displayName; }
	}

	public static class Players {
		private Player signedIn = null;
		private List<String> friendIds = List.of();

		// what a player signing in or out on the device does
		public void signIn(String playerId, String displayName, String... friendIds) {
			signedIn = new Player(playerId, displayName);
			this.friendIds = List.of(friendIds);
		}
		public void signOut() { signedIn = null; }

		// the social collection: the signed-in player and friends
		public boolean isSocial(GoogleApiClient client, String playerId) { return friendIds.contains(playerId) || playerId.equals(getCurrentPlayerId(client)); }

		public Player getCurrentPlayer(GoogleApiClient client) { return signedIn; }
		public String getCurrentPlayerId(GoogleApiClient client) { return signedIn.getPlayerId(); }
	}

	public static class Achievements {
		private final ArrayList<String> unlocked = new ArrayList<>();

		public void unlock(GoogleApiClient client, String achievementId) {
			if (!unlocked.contains(achievementId)) unlocked.add(achievementId);
		}

		public Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.ACHIEVEMENTS").putStringArrayListExtra("unlocked", new ArrayList<>(unlocked));
		}
	}
}
