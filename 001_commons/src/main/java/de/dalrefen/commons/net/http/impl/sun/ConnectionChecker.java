/*
 * Probes a URI with one GET or HEAD request and packs the outcome into a ConnectionCheckResult.
 * The result holds the inherited connection state after evalResponseCode, the HTTP status and, for
 * HTTPS, the server certificate chain. checkConnection drives runCheck and turns any IOException
 * into an UNREACHABLE result that carries the exception. The opened connection stays in a field,
 * so getProxyAuthenticateHeader can read the response headers after a check has run.
 */
package de.dalrefen.commons.net.http.impl.sun;

import de.dalrefen.commons.net.http.ConnectionCheckResult;
import de.dalrefen.commons.net.http.HttpConnectionState;
import de.dalrefen.commons.net.http.RequestParameter;
import de.dalrefen.commons.net.http.TransportHelper;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;
import de.dalrefen.commons.net.http.impl.AbstractConnectionPreparator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ConnectionChecker extends AbstractConnectionPreparator {
	private static final Log LOG = LogFactory.getLog(ConnectionChecker.class);
	private HttpURLConnection conn;
	/**
	 * Stays -1 until a status has been read; an UNREACHABLE result does not carry it.
	 */
	private int responsecode = -1;
	/**
	 * Empty for plain HTTP, the server chain for HTTPS, and null when an HTTPS connection reports
	 * no certificates.
	 */
	private List<Certificate> serverCertificates = Collections.emptyList();
	private final SSLContext sslCtx;
	
	ConnectionChecker(TransportConfiguration transportConfiguration, RequestParameter requestParameter, SSLContext _sslCtx) {
		super(transportConfiguration, requestParameter);
		this.transportConfiguration = transportConfiguration;
		this.requestParameter = requestParameter;
		this.sslCtx = _sslCtx;
	}

	ConnectionCheckResult checkConnection() {
		return checkConnection(false);
	}
	
	/**
	 * An IOException from any step, whether URL building, connecting or reading, yields
	 * UNREACHABLE with the exception. Otherwise the result carries state, status code and
	 * certificates.
	 */
	ConnectionCheckResult checkConnection(boolean useHead) {
			LOG.debug("Checking URI " + requestParameter.getUri());
			try {
				runCheck(useHead);
			} catch (IOException e) {
				return new ConnectionCheckResult(HttpConnectionState.UNREACHABLE, e);
			}
		return new ConnectionCheckResult(connectionState, responsecode, serverCertificates);
	}

	private void runCheck(boolean useHead) throws IOException {
		URL dest = requestParameter.getUri().toURL();
		LOG.debug("Checking connection to " + dest);
		// A direct connection is used unless inherited proxy settings exist, which are then
		// converted to a java.net.Proxy.
		Proxy proxy = Proxy.NO_PROXY;
		if (proxySettings != null) {
			proxy = proxySettings.asProxy();
			LOG.debug("Using proxy " + proxy);
		}
		conn = (HttpURLConnection) dest.openConnection(proxy);
		// Changes only HTTPS connections, and only when an SSLContext was passed in.
		ConnectionHelper.setSSLSocketFactory(conn, sslCtx, transportConfiguration);
		conn.setConnectTimeout(transportConfiguration.getConnectionTimeout());
		// Reads are bounded by the check timeout rather than the general transport timeout.
		conn.setReadTimeout(transportConfiguration.getCheckTimeout());
        // Without useHead, the default GET method of HttpURLConnection is sent.
        if (useHead) {
            conn.setRequestMethod("HEAD");
            LOG.debug("Use only the HEAD request for the connection check from the GET request method");
        }
		conn.connect();
		// Certificates are read after connect, once the TLS handshake has completed.
		if(conn instanceof HttpsURLConnection) {
			Certificate[] sslServerCertificates = ((HttpsURLConnection)conn).getServerCertificates();
			if(sslServerCertificates != null) {
				serverCertificates = Collections.unmodifiableList(Arrays.asList(sslServerCertificates));
			} else {
				serverCertificates = null;
			}
		}
		// getResponseCode sends the request if needed and reads the status line before
		// evalResponseCode maps it.
		responsecode = conn.getResponseCode();
		evalResponseCode(responsecode);
        String body;
        // The body is drained in every branch: from the input stream for 200, from the error
        // stream for other codes. HEAD returns no body, so a fixed placeholder is used instead.
        if(responsecode==HttpURLConnection.HTTP_OK){
            // Read input stream
            if (useHead) {
                body = "[NO CONTENT/TEXT - HEAD REQUEST USED]";
            } else {
                body = TransportHelper.consume(conn.getInputStream());
            }
        } else{
            // Read error stream
            body = TransportHelper.consume(conn.getErrorStream());
        }
		// The body is logged only for text/plain or text/html; for example, "text/html;
		// charset=UTF-8" matches because the pattern allows text on both sides.
		String contentType = conn.getContentType();
		if (contentType != null && contentType.matches(".*(text/plain|text/html).*"))
			LOG.debug("Response body: " + body);	
	}
	
	/**
	 * Returns the first Proxy-Authenticate value, or null when the header is absent; throws when
	 * no connection exists. Header names are compared ignoring case, as HTTP defines them.
	 */
	protected String getProxyAuthenticateHeader() {
		if(this.conn != null) {
			for(Map.Entry<String, List<String>> header : this.conn.getHeaderFields().entrySet()) {
				if("Proxy-Authenticate".equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
					return header.getValue().get(0);
				}
			}
			return null;
		}
		throw new IllegalStateException("Connection not yet opened");
	}

}
