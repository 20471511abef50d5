/*
 * Checks with Robolectric that the stored consent value decides each ad request: the gallery
 * banner with nothing stored, the crop banner at 10, and the edit screen's banner and interstitial
 * at -10. Each step writes the preference first, then sets up a fresh activity and inspects its
 * ads.
 */
package dallatia.photo.android.app.addquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/** The network extras of the request that the banner got, or null when none was loaded. */
	private static Map<Class<?>, Bundle> banner(Activity a, int id) {
		// Reads private fields by reflection; a banner that never loaded gives null instead of an
		// empty map.
		Object request = ReflectionHelpers.getField(a.findViewById(id), "request");
		return request == null ? null : ReflectionHelpers.<Map<Class<?>, Bundle>>getField(request, "extras");
	}

	@Test
	public void bannersAndInterstitialFollowTheConsent() {
		Context c = RuntimeEnvironment.getApplication();
		String key = c.getString(R.string.set_ad_consent);

		// No consent stored: the non-personalized request.
		assertEquals("1", banner(Robolectric.setupActivity(ImageGridActivity.class), R.id.gall_adView_banner).get(AdMobAdapter.class).getString("npa"));

		// 10: a plain request.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putInt(key, 10).commit();
		// An empty extras map means no npa extra, the plain request. commit stored the value
		// synchronously before this activity was built.
		assertTrue(banner(Robolectric.setupActivity(ACrop.class), R.id.crop_adView_banner).isEmpty());

		// -10: no banner and no interstitial.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putInt(key, -10).commit();
		AEdit edit = Robolectric.setupActivity(AEdit.class);
		assertNull(banner(edit, R.id.edit_adView_banner));
		assertFalse(ReflectionHelpers.<InterstitialAd>getField(edit, "interstitialAd").isLoaded());
	}

}
