/*
 * Wraps an HttpURLConnection opened for a GET and exposes its status, headers and body through
 * HttpTransportGetResponse. The constructor rejects a null connection with an IOException.
 * getResponse returns the body stream only for status 200 and throws a ServerErrorException
 * otherwise, with the drained error body as details. getResponseBodyAsString reads a body only
 * when the content type starts with "text/". Status methods turn an IOException into -1 or a
 * "null" message instead of throwing, and close disconnects the connection.
 */
package de.dalrefen.commons.net.http.impl.sun;

import de.dalrefen.commons.net.http.HttpTransportGetResponse;
import de.dalrefen.commons.net.http.ServerErrorException;
import de.dalrefen.commons.net.http.TransportHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SunGetResponse implements HttpTransportGetResponse {
	private static final Logger LOG = Logger.getLogger(SunGetResponse.class.getName());
	/**
	 * Matched against the start of Content-Type; for example, "text/plain; charset=UTF-8" passes,
	 * while "application/json" is rejected.
	 */
	private static final String CONTENT_TEXT = "text/";
	private final HttpURLConnection connection;

	protected SunGetResponse(HttpURLConnection connection) throws IOException {
		if (connection == null) {
			throw new IOException("[SUN GET RESPONSE] Connection for HTTP response is null");
		}
		this.connection = connection;
	}

	protected HttpURLConnection getHttpURLConnection() {
		return connection;
	}

	public void close() throws IOException {
		if (connection == null) {
			LOG.log(Level.FINE, "Cannot provide \"disconnect\" from connection == null");
		} else {
			connection.disconnect();
		}
	}

	public String getContentType() {
		if (connection == null) {
			LOG.log(Level.FINE, "Cannot provide content type from connection == null");
			return null;
		} else {
			return connection.getContentType();
		}
	}

	public long getContentLength() {
		if (connection == null) {
			LOG.log(Level.FINE, "Cannot provide content length from connection == null");
			return -1;
		} else {
			// HttpURLConnection reports the length as an int, with -1 when the server sent none;
			// it is widened to long here.
			return connection.getContentLength();
		}
	}

	/**
	 * A non-text or missing content type throws before any bytes are read. The stream is closed in
	 * finally, and a close failure is only logged at FINE, so it neither hides the read result nor
	 * replaces an earlier exception.
	 */
	public String getResponseBodyAsString() throws IOException {
		String contentType = getContentType();
		if (contentType != null && contentType.startsWith(CONTENT_TEXT)) {
			InputStream inputStream = null;
			try {
				inputStream = connection.getInputStream();
				return TransportHelper.consume(inputStream);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						LOG.log(Level.FINE, "Cannot close input stream", e);
					}
				}
			}
		} else {
			throw new IOException("Can only handle response body of type 'text/*'");
		}
	}

	public InputStream getResponse() throws IOException {
		if (connection == null) {
			throw new IllegalStateException("Connection not established. Did you close the request stream?");
		}

		int responseCode = connection.getResponseCode();

		// Any status other than 200, including other 2xx codes such as 204, is thrown. A 404 with
		// message "Not Found" gives the status message "404 Not Found". A failure while draining
		// the error stream leaves details null, and the exception is still thrown.
		switch (responseCode) {
		case HttpURLConnection.HTTP_OK:
			return connection.getInputStream(); // ok, finish here.
		default:
			String details = null;
			String statusMessage = responseCode + " " + connection.getResponseMessage();
			try {
				details = TransportHelper.consume(connection.getErrorStream());
			} catch (Exception e) {
				// Cannot do anything here. Just assume that the call was not successful anyway.
			}
			throw new ServerErrorException(responseCode, statusMessage, details);
		}
	}

	public String getResponseHeader(final String name) {
		// For a header sent several times, HttpURLConnection returns only the last value.
		return connection.getHeaderField(name);
	}

	public List<String> getAllResponseHeaders(final String name) {
		Map<String, List<String>> headers = connection.getHeaderFields();
		// Returns null when the map holds no entry under exactly this key.
		return headers.get(name);
	}

	public int getStatusCode() {
		if (connection == null) {
			LOG.log(Level.FINE, "Cannot provide response code from connection == null");
			return -1;
		}
		// An IOException while reading the status is mapped to -1, so callers always receive a
		// number.
		try {
			return connection.getResponseCode();
		} catch (IOException e) {
			LOG.log(Level.FINE, "Cannot provide response code from connection");
			LOG.log(Level.FINE, e.getMessage());
			return -1;
		}
	}

	public String getStatusLine() {
		if (connection == null) {
			LOG.log(Level.FINE, "Cannot provide response code from connection == null");
			return "-1 null";
		}

		// Yields for example "200 OK"; when the message cannot be read, the message part becomes
		// "null".
		try {
			return getStatusCode() + " " + connection.getResponseMessage();
		} catch (IOException e) {
			LOG.log(Level.FINE, "Cannot provide status line from connection", e);
			return getStatusCode() + " null";
		}
	}
}
