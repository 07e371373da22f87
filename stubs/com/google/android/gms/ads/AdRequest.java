// Stand-in for the Mobile Ads library (not served here; ad services are not rebuilt).
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
