/* Stand-in for the StartApp ad SDK: no splash and no exit ad are shown. */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {
	public static void disableSplash() {
	}

	public static void onBackPressed(Context context) {
	}
}
