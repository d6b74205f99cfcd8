/*
 * Stand-in for the Google Maps Android API, which no package registry here serves: only the
 * classes and members ActivityMapa calls. It renders nothing; it keeps the markers and the camera
 * target, and the map fragment shows a plain placeholder.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng position;
	private String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

}
