/*
 * Downloads zip archives and unpacks them to disk while publishing progress and honouring
 * cancellation through a ProgressDisplay. startReporting starts a daemon thread that polls the
 * volatile percent and statusText every 300 ms; downloadAndExtract runs a DownloadTask on another
 * thread, reads its pipe through a ZipInputStream and calls updateProgress as entries are written.
 * A launcher jar entry is written beside its target and copied over it with a backup, and a whole
 * archive can be staged in .update-download and then copied in with per-file backups and rollback.
 * getRemoteLength, fetchVersionList and fetchVersion read sizes and version numbers over HTTP.
 */
package galredex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

public class Updater {
	/**
	 * Bytes of earlier completed downloads; added to each new archive's count so progress spans
	 * several downloads in a row.
	 */
	public int downloadedBytes = 0;
	/**
	 * Together with lastReportedBytes, turns the cumulative counts given to updateProgress into
	 * per-window increments for the speed figure.
	 */
	private int bytesSinceSample;
	private int lastReportedBytes;
	private int speedKBps;
	/**
	 * -1 while the total is unknown, otherwise 0 to 100; volatile because the reporter thread
	 * reads it.
	 */
	private volatile int percent;
	private long sampleStartTime = System.currentTimeMillis();
	private long startTime;
	/**
	 * Zero or less until setTotalSize gets a positive size; until then updateProgress shows only a
	 * raw byte count.
	 */
	private int totalSize;
	private String totalSizeText;
	private String sizeUnit;
	private volatile String statusText = "Calculating differences...";

	/**
	 * Shared with the reporter thread, which stops once this turns false or the display is
	 * cancelled, and clears it on the way out.
	 */
	protected volatile boolean running;
	/**
	 * Set by startReporting; while null there is no cancellation check, no step locking and no
	 * dialog parent.
	 */
	private ProgressDisplay listener;

	protected void startReporting(ProgressDisplay reporter, String title) {
		// A second call while a reporter is running is ignored.
		if (running)
			return;

		running = true;
		listener = reporter;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (running && !reporter.isCancelled()) {
					reporter.update(percent, statusText, title);
					try {
						Thread.sleep(300);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				running = false;
			}
		});
		// Daemon, so the polling thread doesn't keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Returns 0 on success and -1 when an exception ends the work, as do the two methods it
	 * delegates to.
	 */
	protected int download(String toUrl, String toDirectory) {
		return downloadAndReplace(toUrl, toDirectory, null);
	}

	protected int downloadAndReplace(String toUrl, String toDirectory, String newJar) {
		return downloadAndExtract(toUrl, toDirectory, newJar, false);
	}

