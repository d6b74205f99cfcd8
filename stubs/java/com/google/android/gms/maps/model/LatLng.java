/*
 * Stand-in for the Google Maps Android API, which no package registry here serves: only the
 * classes and members ActivityMapa calls. It renders nothing; it keeps the markers and the camera
 * target, and the map fragment shows a plain placeholder.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	/**
	 * Unlike the real LatLng, the values are neither clamped nor wrapped.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

}
