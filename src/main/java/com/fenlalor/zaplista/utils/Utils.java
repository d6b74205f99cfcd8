/*
 * Holds a Context for querying the ConnectivityManager, plus static values the screens share.
 * mCurrency is plain mutable static state, so whichever screen writes it last wins.
 */
package com.fenlalor.zaplista.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network check and the values the screens share: the currency code and the extra keys.
 */
public class Utils {

	// currency code of the last list loaded, with a leading space
	public static String mCurrency = "";

	// FragmentSearch and ActivityMapa read the keyword under this key
	public static final String keywordSeach = "keywordSeach";

	// ActivityLocal and FragmentOferta read the place id under this key
	public static final String dealId = "dealId";

	private Context context;

	public Utils(Context context) {
		this.context = context;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null result means there is no active network and is reported as unavailable. A network
		// that exists but is not connected also gives false.
		return info != null && info.isConnected();
	}

}
