// Stand-in for the Play services client library (not served here): a result handed to its
// callback on the main thread, as the real client does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onResult(result);
			}
		});
	}
}
