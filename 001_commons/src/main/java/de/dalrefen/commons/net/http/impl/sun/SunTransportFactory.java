/*
 * Creates HTTP transports and plain GET/DELETE connections on java.net, and guards requests with a
 * per-URI cache of connection check results. setTransportConfiguration must run first: it
 * registers this factory as a listener and installs a JVM-wide authenticator. It also builds the
 * SSL context that every connection and transport receives. getHttpTransport and postMultipart
 * consult needsCheck, run a ConnectionChecker when it is required, store the result in
 * destinationStates and refuse the request when the state is not ONLINE. Configuration changes
 * clear that cache and rebuild SSL; certificate changes rebuild SSL only.
 */
package de.dalrefen.commons.net.http.impl.sun;

import de.dalrefen.commons.net.http.AuthenticationScheme;
import de.dalrefen.commons.net.http.ConnectionCheckResult;
import de.dalrefen.commons.net.http.ConnectionException;
import de.dalrefen.commons.net.http.HttpConnectionState;
import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.HttpTransport;
import de.dalrefen.commons.net.http.HttpTransportFactory;
import de.dalrefen.commons.net.http.HttpTransportGetResponse;
import de.dalrefen.commons.net.http.RequestParameter;
import de.dalrefen.commons.net.http.RequestParameter.DoConnectionCheck;
import de.dalrefen.commons.net.http.RequestParameter.RequestMethod;
import de.dalrefen.commons.net.http.ServerErrorException;
import de.dalrefen.commons.net.http.TransportHelper;
import de.dalrefen.commons.net.http.conf.SSLCertificateProviderListener;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;
import de.dalrefen.commons.net.http.conf.TransportConfigurationListener;
import de.dalrefen.commons.net.http.ssl.SSLContextFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HttpTransportFactory based upon the java.net package.
 * 
 */
