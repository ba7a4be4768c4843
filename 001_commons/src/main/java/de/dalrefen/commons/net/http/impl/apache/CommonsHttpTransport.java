package de.dalrefen.commons.net.http.impl.apache;

import de.dalrefen.commons.net.http.ByteCountingInputStream;
import de.dalrefen.commons.net.http.HttpTransport;
import de.dalrefen.commons.net.http.RequestParameter;
import de.dalrefen.commons.net.http.ServerErrorException;
import de.dalrefen.commons.net.http.TransportHelper;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTTP Transport implementation based upon commons-httpclient. To be used in
 * conjuction with the {@link CommonsHttpTransportFactory}.
 * 
 */
public abstract class CommonsHttpTransport implements HttpTransport {

	private static final Log LOG = LogFactory.getLog(CommonsHttpTransport.class);

	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

	protected final CommonsHttpTransportFactory factory;

	protected RequestParameter requestParameter;

	/**
	 * The request, kept to read the response; null until it is sent.
	 */
	protected EntityEnclosingMethod method;

	public CommonsHttpTransport(CommonsHttpTransportFactory _factory,
			RequestParameter requestParameter) {
		this.factory = _factory;
		this.requestParameter = requestParameter;
	}

	public String getResponseAsString(String encoding)
			throws ServerErrorException, IOException {
		// consume closes the response stream, which also reports finished to any response
		// statistics.
		return TransportHelper.consume(getResponseStream(), encoding);
	}

	public String getResponseAsString() throws ServerErrorException,
			IOException {
		return TransportHelper.consume(getResponseStream());
	}

	/**
	 * Returns -1 both when there is no response yet and when the response has no Content-Length.
	 */
	public long getResponseLength() {
		if (method == null) {
			LOG.debug("Cannot provide content length from method == null");
			return -1l;
		}
		return method.getResponseContentLength();
	}

	public String getResponseContentType() {
		// Before sending, this gives null, the same as a missing header.
		Header contentType = method == null ? null : method.getResponseHeader("Content-Type");
		return contentType == null ? null : contentType.getValue();
	}

	public InputStream getResponseStream() throws ServerErrorException,
			IOException {
		// The method stays null until the subclass sends the request, so reading before the
		// request stream is closed fails here.
		if (method == null)
			throw new IllegalStateException(
					"Connection not established. Did you close the request stream?");

		int result = method.getStatusCode();
		// Only 200, 201 and 202 count as success.
		if (result == HttpStatus.SC_OK || result == HttpStatus.SC_CREATED
				|| result == HttpStatus.SC_ACCEPTED) {
			InputStream res = method.getResponseBodyAsStream();
			// The statistics get the Content-Length as is, -1 when absent, before counting starts.
			if (requestParameter.getResponseStats() != null) {
				requestParameter.getResponseStats().setLength(
						method.getResponseContentLength());
				// The wrapper calls started now and finished on close, so the caller must close
				// the stream for the statistics to end.
				res = new ByteCountingInputStream(res,
						requestParameter.getResponseStats());
			}
			return res;
		}
		// Every other status ends here as an error, including 204 No Content and 302 Found.
		throw CommonsHttpTransportFactory.serverError(method);
	}

	/**
	 * Creates the request: POST and PUT are passed through, any other method is sent as POST,
	 * because this transport always writes a request body. Redirects are not followed.
	 */
	protected void createMethod() {
		if (requestParameter.getRequestMethod() == RequestParameter.RequestMethod.PUT)
			method = new PutMethod();
		else
			method = new PostMethod();

		if (requestParameter.getContentType() != null)
			method.setRequestHeader("Content-type",
					requestParameter.getContentType());
		else
			method.setRequestHeader("Content-type", DEFAULT_CONTENT_TYPE);
		CommonsHttpTransportFactory.addRequestHeaders(method, requestParameter);
	}

	@Override
	public List<Certificate> getServerCertificates() throws IllegalStateException, UnsupportedOperationException {
		if (method == null)
			throw new IllegalStateException("Connection not yet established.");
		// The factory returns null for destinations that are not HTTPS.
		List<Certificate> certificates = factory.getServerCertificates(requestParameter.getUri());
		if (certificates == null)
			throw new IllegalStateException("May only be called on HTTPS connections");
		return certificates;
	}

	/**
	 * Only the last value of a repeated header is kept; the status line is stored under null.
	 */
	@Override
	public Map<String, String> getHeader() throws ServerErrorException, IOException {
		if (method == null) {
			throw new IllegalStateException("Connection not yet established.");
		}
		Map<String, String> headerMap = new HashMap<String, String>();
		// HashMap accepts the null key, so callers read the status line with get(null), e.g.
		// "HTTP/1.1 200 OK".
		headerMap.put(null, method.getStatusLine().toString());
		for (Header header : method.getResponseHeaders()) {
			headerMap.put(header.getName(), header.getValue());
		}
		return headerMap;
	}
}
