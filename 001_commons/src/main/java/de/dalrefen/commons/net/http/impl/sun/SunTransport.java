/*
 * Sends one HTTP request through java.net's HttpURLConnection and reads back its response, for
 * subclasses that drive the exchange. A subclass first calls createConnection, which opens the
 * connection for the request's URI and applies proxy, SSL, timeouts, method and headers, then
 * stores it in conn. Every response accessor reads from that shared field. Until conn is set,
 * getResponseStream, getServerCertificates and getHeader throw IllegalStateException, while
 * getResponseLength and getResponseContentType return -1 and null. The SSL context is fixed at
 * construction.
 */
package de.dalrefen.commons.net.http.impl.sun;

import de.dalrefen.commons.net.http.ByteCountingInputStream;
import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.HttpTransport;
import de.dalrefen.commons.net.http.RequestParameter;
import de.dalrefen.commons.net.http.ServerErrorException;
import de.dalrefen.commons.net.http.TransportHelper;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTTP Transport implementation based upon the java.net package. To be used in
 * conjuction with the {@link SunTransportFactory}.
 * 
 */
public abstract class SunTransport implements HttpTransport {

	private static final Log LOG = LogFactory.getLog(SunTransport.class);

	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

	protected TransportConfiguration transportConfiguration;

	protected RequestParameter requestParameter;

	/**
	 * We'll keep a reference to the connection to make use of its methods
	 * offered to retrieve the response.
	 */
	protected HttpURLConnection conn;

	/**
	 * Handed to ConnectionHelper when the connection is created and kept for the transport's whole
	 * lifetime.
	 */
	protected final SSLContext sslCtx;

	public SunTransport(TransportConfiguration transportConfiguration,
			RequestParameter requestParameter, SSLContext sslCtx) {
		this.transportConfiguration = transportConfiguration;
		this.requestParameter = requestParameter;
		this.sslCtx = sslCtx;
	}

	public String getResponseAsString(String encoding)
			throws ServerErrorException, IOException {
		return TransportHelper.consume(getResponseStream(), encoding);
	}

	public String getResponseAsString() throws ServerErrorException,
			IOException {
		return TransportHelper.consume(getResponseStream());
	}

	/**
	 * -1 means the length is unknown: either there is no connection yet or, as HttpURLConnection
	 * reports it, the response had no Content-Length header.
	 */
	public long getResponseLength() {

		if (conn == null) {
			LOG.debug("Cannot provide content length from connection == null");
			return -1l;
		}
		return conn.getContentLength();
	}

	public String getResponseContentType() {

		if (conn == null) {
			LOG.debug("Cannot provide content Type from connection == null");
			return null;
		}
		return conn.getContentType();
	}

	public InputStream getResponseStream() throws ServerErrorException,
			IOException {

		if (conn == null)
			throw new IllegalStateException(
					"Connection not established. Did you close the request stream?");

		// Reading the response code completes the request, so the subclass must have written the
		// whole request body before this point.
		int result = conn.getResponseCode();

		// Only 200, 201 and 202 count as success; any other code, such as 204 or a redirect left
		// unfollowed, ends in ServerErrorException.
		if (result == HttpURLConnection.HTTP_OK
				|| result == HttpURLConnection.HTTP_CREATED
				|| result == HttpURLConnection.HTTP_ACCEPTED) {
			InputStream res = conn.getInputStream();
			// With response stats present, the declared length is recorded up front and the stream
			// is wrapped so that the bytes read are counted into the same stats object.
			if (requestParameter.getResponseStats() != null) {
				requestParameter.getResponseStats().setLength(
						conn.getContentLength());
				res = new ByteCountingInputStream(res,
						requestParameter.getResponseStats());
			}
			return res;
		} else {
			String response = null;
			// Reading the error body is best effort: if it fails, the exception still carries the
			// code and the "code message" text, with a null body.
			try {
				response = TransportHelper.consume(conn.getErrorStream());
			} catch (Exception ignore) {

			}
			throw new ServerErrorException(result, result + " "
					+ conn.getResponseMessage(), response);
		}
	}

	protected void createConnection() throws IOException {

		HttpProxySettings proxySettings = transportConfiguration
				.getProxySettings(requestParameter.getUri());

		// An explicit proxy or Proxy.NO_PROXY is always passed, so JVM-wide proxy selection never
		// applies to these connections.
		if (proxySettings != null)
			conn = (HttpURLConnection) requestParameter.getUri().toURL()
					.openConnection(proxySettings.asProxy());
		else
			conn = (HttpURLConnection) requestParameter.getUri().toURL()
					.openConnection(Proxy.NO_PROXY);

		ConnectionHelper.setSSLSocketFactory(conn, sslCtx, transportConfiguration);

		conn.setConnectTimeout(transportConfiguration.getConnectionTimeout());
		conn.setReadTimeout(transportConfiguration.getTimeout());
		// Only POST and PUT are kept; every other method, GET and DELETE included, is sent as
		// POST, matching the output enabled further down.
		if (requestParameter.getRequestMethod() == RequestParameter.RequestMethod.POST
				|| requestParameter.getRequestMethod() == RequestParameter.RequestMethod.PUT)
			conn.setRequestMethod(requestParameter.getRequestMethod()
					.toString());
		else
			conn.setRequestMethod(RequestParameter.RequestMethod.POST
					.toString());

		// The content type is set before the custom headers, so a Content-type entry among them
		// replaces this value, because setRequestProperty overwrites.
		if (requestParameter.getContentType() != null)
			conn.setRequestProperty("Content-type",
					requestParameter.getContentType());
		else
			conn.setRequestProperty("Content-type", DEFAULT_CONTENT_TYPE);

		Iterator<Entry<String, String>> it = requestParameter
				.getRequestHeaders();

		while (it.hasNext()) {
			Entry<String, String> entry = it.next();
			conn.setRequestProperty(entry.getKey(), entry.getValue());
		}
		// Output must be enabled so the subclass can write a request body; redirects are never
		// followed on this connection, whatever the JVM-wide default.
		conn.setDoOutput(true);
		conn.setInstanceFollowRedirects(false);

	}
	
	@Override
	public List<Certificate> getServerCertificates() throws IllegalStateException, UnsupportedOperationException {
		if (conn == null)
			throw new IllegalStateException("Connection not yet established.");
		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
			try {
				// The array is wrapped so that the returned certificate chain is read-only.
				return Collections.unmodifiableList(Arrays.asList(httpsConn.getServerCertificates()));
			} catch (SSLPeerUnverifiedException e) {
				// The peer was not verified by certificates, as happens with anonymous cipher
				// suites.
				throw new UnsupportedOperationException("Only certificate-based cipher suites supported", e);
			}
		} else {
			throw new IllegalStateException("May only be called on HTTPS connections");
		}
	}
	
	@Override
	public Map<String, String> getHeader() throws ServerErrorException, IOException {
		if (conn == null) {
			throw new IllegalStateException("Connection not yet established.");
		}
		Map<String, List<String>> headerFields = conn.getHeaderFields();
		if (headerFields != null) {
			Map<String, String> headerMap = new HashMap<String, String>();
			// Each header keeps only its last value: for a header sent with values a and b, the
			// map holds b.
			for (Entry<String, List<String>> entry : headerFields.entrySet()) {
				String headerField = entry.getKey();
				List<String> headerValues = entry.getValue();
				for (String value : headerValues) {
					headerMap.put(headerField, value);
				}
			}
			return headerMap;
		} else {
			return null;
		}
	}
}