public class SunTransportFactory implements HttpTransportFactory,
		TransportConfigurationListener, SSLCertificateProviderListener {

	private final static Log LOG = LogFactory
			.getLog(SunTransportFactory.class);

	private TransportConfiguration transportConfiguration;

	/**
	 * Assigned only in setTransportConfiguration and reset before each check, so its retry count
	 * starts fresh for every connection check.
	 */
	CredentialsProviderAuthenticatorAdapter authenticator;

	/**
	 * Name of a system property; when its value is "true" in any case, initSSL also replaces the
	 * JVM-wide default HTTPS socket factory.
	 */
	public static final String OVERWRITE_DEFAULT_SSLSOCKETFACTORY = "de.dalrefen.commons.net.http.impl.sun.SunTransportFactory.override_default_sslsocketfactory";

	/**
	 * Stays null until the first successful initSSL; a failed rebuild leaves the previous context
	 * in place.
	 */
	private SSLContext sslCtx;

	/**
	 * Holds the result of the last connection check for each request URI; each single get, put,
	 * remove or clear call is synchronized.
	 */
	Map<URI, ConnectionCheckResult> destinationStates = Collections.synchronizedMap(new HashMap<URI, ConnectionCheckResult>());

	public ConnectionCheckResult checkConnection(RequestParameter requestParameter) {

		return checkConnection(requestParameter, false);
	}

	public ConnectionCheckResult checkConnectionByHead(
			RequestParameter requestParameter) {

		return checkConnection(requestParameter, true);

	}

	private ConnectionCheckResult checkConnection(
			RequestParameter requestParameter, boolean useHead) {

		// Requires setTransportConfiguration to have run, since authenticator and
		// transportConfiguration are assigned only there.
		authenticator.resetRetryCounter();
		// When no check is needed the cached result is returned; that result is null for a URI
		// never checked whose request sets checking to NEVER.
		if (needsCheck(requestParameter)) {
			ConnectionChecker checker = new ConnectionChecker(
					transportConfiguration, requestParameter, sslCtx);

			ConnectionCheckResult res = checker.checkConnection(useHead);

			destinationStates.put(requestParameter.getUri(), res);
			return res;
		}

		return destinationStates.get(requestParameter.getUri());
	}

	public void close() {
		/*
		 * Nothing to do here
		 */
	}

	/**
	 * Removing the entry makes needsCheck return true for this URI on its next request, unless
	 * that request disables checking.
	 */
	public void errorOccurred(URI destination) {
		LOG.debug("An error ocurred while trying to communicate with "
				+ destination);
		destinationStates.remove(destination);
	}

	public HttpTransport getHttpTransport(RequestParameter requestParameter)
			throws ConnectionException {

		ConnectionCheckResult checkResult = destinationStates
				.get(requestParameter.getUri());

		// The cached result stands unless needsCheck asks for a fresh one; checkConnection has
		// already stored the new result, and the put below stores it again.
		if (needsCheck(requestParameter)) {
			checkResult = checkConnection(requestParameter);
			destinationStates.put(requestParameter.getUri(), checkResult);
		}

		// A null result, meaning nothing cached and no check needed, lets the request through. A
		// cached OFFLINE with checking set to NEVER still throws here, because only the recheck is
		// skipped.
		if (checkResult != null
				&& checkResult.getState() != HttpConnectionState.ONLINE) {
			throw new ConnectionException(requestParameter.getUri(),
					checkResult, transportConfiguration);
		}

		return new BufferedTransport(transportConfiguration, requestParameter,
				sslCtx);
	}

	/**
	 * Decides in a fixed order. NEVER on the request wins over everything, then a forced
	 * configuration or ALWAYS, then an NTLM proxy. Last comes the cache: recheck when no entry
	 * exists or its state is not ONLINE.
	 */
	private boolean needsCheck(RequestParameter requestParameter) {

		if (requestParameter.getDoConnectionCheck().equals(
				DoConnectionCheck.NEVER)) {
			LOG.debug("Connection checking forcibly disabled by request parameter");
			return false;
		}

		if (transportConfiguration.isForceConnectionCheck()
				|| requestParameter.getDoConnectionCheck().equals(
						DoConnectionCheck.ALWAYS)) {
			LOG.debug("Connection checking forced");
			return true;
		}

		HttpProxySettings proxySettings = transportConfiguration
				.getProxySettings(requestParameter.getUri());

		if (proxySettings != null
				&& proxySettings.getAuthScheme() == AuthenticationScheme.NTLM) {
			LOG.debug("NTLM Authentication scheme forces connection check.");
			return true;
		}

		ConnectionCheckResult checkRes = destinationStates
				.get(requestParameter.getUri());
		if (checkRes != null) {
			if (checkRes.getState() != HttpConnectionState.ONLINE)
				LOG.debug("(Re)check needed due to state: " + checkRes);

			return (checkRes.getState() != HttpConnectionState.ONLINE);
		} else {
			LOG.debug("(Re)check needed due to state: null");
			return true;
		}
	}

	public InputStream getResource(RequestParameter requestParameter)
			throws IOException, ConnectionException, ServerErrorException {

		// setFollowRedirects is static, so this changes the default for every HttpURLConnection
		// created later in the JVM, not just for this request.
		HttpURLConnection.setFollowRedirects(requestParameter.isFollowRedirects());
		RequestMethod requestMethod = requestParameter.getRequestMethod();
		// POST and PUT become GET here; the URI-based getConnection also sends anything other than
		// GET and DELETE as GET.
		if (requestMethod.equals(RequestMethod.POST) || requestMethod.equals(RequestMethod.PUT))
				requestMethod = RequestMethod.GET;

		HttpURLConnection connection = getConnection(requestParameter.getUri(),
				requestParameter.getRequestHeaders(),
				requestMethod.toString());

		int responseCode = connection.getResponseCode();

		// Only 200 yields a stream; every other code, including 201, 204 or an unfollowed
		// redirect, becomes a ServerErrorException that carries the error body when it is
		// readable.
		switch (responseCode) {
		case HttpURLConnection.HTTP_OK:
			return connection.getInputStream();
		default:
			String details = null;
			String statusMessage = responseCode + " "
					+ connection.getResponseMessage();
			try {
				details = TransportHelper.consume(connection.getErrorStream());
			} catch (Exception ignore) {

			}
			throw new ServerErrorException(responseCode, statusMessage, details);
		}
	}

	public HttpTransportGetResponse get(RequestParameter requestParameter)
			throws IOException {
		HttpURLConnection.setFollowRedirects(requestParameter.isFollowRedirects());
		// The connection is only configured at this point, not yet sent; reading the response is
		// left to SunGetResponse.
		return new SunGetResponse(getConnection(requestParameter));
	}

	private HttpURLConnection getConnection(RequestParameter requestParameter)
			throws IOException {
		RequestMethod requestMethod = requestParameter.getRequestMethod();
		if (requestMethod.equals(RequestMethod.POST)
				|| requestMethod.equals(RequestMethod.PUT))
			requestMethod = RequestMethod.GET;
		HttpURLConnection connection = getConnection(
				requestParameter.getUri(),
				requestParameter.getRequestHeaders(),
				requestMethod.toString());
		// Besides the JVM-wide default, the instance flag is set so this connection follows the
		// request's own setting even if the default changes later.
		if (connection != null && requestParameter != null) {
			connection.setInstanceFollowRedirects(
					requestParameter.isFollowRedirects());
		}
		return connection;
	}

	private HttpURLConnection getConnection(URI uri,
			Iterator<Entry<String, String>> requestHeaders,
			String requestMethod) throws IOException {

		URL url = uri.toURL();

		HttpURLConnection connection;
		HttpProxySettings proxySettings = transportConfiguration
				.getProxySettings(uri);

		if (proxySettings != null) {
			LOG.debug("Fetching resource " + uri + " using proxy "
					+ proxySettings);
			connection = (HttpURLConnection) url.openConnection(proxySettings
					.asProxy());
		} else {
			LOG.debug("Fetching resource " + uri + " without usage of  a proxy");
			connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		}
		connection.setConnectTimeout(transportConfiguration
				.getConnectionTimeout());
		connection.setReadTimeout(transportConfiguration.getTimeout());
		// Only GET and DELETE pass through; any other method string is sent as GET.
		if (requestMethod.equals(RequestMethod.GET.toString()) || requestMethod.equals(RequestMethod.DELETE.toString())) {
			connection.setRequestMethod(requestMethod);
		} else {
			connection.setRequestMethod(RequestMethod.GET.toString());
		}
		ConnectionHelper.setSSLSocketFactory(connection, sslCtx, transportConfiguration);
		while (requestHeaders.hasNext()) {
			Entry<String, String> entry = requestHeaders.next();
			// addRequestProperty appends, so a header name that appears twice is sent with both
			// values, unlike setRequestProperty in SunTransport.
			connection.addRequestProperty(entry.getKey(), entry.getValue());
		}

		return connection;

	}

	public TransportConfiguration getTransportConfiguration() {
		return transportConfiguration;
	}

	/**
	 * If the transport configuration is changed, we use to invalidate on our
	 * cached settings.
	 */
	public synchronized void setTransportConfiguration(
			TransportConfiguration config) {
		LOG.debug("New Transport configuration: " + config);
		// Listeners are detached from the previous configuration so its later changes no longer
		// reset this factory's cache or SSL context.
		if (transportConfiguration != null) {
			transportConfiguration.removeListener(this);
			transportConfiguration.getSslCertificateProvider().removeListener(this);
		}
		transportConfiguration = config;
		transportConfiguration.addListener(this);
		transportConfiguration.getSslCertificateProvider().addListener(this);
		// Authenticator.setDefault is JVM-wide: the new adapter answers credential requests for
		// every java.net connection in the process.
		authenticator = new CredentialsProviderAuthenticatorAdapter(
				this.transportConfiguration);
		Authenticator.setDefault(authenticator);

		/*
		 * Time to init things with our new configuration
		 */
		initConfig();

	}

	public HttpTransport postMultipart(RequestParameter requestParameter,
			Map<String, Object> parameters) throws IOException {
		ConnectionCheckResult checkResult = destinationStates
				.get(requestParameter.getUri());

		// Applies the same admission rule as getHttpTransport; only when it passes is the
		// multipart body posted, and the posted request is returned for reading the response.
		if (needsCheck(requestParameter)) {
			checkResult = checkConnection(requestParameter);
			destinationStates.put(requestParameter.getUri(), checkResult);
		}

		if (checkResult != null
				&& checkResult.getState() != HttpConnectionState.ONLINE) {
			throw new ConnectionException(requestParameter.getUri(),
					checkResult, transportConfiguration);
		}

		MultiPartRequest multiPartRequest = new MultiPartRequest(
				transportConfiguration, requestParameter, sslCtx);

		multiPartRequest.post(parameters);

		return multiPartRequest;

	}

	/**
	 * Clearing the cache makes every URI be checked again under the new settings, unless a request
	 * sets NEVER.
	 */
	private void initConfig() {
		destinationStates.clear();
		initSSL();
	}

	private void initSSL() {
		try {
			SSLContextFactory ctxFactory = new SSLContextFactory(
					this.transportConfiguration);
			sslCtx = ctxFactory.getSSLContext();
			// Only the value true, ignoring case, enables the override; the property is read again
			// on every rebuild.
			if (Boolean.TRUE.equals(Boolean.valueOf(System
					.getProperty(OVERWRITE_DEFAULT_SSLSOCKETFACTORY)))) {
				HttpsURLConnection
						.setDefaultSSLSocketFactory(sslCtx.getSocketFactory());
			}
		} catch (GeneralSecurityException e) {
			// On failure sslCtx keeps its previous value, which is null before the first success,
			// and the error is only logged.
			LOG.error(
					"Cannot (re-)initialize SSLContextFactory. SSL will NOT work",
					e);
		} catch (IOException e) {
			LOG.error(
					"Error loading the keystores for the (re-)initialiation of the  SSLContextFactory. SSL will NOT work ",
					e);
		}
	}

	@Override
	public void closeIdleConnections(long timeout) {
		/*
		 * no-op for now
		 */
	}

	@Override
	public void closeIdleConnections() {
		/*
		 * no-op for now
		 */
	}

	/**
	 * Unlike certificatesChanged, this also clears the cached connection states.
	 */
	@Override
	public void transportConfigurationChanged() {
		/*
		 * Re-initialize our configuration
		 */
		initConfig();		
	}

	/**
	 * Cached connection states survive a certificate change; only the SSL context is rebuilt.
	 */
	@Override
	public void certificatesChanged() {
		/*
		 * Re-initialize our SSL configuration
		 */
		initSSL();
	}

}
