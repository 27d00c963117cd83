/* Stand-in for Google Play services (not served here): results are ready at once, so the callback is answered when set. */
package com.google.android.gms.common.api;

public class PendingResult<R> {
	private final R result;

	public PendingResult(R result) { this.result = result; }

	public void setResultCallback(ResultCallback<R> callback) { callback.onResult(result); }
}
