package app.screens;

import android.app.PendingIntent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.WorkSource;
import android.util.Log;

import apiclient.Api;
import apiclient.ApiClient;

import clientcommon.Checks;
import clientcommon.ClientConfig;

import clientinternal.ClientImpl;
import clientinternal.ConnectionRelay;
import clientinternal.ListenerBinding;

import collection.CompactMap;

import com.google.android.gms.location.LocationRequest;

import fused.RemoveUpdatesCall;
import fused.RequestUpdatesCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import locationservices.LocationApis;
import locationservices.LocationUpdateListener;

import permissions.PermissionCheck;

import playservices.ConnectionOutcome;

import signin.SignInClientFactory;
import signin.SignInConfig;
import signin.SignInSetup;

import validation.PriorityCheck;

public class LocationActivity extends ThemedActivity implements ApiClient.ConnectionCallbacks, ApiClient.ConnectionFailedListener, LocationUpdateListener {
	public LocationRequest locationRequest;
	public ClientImpl locationClient;
	public boolean startPending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before building the client, so locationClient stays null. onStart, onPause and
		// onStop check for that.
		if (!checkPlayServices(false)) return;

		// Build the Play services client for the location API
		Set requiredScopes = new HashSet<>();
		Set optionalScopes = new HashSet<>();
		CompactMap clientOptions = new CompactMap<>();
		CompactMap apiOptionsMap = new CompactMap<>();
		SignInClientFactory signInFactory = SignInSetup.clientFactory;
		int sessionId = -1;
		ArrayList optionalConnectionCallbacks = new ArrayList<>();
		ArrayList optionalConnectionFailedListeners = new ArrayList<>();
		Looper looper = getMainLooper();
		String clientPackageName = getPackageName();
		String clientClassName = getClass().getName();

		optionalConnectionCallbacks.add(this);
		optionalConnectionFailedListeners.add(this);

		Api apiInfo = LocationApis.locationApi;
		Checks.requireNotNull(apiInfo, "Api must not be null");
		// The location API takes no options. This single entry is what lets the checkState below
		// pass.
		apiOptionsMap.put(apiInfo, null);
		Checks.requireNotNull(apiInfo.builder, "Base client builder must not be null");

		// The list is empty, so neither scope set gains anything.
		List importedImplicitScopes = Collections.emptyList();
		optionalScopes.addAll(importedImplicitScopes);
		requiredScopes.addAll(importedImplicitScopes);

		Checks.checkState("must call addApi() to add at least one API", !apiOptionsMap.isEmpty());

		SignInConfig defaultSignIn = SignInConfig.defaults;
		Api signInApi = SignInSetup.api;
		// The sign-in API is never added here, so the default sign-in config is always used.
		SignInConfig optionsWrapAndDef = apiOptionsMap.containsKey(signInApi) ? (SignInConfig) apiOptionsMap.getOrDefault(signInApi, null) : defaultSignIn;

		ClientConfig clientConfig = new ClientConfig(null, requiredScopes, clientOptions, clientPackageName, clientClassName, optionsWrapAndDef);
		Map map = clientConfig.optionalApis;
		CompactMap apiOptionalFlags = new CompactMap<>();
		CompactMap optionClients = new CompactMap<>();
		ArrayList optionConnectionWrappers = new ArrayList<>();

		Iterator listIterator = apiOptionsMap.keySet().iterator();

		while (listIterator.hasNext()) {
			apiInfo = (Api) listIterator.next();
			Object apiOptions = apiOptionsMap.getOrDefault(apiInfo, null);
			// An API counts as optional only if clientConfig lists it in optionalApis.
			boolean isOptional = map.get(apiInfo) != null;
			apiOptionalFlags.put(apiInfo, isOptional);
			ConnectionRelay connectionWrapper = new ConnectionRelay(apiInfo, isOptional);
			optionConnectionWrappers.add(connectionWrapper);
			Api.ClientBuilder builder = apiInfo.builder;
			Checks.checkNotNull(builder);
			Api.ServiceClient actualOptions = builder.buildClient(this, looper, clientConfig, apiOptions, connectionWrapper, connectionWrapper);
			optionClients.put(apiInfo.key, actualOptions);
		}

