/* Stand-in for Google Play services (not served here): the sign-in scope, as a string. */
package com.google.android.gms.plus;

public class Plus {
	public static final String SCOPE_PLUS_LOGIN = "plus.login";
}
