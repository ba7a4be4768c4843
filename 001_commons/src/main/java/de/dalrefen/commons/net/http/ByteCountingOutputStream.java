package de.dalrefen.commons.net.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Zählt die geschriebenen Bytes
 */
public class ByteCountingOutputStream extends FilterOutputStream {
	
	private Stats stats;
	
	private boolean closed = false;
		
	/**
	 * Erzeugt einen neuen Stream-Filter, der die geschriebenen Bytes in den Stats zählt
	 * @param out Zugrundeliegender Stream
	 * @param _stats Statistik, in der gezählt wird
	 */
	public ByteCountingOutputStream(OutputStream out, Stats _stats) {
		super(out);
		this.stats = _stats;
		// The transfer counts as started on construction, not on the first write.
		stats.started();
	}

	@Override
	public void close() throws IOException {
		// The flag reports finished only once, even if close is called repeatedly. The underlying
		// stream is closed on every call.
		if(!closed) {
			stats.finished();
			closed = true;
		}
		super.close();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Each overload writes straight to out and skips FilterOutputStream's delegation to
		// write(int). This way no byte is counted twice. Bytes are counted before the write, even
		// if it throws.
		stats.add(len);
		out.write(b, off, len);
	}

	@Override
	public void write(byte[] b) throws IOException {
		stats.add(b.length);
		out.write(b);
	}

	@Override
	public void write(int b) throws IOException {
		stats.add(1);
		out.write(b);
	}

}
