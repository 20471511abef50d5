/*
 * Stand-in for the ad service's full-screen ad: loadAd makes it loaded, and show closes it at once
 * and tells the listener, so the app goes on as after a real ad. No network.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private String adUnitId;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {}

	public void setAdUnitId(String id) {adUnitId = id;}

	public void setAdListener(AdListener adListener) {listener = adListener;}

	/**
	 * Loaded at once if an id is set; the SDK loads asynchronously.
	 */
	public void loadAd(AdRequest adRequest) {loaded = adUnitId != null;}

	public boolean isLoaded() {return loaded;}

	public void show() {
		loaded = false;
		if (listener != null) {listener.onAdClosed();}
	}

}
