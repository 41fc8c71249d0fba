/*
 * Carries one way through both passes. Its attributes are set one by one and its nodes added in
 * order. writelnOsmXmlWay prints it as a way element whose attributes P2Processor reads back.
 * clear resets attributes and nodes so one instance can be reused for the next way.
 */
package de.cm.osm.routing.model;

import de.cm.osm.routing.statics.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A routable way: its nodes and the attributes the tag resolver gave it.
 */
public class Way {

	// ----------------------------------------------------------------------------------------------------------------------------
	// FIELDS

	private long id;
	private List<Node> nodeList = new ArrayList<Node>();
	private boolean oneWay;
	private String name;
	private String type;
	private int flags;
	private int speed;
	private int priority;
	private boolean autoZug;

	/**
	 * What the nd elements carry: the ref while only ids are known (pass 1), lat and lon once
	 * they are resolved (pass 2).
	 */
	private boolean writeRef;
	private boolean writeLatLon;

	// ----------------------------------------------------------------------------------------------------------------------------
	// API

	public void clear() {
		id = 0;
		nodeList.clear();
		oneWay = false;
		name = null;
		type = null;
		flags = 0;
		speed = 0;
		priority = 0;
		autoZug = false;
	}

	public void addNode(Node node, boolean writeRef, boolean writeLatLon) {
		// These flags belong to the whole way, not to the node: the last addNode call decides the
		// nd format of all nodes, and clear leaves them as they were.
		this.writeRef = writeRef;
		this.writeLatLon = writeLatLon;
		nodeList.add(node);
	}

	public List<Node> getNodeList() {
		// The live list is returned, so callers see later additions and clear.
		return nodeList;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setOneWay(boolean oneWay) {
		this.oneWay = oneWay;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setAutoZug(boolean autoZug) {
		this.autoZug = autoZug;
	}

	/**
	 * Writes the way element with its attributes and one nd line per node; a missing name is left
	 * out.
	 */
	public void writelnOsmXmlWay(OutputStream os) throws IOException {
		// The type goes through escapeXml, which fails on null, so a way needs a type before it is
		// written. oneway and autozug print as true or false, the form Boolean.parseBoolean reads
		// back.
		StringBuilder sb = new StringBuilder("  <way id=\"").append(id).append("\" type=\"").append(Utils.escapeXml(type)) //
				.append("\" speed=\"").append(speed).append("\" priority=\"").append(priority).append("\" flags=\"").append(flags) //
				.append("\" oneway=\"").append(oneWay).append("\" autozug=\"").append(autoZug).append('"');
		if (null != name) {
			sb.append(" name=\"").append(Utils.escapeXml(name)).append('"');
		}
		sb.append(">\n");

		for (Node node : nodeList) {
			sb.append("    <nd");
			if (writeRef) {
				sb.append(" ref=\"").append(node.getId()).append('"');
			}
			if (writeLatLon) {
				// With both flags set, an nd carries ref, lat and lon together.
				sb.append(" lat=\"").append(node.getLat()).append("\" lon=\"").append(node.getLon()).append('"');
			}
			if (node.isLevelCrossing()) {
				sb.append(" level_crossing=\"yes\"");
			}
			sb.append("/>\n");
		}
		os.write(sb.append("  </way>\n").toString().getBytes(StandardCharsets.UTF_8));
	}
}
