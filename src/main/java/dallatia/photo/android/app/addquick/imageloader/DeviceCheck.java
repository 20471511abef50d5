/*
 * Answers whether the running API level has reached Honeycomb or Jelly Bean, by comparing
 * Build.VERSION.SDK_INT.
 */
package dallatia.photo.android.app.addquick.imageloader;

import android.os.Build;

/**
 * Checks of the platform version.
 */
public class DeviceCheck {

	public static boolean hasHoneycomb() {return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;}

	public static boolean hasJellyBean() {return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;}

}
