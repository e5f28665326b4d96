/*
 * Keeps a static reference to the single Application object, runs two native library setups when
 * it is constructed, and creates one location listener lazily on first request. It also answers
 * whether external storage is mounted writable and whether a connected network is active.
 */
package de.dalbeto.android.cisrun;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import de.dalbeto.android.capturing.AudioRecorder;
import de.dalbeto.android.location.CISLocationListener;

public class App extends Application
{
	private static App _cisdroidapp;
	private CISLocationListener _locationListener;

	public static App instance() { return _cisdroidapp; }

	public App() {
		// instance() returns null until this constructor has run; the reference is stored before
		// the library setup calls.
		_cisdroidapp = this;
		JNIWrapper.initLib();
		AudioRecorder.initLib();
	}

	public CISLocationListener getLocationListener()
	{
		// Created on first request with the application context, then the same listener is
		// returned on every later call.
		if ( null == _locationListener ) {
			_locationListener = new CISLocationListener(getApplicationContext());
		}

		return _locationListener;
	}

	public boolean isExternalStorageWriteable()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	public boolean isNetworkAccessible()
	{
		ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no default network, which counts as not
		// accessible here.
		return (networkInfo != null && networkInfo.isConnected());
	}
}
