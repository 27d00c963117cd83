/*
 * Stand-in for Google Play services' client: connect() answers at once, connected when a player is
 * signed in on the device (Games.Players.signIn), else failed with the sign-in screen as resolution.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

public class GoogleApiClient {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	/** Builds the client in place; scopes and APIs are taken as given. */
	public static class Builder extends GoogleApiClient {
		public Builder(Context context) { this.context = context; }
		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) { this.callbacks = callbacks; return this; }
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { failedListener = listener; return this; }
		public Builder addScope(String scope) { return this; }
		public Builder addApi(String api) { return this; }
		public GoogleApiClient build() { return this; }
	}

	Context context;
	ConnectionCallbacks callbacks;
	OnConnectionFailedListener failedListener;
	private boolean connected = false;

	public void connect() {
		if (connected) return;
		connected = Games.Players.getCurrentPlayer(this) != null;
		if (connected) callbacks.onConnected(null);
		else failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
				PendingIntent.getActivity(context, 0, new Intent(ACTION_SIGN_IN), PendingIntent.FLAG_IMMUTABLE)));
	}

	public void disconnect() { connected = false; }

	public boolean isConnected() { return connected; }

	public boolean isConnecting() { return false; }
}
