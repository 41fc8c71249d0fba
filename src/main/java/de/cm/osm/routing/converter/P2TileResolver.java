/*
 * Holds one tile's pass 2 state: the node coordinates cached for it, a Way being assembled and the
 * stream of its tiled ways file. The fields are package-private, so other classes of the converter
 * package fill and read them directly. This class itself only orders tiles and decides where a
 * finished way is written.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.LatLon;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.Utils;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * One tile of pass 2: its cached nodes, the way being resolved against them and the tile's ways
 * file. Tiles sort largest first.
 */
public class P2TileResolver implements Comparable<P2TileResolver> {

	// ----------------------------------------------------------------------------------------------------------------------------
	// FIELDS

	/** Assumed bytes of one node line in a tiled node file, to estimate the node count from the file size. */
	private static final int NODE_LINE_BYTES = 50;

	BoundingBox bbox;
	/** The tile box grown by the buffer, as pass 1 wrote it into the node file. */
	BoundingBox bboxParsed;
	File tiledNodesFile;
	File tiledWaysFile;
	OutputStream tiledWaysOutputStream;
	Map<Long, LatLon> nodes = new HashMap<Long, LatLon>();
	int nodeCounter;
	int estimatedNodeCount;
	Way way = new Way();
	boolean wayNotResolvable;

	// ----------------------------------------------------------------------------------------------------------------------------
	// CONSTRUCTORS

	public P2TileResolver(BoundingBox bbox, File tiledNodesFile, File tiledWaysFile) {
		this.bbox = bbox;
		this.tiledNodesFile = tiledNodesFile;
		this.tiledWaysFile = tiledWaysFile;
		// For example, a node file of 5,000,000 bytes counts as about 100,000 nodes.
		estimatedNodeCount = (int) (tiledNodesFile.length() / NODE_LINE_BYTES);
	}

	// ----------------------------------------------------------------------------------------------------------------------------
	// API

	@Override
	public int compareTo(P2TileResolver o) {
		// The arguments are swapped against the usual order, so a larger estimate sorts first;
		// equal estimates compare as 0.
		return Integer.compare(o.estimatedNodeCount, estimatedNodeCount);
	}

	/**
	 * Frees the cached nodes; a new map, because a cleared one keeps its table.
	 */
	public void clear() {
		nodes = new HashMap<Long, LatLon>();
		// The Way object itself is reused and only emptied.
		way.clear();
	}

	/**
	 * Writes the resolved way into this tile's ways file when one of its nodes lies in the tile,
	 * and once for all tiles into the shared ways stream when it also leaves the tile. A way only
	 * in the buffer is left to its own tile. Returns whether this tile wrote the way.
	 */
	public boolean writeWayToOutputStream(Set<Long> sharedWaysIdSet, OutputStream sharedWaysOutputStream) {

		boolean inside = false;
		boolean outside = false;
		for (Node node : way.getNodeList()) {
			if (bbox.contains(node)) {
				inside = true;
			} else {
				outside = true;
			}
		}
		if (!inside) {
			return false;
		}

		try {
			way.writelnOsmXmlWay(tiledWaysOutputStream);
			// A way with nodes in this tile and in a neighbour is written to both tiles' files.
			// The set add returns false for the second tile, so the shared stream gets the way
			// once. A way without nodes counts as not inside and is written nowhere.
			// tiledWaysOutputStream must be open before this call.
			if (outside && sharedWaysIdSet.add(way.getId())) {
				way.writelnOsmXmlWay(sharedWaysOutputStream);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	@Override
	public String toString() {
		return tiledNodesFile.getName() + " " + bbox + " - " + Utils.DECIMAL_FORMAT.format(nodeCounter) + " nodes";
	}
}
