/*
 * Stand-in for the Google Maps Android API, which no package registry here serves: only the
 * classes and members ActivityMapa calls. It renders nothing; it keeps the markers and the camera
 * target, and the map fragment shows a plain placeholder.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;

	public Marker(LatLng position, String title) {
		this.position = position;
		this.title = title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

}
