// Stand-in for the ad-blockers detection library (fr.torralio.android.abd): finds an installed
// ad-blocking app through the PackageManager and answers on the main thread.
package fr.torralio.android.abd;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class AdBlockersDetector {

	/** Packages of known ad-blocking apps. */
	private static final String[] AD_BLOCKERS = { "org.adaway", "org.adblockplus.android",
			"com.bigtincan.android.adfree" };

	public interface Callback {
		void onResult(boolean adBlockerFound, Info info);
	}

	/** Details of what was found; the app reads none. */
	public static class Info {
	}

	private final Context context;

	public AdBlockersDetector(Context context) {
		this.context = context;
	}

	public void detectAdBlockers(final Callback callback) {
		boolean found = false;
		for (String packageName : AD_BLOCKERS) {
			try {
				context.getPackageManager().getPackageInfo(packageName, 0);
				found = true;
				break;
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		final boolean adBlockerFound = found;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(adBlockerFound, new Info());
			}
		});
	}
}
