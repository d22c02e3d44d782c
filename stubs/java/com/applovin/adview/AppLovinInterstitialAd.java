// Stand-in for the AppLovin interstitial ad: showing only logs, nothing appears.
package com.applovin.adview;

import android.app.Activity;
import android.util.Log;

public class AppLovinInterstitialAd {
	public static void show(Activity activity) {
		Log.i("AppLovinInterstitialAd", "show on " + activity.getClass().getSimpleName() + " (nothing shown)");
	}
}
