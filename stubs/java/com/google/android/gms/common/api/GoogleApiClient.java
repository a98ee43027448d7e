package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient (Google Play services is not on this
 * machine). Its only API here is location, which Android's LocationManager serves: connect()
 * succeeds when the device has a location service (onConnected, posted to the main thread) and
 * fails with SERVICE_MISSING otherwise.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private final List<Runnable> onDisconnect = new ArrayList<>();

    GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        this.failedListeners = new ArrayList<>(builder.failedListeners);
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        handler.post(() -> {
            if (connected) return;
            // Success needs only a LocationManager, unlike the library, which connects to Google
            // Play services.
            if (context.getSystemService(Context.LOCATION_SERVICE) instanceof LocationManager) {
                connected = true;
                for (ConnectionCallbacks callbacks : connectionCallbacks) callbacks.onConnected(null);
            } else {
                for (OnConnectionFailedListener listener : failedListeners) listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
            }
        });
    }

    /** Disconnecting also ends the location updates registered through this client. */
    public void disconnect() {
        connected = false;
        for (Runnable r : new ArrayList<>(onDisconnect)) r.run();
        onDisconnect.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    /** For the APIs of this client: work to undo when the client disconnects. */
    public void onDisconnect(Runnable undo) {
        // The library's GoogleApiClient has no such method.
        onDisconnect.add(undo);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api<?>> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NoOptions> api) {
            // The API is recorded only so build() can check that one was added; every client
            // behaves as a location client whatever APIs it holds.
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) throw new IllegalStateException("must call addApi() to add at least one API");
            return new GoogleApiClient(this);
        }
    }
}
