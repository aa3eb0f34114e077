package com.client;

/**
 * Settings shared by the launcher and the game client.
 */
public class ClientSettings {
	public static String updatesListFile = "jarUpdates.txt";
	public static String jreFilePrefix = "jar_V";
	public static boolean fromLauncher = false;
	public static String dataPath = "data";
}
