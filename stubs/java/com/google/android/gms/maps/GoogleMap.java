/*
 * Stand-in for the Google Maps Android API, which no package registry here serves: only the
 * classes and members ActivityMapa calls. It renders nothing; it keeps the markers and the camera
 * target, and the map fragment shows a plain placeholder.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng cameraTarget;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition(), options.getTitle());
		markers.add(marker);
		return marker;
	}

	/**
	 * Keeps only the target, with no zoom or redraw, unlike the real map.
	 */
	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
	}

	/** Not in the real API: what a renderer would draw, for the app's tests. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** Not in the real API: where a renderer would centre the map. */
	public LatLng getCameraTarget() {
		return cameraTarget;
	}

}
