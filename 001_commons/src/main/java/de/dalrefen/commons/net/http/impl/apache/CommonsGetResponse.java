/*
 * Hands out the status, headers and body of a commons-httpclient method that has already been
 * executed. Every getter reads straight from that method. close gives its connection back to the
 * pool, so it should come after the body has been read.
 */
package de.dalrefen.commons.net.http.impl.apache;

import de.dalrefen.commons.net.http.HttpTransportGetResponse;
import de.dalrefen.commons.net.http.TransportHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;

/**
 * Wraps a GET (or DELETE) method of commons-httpclient that has been sent.
 */
public class CommonsGetResponse implements HttpTransportGetResponse {
	private static final String CONTENT_TEXT = "text/";
	private final HttpMethodBase method;

	protected CommonsGetResponse(HttpMethodBase method) {
		this.method = method;
	}

	/**
	 * Gives the connection back to the pool.
	 */
	public void close() throws IOException {
		method.releaseConnection();
	}

	public String getContentType() {
		return getResponseHeader("Content-Type");
	}

	public long getContentLength() {
		return method.getResponseContentLength();
	}

	public String getResponseBodyAsString() throws IOException {
		String contentType = getContentType();
		// The check is case-sensitive and looks at the raw header: "text/html; charset=ISO-8859-1"
		// passes, "Text/html" or a missing header throws. The body is always decoded as UTF-8,
		// whatever charset the header names.
		if (contentType != null && contentType.startsWith(CONTENT_TEXT)) {
			return TransportHelper.consume(method.getResponseBodyAsStream());
		}
		throw new IOException("Can only handle response body of type 'text/*'");
	}

	public InputStream getResponse() throws IOException {
		// Only 200 counts as success here, while CommonsHttpTransport.getResponseStream also
		// accepts 201 and 202; any other code becomes an exception built by serverError.
		if (method.getStatusCode() != HttpStatus.SC_OK) {
			throw CommonsHttpTransportFactory.serverError(method);
		}
		return method.getResponseBodyAsStream();
	}

	public String getResponseHeader(final String name) {
		Header header = method.getResponseHeader(name);
		return header == null ? null : header.getValue();
	}

	/**
	 * Returns null if the header is absent.
	 */
	public List<String> getAllResponseHeaders(final String name) {
		Header[] headers = method.getResponseHeaders(name);
		if (headers.length == 0) {
			return null;
		}
		List<String> values = new ArrayList<String>();
		for (Header header : headers) {
			values.add(header.getValue());
		}
		return values;
	}

	public int getStatusCode() {
		return method.getStatusCode();
	}

	public String getStatusLine() {
		// A status of 404 with the text "Not Found" gives "404 Not Found".
		return getStatusCode() + " " + method.getStatusText();
	}
}
