/*
 * Wraps an input stream and keeps a running total of the bytes its reads actually delivered, so a
 * caller can tell how far a transfer has got.
 */
package galredex;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it.
 */
public class ByteCountingStream extends FilterInputStream {
	private int count;

	public ByteCountingStream(InputStream in) {
		super(in);
	}

	public int getCount() {
		return count;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		// End of stream, -1, adds nothing to the count.
		if (b != -1)
			count++;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int bytesRead = super.read(b, off, len);
		if (bytesRead > 0)
			count += bytesRead;
		return bytesRead;
	}
}
