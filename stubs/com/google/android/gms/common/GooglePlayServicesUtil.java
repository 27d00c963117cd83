/* Stand-in for Google Play services (not served here): the services are present. */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
}
