/*
 * Checks CarTagResolver through its full callback sequence. One instance is reused, so every case
 * also relies on onReset dropping the tags of the previous one.
 */
package de.cm.osm.routing.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The car routing rules: which ways cars may use and with which attributes.
 */
public class CarTagResolverTest {

	private final CarTagResolver resolver = new CarTagResolver();

	/**
	 * Takes alternating keys and values, so the argument count must be even; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private CarTagResolver resolve(String... tags) {
		resolver.onReset();
		for (int i = 0; i < tags.length; i += 2) {
			resolver.onTag(tags[i], tags[i + 1]);
		}
		resolver.onTagsComplete();
		return resolver;
	}

	@Test
	public void carAccess() {
		assertTrue(resolve("highway", "residential").isValid());
		assertFalse(resolve("highway", "footway").isValid());
		assertFalse(resolve("highway", "primary", "access", "private").isValid());
		// motorcar=yes is more specific than access=no and makes the way valid.
		assertTrue(resolve("highway", "primary", "access", "no", "motorcar", "yes").isValid());
		assertFalse(resolve("route", "ferry").isValid());
		assertEquals("ferry", resolve("route", "ferry", "motorcar", "yes").getType());
		assertTrue(resolve("route", "shuttle_train").isAutoZug());
		assertTrue(resolve("railway", "rail", "motorcar", "yes").isAutoZug());
		assertFalse(resolve("highway", "service").isAutoZug());
	}

	@Test
	public void speedPriorityAndName() {
		assertEquals(80, resolve("highway", "motorway_link", "maxspeed", "80").getSpeed());
		// These checks read the resolver left by the previous resolve call: motorway_link takes
		// motorway's priority 9 and a speed of 80 from its maxspeed.
		assertEquals(9, resolver.getPriority());
		assertEquals("motorway_link", resolver.getType());
		// A non-numeric maxspeed falls back to the residential default of 30.
		assertEquals(30, resolve("highway", "residential", "maxspeed", "none", "name", "Weg").getSpeed());
		assertEquals("Weg", resolver.getName());
		assertEquals(3, resolver.getPriority());
	}

	@Test
	public void oneWayAndFlags() {
		assertTrue(resolve("highway", "tertiary", "oneway", "yes").isOneWay());
		assertTrue(resolve("highway", "tertiary", "junction", "roundabout").isOneWay());
		assertTrue(resolve("highway", "motorway_link").isOneWay());
		// An explicit oneway=no overrides the motorway default.
		assertFalse(resolve("highway", "motorway", "oneway", "no").isOneWay());
		assertFalse(resolve("highway", "primary").isOneWay());
		assertEquals(CarTagResolver.FLAG_TOLL | CarTagResolver.FLAG_BRIDGE, resolve("highway", "primary", "toll", "yes", "bridge", "yes").getFlags());
		// Only the value yes sets a flag.
		assertEquals(0, resolve("highway", "primary", "tunnel", "no").getFlags());
	}
}
