/*
 * Base activity that ties a Google Play services location client to the activity lifecycle. The
 * client is built in onCreate only if the Play services check passes, connected in onStart, has
 * its updates removed in onPause and is disconnected in onStop. startLocationUpdates needs the
 * coarse location permission; if the client is not connected yet it sets startPending, and
 * onConnected resumes the request. Granting the permission request with code 1 also starts
 * updates, while location callbacks here only write to the log.
 */
package app.screens;

import android.app.PendingIntent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.WorkSource;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.concurrent.locks.ReentrantLock;

public class LocationActivity extends ThemedActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
	/**
	 * Built once, lazily, by startLocationUpdates and reused for later requests.
	 */
	public LocationRequest locationRequest;
	/**
	 * Stays null when the Play services check fails, which is why the lifecycle methods test it
	 * first.
	 */
	public GoogleApiClient locationClient;
	/**
	 * Set when updates were asked for before the client connected; onConnected clears it by
	 * starting them.
	 */
	public boolean startPending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkPlayServices(false)) return;

		// Build the Play services client for the location API
		this.locationClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
	}

	@Override
	public final void onConnected(Bundle connectionHint) {
		Log.d("DEBUG", "onConnected");
		if (startPending) startLocationUpdates();
	}

	@Override
	public final void onConnectionSuspended(int cause) {
		Log.d("DEBUG", "onConnectionSuspended");
	}

	@Override
	public final void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d("DEBUG", "Location services connection failed with code " + connectionResult.getErrorCode());

		/*
		 * Google Play services can resolve some errors it detects. If the error has a resolution,
		 * start its resolution activity.
		 */
		if (connectionResult.hasResolution()) {
			try {
				if (connectionResult.hasResolution()) {
					PendingIntent pendingIntent = connectionResult.getResolution();
					// Launches the resolution for a result with request code 9000; if sending
					// fails, the trace is printed and the failure is still logged below.
					startIntentSenderForResult(pendingIntent.getIntentSender(), 9000, null, 0, 0, 0);
				}
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}

		Log.d("DEBUG", "onLocationUpdateFailure");
	}

	@Override
	public final void onStart() {
		super.onStart();
		if (locationClient != null && !locationClient.isConnected()) locationClient.connect();
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Updates are removed only while connected, since the client must be connected for the
		// removal call.
		if (locationClient != null && locationClient.isConnected()) {
			Log.d("DEBUG", "stopUpdatingLocation");
			if (locationClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (locationClient != null && locationClient.isConnected()) locationClient.disconnect();
	}

	@Override
	public final void onLocationChanged(Location location) {
		Log.d("DEBUG", "onLocationChanged");
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty result array or a refusal only logs the failure; no update request is
				// made.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startLocationUpdates();
				}
				else {
					Log.d("DEBUG", "onLocationUpdateFailure");
				}
		}
	}

	/**
	 * Needs a client built by onCreate. With no coarse location permission it returns quietly and
	 * leaves startPending unchanged.
	 */
	public final void startLocationUpdates() {
		Log.d("DEBUG", "startUpdatingLocation");
		if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) return;
		// Only once
		if (locationRequest == null) {
			int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
			// Update every 5 seconds, at most once a second
			LocationRequest locationRequest = LocationRequest.create().setPriority(priority).setInterval(5000L).setFastestInterval(1000L);
			this.locationRequest = locationRequest;

		}
		if (locationClient.isConnected()) {
			startPending = false;
			LocationRequest locationRequest = this.locationRequest;
			// Updates are delivered on the looper of the calling thread.
			Looper looper = Looper.myLooper();
			LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this, looper);
		}
		else startPending = true;
	}
}
