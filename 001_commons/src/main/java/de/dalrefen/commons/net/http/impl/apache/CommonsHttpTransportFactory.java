/*
 * Hands out HTTP transports built on one commons-httpclient client and its multi-threaded
 * connection pool, and caches a connection-check result per destination URI. getHttpTransport and
 * postMultipart first call checkOnline, which runs a ConnectionChecker when needsCheck asks for
 * one and throws unless the result is ONLINE; getResource and get send at once. Every request ends
 * in execute, which picks the HTTPS protocol, proxy and preemptive basic authentication.
 * setTransportConfiguration must be called before any request: it registers the listeners, builds
 * the authenticator and credentials adapter, and runs initConfig. Configuration events rerun
 * initConfig, and certificate events rerun initSSL.
 */
package de.dalrefen.commons.net.http.impl.apache;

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
import de.dalrefen.commons.net.http.impl.sun.CredentialsProviderAuthenticatorAdapter;
import de.dalrefen.commons.net.http.ssl.SSLContextFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HttpTransportFactory based upon commons-httpclient 3.1, with one pool of connections.
 */
public class CommonsHttpTransportFactory implements HttpTransportFactory,
		TransportConfigurationListener, SSLCertificateProviderListener {

	private final static Log LOG = LogFactory
			.getLog(CommonsHttpTransportFactory.class);

	/**
	 * Null until setTransportConfiguration runs; needsCheck, execute and closeIdleConnections
	 * dereference it without a null test.
	 */
	private TransportConfiguration transportConfiguration;

	/**
	 * Gives the credentials of the configuration with the rules of the java.net transport; it is
	 * not installed as the default Authenticator.
	 */
	CredentialsProviderAuthenticatorAdapter authenticator;

	/**
	 * Shared by httpClient for every request of this factory; initConfig sets its timeouts, close
	 * shuts it down, and closeIdleConnections prunes it.
	 */
	private final MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();

	/**
	 * The HttpState of this single client holds the credentials that execute looks up to decide on
	 * preemptive authentication.
	 */
	private final HttpClient httpClient = new HttpClient(connectionManager);

	/**
	 * HTTPS over the SSLContext of the configuration, for the requests of this factory only; null
	 * while no SSLContext could be made, then the default of commons-httpclient is used.
	 */
	private Protocol httpsProtocol;

	Map<URI, ConnectionCheckResult> destinationStates = Collections.synchronizedMap(new HashMap<URI, ConnectionCheckResult>());

	/**
	 * Probes with GET, but only if needsCheck asks; otherwise the cached result is returned.
	 */
	public ConnectionCheckResult checkConnection(RequestParameter requestParameter) {
		return checkConnection(requestParameter, false);
	}

	public ConnectionCheckResult checkConnectionByHead(
			RequestParameter requestParameter) {
		return checkConnection(requestParameter, true);
	}

	private ConnectionCheckResult checkConnection(
			RequestParameter requestParameter, boolean useHead) {
		// Runs on every call, including when the cached result is returned without a probe.
		authenticator.resetRetryCounter();
		if (needsCheck(requestParameter)) {
			ConnectionChecker checker = new ConnectionChecker(
					transportConfiguration, requestParameter, this);
			ConnectionCheckResult res = checker.checkConnection(useHead);
			// Failed results are stored as well; because they are not ONLINE, needsCheck asks for
			// a new probe on the next request.
			destinationStates.put(requestParameter.getUri(), res);
			return res;
		}
		// Reached when needsCheck is false: with DoConnectionCheck.NEVER this may be null,
		// otherwise it is a cached ONLINE result.
		return destinationStates.get(requestParameter.getUri());
	}

	public void close() {
		connectionManager.shutdown();
	}

	public void errorOccurred(URI destination) {
		LOG.debug("An error ocurred while trying to communicate with "
				+ destination);
		// With the entry gone, needsCheck sees null and the next getHttpTransport probes again.
		destinationStates.remove(destination);
	}

	public HttpTransport getHttpTransport(RequestParameter requestParameter)
			throws ConnectionException {
		// Throws ConnectionException before any transport is built when the destination is not
		// ONLINE.
		checkOnline(requestParameter);
		return new BufferedTransport(this, requestParameter);
	}

	/**
	 * Checks the destination where needsCheck asks for it.
	 * 
	 * @throws ConnectionException if the check or the cached result is not ONLINE
	 */
	private void checkOnline(RequestParameter requestParameter) throws ConnectionException {
		// Read before needsCheck so that under NEVER a cached result still counts; for example, a
		// cached UNREACHABLE with NEVER still throws.
		ConnectionCheckResult checkResult = destinationStates
				.get(requestParameter.getUri());
		if (needsCheck(requestParameter)) {
			// The public checkConnection probes with GET and stores the new result in
			// destinationStates.
			checkResult = checkConnection(requestParameter);
		}
		// Null means no check was made and none is cached, which happens only under NEVER; the
		// request then goes ahead unchecked.
		if (checkResult != null
				&& checkResult.getState() != HttpConnectionState.ONLINE) {
			throw new ConnectionException(requestParameter.getUri(),
					checkResult, transportConfiguration);
		}
	}

	private boolean needsCheck(RequestParameter requestParameter) {
		// The order sets precedence: NEVER beats even a forced check in the configuration, then
		// ALWAYS or the forced check, then an NTLM proxy, then the cache.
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
		// An NTLM proxy for this URI leads to a probe before every request, even when ONLINE is
		// cached.
		if (proxySettings != null
				&& proxySettings.getAuthScheme() == AuthenticationScheme.NTLM) {
			LOG.debug("NTLM Authentication scheme forces connection check.");
			return true;
		}
		ConnectionCheckResult checkRes = destinationStates.get(requestParameter.getUri());
		// Only a cached ONLINE result spares the probe.
		if (checkRes == null || checkRes.getState() != HttpConnectionState.ONLINE) {
			LOG.debug("(Re)check needed due to state: " + checkRes);
			return true;
		}
		return false;
	}

	public InputStream getResource(RequestParameter requestParameter)
			throws IOException, ConnectionException, ServerErrorException {
		// No online check is made here, and any status other than 200 becomes a
		// ServerErrorException, including 204 or an unfollowed 3xx.
		HttpMethodBase method = sendGet(requestParameter);
		if (method.getStatusCode() != HttpStatus.SC_OK) {
			throw serverError(method);
		}
		// The caller owns this stream; the pooled connection stays in use until it is read or
		// closed.
		return method.getResponseBodyAsStream();
	}

	public HttpTransportGetResponse get(RequestParameter requestParameter)
			throws IOException {
		// Any status is returned as a response, with no online check and no status check.
		return new CommonsGetResponse(sendGet(requestParameter));
	}

	/**
	 * Sends a GET, or a DELETE; POST and PUT are sent as GET, because this path only reads.
	 */
	private HttpMethodBase sendGet(RequestParameter requestParameter) throws IOException {
		HttpMethodBase method;
		// Only DELETE is chosen; every other method falls through to GET.
		if (requestParameter.getRequestMethod() == RequestMethod.DELETE) {
			method = new DeleteMethod();
		} else {
			method = new GetMethod();
		}
		method.setFollowRedirects(requestParameter.isFollowRedirects());
		addRequestHeaders(method, requestParameter);
		execute(requestParameter.getUri(), method);
		return method;
	}

	/**
	 * setRequestHeader replaces a header of the same name, so for a repeated name the last entry
	 * from the iterator is sent.
	 */
	static void addRequestHeaders(HttpMethodBase method, RequestParameter requestParameter) {
		Iterator<Entry<String, String>> it = requestParameter.getRequestHeaders();
		while (it.hasNext()) {
			Entry<String, String> entry = it.next();
			method.setRequestHeader(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Sends the method to the URI, through the proxy that the configuration names for it.
	 * 
	 * @return the status code of the response
	 */
	int execute(URI uri, HttpMethodBase method) throws IOException {
		// Built fresh per call, so host and proxy choices never leak between requests.
		HostConfiguration hostConfiguration = new HostConfiguration();
		// The method gets the path alone: a full URI would make commons-httpclient use its
		// globally registered protocols instead of httpsProtocol.
		if (httpsProtocol != null && "https".equalsIgnoreCase(uri.getScheme())) {
			hostConfiguration.setHost(uri.getHost(), uri.getPort(), httpsProtocol);
		} else {
			// Here the scheme name is looked up among the registered protocols; https lands here
			// too when initSSL never produced httpsProtocol.
			hostConfiguration.setHost(uri.getHost(), uri.getPort(), uri.getScheme());
		}
		// Basic credentials given for an earlier request are sent at once, as java.net does from
		// its cache, so that a request body is not sent in vain.
		HttpState state = httpClient.getState();
		HttpProxySettings proxySettings = transportConfiguration.getProxySettings(uri);
		if (proxySettings != null) {
			LOG.debug("Sending " + method.getName() + " to " + uri + " using proxy " + proxySettings);
			hostConfiguration.setProxy(proxySettings.getProxyHost(), proxySettings.getProxyPort());
			if (state.getProxyCredentials(new AuthScope(proxySettings.getProxyHost(),
					proxySettings.getProxyPort(), AuthScope.ANY_REALM, "basic")) != null) {
				method.getProxyAuthState().setPreemptive();
			}
		}
		// The same preemptive rule applies to the target host, with credentials looked up by host
		// and port under any realm.
		if (state.getCredentials(new AuthScope(uri.getHost(), uri.getPort(), AuthScope.ANY_REALM, "basic")) != null) {
			method.getHostAuthState().setPreemptive();
		}
		method.setPath(uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath());
		method.setQueryString(uri.getRawQuery());
		// The method is not released here; callers read the body, release it themselves, or hand
		// it to serverError.
		return httpClient.executeMethod(hostConfiguration, method);
	}

	/**
	 * @return the certificates the server of an HTTPS URI presented, or null for other URIs
	 */
	List<Certificate> getServerCertificates(URI uri) {
		if (httpsProtocol == null || !"https".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}
		return ((SSLContextProtocolSocketFactory) httpsProtocol.getSocketFactory()).getServerCertificates(
				uri.getHost(), uri.getPort() == -1 ? httpsProtocol.getDefaultPort() : uri.getPort());
	}

	/**
	 * Reads the body of a failed response, which releases its connection.
	 */
	static ServerErrorException serverError(HttpMethodBase method) {
		// Stays null if the body cannot be read; reading it frees the connection either way.
		String details = null;
		try {
			details = TransportHelper.consume(method.getResponseBodyAsStream());
		} catch (Exception ignore) {

		}
		// The message is the code plus the status text, for example "404 Not Found".
		return new ServerErrorException(method.getStatusCode(), method.getStatusCode() + " "
				+ method.getStatusText(), details);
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
		// Unregistering from the old configuration stops its events from reinitialising this
		// factory.
		if (transportConfiguration != null) {
			transportConfiguration.removeListener(this);
			transportConfiguration.getSslCertificateProvider().removeListener(this);
		}
		transportConfiguration = config;
		transportConfiguration.addListener(this);
		transportConfiguration.getSslCertificateProvider().addListener(this);
		// A new authenticator per configuration; checkConnection resets its retry counter before
		// each check.
		authenticator = new CredentialsProviderAuthenticatorAdapter(
				this.transportConfiguration);
		// commons-httpclient asks this provider when a server or proxy answers with an
		// authentication challenge.
		httpClient.getParams().setParameter(CredentialsProvider.PROVIDER,
				new CredentialsProviderAdapter(authenticator));
		// Runs last, because it reads the new configuration's timeouts and certificate provider.
		initConfig();
	}

	public HttpTransport postMultipart(RequestParameter requestParameter,
			Map<String, Object> parameters) throws IOException {
		// The online check comes first, so an offline destination throws before any part is built.
		checkOnline(requestParameter);
		MultiPartRequest multiPartRequest = new MultiPartRequest(this, requestParameter);
		// The POST is executed here; the returned transport only reads the response.
		multiPartRequest.post(parameters);
		return multiPartRequest;
	}

	private void initConfig() {
		// Results gathered under the old proxy, timeout or SSL settings are dropped, so the next
		// request to each URI is probed again.
		destinationStates.clear();
		// The connect timeout bounds opening the socket, and SoTimeout bounds each read;
		// ConnectionChecker sets its own shorter read timeout per method.
		connectionManager.getParams().setConnectionTimeout(transportConfiguration.getConnectionTimeout());
		connectionManager.getParams().setSoTimeout(transportConfiguration.getTimeout());
		initSSL();
	}

	private void initSSL() {
		try {
			SSLContextFactory ctxFactory = new SSLContextFactory(
					this.transportConfiguration);
			// The default port 443 is what getServerCertificates uses for HTTPS URIs that give no
			// port.
			httpsProtocol = new Protocol("https", new SSLContextProtocolSocketFactory(
					ctxFactory.getSSLContext()), 443);
		} catch (GeneralSecurityException | IOException e) {
			LOG.error("Cannot (re-)initialize the SSLContext. SSL will NOT work", e);
		}
	}

	@Override
	public void closeIdleConnections(long idleTime) {
		// idleTime is in milliseconds, the unit that commons-httpclient uses for
		// closeIdleConnections.
		connectionManager.closeIdleConnections(idleTime);
	}

	@Override
	public void closeIdleConnections() {
		// Uses the configured free-connection timeout as the idle limit.
		closeIdleConnections(transportConfiguration.getFreeConnectionTimeout());
	}

	@Override
	public void transportConfigurationChanged() {
		// A full reinit: the cache is cleared, timeouts are reapplied, and SSL is rebuilt.
		initConfig();
	}

	@Override
	public void certificatesChanged() {
		// Only SSL is rebuilt and the cache is kept; the new socket factory has recorded no
		// certificates yet.
		initSSL();
	}

}
