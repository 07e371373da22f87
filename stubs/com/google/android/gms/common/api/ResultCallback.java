// Stand-in for the Play services client library (not served here).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
	void onResult(R result);
}
