/*
 * Reads the stored ad consent from the default preferences; with nothing stored it returns 0,
 * which falls under the non-personalized case.
 */
package dallatia.photo.android.app.addquick;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's ad consent, as the banner and interstitial loaders read it: -10 no ad, 10 a plain
 * request, any other value a non-personalized one.
 */
public class AdConfig {

	public static int getAdConsentStatus(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.set_ad_consent), 0);
	}

}
