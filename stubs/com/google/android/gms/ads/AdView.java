// Stand-in for the Mobile Ads library (not served here; ad services are not rebuilt): a plain
// banner view that keeps the last request it was asked to load and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdRequest request;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
		request = adRequest;
	}

	public AdRequest getAdRequest() {
		return request;
	}
}