		int connectionState = ClientImpl.resolveMode(optionClients.values(), true);
		ClientImpl client = new ClientImpl(this, new ReentrantLock(), looper, clientConfig, signInFactory, apiOptionalFlags,
				optionalConnectionCallbacks, optionalConnectionFailedListeners, optionClients, sessionId, connectionState, optionConnectionWrappers);

		// Registers the client in the shared client set, holding the set's lock while adding.
		Set set = ApiClient.allClients;
		synchronized (set) {
			set.add(client);
		}
		this.locationClient = client;
	}

	@Override
	public final void onConnected(Bundle connectionHint) {
		Log.d("DEBUG", "onConnected");
		// Resumes a start that was asked for while the client was still disconnected.
		if (startPending) startLocationUpdates();
	}

	@Override
	public final void onConnectionSuspended(int cause) {
		Log.d("DEBUG", "onConnectionSuspended");
	}

	@Override
	public final void onConnectionFailed(ConnectionOutcome connectionResult) {
		Log.d("DEBUG", "Location services connection failed with code " + connectionResult.errorCode);

		/*
		 * Google Play services can resolve some errors it detects. If the error has a resolution,
		 * start its resolution activity.
		 */
		if (connectionResult.hasResolution()) {
			try {
				if (connectionResult.hasResolution()) {
					PendingIntent pendingIntent = connectionResult.resolution;
					Checks.checkNotNull(pendingIntent);
					// The result comes back through onActivityResult with request code 9000.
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
		// Connects here; onStop disconnects, so each start/stop pair runs one connection.
		if (locationClient != null && !locationClient.isConnected()) locationClient.connect();
	}

	@Override
	public final void onPause() {
		super.onPause();
		if (locationClient != null && locationClient.isConnected()) {
			Log.d("DEBUG", "stopUpdatingLocation");
			if (locationClient.isConnected()) {
				ClientImpl client = locationClient;
				// Pausing removes updates but keeps the connection until onStop.
				client.execute(new RemoveUpdatesCall(client, this));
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
			// Only request code 1 is handled. A denied or empty result just logs.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startLocationUpdates();
				}
				else {
					Log.d("DEBUG", "onLocationUpdateFailure");
				}
		}
	}

	public final void startLocationUpdates() {
		Log.d("DEBUG", "startUpdatingLocation");
		// Returns silently without the coarse location permission, leaving startPending unchanged.
		if (PermissionCheck.check(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) return;
		// Only once
		if (locationRequest == null) {
			LocationRequest locationRequest = new LocationRequest(102, 3600000L, 600000L, 0L, Long.MAX_VALUE, Long.MAX_VALUE, Integer.MAX_VALUE, 0.0F, true, 3600000L, 0, 0, false, new WorkSource(), null);
			int priority = 102;
			PriorityCheck.checkPriority(priority);
			locationRequest.o = priority;
			if (locationRequest.q == locationRequest.p / 6) locationRequest.q = 833L;

			if (locationRequest.w == locationRequest.p) locationRequest.w = 5000L;
			// Update every 5 seconds, at most once a second
			locationRequest.p = 5000L;
			locationRequest.q = 1000L;
			this.locationRequest = locationRequest;

		}
		// When not connected, the start is deferred and onConnected runs it again.
		if (locationClient.isConnected()) {
			startPending = false;
			ClientImpl client = locationClient;
			LocationRequest locationRequest = this.locationRequest;
			// Updates are delivered on the calling thread's looper, so this must be called from a
			// thread that has one.
			Looper looper = Looper.myLooper();
			Checks.requireNotNull(looper, "invalid null looper");
			String simpleName = LocationUpdateListener.class.getSimpleName();
			ListenerBinding listenerHolder = new ListenerBinding<>(looper, this, simpleName);
			client.execute(new RequestUpdatesCall(client, listenerHolder, locationRequest));
		}
		else startPending = true;
	}
}
