package de.dalrefen.commons.net.http.impl;

import de.dalrefen.commons.net.http.AuthenticationScheme;
import de.dalrefen.commons.net.http.HttpConnectionState;
import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.RequestParameter;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;

import java.net.HttpURLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class holds all code which is not HttpURLConnection specific so it can be reused with an API other than
 * HttpURLConnection.
 * 
 */
public abstract class AbstractConnectionPreparator {
    /**
     * logging object
     */
    private static final Log LOG = LogFactory
            .getLog(AbstractConnectionPreparator.class);

    /**
     * The connection state which will be determined by this <tt>ConnectionPreparator</tt>
     */
    protected HttpConnectionState connectionState =
            HttpConnectionState.UNREACHABLE;

    /**
     * The settings for the proxy to use for the current request
     */
    protected HttpProxySettings proxySettings;
    /**
     * The configuration to use for proxy settings and other stuff
     */
    protected TransportConfiguration transportConfiguration;
    /**
     * The requestparameter to execute
     */
    protected RequestParameter requestParameter;

    /**
     * Prepare connection for the given request
     * 
     * @param _transportConfiguration
     *            the configuration providing the proxy settings
     * @param _requestParameter
     *            the request to execute
     */
    protected AbstractConnectionPreparator(
            TransportConfiguration _transportConfiguration,
            RequestParameter _requestParameter) {

        transportConfiguration = _transportConfiguration;
        requestParameter = _requestParameter;
        // Proxy settings are resolved once per request URI at construction and may be null, which
        // evalResponseCode handles for status 407.
        proxySettings =
                transportConfiguration.getProxySettings(requestParameter
                        .getUri());

    }

    /**
     * Get the HTTP header from the response to find out which scheme should get used for proxy authentication
     * 
     * @return the header value or null if none was sent by the server
     */
    protected abstract String getProxyAuthenticateHeader();

    /**
     * Evaluates the given http response code. The retrieved information is stored in the <tt>connectionState</tt>
     * property.
     * 
     * @param responseCode
     *            the numeric response code retrieved from a HttpConnection
     * 
     */
    protected void evalResponseCode(final int responseCode) {
        LOG.debug("HTTP-Answercode: " + responseCode);
        // 400 and 405 also count as ONLINE, because any such reply shows the host was reached even
        // if the request was rejected.
        switch (responseCode) {
        case HttpURLConnection.HTTP_OK:
        case HttpURLConnection.HTTP_CREATED:
        case HttpURLConnection.HTTP_ACCEPTED:
        case HttpURLConnection.HTTP_BAD_REQUEST:
        case HttpURLConnection.HTTP_BAD_METHOD:
            connectionState = HttpConnectionState.ONLINE;
            break;
        case HttpURLConnection.HTTP_USE_PROXY:
            connectionState = HttpConnectionState.USE_PROXY;
            break;
        case HttpURLConnection.HTTP_UNAUTHORIZED:
            connectionState = HttpConnectionState.HOST_AUTH_REQUIRED;
            break;
        case HttpURLConnection.HTTP_FORBIDDEN:
            LOG.warn("403 Forbidden. "
                    + "This MAY indicate you are using a proxy "
                    + "where you shouldn't");
            connectionState = HttpConnectionState.UNREACHABLE;
            break;
        case HttpURLConnection.HTTP_PROXY_AUTH:
            // Proxy wants Authentication
            LOG.debug("Proxy requires Authentication.");
            // Stored credentials are cleared before the scheme is chosen, so the next attempt must
            // supply new ones.
            if (proxySettings != null) {
                // Invalidate credentials in proxy to switch to new user
                LOG.debug("Invalidating proxy credentials");
                proxySettings.invalidateCredentials();
                proxySettings.setAuthenticationNeeded(true);
                String authType = getProxyAuthenticateHeader();
                LOG.debug("HTTP-Authentication-Header: " + authType);
                if (authType != null) {
                    // The scheme is found by a case-insensitive substring match checked in order
                    // NTLM, Basic, Digest; a header offering several schemes resolves to the first
                    // of these that it contains.
                    if (authType.toLowerCase().indexOf("ntlm") != -1) {
                        LOG.debug("Using NTLM authentication.");
                        connectionState =
                                HttpConnectionState.USE_PROXY_AUTH_NTLM;
                        proxySettings.setAuthScheme(AuthenticationScheme.NTLM);
                    }

                    else if (authType.toLowerCase().indexOf("basic") != -1) {
                        LOG.debug("Using basic authentication.");
                        connectionState =
                                HttpConnectionState.USE_PROXY_AUTH_BASIC;
                        proxySettings.setAuthScheme(AuthenticationScheme.BASIC);
                    }

                    else if (authType.toLowerCase().indexOf("digest") != -1) {
                        LOG.debug("Using (unsupported!) digest authentication.");
                        connectionState =
                                HttpConnectionState.USE_PROXY_AUTH_DIGEST;
                        proxySettings
                                .setAuthScheme(AuthenticationScheme.DIGEST);
                    } else {
                        LOG.error("Cannot determine type of Proxy-Authentication: "
                                + authType);
                        connectionState =
                                HttpConnectionState.USE_PROXY_AUTH_UNKNOWN;
                        proxySettings
                                .setAuthScheme(AuthenticationScheme.UNKNOWN_OR_NOT_APPLICABLE);
                    }
                } else {
                    // A 407 without the header is treated as a proxy error rather than an unknown
                    // auth scheme.
                    LOG.error("Proxy-Authentication-Header not found.");
                    proxySettings
                            .setAuthScheme(AuthenticationScheme.UNKNOWN_OR_NOT_APPLICABLE);
                    connectionState = HttpConnectionState.PROXY_ERROR;
                }
            } else {
                LOG.error("No proxy set, but authentication needed.");
                // A 407 without configured proxy settings is reported as USE_PROXY, since no proxy
                // state exists that could hold credentials.
                connectionState = HttpConnectionState.USE_PROXY;
            }

            break;
        case HttpURLConnection.HTTP_UNAVAILABLE:
            LOG.warn("503 Service Unavailable. "
                    + "Maybe the hostname is unknown? This may also indicate "
                    + "a loadbalancer failing over. "
                    + "In this case you should retry the request in a few minutes");
            connectionState = HttpConnectionState.UNREACHABLE;
            break;
        default:
            LOG.warn("Destination unreachable. HTTP status is " + responseCode);
            connectionState = HttpConnectionState.UNREACHABLE;
            break;
        }

    }
}
