/*
 * Contract for a routing profile applied per way; Config creates the implementation by reflection,
 * so it needs an accessible no-argument constructor.
 */
package de.cm.osm.routing.converter;

/**
 * Decides from a way's tags whether it is routable and with which attributes. Pass 1 calls onReset
 * at each way, onTag for each of its tags and onTagsComplete before it reads the result.
 */
public interface TagResolver {

	void onReset();

	void onTag(String k, String v);

	void onTagsComplete();

	boolean isValid();

	boolean isOneWay();

	String getName();

	String getType();

	int getFlags();

	int getSpeed();

	int getPriority();

	boolean isAutoZug();
}
