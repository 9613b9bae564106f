/*
 * Loads a whole jar resource into 4000-byte chunks and gives random access to it: seek sets the
 * public chunk fields for callers that walk bytes, and read copies a range that may cross chunks.
 * UTF-16 text is detected from its byte order mark and kept little-endian in memory.
 */
package reader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class TextFile {
	int size = 0;
	String resourcePath = null;
	char marker = 'J';
	public static int CHUNK_SIZE = 4000;
	Vector chunks = new Vector();
	boolean unicode = false;
	boolean bigEndian = false;
	public int chunkPos = 0;
	public byte[] chunk = null;
	public int chunkStart = 0;
	public int chunkEnd = 0;

	public void open(String path) throws IOException {
		chunk = null;
		chunkStart = 0;
		size = 0;
		chunks.removeAllElements();
		resourcePath = path;
		System.gc();
		load();
	}

	private void load() throws IOException {
		InputStream is = null;
		int total = 0;
		try {
			is = getClass().getResourceAsStream(resourcePath.substring(1));
			byte[] buffer = new byte[CHUNK_SIZE];
			int len;
			while ((len = is.read(buffer, 0, CHUNK_SIZE)) > 0) {
				// a stream may return less than asked before its end: fill the chunk
				int more;
				// Every chunk but the last is filled completely, so chunk k starts at k *
				// CHUNK_SIZE, as seek and read assume.
				while (len < CHUNK_SIZE && (more = is.read(buffer, len, CHUNK_SIZE - len)) > 0) {
					len += more;
				}
				if (total == 0) {
					// Detect a UTF-16 byte order mark and blank it out
					bigEndian = buffer[0] == (byte) 0xfe && buffer[1] == (byte) 0xff;
					unicode = bigEndian || (buffer[0] == (byte) 0xff && buffer[1] == (byte) 0xfe);
					if (unicode) {
						// The zeroed mark reads as a control character, which the layout skips.
						buffer[1] = buffer[0] = 0;
					}
				}
				// big-endian text is stored little-endian, as it is decoded
				for (int i = 1; bigEndian && i < len; i += 2) {
					byte high = buffer[i - 1];
					buffer[i - 1] = buffer[i];
					buffer[i] = high;
				}
				total += len;
				chunks.addElement(buffer);
				if (len == CHUNK_SIZE) {
					buffer = new byte[len];
				}
			}
			size = total;
		} finally {
			// size is set only after the loop, so a failed or empty load leaves size 0 and no
			// chunks.
			if (size == 0) {
				chunks.removeAllElements();
			}
			if (is != null) {
				is.close();
			}
		}
	}

	public int getSize() {
		return size;
	}

	/**
	 * Offset 9500 with size 9700 gives chunk 2, chunkStart 8000, chunkPos 1500 and chunkEnd 1700;
	 * an offset at or past size nulls chunk.
	 */
	public void seek(int offset) {
		if (offset >= size) {
			chunk = null;
		} else if (chunk == null || offset < chunkStart || offset >= chunkStart + chunk.length) {
			chunk = (byte[]) chunks.elementAt(offset / CHUNK_SIZE);
			chunkStart = offset - offset % CHUNK_SIZE;
		}
		if (chunk != null) {
			chunkPos = offset - chunkStart;
			chunkEnd = size - chunkStart;
			if (chunkEnd > chunk.length) {
				chunkEnd = chunk.length;
			}
		}
	}

	/**
	 * Clamps the range to the end of the text and returns the count copied, which is 0 when offset
	 * is at or past size.
	 */
	public int read(byte[] buffer, int offset) {
		int len = buffer.length;
		if (offset + len > size) {
			len = size - offset;
		}
		int chunkIdx = offset / CHUNK_SIZE;
		int startPos = offset % CHUNK_SIZE;
		int bufferStart = 0;
		int toCopy = len;
		while (toCopy > 0) {
			byte[] src = (byte[]) chunks.elementAt(chunkIdx++);
			int available = src.length - startPos;
			if (available > toCopy) {
				available = toCopy;
			}
			System.arraycopy(src, startPos, buffer, bufferStart, available);
			bufferStart += available;
			toCopy -= available;
			startPos = 0;
		}
		return bufferStart;
	}
}
