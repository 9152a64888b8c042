package com.lorvadex.android.trustagent;

/**
 * Define the R.* types we need for the implementation.
 */
public final class R {
	public static final class attr {}
	public static final class xml {}
	public static final class string {}
}
