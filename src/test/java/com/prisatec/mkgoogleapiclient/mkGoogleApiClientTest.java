/*
 * Tests mkGoogleApiClient with the test class itself as listener. Each callback is appended to
 * calls as a string, so assertions compare whole callback sequences. Games.Players is called
 * statically, so @Before signs out to keep one test's player from carrying into the next.
 */
package com.prisatec.mkgoogleapiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class mkGoogleApiClientTest implements mkGoogleApiClient.Listener
{
	private final List<String> calls = new ArrayList<>();
	private final mkGoogleApiClient client = new mkGoogleApiClient();
	private Activity activity;

	public void mkGoogleApiClientAuthenticated(String playerID) { calls.add("auth " + playerID); }
	public void mkGoogleApiClientRankPlayersFinished(boolean isError) { calls.add("finished " + isError); }
	public void mkGoogleApiClientRankPlayer(String leaderboardID, String playerID, String playerDisplayName, long playerRank, long playerScore, boolean friensOnly)
	{
		calls.add(leaderboardID + " " + playerID + " " + playerDisplayName + " " + playerRank + " " + playerScore + " " + friensOnly);
	}

	@Before
	public void start()
	{
		Games.Players.signOut();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void connectingSignsInAndSuspensionReconnects()
	{
		// With nobody signed in, init returns true, opens a resolution screen with request code
		// 9001 and reports nothing yet.
		assertTrue(client.onInit(activity, this, false));
		assertEquals(9001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertTrue(calls.isEmpty());

		Games.Players.signIn("p1", "Ann");
		client.onStart();
		assertEquals(List.of("auth p1"), calls);

		client.onStop();
		// A suspended connection is reconnected, so the same player is reported a second time.
		client.onConnectionSuspended(1);
		assertEquals(List.of("auth p1", "auth p1"), calls);
	}

	private List<String> request(String leaderboardID, boolean currentPlayer, boolean friendsOnly, int toRankPos)
	{
		calls.clear();
		client.leaderboardPlayersRequest(leaderboardID, currentPlayer, friendsOnly, 1, toRankPos);
		return calls;
	}

	@Test
	public void rankRequestsReportPlayersThenFinish()
	{
		Games.Players.signIn("p1", "Ann");
		client.onInit(activity, this, false);
		client.leaderboardSendScore("top", 50);
		Games.Players.signIn("p3", "Cy");
		client.leaderboardSendScore("top", 60);
		// The third argument puts p3 among p2's friends, which is why the friends-only request
		// lists only p2 and p3.
		Games.Players.signIn("p2", "Bob", "p3");
		client.leaderboardSendScore("top", 70);

		// Scores come high to low with ranks 1 to 3, followed by one finished callback;
		// friendsOnly is echoed in each entry.
		assertEquals(List.of("top p2 Bob 1 70 false", "top p3 Cy 2 60 false", "top p1 Ann 3 50 false", "finished false"), request("top", false, false, 10));
		assertEquals(List.of("top p2 Bob 1 70 true", "top p3 Cy 2 60 true", "finished false"), request("top", false, true, 10));
		Games.Players.signIn("p1", "Ann");
		// currentPlayer with toRankPos 0 gives only the signed-in player's entry: global rank 3,
		// but rank 1 among friends, since p1 has none listed.
		assertEquals(List.of("top p1 Ann 3 50 false", "finished false"), request("top", true, false, 0));
		assertEquals(List.of("top p1 Ann 1 50 true", "finished false"), request("top", true, true, 0));
		// An unknown leaderboard gives no players and finished true.
		assertEquals(List.of("finished true"), request("unknown", false, false, 10));
		Games.Players.signIn("p4", "Di");
		// A player without a score yields no entry, only finished false.
		assertEquals(List.of("finished false"), request("top", true, false, 0));
	}

	@Test
	public void leaderboardShowsOnlyWhileConnected()
	{
		client.onInit(activity, this, false);
		Games.Players.signIn("p1", "Ann");
		// Not connected yet: show returns false, and the connection it starts reports auth p1, so
		// the next call succeeds.
		assertFalse(client.leaderboardShow("board"));
		assertEquals(List.of("auth p1"), calls);

		assertTrue(client.leaderboardShow("board"));
		IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(9002, shown.requestCode);
		assertEquals("board", shown.intent.getStringExtra("leaderboardId"));

		// An empty id opens the all-leaderboards screen with a plain start rather than one for a
		// result.
		assertTrue(client.leaderboardShow(""));
		assertEquals("com.google.android.gms.games.ALL_LEADERBOARDS", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void achievementsShowWhatWasUnlockedWhileConnected()
	{
		client.onInit(activity, this, false);
		// An unlock made before the client connects is dropped, so only first reaches the
		// achievements screen.
		client.achievementUnlock("dropped");
		Games.Players.signIn("p1", "Ann");
		client.onStart();
		client.achievementUnlock("first");

		assertTrue(client.achievementsShow());
		IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(9003, shown.requestCode);
		assertEquals(List.of("first"), shown.intent.getStringArrayListExtra("unlocked"));
	}
}
