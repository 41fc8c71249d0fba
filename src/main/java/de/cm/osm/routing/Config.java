/*
 * Turns the command-line arguments into the settings of one conversion, and checks them in the
 * constructor so that a Config object only exists for a usable command line. Every option takes
 * exactly one following value, and bare arguments are input files. The getters hand the values to
 * the two passes, and the tag resolver is created by reflection from its class name on each call.
 */
package de.cm.osm.routing;

import de.cm.osm.routing.converter.CarTagResolver;
import de.cm.osm.routing.converter.TagResolver;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Relation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one conversion, read from the command line; each has a default.
 */
public class Config {

	// ----------------------------------------------------------------------------------------------------------------------------
	// FIELDS

	public static final String USAGE = "usage: java -jar target/osm-routing-converter-1.0.jar [options] file.osm\n" //
			+ "  -dir DIR          output directory (.)\n" //
			+ "  -prefix NAME      prefix of the output files (osm)\n" //
			+ "  -pid N            number in the ways, relations and shared ways file names (0)\n" //
			+ "  -crop BOX         minlat,minlon,maxlat,maxlon on the tile grid (the file's bounds)\n" //
			+ "  -gridx DEG        degrees of longitude per tile (1)\n" //
			+ "  -gridy DEG        degrees of latitude per tile (1)\n" //
			+ "  -buffer DEG       degrees of nodes around each tile in its node file (1)\n" //
			+ "  -resolver CLASS   tag resolver class (" + CarTagResolver.class.getName() + ")\n" //
			+ "  -minnodes N       tiles with fewer nodes are skipped in pass 2 (1)\n" //
			+ "  -cachefactor F    share of the free heap for cached nodes in pass 2 (0.5)";

	/**
	 * Every argument that does not start with a dash is added here in order; only the first one is
	 * checked and used as the input.
	 */
	private List<File> files = new ArrayList<File>();
	/**
	 * Null unless -crop is given.
	 */
	private BoundingBox crop;
	private String tagResolverClass = CarTagResolver.class.getName();
	private String dir = ".";
	private String prefix = "osm";
	private int pid;
	private int snapTileGridX = 1;
	private int snapTileGridY = 1;
	private int sortBuffer = 1;
	private int minNodeCount = 1;
	private double cacheFactor = 0.5;

	// ----------------------------------------------------------------------------------------------------------------------------
	// CONSTRUCTORS

	/**
	 * Reads the options and the input file; a wrong command line throws an
	 * IllegalArgumentException that says what is wrong.
	 */
	public Config(String... args) {

		for (int i = 0; i < args.length; i++) {

			String option = args[i];
			if (!option.startsWith("-")) {
				files.add(new File(option));
				continue;
			}
			// The index moves past the option here, so the next argument is always its value, even
			// when it starts with a dash; for example "-pid -1" sets pid to -1 and is not read as
			// an option.
			if (++i == args.length) {
				throw new IllegalArgumentException("option " + option + " needs a value");
			}
			String value = args[i];
			// A repeated option keeps its last value. Integer.parseInt, Double.parseDouble and the
			// BoundingBox constructor throw NumberFormatException, a subclass of
			// IllegalArgumentException, so a malformed number reaches the same usage handling in
			// Converter.
			switch (option) {
			case "-dir":
				dir = value;
				break;
			case "-prefix":
				prefix = value;
				break;
			case "-pid":
				pid = Integer.parseInt(value);
				break;
			case "-crop":
				crop = new BoundingBox(value);
				break;
			case "-gridx":
				snapTileGridX = Integer.parseInt(value);
				break;
			case "-gridy":
				snapTileGridY = Integer.parseInt(value);
				break;
			case "-buffer":
				sortBuffer = Integer.parseInt(value);
				break;
			case "-resolver":
				tagResolverClass = value;
				break;
			case "-minnodes":
				minNodeCount = Integer.parseInt(value);
				break;
			case "-cachefactor":
				cacheFactor = Double.parseDouble(value);
				break;
			default:
				throw new IllegalArgumentException("unknown option " + option);
			}
		}

		if (files.isEmpty()) {
			throw new IllegalArgumentException("no .osm file given");
		}
		// Only the first file is checked to exist; any further names are kept unchecked.
		if (!files.get(0).isFile()) {
			throw new IllegalArgumentException("no such file: " + files.get(0));
		}
	}

	// ----------------------------------------------------------------------------------------------------------------------------
	// API

	public List<File> getFiles() {
		return files;
	}

	public BoundingBox getCrop() {
		return crop;
	}

	/**
	 * A new instance of the configured tag resolver class.
	 */
	public TagResolver getTagResolverClass() {
		// Any failure becomes an unchecked RuntimeException: an unknown class, one without an
		// accessible no-argument constructor, or one that is not a TagResolver. The cast lies
		// inside the try, so a ClassCastException is wrapped too.
		try {
			return (TagResolver) Class.forName(tagResolverClass).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String getDir() {
		return dir;
	}

	public String getPrefix() {
		return prefix;
	}

	public int getPid() {
		return pid;
	}

	public int getSnapTileGridX() {
		return snapTileGridX;
	}

	public int getSnapTileGridY() {
		return snapTileGridY;
	}

	public int getSortBuffer() {
		return sortBuffer;
	}

	/**
	 * Routing keeps the turn restrictions only.
	 */
	public boolean isRelevantRelation(Relation relation) {
		// A relation without a type tag yields null here and so is never relevant.
		return "restriction".equals(relation.getTag("type"));
	}

	public int getMinNodeCount() {
		return minNodeCount;
	}

	public double getCacheFactor() {
		return cacheFactor;
	}
}
