/*
 * Stand-in for the ad SDK's InterstitialAd (ads can't be served here): it counts as loaded once
 * loadAd is called, and show() shows nothing and tells its listener that the ad was closed.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private AdListener adListener;
	private boolean loaded;
	private int loadCount;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		loadCount++;
	}

	public int getLoadCount() {
		return loadCount;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
		if (adListener != null) {
			adListener.onAdClosed();
		}
	}
}
