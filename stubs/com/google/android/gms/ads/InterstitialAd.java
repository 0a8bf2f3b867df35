/*
 * Stand-in for Google Mobile Ads' InterstitialAd: loadAd marks the ad loaded (nothing is
 * fetched), show() draws nothing, clears it and reports onAdClosed() to the listener.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		// The ad counts as loaded at once and the listener is never told; the real ad loads
		// asynchronously and reports onAdLoaded.
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
		if (adListener != null)
			adListener.onAdClosed();
	}
}
