/*
 * Entry point: parses the configuration, makes sure the output directory exists, then runs pass 1
 * and pass 2, handing pass 2 the box pass 1 tiled.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;

import java.io.File;

/**
 * Starts the conversion from the command line: pass 1 over the .osm file, then pass 2 over the
 * ways file pass 1 wrote.
 */
public class Converter {

	// ----------------------------------------------------------------------------------------------------------------------------
	// API

	public static void main(String[] args) {
		int status = convert(args);
		// A successful run returns normally instead of calling exit.
		if (status != 0) {
			System.exit(status);
		}
	}

	/**
	 * Runs both passes and returns 0; a wrong command line prints the usage to stderr and returns 2.
	 */
	static int convert(String[] args) {

		Config config;
		try {
			config = new Config(args);
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			System.err.println(Config.USAGE);
			return 2;
		}

		// The result of mkdirs is not checked. Exceptions from the passes are not caught here and
		// end the program with their stack trace.
		new File(config.getDir()).mkdirs();
		P1Processor p1Processor = new P1Processor(config);
		p1Processor.run();
		new P2Processor(config, p1Processor.getBbCrop()).run();
		return 0;
	}
}
