/*
 * Stand-in for the game client, which is not part of this project: it prints what the launcher hands over.
 */
package com.client;

import java.io.File;
import java.util.Arrays;

public class Client {
	public static void start(File dataDir, int mode, String[] args) {
		String[] files = dataDir.list();
		System.out.println("Game client stand-in: data folder " + dataDir + " (" + (files == null ? 0 : files.length) + " files), mode " + mode
			+ ", fromLauncher " + ClientSettings.fromLauncher + ", args " + Arrays.toString(args));
	}
}
