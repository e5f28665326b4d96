/*
 * Static wrappers for API 17 calls: a WebSettings media-gesture flag and Location timing on the
 * elapsed-realtime clock, which counts from boot.
 */
package de.dalbeto.android.utils;

import android.annotation.TargetApi;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.WebSettings;

public class VersionHelper_17 {
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void WebSettings_setMediaPlaybackRequiresUserGesture(WebSettings settings, boolean flag) {
		settings.setMediaPlaybackRequiresUserGesture(flag);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static long getLocationLastFixDeltaSeconds(Location location) {
		// The age in whole seconds, truncated; for example, 2.7e9 ns gives 2.
		return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void setLocationElapsedRealtimeNanos(Location location) {
		// Stamps the fix with the current boot-relative time, so getLocationLastFixDeltaSeconds
		// called right after returns 0.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
	}
}
