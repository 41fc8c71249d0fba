/*
 * Resolves way node references against tiled node files, in rounds bounded by available memory.
 * The constructor lays out a grid of tiles over the tileset box. Each cacheTiles call estimates
 * how many nodes fit in the heap, moves a greedy choice of remaining tiles into the cache and
 * parses their node files into per-tile coordinate maps. For each way, onParseWayNew starts a copy
 * in every cached tile, onParseWayNdRef adds each node to the tiles that know it and drops those
 * that don't, and onParseWayCompleteWrite writes the way from every tile that resolved all its
 * nodes. Call order: cacheTiles, openWayOutputStreams, the way callbacks, then
 * closeWayOutputStreams; hasMoreTiles tells whether another round is needed.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.LatLon;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.statics.FileNames;
import de.cm.osm.routing.statics.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class P2TileCacheResolver extends DefaultHandler {

	// ----------------------------------------------------------------------------------------------------------------------------
	// FIELDS

	private SAXParser saxParser;
	/**
	 * Tiles not yet cached. Each round removes the tiles it caches, and skipped tiles are not put
	 * back.
	 */
	private List<P2TileResolver> remainingTiles;
	private List<P2TileResolver> cachedTiles;
	/**
	 * Cached tiles with fewer nodes than the configured minimum. They never receive ways, but can
	 * still get a ways file holding only header and footer.
	 */
	private List<P2TileResolver> ignoredTiles;
	/**
	 * The tile whose node file is being parsed; startElement stores nodes into it.
	 */
	private P2TileResolver currentTile;

	private Config config;
	/**
	 * When a parsed node id is present here, that same object receives the coordinates and is
	 * cached, so the holder of this map sees them.
	 */
	private Map<Long, Node> viaNodes;
	private OutputStream sharedWaysOutputStream;
	private Set<Long> sharedWaysIdSet;
	private int wayCounter;
	/**
	 * Counts the cached tiles that can still resolve the current way.
	 */
	private int wayResolvableCounter;

	// ----------------------------------------------------------------------------------------------------------------------------
	// CONSTRUCTORS

	public P2TileCacheResolver(Config config, BoundingBox tilesetBb, Map<Long, Node> viaNodes, OutputStream sharedWaysOutputStream) {

		this.viaNodes = viaNodes;
		if (null == this.viaNodes) {
			this.viaNodes = new HashMap<Long, Node>();
		}

		this.config = config;
		this.sharedWaysOutputStream = sharedWaysOutputStream;
		sharedWaysIdSet = new HashSet<Long>();

		remainingTiles = new ArrayList<P2TileResolver>();
		cachedTiles = new ArrayList<P2TileResolver>();
		ignoredTiles = new ArrayList<P2TileResolver>();

		int lat1 = (int) tilesetBb.getLat1();
		int lon1 = (int) tilesetBb.getLon1();
		int lat2 = (int) tilesetBb.getLat2();
		int lon2 = (int) tilesetBb.getLon2();

		// Corners are truncated to int and stepped by the grid size with exclusive upper bounds.
		// Unlike the node file headers, the tile box here is not grown by any buffer.
		for (int lat = lat1; lat < lat2; lat += this.config.getSnapTileGridY()) {
			for (int lon = lon1; lon < lon2; lon += this.config.getSnapTileGridX()) {

				File tiledNodesFile = FileNames.getTiledNodesFile(lon, lat, this.config.getPrefix(), this.config.getDir());
				File tiledWaysFile = FileNames.getTiledWaysFile(lon, lat, this.config.getPrefix(), this.config.getDir());
				BoundingBox bb = new BoundingBox(lon, lat, lon + this.config.getSnapTileGridX(), lat + this.config.getSnapTileGridY());

				remainingTiles.add(new P2TileResolver(bb, tiledNodesFile, tiledWaysFile));
			}
		}

		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setValidating(false);
			// do not resolve external entities of the parsed files
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParser = parserFactory.newSAXParser();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ----------------------------------------------------------------------------------------------------------------------------
	// API

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		// ======================================================================================
		if ("node".equals(qName)) {

			double lon = Double.parseDouble(attributes.getValue("lon"));
			double lat = Double.parseDouble(attributes.getValue("lat"));
			long nodeId = Long.parseLong(attributes.getValue("id"));
			// Only the literal value yes counts as a level crossing.
			boolean isLevelCrossing = "yes".equals(attributes.getValue("level_crossing"));

			// currentTile has to be set before parsing, which cacheTiles does.
			currentTile.nodeCounter++;
			if (currentTile.nodeCounter % 10000 == 0) {
				System.out.print("\rCaching " + currentTile.toString());
			}

			// resolve a node from the viaNodes map
			LatLon viaNode = viaNodes.get(nodeId);
			if (null != viaNode) {
				viaNode.setLat(lat);
				viaNode.setLon(lon);

			} else {

				// level crossings need a full Node, all other nodes are kept as plain LatLon
				if (isLevelCrossing) {

					viaNode = new Node(lon, lat);
					((Node) viaNode).setId(nodeId);

				} else {

					viaNode = new LatLon(lon, lat);
				}
			}

			// An entry from viaNodes is already a Node, so the cast holds on both paths.
			if (isLevelCrossing) {
				((Node) viaNode).setLevelCrossing(true);
			}

			// cache the node
			currentTile.nodes.put(nodeId, viaNode);

			// ======================================================================================
		} else if ("bound".equals(qName)) {

			// remember the bounding box written to the tile in pass 1
			currentTile.bboxParsed = new BoundingBox(attributes.getValue("box"));
		}
	}

	public boolean hasMoreTiles() {
		return remainingTiles.size() > 0;
	}

	public void clear() {
		// Each tile frees its own data. wayCounter restarts here, so getWayCounter counts the ways
		// written since the last cacheTiles.
		wayCounter = 0;
		if (cachedTiles != null) {
			for (P2TileResolver p : cachedTiles) {
				p.clear();
			}
		}
	}

	public void cacheTiles() {

		try {
			clear();
			// Freeing the previous round first and requesting a collection lets the free-memory
			// reading include what was just released.
			System.gc();

			int estNodeMax = estimateCountNodesInRam();
			System.out.println("TILESET Estimated maximum number of nodes in RAM : " + Utils.DECIMAL_FORMAT.format(estNodeMax));
			cacheGreedy(estNodeMax);
			System.out.println("        " + cachedTiles.size() + " tiles to cache, " + remainingTiles.size() + " tiles remaining");

			// parse all tiles and cache nodes
			for (P2TileResolver p : cachedTiles) {

				System.out.print("\rCaching " + p.toString());

				currentTile = p;
				saxParser.reset();

				saxParser.parse(p.tiledNodesFile, this);

				int minNodes = config.getMinNodeCount();
				// Tiles below the minimum are taken out of the cache after the loop, so no way is
				// resolved against them.
				if (p.nodeCounter < minNodes) {
					ignoredTiles.add(p);
					System.out.println("\rSKIPPED " + p.toString() + " - Less than " + minNodes + " nodes.");
				} else {
					System.out.println("\rOK      " + p.toString());
				}
			}
			// Removal happens after the loop, because removing during the for-each would throw
			// ConcurrentModificationException.
			cachedTiles.removeAll(ignoredTiles);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private int estimateCountNodesInRam() {

		long nodeSize = 75L; // bytes

		long memoryAllocated = Runtime.getRuntime().totalMemory();
		long memoryFree = Runtime.getRuntime().freeMemory();
		long memoryUsed = memoryAllocated - memoryFree;
		long memoryMax = Runtime.getRuntime().maxMemory();
		// Headroom is the maximum heap minus what is in use now. With a 1 GiB maximum and 300 MiB
		// allocated, of which 100 MiB are free, 824 MiB remain; at 75 bytes each that is about
		// 11.5 million nodes, before the cache factor is applied.
		long memoryAvailable = memoryMax - memoryUsed;
		long result = memoryAvailable / nodeSize;
		result *= config.getCacheFactor();

		return (int) result;
	}

	private void cacheGreedy(int maxNodesInCache) {

		cachedTiles.clear();
		ignoredTiles.clear();
		Collections.sort(remainingTiles);
		int cacheUsed = 0;

		for (P2TileResolver p : remainingTiles) {

			// The first tile is always taken, even if it alone exceeds the budget, so every round
			// makes progress. Later tiles join while the sum stays strictly below the budget, and
			// a rejected tile does not stop the scan. For example, with a budget of 100 and
			// estimates 60, 50, 30 in sorted order, 60 and 30 are taken and 50 waits for the next
			// round.
			if ((cachedTiles.size() == 0) || ((cacheUsed + p.estimatedNodeCount) < maxNodesInCache)) {

				cacheUsed += p.estimatedNodeCount;
				cachedTiles.add(p);
			}
		}

		// cached tiles are no longer remaining
		remainingTiles.removeAll(cachedTiles);
	}

	public void openWayOutputStreams(boolean includeSkipped) {

		try {
			for (P2TileResolver p : cachedTiles) {

				// Each ways file header carries the unbuffered tile box.
				p.tiledWaysOutputStream = new FileOutputStream(p.tiledWaysFile);
				Utils.writelnXmlHeader(p.tiledWaysOutputStream, p.bbox);
			}

			if (includeSkipped) {

				for (P2TileResolver p : ignoredTiles) {

					p.tiledWaysOutputStream = new FileOutputStream(p.tiledWaysFile);
					Utils.writelnXmlHeader(p.tiledWaysOutputStream, p.bbox);
				}

			} else {

				// When skipped tiles get no file, forgetting them here keeps closeWayOutputStreams
				// from touching streams that were never opened.
				ignoredTiles.clear();
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void closeWayOutputStreams() {

		try {
			for (P2TileResolver p : cachedTiles) {

				Utils.writelnXmlFooter(p.tiledWaysOutputStream);
				p.tiledWaysOutputStream.close();
			}

			for (P2TileResolver p : ignoredTiles) {

				Utils.writelnXmlFooter(p.tiledWaysOutputStream);
				p.tiledWaysOutputStream.close();
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void onParseWayNew(long id, String name, String type, int flags, int maxspeed, int priority, boolean oneWay, boolean autoZug) {

		// Every cached tile starts as a candidate, and onParseWayNdRef counts the candidates down.
		wayResolvableCounter = cachedTiles.size();
		for (P2TileResolver p : cachedTiles) {

			p.wayNotResolvable = false;
			p.way.clear();
			p.way.setId(id);
			p.way.setOneWay(oneWay);
			p.way.setPriority(priority);
			p.way.setSpeed(maxspeed);
			p.way.setFlags(flags);
			p.way.setName(name);
			p.way.setType(type);
			p.way.setAutoZug(autoZug);
		}
	}

	public void onParseWayCompleteWrite() {

		for (P2TileResolver p : cachedTiles) {

			// Only tiles that found every node reference write the way; a true return from the
			// write adds to wayCounter.
			if (!p.wayNotResolvable) {
				if (p.writeWayToOutputStream(sharedWaysIdSet, sharedWaysOutputStream)) {
					wayCounter++;
				}
			}
		}
	}

	public boolean onParseWayNdRef(long nodeId) {

		for (P2TileResolver p : cachedTiles) {

			// A tile already marked is skipped, so each tile lowers the counter at most once per
			// way.
			if (!p.wayNotResolvable) {

				LatLon ref = p.nodes.get(nodeId);

				if (null == ref) {

					p.wayNotResolvable = true;
					wayResolvableCounter--;

				} else {

					Node node;
					// Level crossings were cached as Node and are reused as is. Other entries are
					// plain LatLon and are wrapped into a new Node carrying this id.
					if (ref instanceof Node) {
						node = (Node) ref;
					} else {
						node = new Node(nodeId, ref);
					}

					p.way.addNode(node, false, true);
				}
			}
		}

		// false once no cached tile can resolve the way anymore
		return wayResolvableCounter > 0;
	}

	public int getWayCounter() {
		return wayCounter;
	}

}