	/**
	 * tempPath names what the finally block deletes, and only while tempPathReplaceOnSuccess is
	 * true: the whole staging directory in install mode until it is installed, or a jar's
	 * .download file while it is still being written.
	 */
	protected int downloadAndExtract(String toUrl, String toDirectory, String newJar, boolean installToDirectory) {
		BufferedOutputStream bufferedOutputStream = null;
		ByteCountingStream zippedStream = null;
		ZipInputStream zipInputStream = null;
		File tempPath = null;
		boolean tempPathReplaceOnSuccess = false;

		try {
			URL url = new URL(toUrl);
			int bytesRead;
			int size = 2048;
			byte[] buffer = new byte[size];
			ZipEntry entry;
			File directory = new File(toDirectory);
			File updateDirectory = null;
			File targetDirectory = directory;

			if (installToDirectory) {
				updateDirectory = new File(directory, ".update-download");
				if (updateDirectory.exists())
					deleteTempPath(updateDirectory);

				// mkdirs also returns false when the folder already exists, so only a missing
				// folder afterwards is an error.
				if (!updateDirectory.mkdirs() && !updateDirectory.isDirectory())
					throw new IOException("Could not create temporary update directory: " + updateDirectory);

				targetDirectory = updateDirectory;
				tempPath = updateDirectory;
				tempPathReplaceOnSuccess = true;
			}

			// The download runs on its own thread while this one unpacks; the pipe between them
			// blocks whichever side runs ahead.
			DownloadTask task = new DownloadTask(url, size);
			new Thread(task).start();

			zippedStream = new ByteCountingStream(task.getPipeInput());
			zipInputStream = new ZipInputStream(new BufferedInputStream(zippedStream));

			while ((entry = zipInputStream.getNextEntry()) != null) {
				checkCancelled();

				// Parent folders are made from the entry name too, because an archive need not
				// list a directory entry before its files.
				if (entry.getName().contains("/")) {
					String entryName = entry.getName();
					int dirIndex = entryName.lastIndexOf("/");
					File subDirectory = resolveEntry(targetDirectory, entryName.substring(0, dirIndex));

					if (!subDirectory.exists() || !subDirectory.isDirectory())
						subDirectory.mkdirs();
				}

				if (!entry.isDirectory()) {
					File file;
					buffer = new byte[size];
					String entryName = entry.getName();
					boolean replaceWhenDone = false;

					// For example, an entry GalreDex-client.jar with newJar "GalreDex.jar" is
					// written to GalreDex.jar.download and then copied over GalreDex.jar.
					if (newJar != null && entryName.startsWith("GalreDex") && entryName.endsWith(".jar")) {
						entryName = newJar;
						replaceWhenDone = true;
					}

					file = resolveEntry(targetDirectory, entryName);
					File outputFile = file;
					if (replaceWhenDone) {
						outputFile = new File(file.getAbsolutePath() + ".download");
						if (outputFile.exists() && !outputFile.delete())
							throw new IOException("Could not delete temporary update file: " + outputFile);
					}

					// Outside install mode only the file being written is tracked, and it is
					// deleted on failure only if it is a .download file.
					if (!installToDirectory) {
						tempPath = outputFile;
						tempPathReplaceOnSuccess = replaceWhenDone;
					}

					FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
					bufferedOutputStream = new BufferedOutputStream(fileOutputStream, size);

					while ((bytesRead = zipInputStream.read(buffer, 0, size)) != -1) {
						checkCancelled();
						// The task's length is volatile and appears once the first response
						// arrives, so the total is set on the first chunk after that, offset by
						// earlier downloads.
						if (totalSize <= 0 && task.getContentLength() > 0)
							setTotalSize(downloadedBytes + task.getContentLength());

						updateProgress(downloadedBytes + zippedStream.getCount());
						bufferedOutputStream.write(buffer, 0, bytesRead);
					}

					bufferedOutputStream.flush();
					bufferedOutputStream.close();
					bufferedOutputStream = null;

					if (replaceWhenDone) {
						// Cleared first, because replaceFile removes the source itself and
						// restores the target on its own failure.
						tempPathReplaceOnSuccess = false;
						// Cancelling is blocked so the copy can't be stopped halfway.
						markStepStart();
						try {
							replaceFile(outputFile, file);
						} finally {
							markStepEnd();
						}
					}

					if (!installToDirectory) {
						tempPath = null;
						tempPathReplaceOnSuccess = false;
					}
				}
			}

			zipInputStream.close();
			zipInputStream = null;
			// Folded into downloadedBytes only after the archive is fully read, so the next
			// archive's progress starts where this one ended.
			downloadedBytes += zippedStream.getCount();
			zippedStream.close();
			zippedStream = null;

			if (installToDirectory) {
				checkCancelled();
				markStepStart();
				try {
					installUpdateDir(updateDirectory, directory);
					deleteTempPath(updateDirectory);
					tempPath = null;
					tempPathReplaceOnSuccess = false;
				} finally {
					markStepEnd();
				}
			}

			return 0;
		} catch (Exception e) {
			// A cancelled update ends quietly; otherwise errors that look like a locked or
			// unwritable file also show a dialog asking to close running clients.
			if (listener == null || !listener.isCancelled()) {
				e.printStackTrace();
				if (isFileLockError(e))
					showUpdateFailed();
			}
			return -1;
		} finally {
			closeQuietly(bufferedOutputStream);
			closeQuietly(zipInputStream);
			closeQuietly(zippedStream);
			// deleteQuietly only removes paths that isSafeTempPath accepts.
			if (tempPathReplaceOnSuccess && tempPath != null && tempPath.exists())
				deleteQuietly(tempPath);
		}
	}

