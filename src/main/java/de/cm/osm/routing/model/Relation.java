/*
 * Collects one relation while it is read, keeps members and tags in reading order, and writes it
 * back as an OSM XML relation element.
 */
package de.cm.osm.routing.model;

import de.cm.osm.routing.statics.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An OSM relation with its members and tags, kept as they were read.
 */
public class Relation {

	// ----------------------------------------------------------------------------------------------------------------------------
	// FIELDS

	private long id;
	/** The member elements, already written out in their XML form. */
	private StringBuilder members = new StringBuilder();
	/**
	 * Insertion order is kept; a repeated key replaces the value at the place of its first
	 * occurrence.
	 */
	private Map<String, String> tags = new LinkedHashMap<String, String>();

	// ----------------------------------------------------------------------------------------------------------------------------
	// API

	public void clear() {
		id = 0;
		members.setLength(0);
		tags.clear();
	}

	public void setId(long id) {
		this.id = id;
	}

	public void addMember(String type, String ref, String role) {
		// Each value is escaped as it is appended, so the member lines are ready to write.
		// escapeXml calls String.replace, so a null argument throws NullPointerException.
		members.append("    <member type=\"").append(Utils.escapeXml(type)).append("\" ref=\"").append(Utils.escapeXml(ref)) //
				.append("\" role=\"").append(Utils.escapeXml(role)).append("\"/>\n");
	}

	public void addTag(String k, String v) {
		tags.put(k, v);
	}

	public String getTag(String k) {
		return tags.get(k);
	}

	public void writelnOsmXmlRelation(OutputStream os) throws IOException {
		// Members come before the tags, both indented one level below the relation element.
		StringBuilder sb = new StringBuilder("  <relation id=\"").append(id).append("\">\n").append(members);
		for (Map.Entry<String, String> e : tags.entrySet()) {
			sb.append("    <tag k=\"").append(Utils.escapeXml(e.getKey())).append("\" v=\"").append(Utils.escapeXml(e.getValue())).append("\"/>\n");
		}
		os.write(sb.append("  </relation>\n").toString().getBytes(StandardCharsets.UTF_8));
	}
}
