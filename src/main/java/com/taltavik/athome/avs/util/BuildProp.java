/*
 * Reads the system build.prop file into a Properties table and answers key lookups with a default.
 * Each getInstance call builds a new object and rereads the file, throwing IOException if it can't
 * be opened or read.
 */
package com.taltavik.athome.avs.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BuildProp {
	private final Properties buildProps = new Properties();

	private BuildProp() throws IOException {
		FileInputStream in = new FileInputStream(new File(
				Environment.getRootDirectory(), "build.prop"));
		try {
			buildProps.load(in);
		} finally {
			in.close();
		}
	}

	public String getProperty(String key, String defaultValue) {
		return buildProps.getProperty(key, defaultValue);
	}

	public static BuildProp getInstance() throws IOException {
		return new BuildProp();
	}
}