	/**
	 * Rejects entries whose canonical path leaves baseDir, such as "../x.jar"; Path.startsWith
	 * compares whole name elements, so a sibling folder like base-old doesn't count as inside
	 * base.
	 */
	private File resolveEntry(File baseDir, String entryName) throws IOException {
		File file = new File(baseDir, entryName);
		Path base = new File(baseDir, ".").getCanonicalFile().toPath();
		if (!file.getCanonicalFile().toPath().startsWith(base))
			throw new IOException("Zip entry is outside of the target directory: " + entryName);

		return file;
	}

	private void markStepStart() {
		if (listener != null)
			listener.setCancellable(false);
	}

	private void markStepEnd() {
		if (listener != null)
			listener.setCancellable(true);
	}

	/**
	 * The old target is copied to .backup, the source is copied over the target, and both helper
	 * files are then removed, or marked for removal at exit if delete fails. If a copy fails, the
	 * backup is copied back when a target existed, and the error is rethrown.
	 */
	private void replaceFile(File source, File target) throws IOException {
		File backupFile = new File(target.getAbsolutePath() + ".backup");
		if (backupFile.exists() && !backupFile.delete())
			throw new IOException("Could not delete previous backup file: " + backupFile);

		boolean filePreviouslyExisted = false;

		try {
			if (target.exists()) {
				copyFile(target, backupFile);
				filePreviouslyExisted = true;
			}

			copyFile(source, target);
			if (!source.delete())
				source.deleteOnExit();

			if (backupFile.exists() && !backupFile.delete())
				backupFile.deleteOnExit();
		} catch (IOException e) {
			if (filePreviouslyExisted && backupFile.exists()) {
				try {
					copyFile(backupFile, target);
				} catch (IOException ignored) {
				}
			}
			throw e;
		}
	}

	/**
	 * Copies in 8 KB chunks; FileOutputStream truncates the target, and both streams are closed
	 * even on failure.
	 */
	private void copyFile(File source, File target) throws IOException {
		BufferedInputStream input = null;
		BufferedOutputStream output = null;

		try {
			input = new BufferedInputStream(new FileInputStream(source));
			output = new BufferedOutputStream(new FileOutputStream(target));

			byte[] buffer = new byte[8192];
			int bytesRead;

			while ((bytesRead = input.read(buffer)) != -1)
				output.write(buffer, 0, bytesRead);

			output.flush();
		} finally {
			closeQuietly(output);
			closeQuietly(input);
		}
	}

	/**
	 * Existing files are backed up under targetDir/.update-backup and files that didn't exist are
	 * recorded, so on failure the added files are deleted and the backups copied back before the
	 * error is rethrown. Removal of the backup folder is attempted in any case.
	 */
	private void installUpdateDir(File sourceDir, File targetDir) throws IOException {
		File backupDir = new File(targetDir, ".update-backup");
		if (backupDir.exists())
			deleteTempPath(backupDir);

		ArrayList<File> addedFiles = new ArrayList<File>();

		try {
			stageFiles(sourceDir, targetDir, backupDir, "", addedFiles);
			deleteTempPath(backupDir);
		} catch (IOException e) {
			try {
				deleteFiles(addedFiles);
				copyDirectory(backupDir, targetDir);
			} catch (IOException ignored) {
			}
			throw e;
		} finally {
			deleteQuietly(backupDir);
		}
	}

