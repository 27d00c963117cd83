package com.prisatec.mkinappbilling;

/**
 * The outcome of a billing operation: the store's response code (0 is success) or
 * IabHelper's own negative code, with a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;
	public IabResult(int aResponse, String aMessage) {
		mResponse = aResponse;
		mMessage = aMessage;
	}
	public boolean isSuccess() {
		return mResponse == IabHelper.RESPONSE_OK;
	}
	public boolean isFailure() {
		return !isSuccess();
	}
	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
