package dallatia.photo.android.app.addquick;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/*
 * Helpers for the app flavor and for toasts.
 */
public class FlavorUtils {

	@SuppressLint("NewApi")
	public static String getFlavor(Context c) {

		/*
		 * The flavor is a fixed part of the package name.
		 */
		final String packageName = c.getPackageName();
		// A package name starting "dallatia.photo." yields "photo" (characters 9 to 13). Names
		// shorter than 14 characters throw StringIndexOutOfBoundsException.
		return packageName.substring(9, 14);

	}

	static void showToast(Context c, String message) {

		/*
		 * First Create the toast.
		 */
		final Toast toast = Toast.makeText(c, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);

		/*
		 * Show the toast.
		 */
		toast.show();

	}

	public static boolean isPhotoFlavor(Context c) {
		// Only an exact "photo" at that position counts.
		return (getFlavor(c).equals("photo"));
	}

}
