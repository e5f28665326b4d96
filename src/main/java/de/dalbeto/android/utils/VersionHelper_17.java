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
	public static long getLocationLastFixDeltaNanos(Location location) {
		// Dividing by 1e9 turns the age into whole seconds, truncated, despite the method and
		// variable names; for example, 2.7e9 ns gives 2.
		long age_in_nanos = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000;
		return age_in_nanos;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void setLocationElapsedRealtimeNanos(Location location) {
		// Stamps the fix with the current boot-relative time, so the age computed above starts
		// from zero.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
	}
}