	/**
	 * relName is the path below the top folder: relName "lib" and file a.jar give childName
	 * lib/a.jar with the platform separator, used under both targetDir and backupDir.
	 */
	private void stageFiles(File sourceDir, File targetDir, File backupDir, String relName, ArrayList<File> addedFiles) throws IOException {
		File[] files = sourceDir.listFiles();
		// listFiles gives null for a non-directory or an I/O error; nothing is staged then.
		if (files == null)
			return;

		for (File file : files) {
			String childName = relName.length() == 0 ? file.getName() : relName + File.separator + file.getName();
			File targetFile = new File(targetDir, childName);

			if (file.isDirectory()) {
				if (!targetFile.exists() && !targetFile.mkdirs())
					throw new IOException("Could not create update target directory: " + targetFile);

				stageFiles(file, targetDir, backupDir, childName, addedFiles);
				continue;
			}

			File targetParent = targetFile.getParentFile();
			if (targetParent != null && !targetParent.exists() && !targetParent.mkdirs())
				throw new IOException("Could not create update target directory: " + targetParent);

			if (targetFile.exists()) {
				File backupFile = new File(backupDir, childName);
				File backupParent = backupFile.getParentFile();
				if (backupParent != null && !backupParent.exists() && !backupParent.mkdirs())
					throw new IOException("Could not create update backup directory: " + backupParent);

				// The backup is taken before the overwrite so a rollback can restore the old
				// bytes.
				copyFile(targetFile, backupFile);
			} else {
				addedFiles.add(targetFile);
			}

			copyFile(file, targetFile);
		}
	}

	/**
	 * Used for rollback, mirroring the backup tree onto the target folder by recursive copy.
	 */
	private void copyDirectory(File sourceDir, File targetDir) throws IOException {
		File[] files = sourceDir.listFiles();
		if (files == null)
			return;

		if (!targetDir.exists() && !targetDir.mkdirs())
			throw new IOException("Could not create update target directory: " + targetDir);

		for (File file : files) {
			File targetFile = new File(targetDir, file.getName());
			if (file.isDirectory())
				copyDirectory(file, targetFile);
			else
				copyFile(file, targetFile);
		}
	}

	private void deleteFiles(ArrayList<File> files) throws IOException {
		// Walks backwards, removing the newest additions first, and stops at the first file that
		// won't delete.
		for (int i = files.size() - 1; i >= 0; i--) {
			File file = files.get(i);
			if (file.exists() && !file.delete())
				throw new IOException("Could not delete temporary update file: " + file);
		}
	}

	private void deleteTempPath(File path) throws IOException {
		// Recursive removal in this class only happens through this check.
		if (!isSafeTempPath(path))
			throw new IOException("Refusing to delete non-update temporary path: " + path);

		deleteRecursively(path);
	}

	private void deleteRecursively(File path) throws IOException {
		Path nioPath = path.toPath();
		// NOFOLLOW_LINKS makes a symbolic link get removed as a link rather than descended into.
		if (Files.isDirectory(nioPath, LinkOption.NOFOLLOW_LINKS)) {
			File[] files = path.listFiles();
			if (files != null)
				for (File file : files)
					deleteRecursively(file);
		}

		if (Files.exists(nioPath, LinkOption.NOFOLLOW_LINKS) && !Files.deleteIfExists(nioPath))
			throw new IOException("Could not delete temporary update file: " + path);
	}

