package com.taltavik.athome.avs.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Reads build.prop from the system root directory. Every getInstance call rereads the file, and
 * nothing is cached.
 */
public class BuildProp {
	private final Properties buildProps = new Properties();

	/**
	 * Throws IOException when the file cannot be opened or read.
	 */
	private BuildProp() throws IOException {
		buildProps.load(new FileInputStream(new File(
				Environment.getRootDirectory(), "build.prop")));
	}

	public String getProperty(String key, String defaultValue) {
		return buildProps.getProperty(key, defaultValue);
	}

	public static BuildProp getInstance() throws IOException {
		return new BuildProp();
	}
}
