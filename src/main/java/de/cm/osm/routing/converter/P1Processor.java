/*
 * Streams one OSM XML file through SAX in a single pass and splits it into several output files.
 * Each node goes into every tiled node file whose buffered tile covers it, ways are filtered
 * through the tag resolver into one ways file, and relations the config accepts go into one
 * relations file. The bound or bounds element opens all output files and sets the buffered world
 * box, so it has to arrive before the first node, way or relation; endElement depends on both. The
 * isNode, isWay and isRelation flags record which element is open, so nested nd, tag and member
 * elements reach the right current object. The closing osm element writes the footers and closes
 * every file.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Relation;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.FileNames;
import de.cm.osm.routing.statics.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class P1Processor extends DefaultHandler {

	// ----------------------------------------------------------------------------------------------------------------------------
	// FIELDS

	private SAXParser saxParser;

	/**
	 * Each flag is set by its opening element and cleared by its closing one. startElement tests
	 * the flags before element names, so a tag belongs to whichever element is open.
	 */
	private boolean isWay = false;
	private boolean isNode = false;
	private boolean isRelation = false;

	/**
	 * These objects are reused for every element of their kind and cleared at each opening
	 * element, so only one way, node or relation is held at a time.
	 */
	private Relation currentRelation = new Relation();
	private Way currentWay = new Way();
	private Node currentNode = new Node();

	/**
	 * Null when no crop is configured; the bounds element then fills it with a copy of the snapped
	 * parsed box.
	 */
	private BoundingBox bbCrop;
	/**
	 * The crop grown by the sort buffer; nodes outside it are written to no file.
	 */
	private BoundingBox bbWorldWithBuffer;
	private BoundingBox parsedBoundingBox;
	/**
	 * Buffered tile boxes keyed by Utils.getLonLatFileKey, filled while the tile files are
	 * created.
	 */
	private Map<String, BoundingBox> bbTilesMap;
	/**
	 * One open node file per tile, keyed by Utils.getLonLatMapKey of the tile's lower-left integer
	 * corner. When endElement finds no entry for a key, the node is not written to that tile.
	 */
	private Map<String, OutputStream> nodesOutputStreamMap;
	private OutputStream waysOutputStream;
	private OutputStream relationsOutputStream;

	private int nodeCounter;
	private int wayCounter;
	/**
	 * Counts ways with fewer than two nd references, which are dropped; the count is reported when
	 * the first relation starts.
	 */
	private int onlyOneNodeWayCounter;
	private int relationCounter;

	private Config config;
	private File osmFile;
	private TagResolver tagResolver;

	// ----------------------------------------------------------------------------------------------------------------------------
	// CONSTRUCTORS

	public P1Processor(Config config) {

		this.config = config;
		bbCrop = config.getCrop();
		// Only the first configured file is parsed.
		osmFile = config.getFiles().get(0);
		tagResolver = config.getTagResolverClass();

		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setValidating(false);
			// do not resolve external entities of the parsed file
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			saxParser = parserFactory.newSAXParser();
			bbTilesMap = new HashMap<String, BoundingBox>();
			nodesOutputStreamMap = new HashMap<String, OutputStream>();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ----------------------------------------------------------------------------------------------------------------------------
	// API

	public void reset() {
		// The output streams, the world box and the parsed box are not cleared here; the next
		// bounds element replaces them.
		saxParser.reset();
		bbTilesMap.clear();
		nodesOutputStreamMap.clear();
		// the next run starts again from the configured crop, with no element open and no count
		bbCrop = config.getCrop();
		isWay = isNode = isRelation = false;
		nodeCounter = wayCounter = onlyOneNodeWayCounter = relationCounter = 0;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		// ======================================================================================
		if (isWay) {

			// Inside a way only nd and tag children matter. An nd contributes just its node id, as
			// a Node without coordinates.
			if ("nd".equals(qName)) {

				long ref = Long.parseLong(attributes.getValue("ref"));
				Node node = new Node();
				node.setId(ref);
				currentWay.addNode(node, true, false);

			} else if ("tag".equals(qName)) {

				String k = attributes.getValue("k");
				String v = attributes.getValue("v");
				// Tags go straight to the resolver, which was reset when the way opened and is
				// queried in endElement.
				tagResolver.onTag(k, v);
			}

			// ======================================================================================
		} else if ("way".equals(qName)) {

			// The first way marks the end of the node section, so the node total is printed here;
			// this relies on nodes preceding ways in the file.
			if (wayCounter == 0) {

				System.out.println("\r" + Utils.DECIMAL_FORMAT.format(nodeCounter) + " nodes processed." //
						+ "\nnow filtering ways from " + osmFile.getName() + " into "
						+ FileNames.getWaysFile(config.getDir(), config.getPrefix(), config.getPid()).getName());
			}

			isWay = true;
			currentWay.clear();

			// Drops the previous way's tags, so onTag, onTagsComplete and the getters see only
			// this way's tags.
			tagResolver.onReset();

			long id = Long.parseLong(attributes.getValue("id"));
			currentWay.setId(id);

			wayCounter++;
			// Progress is printed every 1000 ways after a carriage return, so each update
			// overwrites the previous one on the console.
			if (wayCounter % 1000 == 0) {
				System.out.print("\rProcessing way " + Utils.DECIMAL_FORMAT.format(wayCounter));
			}

			// ======================================================================================
		} else if (isNode) {

			if ("tag".equals(qName)) {

				String k = attributes.getValue("k");
				String v = attributes.getValue("v");

				// Of a node's tags only railway=level_crossing is kept; every other tag is
				// ignored.
				if ("railway".equals(k)) {

					if ("level_crossing".equals(v)) {
						currentNode.setLevelCrossing(true);
					}
				}
			}
			// ======================================================================================
		} else if ("node".equals(qName)) {

			isNode = true;
			currentNode.clear();

			if (nodeCounter == 0) {
				System.out.println("Sorting nodes into tiled node files from " + osmFile.getName() + " ...");
			}

			long id = Long.parseLong(attributes.getValue("id"));
			double lon = Double.parseDouble(attributes.getValue("lon"));
			double lat = Double.parseDouble(attributes.getValue("lat"));

			currentNode.setId(id);
			currentNode.setLon(lon);
			currentNode.setLat(lat);

			nodeCounter++;
			if (nodeCounter % 10000 == 0) {
				System.out.print("\rProcessing node " + Utils.DECIMAL_FORMAT.format(nodeCounter));
			}

			// ======================================================================================
		} else if ("bound".equals(qName) || "bounds".equals(qName)) {

			// A bound element carries the whole box in one box attribute, while bounds carries
			// four separate min and max attributes.
			if ("bound".equals(qName)) {

				parsedBoundingBox = new BoundingBox(attributes.getValue("box"));

			} else {

				double minlon = Double.parseDouble(attributes.getValue("minlon"));
				double minlat = Double.parseDouble(attributes.getValue("minlat"));
				double maxlon = Double.parseDouble(attributes.getValue("maxlon"));
				double maxlat = Double.parseDouble(attributes.getValue("maxlat"));
				parsedBoundingBox = new BoundingBox(minlon, minlat, maxlon, maxlat);
			}

			System.out.println("Parsed BoundingBox : " + parsedBoundingBox.toString());
			// Snapping changes the parsed box in place, so the headers written below use the
			// snapped box.
			parsedBoundingBox.snapToTilesGrid(config.getSnapTileGridX(), config.getSnapTileGridY());
			System.out.println("Rounding Boundingbox to : " + parsedBoundingBox.toString());
			System.out
					.println("Tiling node files into " + config.getSnapTileGridY() + "x" + config.getSnapTileGridX() + " (LatLon) degrees with a buffer of "
							+ config.getSortBuffer() + " degrees");

			// bb to be used in subsequent code
			// a crop bounding box from the config takes precedence over the parsed one
			if (null == bbCrop) {

				System.out.println("Using parsed BoundingBox for subsequent calls.");
				bbCrop = parsedBoundingBox.clone();

			} else {

				System.out.println("Using BoundingBox " + bbCrop.toString());
			}

			// create the tiled map of all tiled node files
			// prepare world file for pass1 filtered data
			bbWorldWithBuffer = bbCrop.clone().grow(config.getSortBuffer(), true);
			File waysFile = FileNames.getWaysFile(config.getDir(), config.getPrefix(), config.getPid());
			File relationsFile = FileNames.getRelationsFile(config.getDir(), config.getPrefix(), config.getPid());

			try {
				waysOutputStream = new FileOutputStream(waysFile);
				// Both files get the snapped parsed box in their header, even when a crop is
				// configured.
				Utils.writelnXmlHeader(waysOutputStream, parsedBoundingBox);

				relationsOutputStream = new FileOutputStream(relationsFile);
				Utils.writelnXmlHeader(relationsOutputStream, parsedBoundingBox);

			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			// prepare all nodes files for pass1 filtered data
			int lat1 = (int) bbCrop.getLat1();
			int lon1 = (int) bbCrop.getLon1();
			int lat2 = (int) bbCrop.getLat2();
			int lon2 = (int) bbCrop.getLon2();

			int tileLon = config.getSnapTileGridX();
			int tileLat = config.getSnapTileGridY();
			int border = config.getSortBuffer();

			// Corners are truncated to int and the grid is stepped from the lower corner with
			// exclusive upper bounds. For example, a crop of lon 6 to 8 and lat 50 to 52 with a
			// 1x1 grid opens tiles (6,50), (7,50), (6,51) and (7,51), which is four files.
			for (int lat = lat1; lat < lat2; lat += tileLat) {
				for (int lon = lon1; lon < lon2; lon += tileLon) {

					try {
						// The header box is the tile grown by the sort buffer, so neighbouring
						// files overlap by that margin.
						BoundingBox bb = new BoundingBox(lon, lat, lon + tileLon, lat + tileLat).grow(border, true);
						String key = Utils.getLonLatFileKey(lon, lat);
						bbTilesMap.put(key, bb);

						File tiledNodesFile = FileNames.getTiledNodesFile(lon, lat, config.getPrefix(), config.getDir());
						System.out.print("\rCreating " + tiledNodesFile.getName());

						OutputStream os = new FileOutputStream(tiledNodesFile);
						String mapKey = Utils.getLonLatMapKey(lon, lat);
						nodesOutputStreamMap.put(mapKey, os);

						Utils.writelnXmlHeader(os, bb);

					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}

			// The trailing spaces blank out the rest of the longer progress line.
			System.out.println("\r" + nodesOutputStreamMap.size() + " node files created.                ");

			// ======================================================================================
		} else if (isRelation) {

			if ("member".equals(qName)) {
				String type = attributes.getValue("type");
				String ref = attributes.getValue("ref");
				String role = attributes.getValue("role");
				currentRelation.addMember(type, ref, role);

			} else if ("tag".equals(qName)) {

				String k = attributes.getValue("k");
				String v = attributes.getValue("v");
				currentRelation.addTag(k, v);
			}
			// ======================================================================================
		} else if ("relation".equals(qName)) {

			isRelation = true;
			currentRelation.clear();
			long id = Long.parseLong(attributes.getValue("id"));
			currentRelation.setId(id);

			// code executed only once before the first relation is processed
			if (relationCounter == 0) {

				System.out.println("\r" + Utils.DECIMAL_FORMAT.format(wayCounter) + " ways processed.");

				if (onlyOneNodeWayCounter > 0) {
					System.out.println("WARNING " + Utils.DECIMAL_FORMAT.format(onlyOneNodeWayCounter) + " ways ignored because only one node found.");
				}

				System.out.println(
						"Now filtering relations from " + osmFile.getName() + " into " + FileNames.getRelationsFile(config.getDir(), config.getPrefix(), config.getPid()).getName());
			}

			relationCounter++;
			if (relationCounter % 1000 == 0) {
				System.out.print("\rProcessing relation " + Utils.DECIMAL_FORMAT.format(relationCounter));
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		try {

			// ======================================================================================
			if ("node".equals(qName)) {

				isNode = false;

				// write node entry to disk
				if (bbWorldWithBuffer.contains(currentNode)) {

					// Tiles of the node's position shifted by plus and minus the sort buffer.
					int tileLatMax = Utils.roundDown(currentNode.getLat() + config.getSortBuffer(), config.getSnapTileGridY());
					int tileLatMin = Utils.roundDown(currentNode.getLat() - config.getSortBuffer(), config.getSnapTileGridY());
					int tileLonMin = Utils.roundDown(currentNode.getLon() - config.getSortBuffer(), config.getSnapTileGridX());
					int tileLonMax = Utils.roundDown(currentNode.getLon() + config.getSortBuffer(), config.getSnapTileGridX());

					// use quick path for one and only one node file
					if ((tileLatMax == tileLatMin) && (tileLonMin == tileLonMax)) {

						String mapKey = Utils.getLonLatMapKey(tileLonMin, tileLatMax);
						OutputStream os = nodesOutputStreamMap.get(mapKey);
						// Only tiles inside the crop grid have a stream. Near the grid border, a
						// node is written only to the shifted tiles that exist.
						if (os != null) {
							// Two spaces indent the element inside the file's root element.
							os.write("  ".getBytes());
							currentNode.writelnOsmXmlElement(os);
						}

					} else {

						// Visits every tile index between the shifted minimum and maximum. A node
						// within the buffer of a tile edge is therefore written to each
						// neighbouring file that has a stream.
						for (int tileLat = tileLatMin; tileLat <= tileLatMax; tileLat++) {

							for (int tileLon = tileLonMin; tileLon <= tileLonMax; tileLon++) {

								String mapKey = Utils.getLonLatMapKey(tileLon, tileLat);
								OutputStream os = nodesOutputStreamMap.get(mapKey);

								if (os != null) {
									os.write("  ".getBytes());
									currentNode.writelnOsmXmlElement(os);
								}
							}
						}
					}
				}

				// ======================================================================================
			} else if ("way".equals(qName)) {

				// Ways with zero or one nd reference are counted and dropped without consulting
				// the resolver.
				if (currentWay.getNodeList().size() < 2) {

					onlyOneNodeWayCounter++;

				} else {

					// onTagsComplete has to run after all tags are seen and before isValid and the
					// getters.
					tagResolver.onTagsComplete();

					if (tagResolver.isValid()) {

						currentWay.setOneWay(tagResolver.isOneWay());
						currentWay.setName(tagResolver.getName());
						currentWay.setType(tagResolver.getType());
						currentWay.setFlags(tagResolver.getFlags());
						currentWay.setSpeed(tagResolver.getSpeed());
						currentWay.setPriority(tagResolver.getPriority());
						currentWay.setAutoZug(tagResolver.isAutoZug());
						currentWay.writelnOsmXmlWay(waysOutputStream);
					}
				}

				isWay = false;
				// ======================================================================================
			} else if ("relation".equals(qName)) {

				isRelation = false;

				// Relations the config does not accept are discarded after their members and tags
				// were collected.
				if (config.isRelevantRelation(currentRelation)) {
					currentRelation.writelnOsmXmlRelation(relationsOutputStream);
				}
				// ======================================================================================
			} else if ("osm".equals(qName)) {

				// The closing osm element ends every output file; run only closes the streams
				// when the parse fails.
				System.out.println("\r" + Utils.DECIMAL_FORMAT.format(relationCounter) + " relations processed.");

				Utils.writelnXmlFooter(waysOutputStream);
				waysOutputStream.close();

				Utils.writelnXmlFooter(relationsOutputStream);
				relationsOutputStream.close();

				for (Map.Entry<String, OutputStream> e : nodesOutputStreamMap.entrySet()) {
					OutputStream os = e.getValue();
					Utils.writelnXmlFooter(os);
					os.close();
				}
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void run() {
		try {
			System.out.println("\nStarting Phase 1 at " + new Date().toString());
			// All writing to the output files happens in the handler callbacks during this parse
			// call.
			InputStream in = new FileInputStream(osmFile);
			saxParser.parse(in, this);
			System.out.println("Phase 1 finished at " + new Date().toString());

		} catch (Exception e) {
			// A parse that stops before the closing osm element leaves the output files open.
			List<OutputStream> openStreams = new ArrayList<OutputStream>(nodesOutputStreamMap.values());
			// The ways and relations streams are still null if the parse failed before a bounds
			// element, hence the null check below.
			openStreams.add(waysOutputStream);
			openStreams.add(relationsOutputStream);
			for (OutputStream os : openStreams) {
				try {
					if (null != os) {
						os.close();
					}
				} catch (Exception closeException) {
					// A failing close is attached to the parse error instead of replacing it, and
					// the remaining streams are still closed.
					e.addSuppressed(closeException);
				}
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * The box pass 1 tiled: the crop when one is set, else the file's bounds snapped to the grid.
	 */
	public BoundingBox getBbCrop() {
		return bbCrop;
	}
}
