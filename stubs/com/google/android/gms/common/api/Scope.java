// Stand-in for the Play services client library (not served here): an access scope a client asks for.
package com.google.android.gms.common.api;

public final class Scope {
	public final String uri;

	public Scope(String uri) {
		this.uri = uri;
	}
}
