/*
 * Pins the rounding and box arithmetic that the tiling depends on: rounding down to multiples of a
 * grid step, tile keys, snapping a box outward to the grid, containment that excludes the upper
 * sides, and growing a box with clamping at the edges of the globe.
 */
package de.cm.osm.routing.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cm.osm.routing.statics.Utils;

import org.junit.Test;

/**
 * The box and rounding rules the tiling rests on.
 */
public class BoundingBoxTest {

	@Test
	public void roundsDownToTileOrigins() {
		assertEquals(47, Utils.roundDown(47.99, 1));
		assertEquals(-1, Utils.roundDown(-0.5, 1));
		// Rounding goes toward minus infinity to a multiple of the step, so -2.5 becomes -4 rather
		// than -2, and 3.0 becomes 2.
		assertEquals(-4, Utils.roundDown(-2.5, 2));
		assertEquals(2, Utils.roundDown(3.0, 2));
		assertEquals("W001S34", Utils.getLonLatFileKey(-1, -34));

		BoundingBox box = new BoundingBox("-1.5,-0.5,-0.5,0.5");
		box.snapToTilesGrid(2, 1);
		// Longitude -0.5..0.5 widens to -2..2, which needs a step of 2, while latitude -1.5..-0.5
		// becomes -2..0.
		assertEquals("-2.0,-2.0,0.0,2.0", box.toString());
	}

	@Test
	public void growsAndContains() {
		// The constructor and LatLon take longitude first here, while toString prints latitude
		// first.
		BoundingBox tile = new BoundingBox(8, 47, 9, 48);
		assertTrue(tile.contains(new LatLon(8, 47)));
		// the upper sides belong to the next tile
		assertFalse(tile.contains(new LatLon(9, 47.5)));
		assertFalse(tile.contains(new LatLon(8.5, 48)));

		BoundingBox grown = tile.clone().grow(1, true);
		assertEquals("46.0,7.0,49.0,10.0", grown.toString());
		assertEquals("47.0,8.0,48.0,9.0", tile.toString());
		// At the south pole latitude stops at -90 and longitude at 180, so the box grows only
		// northward and westward.
		assertEquals("-90.0,178.0,-88.0,180.0", new BoundingBox(179, -90, 180, -89).grow(1, true).toString());
	}
}
