/* Stand-in for Google Mobile Ads' AdListener: only the callback MainActivity overrides. */
package com.google.android.gms.ads;

public class AdListener {
	public void onAdClosed() {
	}
}
