/*
 * Stand-in for the ad SDK's AdListener (ads can't be served here): told when an ad is closed.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
