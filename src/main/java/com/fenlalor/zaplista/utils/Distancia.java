/*
 * Haversine distance on a sphere of radius 6371 km, converted to statute miles unless the unit is
 * "K".
 */
package com.fenlalor.zaplista.utils;

/**
 * Great-circle distance between two points given in degrees.
 */
public class Distancia {

	private static final double RAIO_TERRA_KM = 6371.0;

	/**
	 * @param unidade "K" for kilometres; anything else gives statute miles
	 */
	public static double calculateDistance(double lat1, double lon1,
			double lat2, double lon2, String unidade) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Example: two points one degree of latitude apart on the same meridian give a ≈ 7.6e-5,
		// which is about 111.2 km, or 69.1 miles.
		double km = 2 * RAIO_TERRA_KM * Math.asin(Math.sqrt(a));
		return "K".equals(unidade) ? km : km / 1.609344;
	}

}
