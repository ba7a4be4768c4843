package de.dalrefen.commons.net.http.impl.apache;

import de.dalrefen.commons.net.http.ByteCountingOutputStream;
import de.dalrefen.commons.net.http.HttpTransport;
import de.dalrefen.commons.net.http.RequestParameter;
import de.dalrefen.commons.net.http.TransportHelper;
import de.dalrefen.commons.net.http.TransportMode;
import de.dalrefen.commons.net.http.impl.SendBuffer;
import de.dalrefen.commons.net.http.impl.SendBufferListener;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * Transport that first collects the whole request body in a SendBuffer, so its exact length is
 * known before the request is sent.
 */
class BufferedTransport extends CommonsHttpTransport implements HttpTransport, SendBufferListener, RequestEntity {
	private SendBuffer sendBuffer;

	BufferedTransport(CommonsHttpTransportFactory factory, RequestParameter requestParameter) {
		super(factory, requestParameter);
	}

	/**
	 * One-shot: the buffer is created on the first call, and a second call fails instead of
	 * discarding data already written.
	 */
	public OutputStream getRequestStream() throws IOException {
		if(sendBuffer != null) {
			throw new IllegalStateException("Tried to call getRequestStream twice! Do NOT reuse this object!");
		}
		if(requestParameter.getTransportMode() == TransportMode.SWAPPED) {
			// SWAPPED passes 0 to the SendBuffer; BUFFERED uses the SendBuffer default.
			sendBuffer = new SendBuffer(this, 0, factory.getTransportConfiguration().getTempFolder());
		} else {
			sendBuffer = new SendBuffer(this, factory.getTransportConfiguration().getTempFolder());
		}
		return sendBuffer.getBufferWriteStream();
	}

	public void startSending() throws IOException {
		// The method is created only here, so the response getters see null until sending starts.
		createMethod();
		method.setRequestEntity(this);
		try {
			factory.execute(requestParameter.getUri(), method);
		} finally {
			// Frees the buffer even if execute fails; the body cannot be sent again anyway, since
			// isRepeatable is false.
			sendBuffer.freeResources();
		}
	}

	/**
	 * The buffer is read once, so the body cannot be sent again, e.g. after an authentication
	 * challenge.
	 */
	public boolean isRepeatable() {
		return false;
	}

	public void writeRequest(OutputStream out) throws IOException {
		// The connection's stream stays open for the response; closing only flushes it.
		OutputStream requestStream = new FilterOutputStream(out) {
			public void write(byte[] b, int off, int len) throws IOException {
				// Passes the array on in one call; FilterOutputStream would otherwise write it
				// byte by byte.
				out.write(b, off, len);
			}

			public void close() throws IOException {
				flush();
			}
		};
		if(requestParameter.getRequestStats() != null) {
			// The body is complete, so the exact length is known before the first byte is counted.
			requestParameter.getRequestStats().setLength(sendBuffer.getBufferSize());
			requestStream = new ByteCountingOutputStream(requestStream, requestParameter.getRequestStats());
		}
		try {
			sendBuffer.writeData(requestStream);
		} finally {
			TransportHelper.close(requestStream);
		}
	}

	public long getContentLength() {
		// A length of 0 or more lets commons-httpclient send a Content-Length instead of chunking.
		return sendBuffer.getBufferSize();
	}

	/**
	 * The content type is already a request header.
	 */
	public String getContentType() {
		return null;
	}
}
