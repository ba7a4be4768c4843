/*
 * Hands out HTTP transports, multipart posts and plain GET connections built on HttpURLConnection,
 * with a per-URI cache of connection-check results in front. Before a transport or multipart post
 * is created, needsCheck decides whether to probe the destination with ConnectionChecker; the
 * result is cached, and a state other than ONLINE stops the request with a ConnectionException.
 * The cache is emptied when a configuration is set or reports a change, and errorOccurred drops a
 * single entry. setTransportConfiguration must run before any other method, because they all read
 * the configuration field. getResource and get perform no check; they only apply the configured
 * proxy, timeouts and request headers.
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
import de.dalrefen.commons.net.http.ServerErrorException;
import de.dalrefen.commons.net.http.TransportHelper;
import de.dalrefen.commons.net.http.conf.SSLCertificateProviderListener;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;
import de.dalrefen.commons.net.http.conf.TransportConfigurationListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SunJavaWSTransportFactory implements HttpTransportFactory, TransportConfigurationListener, SSLCertificateProviderListener {

    private static final Log LOG = LogFactory.getLog(SunJavaWSTransportFactory.class);

    private TransportConfiguration transportConfiguration;

    /**
     * Per-URI check results; cleared on any configuration change and per URI after a reported
     * error. Synchronized, as several threads may ask at once.
     */
    Map<URI, ConnectionCheckResult> destinationStates = Collections.synchronizedMap(new HashMap<URI, ConnectionCheckResult>());

    public ConnectionCheckResult checkConnection(RequestParameter requestParameter) {
        return checkConnection(requestParameter,false);
    }

    public ConnectionCheckResult checkConnectionByHead(RequestParameter requestParameter) {
        return checkConnection(requestParameter,true);
    }

    /**
     * When a check is needed, its result replaces the cache entry even if it is UNREACHABLE.
     * Otherwise the cached result is returned, which is null when checking is set to NEVER and
     * nothing was cached.
     */
    private ConnectionCheckResult checkConnection(RequestParameter requestParameter, boolean useHead) {
        if (needsCheck(requestParameter)) {
            // A null SSLContext leaves HTTPS probes on the default socket factory.
            ConnectionChecker checker = new ConnectionChecker(transportConfiguration, requestParameter, null);
            ConnectionCheckResult res = checker.checkConnection(useHead);
            destinationStates.put(requestParameter.getUri(), res);
            return res;
        }

        return destinationStates.get(requestParameter.getUri());
    }

    @Override
    public void close() {
        // Nothing to close here
    }

    /**
     * With the entry gone, the next needsCheck for this URI finds nothing and probes again, unless
     * the request says NEVER.
     */
    public void errorOccurred(URI destination) {
        LOG.debug("An error ocurred while trying to communicate with "
                + destination);
        destinationStates.remove(destination);
    }

    /**
     * A cached or fresh result other than ONLINE throws. A null result, from NEVER with no cached
     * entry, lets the transport be created unchecked. checkConnection has already stored the fresh
     * result, so the put below stores the same object again.
     */
    public HttpTransport getHttpTransport(RequestParameter requestParameter) throws ConnectionException {
        ConnectionCheckResult checkResult = destinationStates.get(requestParameter
                .getUri());
        if (needsCheck(requestParameter)) {
            checkResult = this.checkConnection(requestParameter);
            destinationStates.put(requestParameter.getUri(), checkResult);
        }

        if (checkResult != null && checkResult.getState() != HttpConnectionState.ONLINE) {
            throw new ConnectionException(requestParameter.getUri(),
                    checkResult, transportConfiguration);
        }
        return new BufferedTransport(transportConfiguration, requestParameter, null);
    }

    /**
     * Decides in this order: NEVER always skips the check; a forced configuration or ALWAYS always
     * checks; an NTLM proxy checks on every request; otherwise the cached state decides. For
     * example, with neither flag set and no NTLM proxy, a cached ONLINE result skips the check, a
     * cached UNREACHABLE result checks again, and a missing entry checks.
     */
    private boolean needsCheck(RequestParameter requestParameter) {
        if(requestParameter.getDoConnectionCheck().equals(RequestParameter.DoConnectionCheck.NEVER)) {
        	LOG.debug("Connection checking forcibly disabled by request parameter");
        	return false;
        }
        if (!transportConfiguration.isForceConnectionCheck() && !requestParameter.getDoConnectionCheck().equals(RequestParameter.DoConnectionCheck.ALWAYS)) {
            HttpProxySettings proxySettings = transportConfiguration.getProxySettings(requestParameter.getUri());
            // Because this branch returns before the cache is consulted, an earlier ONLINE result
            // never spares an NTLM destination its probe.
            if(proxySettings != null && proxySettings.getAuthScheme() == AuthenticationScheme.NTLM) {
            	LOG.debug("NTLM Authentication scheme forces connection check.");
            	return true;
            }
            ConnectionCheckResult checkRes = destinationStates.get(requestParameter.getUri());
            if (checkRes != null) {
                if (checkRes.getState() != HttpConnectionState.ONLINE) {
                    LOG.debug("(Re)check needed due to state: " + checkRes);
                }
                return checkRes.getState() != HttpConnectionState.ONLINE;
            }
            LOG.debug("(Re)check needed due to state: null");
            return true;
        }
        LOG.debug("Connection checking forced");
        return true;
    }

    /**
     * Opens the resource directly, without consulting or updating the connection-check cache.
     */
    public InputStream getResource(RequestParameter requestParameter) throws IOException,
            ConnectionException, ServerErrorException {
        HttpURLConnection connection = getConnection(requestParameter);

        // getResponseCode sends the request and reads the status line; only 200 returns the body
        // stream.
        int responseCode = connection.getResponseCode();

        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                return connection.getInputStream(); // ok, finish here.
            default:
                String details = null;
                String statusMessage = responseCode + " " + connection.getResponseMessage();
                // A failure while draining the error stream leaves details null, so the
                // ServerErrorException still carries the status.
                try {
                    details = TransportHelper.consume(connection.getErrorStream());
                } catch (Exception e) {
                    // Cannot do anything here. Just assume that the call was not successful anyway.
                }
                throw new ServerErrorException(responseCode, statusMessage, details);
        }
    }

    public HttpTransportGetResponse get(RequestParameter requestParameter) throws IOException {
        return new SunGetResponse(getConnection(requestParameter));
    }

    /**
     * Returns a configured but unconnected connection; the first call that needs the response
     * sends the request. No SSLContext is applied here, so HTTPS uses the default socket factory.
     */
    private HttpURLConnection getConnection(RequestParameter requestParameter) throws IOException {
        HttpURLConnection connection;
        final URL url = requestParameter.getUri().toURL();
        HttpProxySettings proxySettings = transportConfiguration.getProxySettings(requestParameter.getUri());
        if (proxySettings != null) {
            LOG.debug("Fetching resource " + requestParameter.getUri()
                    + " using proxy " + proxySettings);
            connection = (HttpURLConnection) url.openConnection(proxySettings.asProxy());
        } else {
            LOG.debug("Fetching resource " + requestParameter.getUri()
                    + " without usage of  a proxy");
            connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        }
        connection.setConnectTimeout(transportConfiguration.getConnectionTimeout());
        // Uses the general transport timeout, while the connection checker uses the separate check
        // timeout.
        connection.setReadTimeout(transportConfiguration.getTimeout());
        Iterator<Map.Entry<String, String>> requestHeaders = requestParameter
                .getRequestHeaders();
        // addRequestProperty adds a value rather than replacing one set earlier under the same
        // key.
        while (requestHeaders.hasNext()) {
            Map.Entry<String, String> entry = requestHeaders.next();
            connection.addRequestProperty(entry.getKey(), entry.getValue());
        }
        return connection;
    }

    public TransportConfiguration getTransportConfiguration() {
        return transportConfiguration;
    }

    /**
     * Synchronized so that concurrent swaps cannot interleave their listener changes. Listeners
     * are removed from the previous configuration first, so its later change events no longer
     * clear this cache. A null config fails at addListener.
     */
    public synchronized void setTransportConfiguration(TransportConfiguration config) {
        LOG.debug("New Transport configuration: " + config);
        if (transportConfiguration != null) {
            /* Ensuring that the listeners are not registered with several attribute objects */
            transportConfiguration.removeListener(this);
            transportConfiguration.getSslCertificateProvider().removeListener(this);
        }
        transportConfiguration = config;
        transportConfiguration.addListener(this);
        transportConfiguration.getSslCertificateProvider().addListener(this);
        initConfig();
    }

    /**
     * Applies the same check and ONLINE gate as getHttpTransport. The post is performed before
     * returning, so the caller gets a request that has already been sent.
     */
    public HttpTransport postMultipart(RequestParameter requestParameter, Map<String, Object> parameters)
            throws IOException {
        ConnectionCheckResult checkResult = destinationStates
                .get(requestParameter.getUri());
        if (needsCheck(requestParameter)) {
            checkResult = this.checkConnection(requestParameter);
            destinationStates.put(requestParameter.getUri(), checkResult);
        }
        if (checkResult != null
                && checkResult.getState() != HttpConnectionState.ONLINE)
            throw new ConnectionException(requestParameter.getUri(),
                    checkResult, transportConfiguration);
        MultiPartRequest multiPartRequest = new MultiPartRequest(transportConfiguration, requestParameter, null);
        multiPartRequest.post(parameters);
        return multiPartRequest;
    }

    /**
     * Clearing forces a fresh probe on the next use of every URI, except for requests set to
     * NEVER.
     */
    private void initConfig() {
        this.destinationStates.clear();
    }

    public void closeIdleConnections(long idleTime) {
    }

    public void closeIdleConnections() {
    }

    public void transportConfigurationChanged() {
        initConfig();
    }

    public void certificatesChanged() {
    }
}
