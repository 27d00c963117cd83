/*
 * Stand-in for Google Play services' client (not served here; Google's sign-in is not rebuilt):
 * connect() answers at once, connected when a player is signed in on the device
 * (Games.Players.signIn), else failed with SIGN_IN_REQUIRED and the sign-in screen as resolution.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

public class GoogleApiClient
{
	public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final GoogleApiClient client;

		public Builder(Context context)
		{
			client = new GoogleApiClient(context);
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			client.callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			client.failedListener = listener;
			return this;
		}

		public Builder addScope(String scope)
		{
			return this;
		}

		public Builder addApi(String api)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return client;
		}
	}

	private final Context context;
	private ConnectionCallbacks callbacks;
	private OnConnectionFailedListener failedListener;
	private boolean connected = false;

	private GoogleApiClient(Context context)
	{
		this.context = context;
	}

	public void connect()
	{
		if (connected) return;
		if (Games.Players.getCurrentPlayer(this) != null)
		{
			connected = true;
			callbacks.onConnected(null);
		}
		else
		{
			PendingIntent signIn = PendingIntent.getActivity(context, 0, new Intent(ACTION_SIGN_IN), PendingIntent.FLAG_IMMUTABLE);
			failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
		}
	}

	public void disconnect()
	{
		connected = false;
	}

	public boolean isConnected()
	{
		return connected;
	}

	// connect() answers before it returns
	public boolean isConnecting()
	{
		return false;
	}
}
