/*
 * Adds an id and a level crossing mark to a coordinate and prints the node as an OSM XML element.
 */
package de.cm.osm.routing.model;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An OSM node: a position with its id and whether it is a railway level crossing.
 */
public class Node extends LatLon {

	// ----------------------------------------------------------------------------------------------------------------------------
	// FIELDS

	private long id;
	private boolean levelCrossing;

	// ----------------------------------------------------------------------------------------------------------------------------
	// CONSTRUCTORS

	public Node() {
	}

	public Node(double lon, double lat) {
		super(lon, lat);
	}

	public Node(long id, LatLon latLon) {
		// Copies the two coordinates out of the given position, so the new node shares no state
		// with it.
		super(latLon.getLon(), latLon.getLat());
		this.id = id;
	}

	// ----------------------------------------------------------------------------------------------------------------------------
	// API

	public void clear() {
		// Resets every field so one instance can be filled again for the next node.
		id = 0;
		setLon(0);
		setLat(0);
		levelCrossing = false;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isLevelCrossing() {
		return levelCrossing;
	}

	public void setLevelCrossing(boolean levelCrossing) {
		this.levelCrossing = levelCrossing;
	}

	/**
	 * Writes the node as one self-closing node element and a line break.
	 */
	public void writelnOsmXmlElement(OutputStream os) throws IOException {
		// Unlike the way and relation elements, this line has no indentation. Lat is written
		// before lon, and the mark appears only when set, so an unmarked node has just id, lat and
		// lon.
		StringBuilder sb = new StringBuilder("<node id=\"").append(id).append("\" lat=\"").append(getLat()).append("\" lon=\"").append(getLon()).append('"');
		if (levelCrossing) {
			sb.append(" level_crossing=\"yes\"");
		}
		os.write(sb.append("/>\n").toString().getBytes(StandardCharsets.UTF_8));
	}
}
