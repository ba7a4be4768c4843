package de.dalrefen.commons.net.http.impl.apache;

import de.dalrefen.commons.net.http.ConnectionCheckResult;
import de.dalrefen.commons.net.http.HttpConnectionState;
import de.dalrefen.commons.net.http.RequestParameter;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;
import de.dalrefen.commons.net.http.impl.AbstractConnectionPreparator;

import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends one probe request to the target URI and records the reachability state, status code and
 * any TLS server certificates.
 */
class ConnectionChecker extends AbstractConnectionPreparator {
	private static final Log LOG = LogFactory.getLog(ConnectionChecker.class);
	private final CommonsHttpTransportFactory factory;
	/**
	 * Kept after the probe so the headers of its response can still be read. One checker serves
	 * one check, since a second call replaces it.
	 */
	private HttpMethodBase method;

	ConnectionChecker(TransportConfiguration transportConfiguration, RequestParameter requestParameter,
			CommonsHttpTransportFactory _factory) {
		super(transportConfiguration, requestParameter);
		this.factory = _factory;
	}

	/**
	 * An IOException anywhere in the probe maps to UNREACHABLE with the cause; otherwise the state
	 * set by evalResponseCode is returned.
	 */
	ConnectionCheckResult checkConnection(boolean useHead) {
		LOG.debug("Checking URI " + requestParameter.getUri());
		// HEAD spares the body, while GET probes the same way a real request reads.
		method = useHead ? new HeadMethod() : new GetMethod();
		// A slow probe gives up after the check timeout, not the regular one.
		method.getParams().setSoTimeout(transportConfiguration.getCheckTimeout());
		try {
			// Goes through factory.execute, so the probe uses the same proxy, preemptive
			// credentials and HTTPS protocol as real requests. Runtime exceptions are not caught.
			int responsecode = factory.execute(requestParameter.getUri(), method);
			evalResponseCode(responsecode);
			// Certificates are those recorded for host and port, null for plain HTTP.
			return new ConnectionCheckResult(connectionState, responsecode,
					factory.getServerCertificates(requestParameter.getUri()));
		} catch (IOException e) {
			// No response code is known here, only the cause.
			return new ConnectionCheckResult(HttpConnectionState.UNREACHABLE, e);
		} finally {
			// Reads what is left of the body, so the connection can be reused.
			method.releaseConnection();
		}
	}

	/**
	 * Returns the first Proxy-Authenticate value, or null when the header is absent; throws when
	 * no request was sent. Header names are compared ignoring case.
	 */
	protected String getProxyAuthenticateHeader() {
		if (method == null) {
			throw new IllegalStateException("Connection not yet opened");
		}
		Header[] headers = method.getResponseHeaders("Proxy-Authenticate");
		return headers.length > 0 ? headers[0].getValue() : null;
	}

}
