package com.ralrino.ivy;

import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

public class ConfigureLog4J {

	/**
	 * Runs once from IvyApp's static initializer, where any failure is caught and only printed.
	 */
	public static void configure() {
		final LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setUseFileAppender(true);
		logConfigurator.setUseLogCatAppender(true);
		// The log file is written to the root of external storage.
		logConfigurator.setFileName(Environment.getExternalStorageDirectory() + File.separator + "ivy.log");
		logConfigurator.setRootLevel(Level.DEBUG);
		
		logConfigurator.configure();

	}
}
