/*
 * Writes a tiny OSM document lying around the equator and the prime meridian, runs pass 1 with
 * prefix "t", and reads back the per-tile node files and the ways file it produces. Node files are
 * checked for tile keys, per-tile bound boxes and which nodes they hold; the ways file is checked
 * for its overall box and for keeping only the routable way.
 */
package de.cm.osm.routing.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cm.osm.routing.Config;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pass 1 on a document with a bound box west and south of zero, read back from its files.
 */
public class P1ProcessorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sortsNodesIntoTilesAndFiltersWays() throws Exception {
		File osm = folder.newFile("south.osm");
		// Node 1 lies at lat -1.2, lon -0.3 and node 2 at lat -0.7, lon 0.3; way 5 is a track and
		// way 6 is tertiary.
		Files.writeString(osm.toPath(), "<osm><bound box=\"-1.5,-0.5,-0.5,0.5\"/>" //
				+ "<node id=\"1\" lat=\"-1.2\" lon=\"-0.3\"/><node id=\"2\" lat=\"-0.7\" lon=\"0.3\"/>" //
				+ "<way id=\"5\"><nd ref=\"1\"/><nd ref=\"2\"/><tag k=\"highway\" v=\"track\"/></way>" //
				+ "<way id=\"6\"><nd ref=\"1\"/><nd ref=\"2\"/><tag k=\"highway\" v=\"tertiary\"/></way></osm>");
		File dir = folder.newFolder();
		new P1Processor(new Config("-dir", dir.getPath(), "-buffer", "0", "-prefix", "t", osm.getPath())).run();

		// the box snaps to lat -2..0 and lon -1..1: four tiles, each node in the one it lies in
		assertEquals(4, dir.list((d, name) -> name.startsWith("t_nodes_")).length);
		// Node 1 rounds down to lon -1 and lat -2, which gives key W001S02 and the tile box -2..-1
		// latitude, -1..0 longitude.
		String southWest = Files.readString(new File(dir, "t_nodes_W001S02.osm").toPath());
		assertTrue(southWest.contains("<bound box=\"-2.0,-1.0,-1.0,0.0\"/>") && southWest.contains("<node id=\"1\" lat=\"-1.2\" lon=\"-0.3\"/>"));
		assertFalse(southWest.contains("id=\"2\""));
		// Node 2 rounds down to lat -1 and lon 0, so it belongs in E000S01.
		assertTrue(Files.readString(new File(dir, "t_nodes_E000S01.osm").toPath()).contains("<node id=\"2\""));

		String ways = Files.readString(new File(dir, "t_ways_0.osm").toPath());
		// The ways file carries the whole snapped area rather than one tile's box, and writes each
		// node reference on its own line, indented by four spaces.
		assertTrue(ways.contains("<bound box=\"-2.0,-1.0,0.0,1.0\"/>"));
		assertTrue(ways.contains("<way id=\"6\" type=\"tertiary\"") && ways.contains("<nd ref=\"1\"/>\n    <nd ref=\"2\"/>"));
		assertFalse(ways.contains("<way id=\"5\""));
	}
}
