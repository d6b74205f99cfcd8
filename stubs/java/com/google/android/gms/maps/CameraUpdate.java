/*
 * Stand-in for the Google Maps Android API, which no package registry here serves: only the
 * classes and members ActivityMapa calls. It renders nothing; it keeps the markers and the camera
 * target, and the map fragment shows a plain placeholder.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;

	CameraUpdate(LatLng target) {
		this.target = target;
	}

}