	private void deleteQuietly(File path) {
		try {
			deleteTempPath(path);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Accepts the two staging folder names when they sit at least two levels below a filesystem
	 * root, and names ending .download or .backup when missing or a regular file; anything else,
	 * null included, is refused. For example, /.update-download has parent / with no parent of its
	 * own, so it is refused.
	 */
	private boolean isSafeTempPath(File path) throws IOException {
		if (path == null)
			return false;

		File canonicalPath = path.getCanonicalFile();
		String name = canonicalPath.getName();
		Path nioPath = canonicalPath.toPath();

		if (".update-download".equals(name) || ".update-backup".equals(name))
			return isInsideTempRoot(canonicalPath);

		if (name.endsWith(".download") || name.endsWith(".backup"))
			return !Files.exists(nioPath, LinkOption.NOFOLLOW_LINKS) || Files.isRegularFile(nioPath, LinkOption.NOFOLLOW_LINKS);

		return false;
	}

	private boolean isInsideTempRoot(File path) {
		File parent = path.getParentFile();
		return parent != null && parent.getParentFile() != null;
	}

	private void closeQuietly(Closeable closeable) {
		if (closeable == null)
			return;

		try {
			closeable.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Walks the cause chain and recurses into suppressed exceptions; any FileSystemException
	 * counts (AccessDeniedException is one), as does a message that matchesLockMessage accepts.
	 */
	private boolean isFileLockError(Throwable throwable) {
		Throwable current = throwable;
		while (current != null) {
			if (current instanceof AccessDeniedException || current instanceof FileSystemException)
				return true;

			if (current instanceof FileNotFoundException && matchesLockMessage(current.getMessage()))
				return true;

			if (matchesLockMessage(current.getMessage()))
				return true;

			Throwable[] suppressed = current.getSuppressed();
			if (suppressed != null)
				for (Throwable suppressedError : suppressed)
					if (isFileLockError(suppressedError))
						return true;

			current = current.getCause();
		}

		return false;
	}

	private boolean matchesLockMessage(String message) {
		if (message == null)
			return false;

		// Matches system wording for denied or busy files plus this class's own messages for
		// folders and files it couldn't create or delete, so those failures also lead to the
		// dialog.
		String lower = message.toLowerCase();
		return lower.contains("access is denied")
			|| lower.contains("permission denied")
			|| lower.contains("being used by another process")
			|| lower.contains("used by another process")
			|| lower.contains("cannot access the file")
			|| lower.contains("could not delete previous backup file")
			|| lower.contains("could not delete temporary update file")
			|| lower.contains("could not create temporary update directory")
			|| lower.contains("could not create update backup directory")
			|| lower.contains("could not create update target directory");
	}

	private void showUpdateFailed() {
		// With a null parent, JOptionPane centres the dialog on the screen.
		JOptionPane.showMessageDialog(listener == null ? null : listener.getParentComponent(),
			"Could not update GalreDex.\n\nPlease close all running GalreDex clients and try again.",
			"GalreDex updater",
			JOptionPane.ERROR_MESSAGE);
	}

	private void checkCancelled() throws IOException {
		// Throws so a cancel unwinds through the normal failure path and its cleanup; the catch
		// there stays silent because the display reports cancelled.
		if (listener != null && listener.isCancelled())
			throw new IOException("Update cancelled.");
	}

	protected int getRemoteLength(String toUrl) {
		// A HEAD request is tried first, then a one-byte ranged GET when HEAD gives no usable
		// length; 0 when both fail.
		int contentLength = probeLength(toUrl, false);
		if (contentLength <= 0)
			contentLength = probeLength(toUrl, true);

		return contentLength;
	}

	private int probeLength(String toUrl, boolean ranged) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(toUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);

			if (ranged)
				conn.setRequestProperty("Range", "bytes=0-0");
			else
				conn.setRequestMethod("HEAD");

			int responseCode = conn.getResponseCode();
			String contentRange = conn.getHeaderField("Content-Range");
			// Content-Range wins over status and Content-Length: "bytes 0-0/12345" yields 12345,
			// while a total of "*" fails to parse and the catch returns 0.
			if (contentRange != null) {
				int separator = contentRange.lastIndexOf('/');
				if (separator != -1 && separator + 1 < contentRange.length())
					return Integer.parseInt(contentRange.substring(separator + 1));
			}

			int contentLength = conn.getContentLength();
			// Otherwise only a 2xx response with a positive Content-Length counts.
			if (responseCode / 100 != 2 || contentLength <= 0)
				return 0;

			return contentLength;
		} catch (Exception e) {
			return 0;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Reads one integer per line, skipping blank lines; a non-numeric line throws, which is
	 * caught, so the list holds the versions read before it, possibly none. Only a connect timeout
	 * is set.
	 */
	protected ArrayList<Integer> fetchVersionList(String toUrl) {
		ArrayList<Integer> versions = new ArrayList<Integer>();

		try {
			URL url = new URL(toUrl);
			System.out.println("Checking versions: " + url.toString());
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(10000);

			InputStream inputStream = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.isEmpty())
						continue;
					versions.add(Integer.valueOf(line));
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return versions;
	}

	/**
	 * Only the first line counts; -1 when it is missing, empty or not a number, or the request
	 * fails.
	 */
	protected int fetchVersion(String toUrl) {
		int version = -1;

		try {
			URL url = new URL(toUrl);
			System.out.println("Checking versions: " + url.toString());
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(10000);

			InputStream inputStream = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			try {
				String line;
				if ((line = reader.readLine()) != null && !line.isEmpty())
					version = Integer.parseInt(line);
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * Restarts the speed sampling; a size of zero or less switches progress to the indeterminate
	 * -1.
	 */
	void setTotalSize(int bytes) {
		totalSize = bytes;
		lastReportedBytes = 0;
		sampleStartTime = 0;

		if (totalSize <= 0) {
			percent = -1;
			statusText = "Downloading...";
			sampleStartTime = System.currentTimeMillis();
			return;
		}

		// Decimal units: above 1,000,000 bytes gives MB, above 1,000 gives kB, anything else
		// bytes; formatSize reads sizeUnit, so it must be set first.
		if (totalSize > 1000000)
			sizeUnit = " MB";
		else if (totalSize > 1000)
			sizeUnit = " kB";
		else
			sizeUnit = " byte";
		totalSizeText = formatSize(totalSize);

		percent = 0;
		statusText = "0.00 / " + totalSizeText + sizeUnit + "   (0%) - 0 kB/s";
		sampleStartTime = System.currentTimeMillis();
	}

	private String formatSize(int bytes) {
		String formatted = "";
		int wholeUnits = 0;

		// For example, in MB 12,345,678 gives 12 whole units and 345 thousandths, printed "12.345"
		// and cut to "12.34"; in kB 1,005 becomes "1.00", and a byte count like 500 becomes
		// "500.00".
		if (sizeUnit.equalsIgnoreCase(" MB")) {
			wholeUnits = bytes / 1000000;
			bytes = (bytes - wholeUnits * 1000000) / 1000;
		} else if (sizeUnit.equalsIgnoreCase(" kB")) {
			wholeUnits = bytes / 1000;
			bytes = (bytes - wholeUnits * 1000);
		} else {
			wholeUnits = bytes;
			bytes = 0;
		}

		// The fraction is in thousandths; pad to three digits and keep two
		formatted = wholeUnits + "";
		if (bytes >= 0 && bytes < 10)
			formatted = formatted + ".00" + bytes;
		else if (bytes >= 10 && bytes < 100)
			formatted = formatted + ".0" + bytes;
		else
			formatted = formatted + "." + bytes;
		formatted = formatted.substring(0, formatted.length() -1);

		return formatted;
	}

	public void updateProgress(int bytes) {
		if (totalSize <= 0) {
			percent = -1;
			statusText = "Downloaded " + bytes + " bytes...";
			return;
		}

		if (startTime == 0)
			startTime = System.currentTimeMillis();

		// Widened to long because bytes*1000 overflows an int above about 2.1 MB; e.g. 7,500,000
		// of 10,000,000 gives 750, shown as 75%, and values past 1000 are clamped.
		int perThousand = (int) ((long) bytes * 1000 / totalSize);
		if (perThousand > 1000)
			perThousand = 1000;

		bytesSinceSample += bytes - lastReportedBytes;
		lastReportedBytes = bytes;

		long now = System.currentTimeMillis();
		int sampleForMs = (int) (now - sampleStartTime);
		// The speed is recomputed at most once a second: bytes per millisecond is roughly kB/s, so
		// 2,048,000 bytes over 1,024 ms give 2000 kB/s, and between samples the last figure is
		// shown.
		if (sampleForMs >= 1000) {
			speedKBps = bytesSinceSample / sampleForMs;
			bytesSinceSample = 0;
			sampleStartTime = now;
		}

		percent = perThousand / 10;
		statusText = formatSize(bytes) + " / " + totalSizeText + sizeUnit + "   (" + perThousand / 10 + "%) - " + speedKBps + " kB/s";
	}
}
