/*
 * Tests the launcher's update flow end to end against an in-process HTTP server on a free local
 * port, serving whatever files each test puts in its map. Every request is recorded, and the
 * static settings the tests change are put back afterwards. The server can pause a plain zip
 * download halfway and run a hook, which tests use to drop the connection or close the progress
 * window mid-transfer. What the client was handed is checked through the line it prints to
 * standard output.
 */
package galredex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.client.ClientSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class BootstrapTest {
	/**
	 * Lets the midway hook throw checked exceptions.
	 */
	interface Step {
		void run() throws Exception;
	}

	/**
	 * JUnit gives each test a fresh temporary folder for jars, data and extraction targets.
	 */
	@TempDir
	File dir;
	private HttpServer server;
	/**
	 * Keyed by request path without the leading slash; names not present are answered with 404.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/**
	 * Each entry is method, name and any Range header, e.g. "GET cache.zip bytes=...". It is
	 * synchronized because the server thread adds while the test thread reads.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Run once, when a plain GET of a zip has sent half of it. */
	private volatile Step midway;

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 lets the system choose a free port, which is then read back for the update URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		Bootstrap.updateUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
		CacheSettings.folderName = ".galredex";
		ClientSettings.dataPath = "data";
		ClientSettings.updatesListFile = "jarUpdates.txt";
		ClientSettings.jreFilePrefix = "jar_V";
	}

	private void serve(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add(exchange.getRequestMethod() + " " + name + (range == null ? "" : " " + range));
		byte[] data = files.get(name);
		if (data == null || exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}

		// Takes the start offset from a header such as "bytes=50000-" and ignores the rest of it.
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		if (range != null)
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		// Content length is what remains from the offset, e.g. 100000 bytes from offset 40000
		// sends 60000 with status 206.
		exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
		OutputStream out = exchange.getResponseBody();
		Step step = midway;
		// Only an unranged GET of a zip triggers the hook. Clearing midway first makes it fire
		// once, so a following ranged request is served in full.
		if (step != null && range == null && name.endsWith(".zip")) {
			midway = null;
			from = data.length / 2;
			// The first half is flushed so the client really holds it before the hook runs. If the
			// hook throws, the handler ends and the second half is never sent.
			out.write(data, 0, from);
			out.flush();
			try {
				step.run();
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		out.write(data, from, data.length - from);
		exchange.close();
	}

	private static byte[] zip(String... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndContents.length; i += 2) {
			zip.putNextEntry(new ZipEntry(namesAndContents[i]));
			zip.write(namesAndContents[i + 1].getBytes("UTF-8"));
		}
		zip.close();
		return bytes.toByteArray();
	}

	/**
	 * Seeding with 1 gives the same printable characters, from '!' upward, on every run, and
	 * random text compresses poorly, so the zip stays large.
	 */
	private static String noise(int length) {
		char[] chars = new char[length];
		Random random = new Random(1);
		for (int i = 0; i < length; i++)
			chars[i] = (char) ('!' + random.nextInt(90));
		return new String(chars);
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/** What the game client stand-in was handed, as it prints it; empty when it was not started. */
	private static String clientOutput(Executable start) throws Throwable {
		// System.out is restored in finally even when start throws. Only text from "Game client"
		// onward is kept, so earlier progress output is dropped.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			start.execute();
		} finally {
			System.setOut(out);
		}
		String text = captured.toString();
		return text.contains("Game client") ? text.substring(text.indexOf("Game client")).trim() : "";
	}

	@Test
	void installedStartDownloadsDataOnceAndStartsTheClientEvenWithoutServer() throws Throwable {
		files.put("cacheVersion.txt", "7\n".getBytes("UTF-8"));
		files.put("cache.zip", zip("maps/map1.txt", "map", "readme.txt", "data"));
		String home = System.getProperty("user.home");
		// Pointing user.home at the temporary folder makes the data land in dir/.galredex/data;
		// the old value is restored in finally.
		System.setProperty("user.home", dir.getPath());
		try {
			File data = new File(dir, ".galredex/data");
			assertTrue(clientOutput(() -> GalreDex.main(new String[] {"x"})).contains("mode 3"));
			assertEquals("map", read(new File(data, "maps/map1.txt")));
			assertEquals("7", read(new File(data, "cacheVersion.txt")));

			assertTrue(clientOutput(() -> GalreDex.main(new String[0])).contains("mode 3"));
			// The second start finds local 7 equal to remote 7, so cache.zip has been fetched only
			// once.
			assertEquals(1, Collections.frequency(requests, "GET cache.zip"));

			server.stop(0);
			// With the server gone the client still starts, and the 3 entries are maps, readme.txt
			// and cacheVersion.txt.
			assertTrue(clientOutput(() -> GalreDex.main(new String[0])).contains(data.getPath() + " (3 files)"));
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	void testStartPutsTheDataDirectlyInTheCacheFolder() throws Throwable {
		files.put("cacheVersion.txt", "1".getBytes("UTF-8"));
		files.put("cache.zip", zip("readme.txt", "data"));
		// With both names empty, launch resolves the data folder to dir itself.
		CacheSettings.folderName = "";
		ClientSettings.dataPath = "";
		assertTrue(clientOutput(() -> Bootstrap.launch(dir.getPath(), 4, new String[0])).contains("mode 4"));
		assertEquals("data", read(new File(dir, "readme.txt")));
	}

	@Test
	void jarStartInstallsNewerBuildsAndRestartsOnlyAfterAnInstall() throws Exception {
		File jar = write(new File(dir, "GalreDex.jar"), "build 335");
		// Of 330 and 336 only 336 is above the running build, so exactly one archive is installed.
		files.put("jarUpdates.txt", "330\n336\n".getBytes("UTF-8"));
		files.put("jar_V336.zip", zip("GalreDex.jar", "build 336"));
		assertEquals(1, new Bootstrap().updateLauncher(jar));
		assertEquals("build 336", read(jar));
		// No staging leftovers may remain beside the jar.
		assertFalse(new File(dir, ".update-download").exists());
		assertFalse(new File(dir, "GalreDex.jar.download").exists());

		files.put("jarUpdates.txt", "335\n".getBytes("UTF-8"));
		assertEquals(0, new Bootstrap().updateLauncher(jar));
		// With no newer build the last request is the list itself, so no archive was fetched.
		assertEquals("GET jarUpdates.txt", requests.get(requests.size() - 1));
	}

	@Test
	void portableStartInstallsBesideTheJarAndStopsAtTheFirstFailedBuild() throws Exception {
		ClientSettings.updatesListFile = "jrePortableUpdates_V1_and_up.txt";
		ClientSettings.jreFilePrefix = "jrePortable_V";
		File jar = write(new File(dir, "GalreDex-portable.jar"), "build 335");
		// 337 has no archive here, so its download fails: 336 stays installed and 338 is never
		// requested.
		files.put("jrePortableUpdates_V1_and_up.txt", "336\n337\n338\n".getBytes("UTF-8"));
		files.put("jrePortable_V336.zip", zip("GalreDex.jar", "build 336", "jre/bin/java", "jre"));
		files.put("jrePortable_V338.zip", zip("GalreDex.jar", "build 338"));
		assertEquals(1, new Bootstrap().updateLauncher(jar));
		assertEquals("build 336", read(jar));
		// Entries other than the launcher jar, such as jre/bin/java, are extracted beside the jar.
		assertEquals("jre", read(new File(dir, "jre/bin/java")));
		assertFalse(requests.contains("GET jrePortable_V338.zip"));
	}

	@Test
	void portableJarInAFolderWithAPlusSignUpdatesAndStartsFromThatFolder() throws Throwable {
		files.put("cacheVersion.txt", "1".getBytes("UTF-8"));
		files.put("cache.zip", zip("readme.txt", "data"));
		// The '+' in the folder name must survive the conversion of the jar's location into a file
		// path.
		File jar = new File(dir, "a+b/GalreDex-portable.jar");
		jar.getParentFile().mkdirs();
		// Packs the compiled classes into the jar, so updateLauncher sees a real .jar file.
		Path classes = new File(Bootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar)); Stream<Path> paths = Files.walk(classes)) {
			for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new ZipEntry(classes.relativize(path).toString().replace(File.separatorChar, '/')));
				Files.copy(path, out);
			}
		}
		// The copy loaded below has its own Bootstrap class, whose updateUrl is read from this
		// property when that class initializes.
		System.setProperty("galredex.updateUrl", Bootstrap.updateUrl);
		// Using the system loader's parent as parent makes the jar's classes load anew instead of
		// coming from the test classpath.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, ClassLoader.getSystemClassLoader().getParent())) {
			String output = clientOutput(() -> loader.loadClass("galredex.GalreDex_portable").getMethod("main", String[].class).invoke(null, (Object) new String[] {"launcher"}));
			// The 2 files in the data folder beside the jar are readme.txt and cacheVersion.txt.
			assertTrue(output.contains(new File(jar.getParentFile(), ".galredex/data").getPath() + " (2 files), mode 6, fromLauncher true"), output);
		} finally {
			System.clearProperty("galredex.updateUrl");
		}
		assertTrue(requests.contains("GET jrePortableUpdates_V1_and_up.txt"), requests.toString());
	}

	@Test
	void closingTheProgressWindowCancelsTheUpdateAndTheClient() throws Throwable {
		files.put("cacheVersion.txt", "2".getBytes("UTF-8"));
		// 400000 random characters ahead of last.txt make the hook fire while last.txt is still
		// unextracted.
		files.put("cache.zip", zip("big.txt", noise(400000), "last.txt", "last"));
		midway = () -> {
			for (Frame frame : Frame.getFrames())
				if (frame instanceof ProgressDisplay && frame.isShowing()) {
					// WINDOW_CLOSING goes through the window listener like a real close. The loop
					// waits up to 300 × 10 ms = 3 s for the flag.
					Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
					for (int i = 0; i < 300 && !((ProgressDisplay) frame).isCancelled(); i++)
						Thread.sleep(10);
				}
		};
		// Empty output means the client was never started after the cancel.
		assertEquals("", clientOutput(() -> Bootstrap.launch(dir.getPath(), 3, new String[0])));
		File data = new File(dir, ".galredex/data");
		assertFalse(new File(data, "last.txt").exists());
		// No version file is written, so the next start downloads the data again.
		assertFalse(new File(data, "cacheVersion.txt").exists());
		// Running an empty task with invokeAndWait drains pending event-thread work before the
		// windows are checked.
		EventQueue.invokeAndWait(() -> { });
		for (Frame frame : Frame.getFrames())
			assertFalse(frame.isShowing());
	}

	@Test
	void downloadResumesWithRangeAfterADroppedConnection() throws Exception {
		String big = noise(100000);
		files.put("cache.zip", zip("big.txt", big));
		midway = () -> {
			throw new IOException("connection dropped");
		};
		// The hook throws after half the zip, and the download still returns 0.
		assertEquals(0, new Bootstrap().download(Bootstrap.updateUrl + "cache.zip", dir.getPath()));
		assertEquals(big, read(new File(dir, "big.txt")));
		// The last request carries a Range header, which shows the download resumed instead of
		// starting over.
		assertTrue(requests.get(requests.size() - 1).startsWith("GET cache.zip bytes="), requests.toString());
	}

	@Test
	void zipEntryOutsideTheTargetIsRefused() throws Exception {
		File target = new File(dir, "target");
		target.mkdirs();
		files.put("evil.zip", zip("../outside.txt", "evil"));
		// The ../ entry would leave target, so the download returns -1 and nothing is written
		// outside it.
		assertEquals(-1, new Bootstrap().download(Bootstrap.updateUrl + "evil.zip", target.getPath()));
		assertFalse(new File(dir, "outside.txt").exists());
	}

	@Test
	void failedStagedInstallRollsBack() throws Exception {
		write(new File(dir, "a.txt"), "old a");
		write(new File(dir, "e.txt"), "old e");
		new File(dir, "blocker").mkdirs();
		// A file entry cannot replace the existing blocker directory, so the install fails
		// partway. The old a.txt and e.txt must then be restored and the new b.txt and d.txt
		// removed.
		files.put("build.zip", zip("a.txt", "new a", "b.txt", "new b", "blocker", "file", "d.txt", "new d", "e.txt", "new e"));
		assertEquals(-1, new Bootstrap().downloadAndExtract(Bootstrap.updateUrl + "build.zip", dir.getPath(), null, true));
		assertEquals("old a", read(new File(dir, "a.txt")));
		assertEquals("old e", read(new File(dir, "e.txt")));
		assertFalse(new File(dir, "b.txt").exists());
		assertFalse(new File(dir, "d.txt").exists());
		assertFalse(new File(dir, ".update-download").exists());
		assertFalse(new File(dir, ".update-backup").exists());
	}

	@Test
	void versionListsSkipBlankLinesAndMissingFilesReadAsNothing() throws Exception {
		// The blank line between the two versions is skipped.
		files.put("jarUpdates.txt", "336\n\n337\n".getBytes("UTF-8"));
		Bootstrap bootstrap = new Bootstrap();
		assertEquals(Arrays.asList(336, 337), bootstrap.fetchVersionList(Bootstrap.updateUrl + "jarUpdates.txt"));
		assertTrue(bootstrap.fetchVersionList(Bootstrap.updateUrl + "missing.txt").isEmpty());
		// A version file that cannot be fetched reads as -1.
		assertEquals(-1, bootstrap.fetchVersion(Bootstrap.updateUrl + "missing.txt"));
	}
}
