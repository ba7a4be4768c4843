/*
 * Collects a request body in a send buffer first, then opens the connection and streams the
 * buffered bytes with a fixed Content-Length. Calls must come in order: getRequestStream creates
 * the buffer and hands out its write stream, and only after the caller has written the body may
 * startSending run, because it reads the buffer size and writes the buffer out. An instance serves
 * one request only, and the buffer receives this object as its listener.
 */
package de.dalrefen.commons.net.http.impl.sun;

import de.dalrefen.commons.net.http.ByteCountingOutputStream;
import de.dalrefen.commons.net.http.HttpTransport;
import de.dalrefen.commons.net.http.RequestParameter;
import de.dalrefen.commons.net.http.TransportHelper;
import de.dalrefen.commons.net.http.TransportMode;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;
import de.dalrefen.commons.net.http.impl.SendBuffer;
import de.dalrefen.commons.net.http.impl.SendBufferListener;

import java.io.IOException;
import java.io.OutputStream;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class BufferedTransport extends SunTransport implements HttpTransport, SendBufferListener {
	static final Log LOG = LogFactory.getLog(BufferedTransport.class);
	private SendBuffer sendBuffer;


	BufferedTransport(TransportConfiguration transportConfiguration,
			RequestParameter requestParameter, SSLContext _sslCtx) {
		super(transportConfiguration, requestParameter, _sslCtx);
	}

	/**
	 * Creates the buffer at most once per instance; a second call finds the field set and throws.
	 * In SWAPPED mode the buffer is built with an extra argument of 0; otherwise the two-argument
	 * constructor is used.
	 */
	public OutputStream getRequestStream() throws IOException {
		if(sendBuffer != null) {
			throw new IllegalStateException("Tried to call getRequestStream twice! Do NOT reuse this object!");
		}
		if(requestParameter.getTransportMode() == TransportMode.SWAPPED) {
			sendBuffer = new SendBuffer(this, 0, transportConfiguration.getTempFolder());
		} else {
			sendBuffer = new SendBuffer(this, transportConfiguration.getTempFolder());
		}
		return sendBuffer.getBufferWriteStream();
	}

	public void startSending() throws IOException {
		createConnection();
		// Fixed-length streaming mode takes an int, so a body above Integer.MAX_VALUE bytes (for
		// example 3 GB) is rejected before connecting.
		if(sendBuffer.getBufferSize() > Integer.MAX_VALUE) {
			throw new IOException("Request content too big: " + sendBuffer.getBufferSize());
		}
		/* Force writing header before sending the file to the server */
		conn.setFixedLengthStreamingMode((int)sendBuffer.getBufferSize()); /* API already fixed to Integer range */
		// setFixedLengthStreamingMode only takes effect when called before connect, which is why
		// it precedes this call.
		conn.connect();
		OutputStream requestStream = conn.getOutputStream();
		// With request statistics present, the total length is recorded up front and the stream is
		// wrapped so written bytes are counted.
		if(requestParameter.getRequestStats() != null) {
			requestParameter.getRequestStats().setLength(sendBuffer.getBufferSize());
			requestStream = new ByteCountingOutputStream(requestStream, requestParameter.getRequestStats());
		}
		// The request stream is closed and the buffer released even when writing fails.
		try {
			sendBuffer.writeData(requestStream);
		} finally {
			TransportHelper.close(requestStream);
			sendBuffer.freeResources();
		}
	}
}
