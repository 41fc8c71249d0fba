/*
 * Builds every output file name from the output directory and the prefix, keyed either by the run
 * number pid or by a tile's origin.
 */
package de.cm.osm.routing.statics;

import java.io.File;

/**
 * The names of all files the converter writes, in one place.
 */
public class FileNames {

	// ----------------------------------------------------------------------------------------------------------------------------
	// API

	/** Pass 1: the filtered ways with their nd refs. */
	public static File getWaysFile(String dir, String prefix, int pid) {
		// With prefix osm and pid 0 this is osm_ways_0.osm, which cannot clash with a tiled ways
		// file such as osm_ways_E009N47.osm.
		return new File(dir, prefix + "_ways_" + pid + ".osm");
	}

	/** Pass 1: the relevant relations. */
	public static File getRelationsFile(String dir, String prefix, int pid) {
		return new File(dir, prefix + "_relations_" + pid + ".osm");
	}

	/** Pass 2: each way that leaves the tile it lies in, once. */
	public static File getSharedWaysFile(String dir, String prefix, int pid) {
		return new File(dir, prefix + "_sharedways_" + pid + ".osm");
	}

	/** Pass 1: the nodes of one tile and its buffer. */
	public static File getTiledNodesFile(int lon, int lat, String prefix, String dir) {
		// Here the tile origin comes first and the directory last, the reverse of the pid-based
		// methods.
		return new File(dir, prefix + "_nodes_" + Utils.getLonLatFileKey(lon, lat) + ".osm");
	}

	/** Pass 2: the ways of one tile with the coordinates of their nodes. */
	public static File getTiledWaysFile(int lon, int lat, String prefix, String dir) {
		return new File(dir, prefix + "_ways_" + Utils.getLonLatFileKey(lon, lat) + ".osm");
	}
}
