package de.dalrefen.commons.net.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Zählt die gelesenen Bytes
 */
public class ByteCountingInputStream extends FilterInputStream {

	private Stats stats;

	private boolean closed = false;

	/**
	 * Erzeugt einen neuen Stream-Filter, der die gelesenen Bytes in den Stats zählt
	 * @param in Zugrundeliegender Stream
	 * @param _stats Statistik, in der gezählt wird
	 */
	public ByteCountingInputStream(InputStream in, Stats _stats) {
		super(in);
		this.stats = _stats;
		// Counting starts when the stream is wrapped, not at the first read.
		stats.started();
	}

	@Override
	public void close() throws IOException {
		// A repeated close reports finished only once, but the underlying stream is closed each
		// time.
		if(!closed) {
			stats.finished();
			closed = true;
		}
		super.close();
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if(b != -1) {
			stats.add(1);
		}
		return b;
	}

	/**
	 * FilterInputStream.read(byte[]) ends here, so the bytes are counted once.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int read = in.read(b, off, len);
		// A return of 0 or -1 (end of stream) adds nothing.
		if(read > 0) {
			stats.add(read);
		}
		return read;
	}

}
