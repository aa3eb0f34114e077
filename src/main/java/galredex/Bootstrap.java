package galredex;

import com.client.Client;
import com.client.ClientSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Brings the launcher and the game data up to date, then hands over to the game client.
 */
public class Bootstrap extends Updater {
	static String updateUrl = System.getProperty("galredex.updateUrl", "http://localhost:8080/");

	/**
	 * Updates the running jar from the version list and restarts into it; else launches from dir.
	 */
	static void start(String dir, int mode, String[] args) throws IOException {
		File jar = null;
		try {
			jar = new File(Bootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (jar == null || !jar.isFile() || !jar.getName().endsWith(".jar")) {
			launch(dir, mode, args);
			return;
		}

		int installed = new Bootstrap().updateLauncher(jar);
		if (installed == 0) {
			launch(dir, mode, args);
		} else if (installed > 0) {
			// Only JDK classes from here on: the jar this class came from has been replaced
			ArrayList<String> command = new ArrayList<String>();
			command.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getPath());
			command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
			command.add("-jar");
			command.add(jar.getPath());
			command.addAll(Arrays.asList(args));
			new ProcessBuilder(command).inheritIO().start();
		}
	}

	/**
	 * Updates the game data below dir, then starts the game client unless the update was cancelled.
	 */
	static void launch(String dir, int mode, String[] args) throws IOException {
		File dataDir = new File(new File(dir, CacheSettings.folderName), ClientSettings.dataPath);
		if (!dataDir.isDirectory() && !dataDir.mkdirs())
			throw new IOException("Could not create data directory: " + dataDir);

		if (new Bootstrap().updateData(dataDir))
			Client.start(dataDir, mode, args);
	}

	/**
	 * Installs the builds above this one; returns how many were installed, or -1 when cancelled.
	 */
	int updateLauncher(File jar) {
		ArrayList<String> archives = new ArrayList<String>();
		for (int version : fetchVersionList(updateUrl + ClientSettings.updatesListFile))
			if (version > BuildInfo.version)
				archives.add(updateUrl + ClientSettings.jreFilePrefix + version + ".zip");

		if (archives.isEmpty())
			return 0;

		ProgressDisplay display = openDisplay("Updating GalreDex");
		int totalSize = 0;
		for (String archive : archives)
			totalSize += getRemoteLength(archive);
		setTotalSize(totalSize);

		int installed = 0;
		for (String archive : archives) {
			if (downloadAndExtract(archive, jar.getParent(), jar.getName(), true) != 0)
				break;
			installed++;
		}

		return closeDisplay(display) ? installed : -1;
	}

	/**
	 * Downloads the game data when the server has a newer version; returns false when cancelled.
	 */
	boolean updateData(File dataDir) throws IOException {
		File versionFile = new File(dataDir, "cacheVersion.txt");
		int localVersion = versionFile.isFile() ? fetchVersion(versionFile.toURI().toString()) : -1;
		int version = fetchVersion(updateUrl + "cacheVersion.txt");
		if (version <= localVersion)
			return true;

		ProgressDisplay display = openDisplay("Updating game data");
		if (download(updateUrl + "cache.zip", dataDir.getPath()) == 0) {
			FileWriter writer = new FileWriter(versionFile);
			try {
				writer.write(String.valueOf(version));
			} finally {
				writer.close();
			}
		}

		return closeDisplay(display);
	}

	private ProgressDisplay openDisplay(String title) {
		ProgressDisplay display = new ProgressDisplay(title);
		startReporting(display, title);
		return display;
	}

	private boolean closeDisplay(ProgressDisplay display) {
		running = false;
		display.dispose();
		return !display.isCancelled();
	}
}
