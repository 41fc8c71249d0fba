/*
 * Drives pass 2 as a SAX handler over the ways file of pass 1. run opens the shared ways file
 * once. It then repeatedly lets the tile cache load the next batch of tiles and re-parses the
 * whole ways file against it, so that file is read once per batch. For each way element the
 * handler passes its attributes to the cache and streams nd refs while the way can still be
 * resolved. At the closing tag it asks the cache to write the way.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.statics.FileNames;
import de.cm.osm.routing.statics.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Pass 2: caches batches of node tiles and, for each batch, feeds the ways file of pass 1 to the
 * tile cache, which writes the ways with their coordinates into tiled ways files.
 */
public class P2Processor extends DefaultHandler {

	// ----------------------------------------------------------------------------------------------------------------------------
	// FIELDS

	private SAXParser saxParser;
	/**
	 * Created in run, so the SAX callbacks work only during a parse started by run.
	 */
	private P2TileCacheResolver tileCacheResolver;

	/** False once no cached tile can resolve the current way; its remaining nds are skipped. */
	private boolean isWayResolvable;

	private Config config;
	private BoundingBox tilesetBb;
	private File waysFile;

	// ----------------------------------------------------------------------------------------------------------------------------
	// CONSTRUCTORS

	/**
	 * @param tilesetBb the box pass 1 tiled
	 */
	public P2Processor(Config config, BoundingBox tilesetBb) {

		this.config = config;
		this.tilesetBb = tilesetBb;
		waysFile = FileNames.getWaysFile(config.getDir(), config.getPrefix(), config.getPid());

		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setValidating(false);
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
		if ("nd".equals(qName)) {

			if (isWayResolvable) {
				// The resolver's answer for one ref decides about all later refs of this way; the
				// next way element starts over with true.
				isWayResolvable = tileCacheResolver.onParseWayNdRef(Long.parseLong(attributes.getValue("ref")));
			}

			// ======================================================================================
		} else if ("way".equals(qName)) {

			isWayResolvable = true;
			// These are the attributes Way.writelnOsmXmlWay writes. A missing id, flags, speed or
			// priority throws NumberFormatException, while a missing oneway or autozug reads as
			// false and a missing name or type arrives as null.
			tileCacheResolver.onParseWayNew( //
					Long.parseLong(attributes.getValue("id")), //
					attributes.getValue("name"), //
					attributes.getValue("type"), //
					Integer.parseInt(attributes.getValue("flags")), //
					Integer.parseInt(attributes.getValue("speed")), //
					Integer.parseInt(attributes.getValue("priority")), //
					Boolean.parseBoolean(attributes.getValue("oneway")), //
					Boolean.parseBoolean(attributes.getValue("autozug")));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		if ("way".equals(qName)) {
			tileCacheResolver.onParseWayCompleteWrite();
		}
	}

	public void run() {
		try {
			System.out.println("\nStarting Phase 2 at " + new Date().toString());

			// Opened once before the loop and kept open across all batches, so its single header
			// and footer frame every way written in any batch.
			OutputStream sharedWaysOutputStream = new FileOutputStream(FileNames.getSharedWaysFile(config.getDir(), config.getPrefix(), config.getPid()));
			Utils.writelnXmlHeader(sharedWaysOutputStream, tilesetBb);
			tileCacheResolver = new P2TileCacheResolver(config, tilesetBb, null, sharedWaysOutputStream);

			while (tileCacheResolver.hasMoreTiles()) {

				tileCacheResolver.cacheTiles();
				// skipped tiles get an empty ways file, so that every tile has one
				tileCacheResolver.openWayOutputStreams(true);
				// reset lets the same parser be reused for the next full parse of the ways file.
				saxParser.reset();
				saxParser.parse(waysFile, this);
				tileCacheResolver.closeWayOutputStreams();
				System.out.println(Utils.DECIMAL_FORMAT.format(tileCacheResolver.getWayCounter()) + " ways written into tiled ways files.");
			}

			Utils.writelnXmlFooter(sharedWaysOutputStream);
			sharedWaysOutputStream.close();
			System.out.println("Phase 2 finished at " + new Date().toString());

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
