/*
 * Stand-in for Google Play services (not served here): the stand-in's results are ready at once,
 * so the callback is answered as soon as it is set.
 */
package com.google.android.gms.common.api;

public class PendingResult<R>
{
	private final R result;

	public PendingResult(R result)
	{
		this.result = result;
	}

	public void setResultCallback(ResultCallback<R> callback)
	{
		callback.onResult(result);
	}
}
