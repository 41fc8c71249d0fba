/*
 * Plain mutable coordinate pair, longitude first in the constructor. Node extends it. The
 * no-argument constructor starts at 0,0.
 */
package de.cm.osm.routing.model;

/**
 * A position in degrees; the only state a cached node of pass 2 needs.
 */
public class LatLon {

	// ----------------------------------------------------------------------------------------------------------------------------
	// FIELDS

	private double lon;
	private double lat;

	// ----------------------------------------------------------------------------------------------------------------------------
	// CONSTRUCTORS

	public LatLon() {
	}

	public LatLon(double lon, double lat) {
		this.lon = lon;
		this.lat = lat;
	}

	// ----------------------------------------------------------------------------------------------------------------------------
	// API

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}
}
