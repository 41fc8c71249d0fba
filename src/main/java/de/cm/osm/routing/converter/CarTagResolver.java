/*
 * Classifies one OSM way for cars from its collected tags. onReset empties the tag map and onTag
 * fills it. onTagsComplete then derives the validity, type, speed, priority, one-way state and
 * flag bits that the getters return. The name is read straight from the tag map, so it stays
 * current until the next onReset.
 */
package de.cm.osm.routing.converter;

import java.util.HashMap;
import java.util.Map;

/**
 * The tag resolver for car routing: roads of the usual highway classes, car ferries and
 * car-carrying trains (AutoZug), unless access for cars is denied.
 */
public class CarTagResolver implements TagResolver {

	// ----------------------------------------------------------------------------------------------------------------------------
	// FIELDS

	public static final int FLAG_TOLL = 1;
	public static final int FLAG_TUNNEL = 2;
	public static final int FLAG_BRIDGE = 4;

	/** Each type cars may use, with its default speed in km/h and its priority (higher is more important). */
	private static final Map<String, int[]> TYPES = Map.ofEntries( //
			Map.entry("motorway", new int[] { 120, 9 }), //
			Map.entry("trunk", new int[] { 100, 8 }), //
			Map.entry("primary", new int[] { 80, 7 }), //
			Map.entry("secondary", new int[] { 70, 6 }), //
			Map.entry("tertiary", new int[] { 60, 5 }), //
			Map.entry("unclassified", new int[] { 50, 4 }), //
			Map.entry("residential", new int[] { 30, 3 }), //
			Map.entry("living_street", new int[] { 7, 2 }), //
			Map.entry("service", new int[] { 20, 1 }), //
			Map.entry("ferry", new int[] { 15, 1 }), //
			Map.entry("shuttle_train", new int[] { 40, 1 }));

	private Map<String, String> tags = new HashMap<String, String>();
	private boolean valid;
	private boolean oneWay;
	private String type;
	private int flags;
	private int speed;
	private int priority;
	private boolean autoZug;

	// ----------------------------------------------------------------------------------------------------------------------------
	// API

	@Override
	public void onReset() {
		tags.clear();
	}

	@Override
	public void onTag(String k, String v) {
		tags.put(k, v);
	}

	@Override
	public void onTagsComplete() {

		String highway = tags.get("highway");
		String route = tags.get("route");
		// the most specific access tag decides
		String car = tags.getOrDefault("motorcar", tags.getOrDefault("motor_vehicle", tags.get("access")));

		// A car train is either route=shuttle_train or any railway tag with cars allowed, and it
		// wins over the ferry and highway checks. A ferry route without explicit car access falls
		// through to the highway tag.
		autoZug = "shuttle_train".equals(route) || (tags.containsKey("railway") && "yes".equals(car));
		if (autoZug) {
			type = "shuttle_train";
		} else if ("ferry".equals(route) && "yes".equals(car)) {
			type = "ferry";
		} else {
			type = highway;
		}

		// link roads take the speed and priority of their class
		int[] defaults = null == type ? null : TYPES.get(type.replace("_link", ""));
		// Only a type listed in TYPES whose car access is neither no nor private is valid. On an
		// invalid way the fields below keep the values of the last valid one, so they are
		// meaningful only after isValid returns true.
		valid = null != defaults && !"no".equals(car) && !"private".equals(car);
		if (!valid) {
			return;
		}

		String maxspeed = tags.get("maxspeed");
		// Only a purely numeric maxspeed counts; "none" or "50 mph" falls back to the default.
		speed = null != maxspeed && maxspeed.matches("\\d+") ? Integer.parseInt(maxspeed) : defaults[0];
		priority = defaults[1];

		String oneway = tags.get("oneway");
		// An explicit yes, true or 1 makes the way one-way, and any other explicit value, such as
		// no or -1, makes it two-way. Only without an oneway tag do roundabouts, motorways and
		// motorway links default to one-way.
		oneWay = "yes".equals(oneway) || "true".equals(oneway) || "1".equals(oneway)
				|| (null == oneway && ("roundabout".equals(tags.get("junction")) || "motorway".equals(type.replace("_link", ""))));

		flags = 0;
		if ("yes".equals(tags.get("toll"))) {
			flags |= FLAG_TOLL;
		}
		if ("yes".equals(tags.get("tunnel"))) {
			flags |= FLAG_TUNNEL;
		}
		if ("yes".equals(tags.get("bridge"))) {
			flags |= FLAG_BRIDGE;
		}
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	@Override
	public boolean isOneWay() {
		return oneWay;
	}

	@Override
	public String getName() {
		return tags.get("name");
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	@Override
	public int getSpeed() {
		return speed;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public boolean isAutoZug() {
		return autoZug;
	}
}
