/*
 * Downloads a URL on its own thread and feeds the bytes into a pipe, so another thread can read
 * the body as a stream while it is still arriving. run writes into pipeOut, the reader takes
 * getPipeInput, and the pipe blocks the writer whenever its buffer is full. After a dropped
 * connection run reopens with an HTTP Range request starting at the byte count already written, so
 * the reader sees one unbroken stream.
 */
package galredex;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;

public class DownloadTask implements Runnable {
	private URL url;
	private int bufferSize;
	private int downloaded;
	/**
	 * Stays -1 until the first response; volatile because the reading thread polls it through
	 * getContentLength.
	 */
	private volatile int contentLength;
	/**
	 * Set only once every expected byte was written; the single-byte read override in the
	 * constructor checks it.
	 */
	private volatile boolean downloadedCompleted;
	private PipedInputStream pipeIn;
	private PipedOutputStream pipeOut;

	public DownloadTask(URL theUrl, int theBufferSize)  throws IOException {
		url = theUrl;
		bufferSize = theBufferSize;
		contentLength = -1;
		downloaded = 0;

		// A reader must not take a failed download's end for the end of the file
		pipeIn = new PipedInputStream() {
			@Override
			public synchronized int read() throws IOException {
				int b = super.read();
				if (b == -1 && !downloadedCompleted)
					throw new IOException("Download failed: " + url);
				return b;
			}
		};
		pipeOut = new PipedOutputStream(pipeIn);
	}

	public InputStream getPipeInput() {
		return pipeIn;
	}

	public int getContentLength() {
		return contentLength;
	}

	private InputStream openStream() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if (downloaded > 0)
			conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
		conn.connect();

		int responseCode = conn.getResponseCode();
		// A resumed request (downloaded > 0) must answer 206 Partial Content, while a fresh one
		// may answer any 2xx.
		if (!(downloaded > 0 ? responseCode == HttpURLConnection.HTTP_PARTIAL : responseCode / 100 == 2)) {
			throw new IOException("Invalid HTTP response code: " + responseCode);
		}

		int contentLength = conn.getContentLength();
		if (contentLength < 1) {
			throw new IOException("Invalid HTTP content length: " + contentLength);
		}

		// Only the first response carries the whole size; a resumed one reports the remainder,
		// e.g. 3000 after 2000 of 5000 bytes, so the stored total is kept.
		if (downloaded == 0)
			this.contentLength = contentLength;

		return conn.getInputStream();
	}

	@Override
	public void run() {
		InputStream inputStream = null;
		boolean retry = true;
		final int maxRetries = 10;
		byte[] buffer = new byte[bufferSize];
		int retryCount = 0;

		while (retry && retryCount <= maxRetries) {
			try {
				System.out.println(String.format("Downloading: %s [%d/%d] @ %d", url.toString(), retryCount, maxRetries, downloaded));
				inputStream = openStream();

				while (retry) {
					int bytesRead = inputStream.read(buffer);
					if (bytesRead == -1) {
						// Checked against the full length, so an early close counts as a dropped
						// connection and goes to the retry path.
						if (downloaded < contentLength)
							throw new SocketException("Stream ended prematurely");
						retry = false;
						downloadedCompleted = true;
						break;
					}

					pipeOut.write(buffer, 0, bytesRead);
					downloaded += bytesRead;
				}
			} catch (SocketException e) {
				e.printStackTrace();
				// Without progress a SocketException is retried twice, three attempts in all; once
				// bytes have arrived, retries go on until retryCount passes maxRetries, eleven
				// attempts at most.
				if (retryCount < 2 || downloaded > 0) {
					retryCount++;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ignored) {
					}
				} else {
					retry = false;
				}
			} catch (Exception e) {
				// Any other error ends the download at once.
				e.printStackTrace();
				retry = false;
			} finally {
				if (inputStream != null)
					try {
						inputStream.close();
					} catch (IOException ignored) {
					}
			}
		}

		// Closing the read end on failure makes the reader's next read throw instead of ending
		// cleanly.
		if (!downloadedCompleted)
			try {
				pipeIn.close();
			} catch (IOException ignored) {
			}

		try {
			pipeOut.close();
		} catch (IOException ignored) {
		}
	}
}
