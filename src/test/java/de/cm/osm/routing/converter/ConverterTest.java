/*
 * Runs the converter end to end through its command-line entry points and checks the text of the
 * files it writes into temporary folders. The first test converts the example twice, once normally
 * and once with a tiny cache factor, and requires the tiled and shared ways files to be identical
 * both times. The second test feeds malformed argument lists to convert and expects exit code 2
 * and a usage line on standard error.
 */
package de.cm.osm.routing.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Both passes through the command line on the shipped example, which covers two tiles.
 */
public class ConverterTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so output from the two
	 * conversions never mixes.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String read(File dir, String name) throws Exception {
		// Files.readString decodes as UTF-8, which the check for the non-ASCII street name relies
		// on.
		return Files.readString(new File(dir, name).toPath());
	}

	@Test
	public void convertsExampleIntoTiledWays() throws Exception {
		File dir = folder.newFolder();
		Converter.main(new String[] { "-dir", dir.getPath(), "example/example.osm" });

		String ways = read(dir, "osm_ways_0.osm");
		assertTrue(ways.contains("<way id=\"10\"") && ways.contains("<way id=\"11\"") && ways.contains("<nd ref=\"3\"/>"));
		// node ids beyond the int range, as in present-day extracts
		assertTrue(ways.contains("<nd ref=\"12000000001\"/>"));
		// footway and one-node way are filtered
		assertFalse(ways.contains("<way id=\"12\"") || ways.contains("<way id=\"13\""));
		String relations = read(dir, "osm_relations_0.osm");
		assertTrue(relations.contains("<relation id=\"20\">") && !relations.contains("<relation id=\"21\">"));

		String west = read(dir, "osm_ways_E008N47.osm");
		String east = read(dir, "osm_ways_E009N47.osm");
		// The file key names longitude first (E008 then N47), while the bound box text starts with
		// latitude: 47..48 north, 8..9 east.
		assertTrue(west.contains("<bound box=\"47.0,8.0,48.0,9.0\"/>"));
		assertTrue(west.contains("name=\"Dorfstraße\"") && west.contains("<nd lat=\"47.52\" lon=\"8.9\" level_crossing=\"yes\"/>"));
		// a way only in the buffer stays with its own tile
		assertFalse(west.contains("<way id=\"14\"") || east.contains("<way id=\"10\""));
		assertTrue(east.contains("name=\"Berg &amp; Tal\"") && east.contains("<nd lat=\"47.41\" lon=\"9.31\"/>"));
		String shared = read(dir, "osm_sharedways_0.osm");
		// Splitting on the way tag yields one more piece than there are ways, so this requires
		// exactly one way in the shared file.
		assertEquals(1, shared.split("<way ").length - 1);
		assertTrue(shared.contains("<way id=\"11\""));

		// one tile per batch gives the same tiled ways files
		File oneTileDir = folder.newFolder();
		Converter.main(new String[] { "-cachefactor", "0.000000001", "-dir", oneTileDir.getPath(), "example/example.osm" });
		// Whole-file equality means batching must change neither the content nor the order of what
		// is written.
		assertEquals(west, read(oneTileDir, "osm_ways_E008N47.osm"));
		assertEquals(east, read(oneTileDir, "osm_ways_E009N47.osm"));
		assertEquals(shared, read(oneTileDir, "osm_sharedways_0.osm"));
	}

	@Test
	public void wrongCommandLinePrintsUsage() {
		// The cases are no arguments, an input file that does not exist, an unknown option, an
		// option with no value, a crop with three values and a grid that is not a number.
		String[][] wrong = { {}, { "missing.osm" }, { "-colour", "red", "example/example.osm" }, { "example/example.osm", "-dir" },
				{ "-crop", "47,8,48", "example/example.osm" }, { "-gridx", "one", "example/example.osm" } };
		// The original stream is kept so that the finally block can restore it even when an
		// assertion fails.
		PrintStream err = System.err;
		try {
			for (String[] args : wrong) {
				// Each case gets its own buffer, so a usage line printed by an earlier case cannot
				// satisfy the check.
				ByteArrayOutputStream captured = new ByteArrayOutputStream();
				System.setErr(new PrintStream(captured));
				assertEquals(2, Converter.convert(args));
				assertTrue(captured.toString().contains("usage: "));
			}
		} finally {
			System.setErr(err);
		}
	}
}
