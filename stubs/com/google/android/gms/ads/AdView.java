/*
 * Stand-in for the ad service's banner view: it holds the space of a banner in the layouts and
 * shows no ad. No network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private AdRequest request;

	public AdView(Context context, AttributeSet attrs) {super(context, attrs);}

	/**
	 * Only stores the request; the SDK's AdView fetches a banner.
	 */
	public void loadAd(AdRequest adRequest) {request = adRequest;}

	public void pause() {}

	public void resume() {}

	public void destroy() {request = null;}

}
