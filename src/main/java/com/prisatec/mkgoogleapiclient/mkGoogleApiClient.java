/*
 * Wraps a Google Play Games client for one activity and reports results to a Listener. onInit
 * checks that Play Services is available, builds a client with the Plus login and Games scopes and
 * starts connecting. onConnected then passes the current player id to the listener. The show
 * methods open the leaderboard or achievement screens only when connected; otherwise they start a
 * connection and return false. Score submission and unlocking are skipped when not connected.
 * leaderboardPlayersRequest loads scores asynchronously and calls mkGoogleApiClientRankPlayer for
 * each entry, followed by one mkGoogleApiClientRankPlayersFinished.
 */
package com.prisatec.mkgoogleapiclient;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.plus.Plus;

public class mkGoogleApiClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private static String LOG_TAG = "mkGoogleApiClient";
	private static int REQUEST_CODE_SIGN_IN=9001;//ma byc unikalny w apce
	/**
	 * Passed to startActivityForResult so the host activity can tell these screens' results apart;
	 * the three codes differ from one another.
	 */
	private static int REQUEST_CODE_LEADERBOARD=9002;
	private static int REQUEST_CODE_ACHIEVEMENTS=9003;
	
	private boolean bDebug = false;
	
	/**
	 * Set by onInit and used to check Play Services, build the client, and launch the Games
	 * screens and the sign-in resolution.
	 */
	private Activity pActivity = null;
	
	/**
	 * Stays null when Play Services is unavailable, which turns every public method into a no-op
	 * or a false result.
	 */
	private GoogleApiClient mGoogleApiClient = null;
	
	/**
	 * Copied by the latest leaderboardPlayersRequest and read by the result callbacks when they
	 * run, so a newer request replaces the values reported for an older one still pending; only
	 * the current-player path reads the id.
	 */
	private String leaderboardIdRequested="";
	private boolean leaderboardFriendsRequested=false;
	
	private Listener myListener = null;
	
	public void mkLog(String aTag, String aLog)
	{
		if (bDebug) Log.w(aTag, aLog);
	}

	/**
	 * For each request that is actually sent, RankPlayer fires zero or more times and
	 * RankPlayersFinished fires once, with true meaning failure.
	 */
	public interface Listener
	{
		public void mkGoogleApiClientAuthenticated(String playerID);
		public void mkGoogleApiClientRankPlayer(String leaderboardID, String playerID, String playerDisplayName, long playerRank, long playerScore, boolean friensOnly);
		public void mkGoogleApiClientRankPlayersFinished(boolean isError);
	}
	
	public boolean onInit(Activity activity, Listener listener, boolean isDebug)
	{
		mkLog(LOG_TAG,"onInit("+isDebug+")");
		bDebug = isDebug;
		
		pActivity = activity;
		myListener = listener;
		
		// Any result other than SUCCESS leaves mGoogleApiClient null and makes onInit return
		// false.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(pActivity);

		if (resultCode != ConnectionResult.SUCCESS)
		{
			mkLog(LOG_TAG,"isGooglePlayServicesAvailable == false");
		}
		else
		{
			mGoogleApiClient = new GoogleApiClient.Builder(pActivity)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addScope(Plus.SCOPE_PLUS_LOGIN)
					.addApi(Games.API).addScope(Games.SCOPE_GAMES)
					.build();
					
			if (mGoogleApiClient != null)
			{
				// connect is asynchronous, and its outcome arrives in onConnected or
				// onConnectionFailed.
				if (!mGoogleApiClient.isConnecting()) mGoogleApiClient.connect();
			}
		}
		
		return (resultCode == ConnectionResult.SUCCESS);
	}
	
	public void onStart()
	{
		if (mGoogleApiClient != null) mGoogleApiClient.connect();
	}

	public void onStop()
	{
		if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
	}

	public boolean leaderboardShow(String leaderboardID)
	{
		mkLog(LOG_TAG,"leaderboardShow " + leaderboardID);
		
		if (mGoogleApiClient != null)
		{
			if (mGoogleApiClient.isConnected())
			{
				// An empty id opens the list of all leaderboards instead of a single board.
				if (leaderboardID.length()>0)
					pActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderboardID), REQUEST_CODE_LEADERBOARD);
				else pActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), REQUEST_CODE_LEADERBOARD);
				return true; 
			}
			else
			{
				// When not connected, a connection is started unless one is already pending, and
				// the caller gets false so it can retry later.
				if (!mGoogleApiClient.isConnecting()) mGoogleApiClient.connect();
			}
		}
		return false;
	}
	
	public void leaderboardSendScore(String leaderboardID, long score)
	{
		mkLog(LOG_TAG,"leaderboardSendScore " + leaderboardID +", " + score);

		if ((mGoogleApiClient != null)&&(mGoogleApiClient.isConnected()))
		{
			Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardID, score);
		}
	}

	public void leaderboardPlayersRequest(String leaderboardID, boolean currentPlayer, boolean friendsOnly, int fromRankPos, int toRankPos)
	{
		mkLog(LOG_TAG,"leaderboardPlayersRequest " + leaderboardID);
		
		leaderboardIdRequested=leaderboardID;
		leaderboardFriendsRequested=friendsOnly;
		
		// Nothing is sent and the listener hears nothing when the client is missing or not
		// connected.
		if ((mGoogleApiClient != null)&&(mGoogleApiClient.isConnected()))
		{
		
		if (currentPlayer)
		{
			// Loads only the signed-in player's entry; friendsOnly picks the collection argument,
			// and the reported id comes from leaderboardIdRequested.
			Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGoogleApiClient, leaderboardID, 2, friendsOnly ? 1 : 0).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>()
				{
					public void onResult(Leaderboards.LoadPlayerScoreResult scoreResult)
					{
						boolean success = scoreResult.getStatus().isSuccess();						
						mkLog(LOG_TAG,"leaderboardPlayersRequest::onResult = "+success);
						
						LeaderboardScore localScore = scoreResult.getScore();
						
						// A successful load where the player has no score skips RankPlayer but
						// still reports finished with false, meaning no error.
						if (success)
						{
							if (localScore!=null)
							{
								mkLog(LOG_TAG,"leaderboardPlayersRequest::currentPlayer, id=" +localScore.getScoreHolder().getPlayerId()+", name="+localScore.getScoreHolderDisplayName()+", rank="+localScore.getRank()+", score="+localScore.getRawScore()+", friends="+leaderboardFriendsRequested);
								if (myListener != null) myListener.mkGoogleApiClientRankPlayer(leaderboardIdRequested, localScore.getScoreHolder().getPlayerId(), localScore.getScoreHolderDisplayName(), localScore.getRank(), localScore.getRawScore(), leaderboardFriendsRequested);		
							}
						}
						
						if (myListener != null) myListener.mkGoogleApiClientRankPlayersFinished(!success);
					}
				});
		}
		else
		{
			// friendsOnly loads scores centred on the player and otherwise loads the top scores;
			// in both cases toRankPos is passed as the result limit.
			if (friendsOnly)
					Games.Leaderboards.loadPlayerCenteredScores(mGoogleApiClient, leaderboardID, 2, 1, toRankPos, true).setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>()
					{
						public void onResult(Leaderboards.LoadScoresResult loadScoresResult)
						{
							boolean success = loadScoresResult.getStatus().isSuccess();
							
							mkLog(LOG_TAG,"leaderboardPlayersRequest::onResult = "+success);
							
							// wpisze wyniki graczy
							if (success)
							{
								for (int i=0;i<loadScoresResult.getScores().getCount();i++)
								{
									LeaderboardScore localScore=loadScoresResult.getScores().get(i);
									mkLog(LOG_TAG,"leaderboardPlayersRequest::getScores("+i+"), id=" +localScore.getScoreHolder().getPlayerId()+", name="+localScore.getScoreHolderDisplayName()+", rank="+localScore.getRank()+", score="+localScore.getRawScore()+", friends="+leaderboardFriendsRequested);
									
									// Each entry reports the board id taken from the result rather
									// than from the field.
									if (myListener != null) myListener.mkGoogleApiClientRankPlayer(loadScoresResult.getLeaderboard().getLeaderboardId(), localScore.getScoreHolder().getPlayerId(), localScore.getScoreHolderDisplayName(), localScore.getRank(), localScore.getRawScore(), leaderboardFriendsRequested);		
								}
							}
							
							if (myListener != null) myListener.mkGoogleApiClientRankPlayersFinished(!success);
							// The buffer is released only after the loop and the listener calls,
							// because entries cannot be read once it is released.
							loadScoresResult.release();
						}
					});
			else Games.Leaderboards.loadTopScores(mGoogleApiClient, leaderboardID, 2, 0, toRankPos, true).setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>()
				{
					public void onResult(Leaderboards.LoadScoresResult loadScoresResult)
					{
						boolean success = loadScoresResult.getStatus().isSuccess();
						
						mkLog(LOG_TAG,"leaderboardPlayersRequest::onResult = "+success);
						
						// wpisze wyniki graczy
						if (success)
						{
							for (int i=0;i<loadScoresResult.getScores().getCount();i++)
							{
								LeaderboardScore localScore=loadScoresResult.getScores().get(i);
								mkLog(LOG_TAG,"leaderboardPlayersRequest::getScores("+i+"), id=" +localScore.getScoreHolder().getPlayerId()+", name="+localScore.getScoreHolderDisplayName()+", rank="+localScore.getRank()+", score="+localScore.getRawScore()+", friends="+leaderboardFriendsRequested);
								
								if (myListener != null) myListener.mkGoogleApiClientRankPlayer(loadScoresResult.getLeaderboard().getLeaderboardId(), localScore.getScoreHolder().getPlayerId(), localScore.getScoreHolderDisplayName(), localScore.getRank(), localScore.getRawScore(),leaderboardFriendsRequested);		
							}
						}
						
						if (myListener != null) myListener.mkGoogleApiClientRankPlayersFinished(!success);
						loadScoresResult.release();
					}
				});
		}
		
		
		}
	}
	
	public boolean achievementsShow()
	{
		boolean result = false;
		mkLog(LOG_TAG,"achievementsShow");
		
		if (mGoogleApiClient != null)
		{
			if (mGoogleApiClient.isConnected())
			{
				pActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_CODE_ACHIEVEMENTS);
				result = true;
			}
			else
			{
				if (!mGoogleApiClient.isConnecting()) mGoogleApiClient.connect();
			}
		}
		return result;
	}
	
	public void achievementUnlock(String achievementID)
	{
		mkLog(LOG_TAG,"achievementUnlock " + achievementID);
		
		if ((mGoogleApiClient != null)&&(mGoogleApiClient.isConnected()))
		{
			Games.Achievements.unlock(mGoogleApiClient, achievementID);	
		}
	}
	
	@Override
	public void onConnected(Bundle bundle)
	{
		mkLog(LOG_TAG,"onConnected");
		
		// The listener receives the player id after every successful connect, including
		// reconnections.
		if ((mGoogleApiClient != null)&&(myListener != null)) myListener.mkGoogleApiClientAuthenticated(Games.Players.getCurrentPlayerId(mGoogleApiClient));
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		mkLog(LOG_TAG,"onConnectionSuspended");
		
		// Reconnects straight after a suspension, without waiting.
		if (mGoogleApiClient != null) mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		mkLog(LOG_TAG,"onConnectionFailed "+connectionResult.toString());

		// Only SIGN_IN_REQUIRED is acted on, by launching the sign-in resolution with
		// REQUEST_CODE_SIGN_IN; other error codes are only logged, and only in debug mode.
		switch (connectionResult.getErrorCode())
		{
			case ConnectionResult.SIGN_IN_REQUIRED:
			{
				try
				{
					connectionResult.startResolutionForResult(pActivity, REQUEST_CODE_SIGN_IN);
				}
				catch (IntentSender.SendIntentException sie)
				{
					sie.printStackTrace();
				}
				break;
			}	
		}
	}
}
