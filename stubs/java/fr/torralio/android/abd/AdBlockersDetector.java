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

	/** What was found: the package of the ad blocker, or null. */
	public static class Info {
		public final String packageName;

		Info(String packageName) {
			this.packageName = packageName;
		}
	}

	private final Context context;

	public AdBlockersDetector(Context context) {
		this.context = context;
	}

	public void detectAdBlockers(final Callback callback) {
		String found = null;
		for (String packageName : AD_BLOCKERS) {
			try {
				context.getPackageManager().getPackageInfo(packageName, 0);
				found = packageName;
				break;
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		final Info info = new Info(found);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(info.packageName != null, info);
			}
		});
	}
}
