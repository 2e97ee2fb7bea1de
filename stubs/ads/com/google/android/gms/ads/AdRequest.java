/*
 * Stand-in for the ad SDK's AdRequest (ads can't be served here): a request that carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
