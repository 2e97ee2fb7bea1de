/*
 * Stand-in for the ad SDK's banner AdView (ads can't be served here): an empty view of its
 * banner's height that counts the ads it is asked to load.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private String adUnitId;
	private AdSize adSize;
	private int loadCount;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void loadAd(AdRequest request) {
		loadCount++;
	}

	public int getLoadCount() {
		return loadCount;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = adSize == null ? 0
				: Math.round(adSize.getHeight() * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}
}
