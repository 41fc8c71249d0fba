/*
 * Mutable latitude/longitude box used for cropping and tiling. snapToTilesGrid and grow change the
 * box in place, so a caller that needs the old box clones it first.
 */
package de.cm.osm.routing.model;

import de.cm.osm.routing.statics.Utils;

/**
 * A box in degrees from (lon1, lat1) to (lon2, lat2). Its text form is the one of the bound
 * element's box attribute: "minlat,minlon,maxlat,maxlon".
 */
public class BoundingBox {

	// ----------------------------------------------------------------------------------------------------------------------------
	// FIELDS

	private double lon1;
	private double lat1;
	private double lon2;
	private double lat2;

	// ----------------------------------------------------------------------------------------------------------------------------
	// CONSTRUCTORS

	public BoundingBox(String box) {
		// The text order is lat before lon, the reverse of the fields. toString writes the same
		// order, so a box survives a round trip through its text. Any part count other than four
		// throws IllegalArgumentException, and a non-number throws NumberFormatException.
		String[] values = box.split(",");
		if (values.length != 4) {
			throw new IllegalArgumentException("box needs minlat,minlon,maxlat,maxlon: " + box);
		}
		lat1 = Double.parseDouble(values[0]);
		lon1 = Double.parseDouble(values[1]);
		lat2 = Double.parseDouble(values[2]);
		lon2 = Double.parseDouble(values[3]);
	}

	public BoundingBox(double lon1, double lat1, double lon2, double lat2) {
		this.lon1 = lon1;
		this.lat1 = lat1;
		this.lon2 = lon2;
		this.lat2 = lat2;
	}

	// ----------------------------------------------------------------------------------------------------------------------------
	// API

	public double getLat1() {
		return lat1;
	}

	public double getLon1() {
		return lon1;
	}

	public double getLat2() {
		return lat2;
	}

	public double getLon2() {
		return lon2;
	}

	/**
	 * Widens the box in place to whole tiles of x degrees longitude and y degrees latitude.
	 */
	public void snapToTilesGrid(int x, int y) {
		lon1 = Utils.roundDown(lon1, x);
		lat1 = Utils.roundDown(lat1, y);
		// Negating, rounding down and negating again rounds up. With grid 1, lon 9.3 to 10.2
		// becomes 9 to 11, while an upper side already on the grid, such as 48.0, stays.
		lon2 = -Utils.roundDown(-lon2, x);
		lat2 = -Utils.roundDown(-lat2, y);
	}

	@Override
	public BoundingBox clone() {
		return new BoundingBox(lon1, lat1, lon2, lat2);
	}

	/**
	 * Grows every side by amount degrees; with clipToWorld the box stays within the world's
	 * coordinates.
	 */
	public BoundingBox grow(double amount, boolean clipToWorld) {
		lon1 -= amount;
		lat1 -= amount;
		lon2 += amount;
		lat2 += amount;
		if (clipToWorld) {
			lon1 = Math.max(lon1, -180);
			lat1 = Math.max(lat1, -90);
			lon2 = Math.min(lon2, 180);
			lat2 = Math.min(lat2, 90);
		}
		// Returning this allows chaining, as in clone().grow(1, true).
		return this;
	}

	/**
	 * The lower sides belong to the box and the upper ones do not, as with the tiles.
	 */
	public boolean contains(LatLon latLon) {
		// A point exactly on lon2 or lat2 belongs to the neighbouring box, so a point at longitude
		// 180 or latitude 90 lies in no box.
		return latLon.getLon() >= lon1 && latLon.getLon() < lon2 && latLon.getLat() >= lat1 && latLon.getLat() < lat2;
	}

	@Override
	public String toString() {
		return lat1 + "," + lon1 + "," + lat2 + "," + lon2;
	}
}
