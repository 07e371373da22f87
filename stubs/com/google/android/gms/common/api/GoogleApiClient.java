// Stand-in for the Play services client library (not served here). Sign-in services are not
// rebuilt: connect() signs a local stand-in player in and reports onConnected on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(android.os.Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		public Builder(Context context) {
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}

	private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connecting, connected;

	public void registerConnectionCallbacks(ConnectionCallbacks callback) {
		callbacks.add(callback);
	}

	/** The stand-in player's sign-in does not fail, so no failure is ever reported. */
	public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
	}

	public void connect() {
		if (connecting || connected) {
			return;
		}
		connecting = true;
		handler.post(new Runnable() {
			public void run() {
				if (!connecting) {
					return;
				}
				connecting = false;
				connected = true;
				for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks)) {
					c.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}
}
