/*
 * Static helpers shared by both passes: they frame the written OSM documents, format counts, turn
 * tile origins into keys and escape attribute text.
 */
package de.cm.osm.routing.statics;

import de.cm.osm.routing.model.BoundingBox;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

/**
 * Shared helpers: number format, the frame of the written osm files and the keys of the tiles.
 */
public class Utils {

	// ----------------------------------------------------------------------------------------------------------------------------
	// FIELDS

	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,##0");

	// ----------------------------------------------------------------------------------------------------------------------------
	// API

	/**
	 * Starts an osm document whose first child is the bound element with the given box.
	 */
	public static void writelnXmlHeader(OutputStream os, BoundingBox bb) throws IOException {
		String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\">\n  <bound box=\"" + bb + "\"/>\n";
		os.write(header.getBytes(StandardCharsets.UTF_8));
	}

	public static void writelnXmlFooter(OutputStream os) throws IOException {
		os.write("</osm>\n".getBytes(StandardCharsets.UTF_8));
	}

	/** The tile origin as part of a file name, e.g. "E009N47" or "W001S34". */
	public static String getLonLatFileKey(int lon, int lat) {
		// Longitude is padded to three digits and latitude to two, so keys of one prefix have the
		// same length.
		return String.format("%s%03d%s%02d", lon < 0 ? "W" : "E", Math.abs(lon), lat < 0 ? "S" : "N", Math.abs(lat));
	}

	/** The tile origin as a map key, e.g. "9,47". */
	public static String getLonLatMapKey(int lon, int lat) {
		return lon + "," + lat;
	}

	/**
	 * The tile origin of a coordinate: the next multiple of grid below it, also for negative
	 * values.
	 */
	public static int roundDown(double value, int grid) {
		// Math.floor before the cast keeps negative values right: -0.5 with grid 1 gives -1, where
		// a plain cast would give 0. 9.7 with grid 2 gives floor(4.85) * 2 = 8.
		return (int) Math.floor(value / grid) * grid;
	}

	public static String escapeXml(String s) {
		// The ampersand is replaced first, so the entities added by the later replacements are not
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
