package de.dalrefen.commons.net.http.conf;

import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.RequestParameter;
import de.dalrefen.commons.net.http.auth.AuthenticatorCredentialsProvider;
import de.dalrefen.commons.net.http.auth.CredentialsProvider;
import de.dalrefen.commons.net.http.conf.proxy.NoProxyMatcherFactory;
import de.dalrefen.commons.net.http.conf.proxy.NullProxyProvider;
import de.dalrefen.commons.net.http.conf.proxy.ProxyProvider;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to configure the http-framework to suit one's own needs.
 *
 * <p>
 * For creation of an instance of this class see
 * {@link TransportConfigurationFactory#createDefaultTransportConfiguration()}
 * </p>
 *
 * <p>
 * Two different factories are used to create for different use cases of the
 * framework:
 * </p>
 * <ul>
 * <li>The PM Framework
 * uses a factory that is configured using external config files. Please refer
 * to the documentation available for the PM Framework.</li>
 * <li>Non-PM software using the ...http... framework use a factory that is
 * configured using its methods</li>
 * </ul>
 *
 * For details, please look into the documentation of the PM-Framework... and of
 * the methods of the non-PM factory.
 */
public class TransportConfiguration implements TransportConfigurationListener {

    private static final Log LOG = LogFactory.getLog(TransportConfiguration.class);
    
    /**
     * The key is spelled as it stands ("bitmaks", "locale"); a system property must use this exact
     * spelling to be picked up.
     */
    private static final String PROP_NO_PROXY_BITMASK_LOCALE_ADRESSES = "http.no.proxy.bitmaks.locale.addresses";
    
    /**
     * Listeners are notified in the order they were added. The list is not synchronized, so adding
     * or removing a listener while an event is being fired can fail the iteration.
     */
    private List<TransportConfigurationListener> listeners = new LinkedList<>();
    
    protected int connectionTimeout = 10000;
    protected int timeout = 180000;
    protected int checkTimeout = 10000;
    /**
     * Read once per instance from the system property "gov.transport.pool.timeout". It falls back
     * to 0 if the property is missing or is not an integer.
     */
    protected int freeConnectionTimeout = Integer.getInteger("gov.transport.pool.timeout", 0);
    protected int maxAuthRetries = 2;
    protected String protocolName = "SSL";
    protected CredentialsProvider credentialsProvider = new AuthenticatorCredentialsProvider();
    protected SSLCertificateProvider sslCertificateProvider;
    protected int bypassProxyBitMaskForLocalAddresses = 0;
    protected boolean enableLookups = true;
    protected boolean forceConnectionCheck = false;
    private ProxyProvider proxyProvider = new NullProxyProvider();
    private File tempFolder = null;

    public ProxyProvider getProxyProvider() {
        return proxyProvider;
    }

    public void setProxyProvider(ProxyProvider proxyProvider) {
        // The old provider is unhooked first so it stops forwarding its changes to this
        // configuration. A null argument fails at addListener below, after the old provider has
        // already been replaced.
        if (this.proxyProvider != null) {
            this.proxyProvider.removeListener(this);
        }
        this.proxyProvider = proxyProvider;
        this.proxyProvider.addListener(this);
        fireTransportConfigurationChanged();
    }

    /**
     * Use factory method
     * {@link TransportConfigurationFactory#createDefaultTransportConfiguration()}
     * instead
     */
    protected TransportConfiguration() {
        // A failure to build the default provider does not abort construction. SSL falls back to a
        // null provider and only an error is logged.
        try {
            this.sslCertificateProvider = new DefaultSSLCertificateProvider();
        } catch (Exception e) {
            LOG.error("Cannot initialize TrustStore. SSL not available", e);
            this.sslCertificateProvider = new NullSSLCertificateProvider();
        }
        LOG.debug("Connection pool timeout (gov.transport.pool.timeout) set to "
                + this.freeConnectionTimeout + " ms.");
    }

    /**
     * Use factory method
     * {@link TransportConfigurationFactory#createDefaultTransportConfiguration()}
     * instead
     *
     * @param _sslCertificateProvider alternative ssl certificate provider
     */
    protected TransportConfiguration(SSLCertificateProvider _sslCertificateProvider) {
        // This constructor skips the default provider and the pool timeout debug log. The other
        // field defaults still apply.
        if (_sslCertificateProvider == null) {
            throw new NullPointerException("SSLCertificateProvider");
        }
        sslCertificateProvider = _sslCertificateProvider;
    }

    /**
     * Set the timeout for connectivity checks.
     * 
     * The connect check timeout is used to determine a connection ready
     * for reuse in the HttpConnectionPool before a connection is reused
     * based on a connection check. It is only used if connection checking is
     * enabled for the configured services.
     *
     * @param _checkTimeout the timeout IN MILLIS.
     */
    public void setCheckTimeout(int _checkTimeout) {
        // The range is 0 or more. 0 is accepted but disables the timeout, so it only triggers a
        // warning.
        if (_checkTimeout < 0) {
            throw new IllegalArgumentException("Timeouts must be >= 0");
        }
        if (_checkTimeout == 0) {
            LOG.warn("Timeout values of 0 mean no timeout. This may and in a deadlock!");
        }
        checkTimeout = _checkTimeout;
        fireTransportConfigurationChanged();
    }

    /**
     * Set the timeout for getting a server connection.
     *
     * @param _connectionTimeout the timeout IN MILLIS.
     */
    public void setConnectionTimeout(int _connectionTimeout) {
        if (_connectionTimeout < 0) {
            throw new IllegalArgumentException("Timeouts must be >= 0");
        }
        if (_connectionTimeout == 0) {
            LOG.warn("Timeout values of 0 mean no timeout. This may and in a deadlock!");
        }
        connectionTimeout = _connectionTimeout;
        fireTransportConfigurationChanged();
    }

    /**
     * No range check and no change event, unlike the timeout setters.
     */
    public void setMaxAuthRetries(int maxAuthRetries) {
        this.maxAuthRetries = maxAuthRetries;
    }

    /**
     * Set the timeout for waiting for a server response. This is the timeout
     * that is used for the Java HTTPUrlConnections's timeout parameter. To
     * configure the timeout for connection-tests set the "null-request timeout"
     * using {@link #setCheckTimeout(int)}.
     *
     * @param _timeout the timeout IN MILLIS.
     */
    public void setTimeout(int _timeout) {
        if (_timeout < 0) {
            throw new IllegalArgumentException("Timeouts must be >= 0");
        }
        if (_timeout == 0) {
            LOG.warn("Timeout values of 0 mean no timeout. This may and in a deadlock!");
        }
        timeout = _timeout;
        fireTransportConfigurationChanged();
    }

    /**
     * Set the protocol parameter used for SSLContext creation
     *
     * @param contextProtocolName the new protocol name; ignored if null or empty
     */
    public void setSSLContextProtocolName(String contextProtocolName) {
        // A null or empty name leaves the current protocol unchanged and fires no change event.
        if (contextProtocolName != null && contextProtocolName.length() > 0) {
            protocolName = contextProtocolName;
            fireTransportConfigurationChanged();
        }
    }

    /**
     * Returns the proxy to use for the passed destination URI
     * 
     * @param destination URI to get the proxy for
     * @return the proxy settings for the specified host or <code>null</code>
     * if no proxy is associated with the host
     */
    public synchronized HttpProxySettings getProxySettings(URI destination) {
        return proxyProvider.getProxySettings(destination);
    }

    /**
     * Returns the proxy to use for the passed host name. This is the same as
     * getProxySettings(new URI("http://" + host)).
     *
     * @param host the host name to get the proxy for
     * @return the proxy settings for the specified host or <code>null</code>
     * if no proxy is associated with the host
     * @throws java.lang.IllegalArgumentException if host is not a valid host
     * name
     * @see #getProxySettings(java.net.URI)
     * @deprecated Use {@link #getProxySettings(URI)} instead
     */
    @Deprecated
    public synchronized HttpProxySettings getProxySettings(String host) {
        try {
            return getProxySettings(new URI("http://" + host));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid hostname: " + host);
        }
    }

    /**
     * @return the connectionTimeout
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * @return the timeout
     */
    public int getTimeout() {
        return timeout;
    }

    public int getMaxAuthRetries() {
        return maxAuthRetries;
    }

    /**
     * @return the CredentialsProvider
     */
    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    /**
     * @return the timeout for connectivity checks. The returned value is the
     * total timeout IN MILLISECONDS
     * @see #setCheckTimeout(int)
     */
    public int getCheckTimeout() {
        return checkTimeout;
    }

    /**
     * Returns a RequestParameter object, that encapsulates the URL and which connection timeout
     * should be used to decide if a pooled connection is ok to re−use or should be closed and
     * re-opened. The request size is unknown (-1).
     *
     * @param uri the URI
     * @return the RequestParameter
     */
    public final RequestParameter getRequestParameter(URI uri) {
        // -1 marks the request size as unknown.
        return getRequestParameter(uri, -1);
    }

    /**
     * Returns a RequestParameter object, that encapsulates the URI and which
     * connection timeout should be used to decide if a pooled connection is ok
     * to re−use or should be closed and re-opened.
     *
     * @param uri the URI
     * @param requestSize the size of the request, -1 if unknown
     * @return the RequestParameter
     */
    public RequestParameter getRequestParameter(URI uri, long requestSize) {
        RequestParameter res = new RequestParameter(uri, requestSize);

        // This only ever raises the check to ALWAYS. When it is not forced, whatever
        // RequestParameter sets by default is left as it is.
        if (isForceConnectionCheck()) {
            res.setDoConnectionCheck(RequestParameter.DoConnectionCheck.ALWAYS);
        }

        // The read timeout is copied at creation, so later timeout changes do not affect
        // parameters that were already returned.
        res.setTimeout(timeout);

        return res;
    }

    /**
     * @return the protocol name. Default: SSL
     */
    public String getSSLContextProtocolName() {
        return protocolName;
    }

    /**
     * @return the sslCertificateProvider
     */
    public SSLCertificateProvider getSslCertificateProvider() {
        return sslCertificateProvider;
    }

    /**
     * @param sslCertificateProvider the sslCertificateProvider to set
     */
    public void setSslCertificateProvider(SSLCertificateProvider sslCertificateProvider) {
        this.sslCertificateProvider = sslCertificateProvider;
        fireTransportConfigurationChanged();
    }

    /**
     * @param credentialsProvider the credentialsProvider to set
     */
    public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
        fireTransportConfigurationChanged();
    }

    @Override
    public synchronized String toString() {
        String sep = System.getProperty("line.separator", "\n");

        StringBuilder buf = new StringBuilder(this.getClass().getSimpleName());
        buf.append(" with the following properties: ").append(sep);
        buf.append("Connection timeout: ").append(this.connectionTimeout).append("ms").append(sep);
        buf.append("Read timeout: ").append(this.timeout).append("ms").append(sep);
        buf.append("Connection test timeout: ").append(this.checkTimeout).append("ms").append(sep);

        buf.append("CredentialsProvider: ");
        // Unlike the other branch, "none" is not followed by a separator, so the proxy line
        // follows on the same line.
        if (getCredentialsProvider() != null) {
            buf.append(getCredentialsProvider().getClass().getSimpleName()).append(sep);
        } else {
            buf.append("none");
        }
        buf.append("ProxyProvider: ").append(getProxyProvider()).append(sep);

        // This assumes a non-null certificate provider. setSslCertificateProvider(null) would make
        // toString throw.
        buf.append("SSLCertificateProvider: ").append(getSslCertificateProvider().getClass().getSimpleName()).append(sep);
        if (isForceConnectionCheck()) {
            buf.append("Forcing of connection checking is enabled!").append(sep);
        }
        buf.append("DNS lookups are ").append(isEnableLookups() ? "enabled" : "disabled");
        return buf.toString();
    }

    public boolean isEnableLookups() {
        return enableLookups;
    }

    public void setEnableLookups(boolean enableLookups) {
        // No change event is fired here, so listeners are not told about lookup changes.
        this.enableLookups = enableLookups;
    }

    /**
     * Always true here; subclasses may override it.
     */
    public boolean doResetAuthRetryCounter() {
        return true;
    }

    /**
     * should locale addresses bypass proxies?
     * Same as {@link #getBypassProxyBitMaskForLocalAddresses()} != 0
     * @return true if for local host, for linked addresses and for site local
     * host (localhost, *.local, ...) to be accessed without using a proxy,
     * overriding any proxy setting. false otherwise
     */
    public synchronized boolean isBypassProxyForLocalAddresses() {
        return bypassProxyBitMaskForLocalAddresses != 0;
    }

    /**
     * set whether locale addresses should bypass proxies.
     */
    public synchronized void setBypassProxyForLocalAddresses(boolean bypassProxyForLocalAddresses) {
        
        // true stores a non-zero mask (24 by default, or the system property's value). false stores
        // 0. A property value of 0 would leave bypassing off even when it was requested.
        if (bypassProxyForLocalAddresses) {
            // default bit mask, may be overridden by a system property
            int bitMask = 24;
            if (System.getProperty(PROP_NO_PROXY_BITMASK_LOCALE_ADRESSES) != null) {
                try {
                    // On a parse failure only warnings are logged and the default 24 is kept.
                    bitMask = Integer.valueOf(System.getProperty(PROP_NO_PROXY_BITMASK_LOCALE_ADRESSES));
                } catch (Exception ex) {
                    LOG.warn("could not parse the System property " + PROP_NO_PROXY_BITMASK_LOCALE_ADRESSES + " with the value " + System.getProperty(PROP_NO_PROXY_BITMASK_LOCALE_ADRESSES));
                    LOG.warn(ex);
                }
            }
            bypassProxyBitMaskForLocalAddresses = bitMask;
        } else {
            bypassProxyBitMaskForLocalAddresses = 0;
        }


        // The mask is stored even when the provider is read-only. In that case it is not applied
        // to the matcher and no change event fires.
        if (getProxyProvider().isReadOnly()) {
            LOG.warn("Cannot set bypassing of proxy for local addresses: read-only proxy provider");
            return;
        }

        //Update the Proxy provider
        getProxyProvider().setNoProxyMatcher(
                NoProxyMatcherFactory.createMatcher(this, getProxyProvider().getNoProxyMatcher().getNoProxyExpression()));

        fireTransportConfigurationChanged();
    }

    /**
     * get a bitmask which determines which locale adresses bypass a proxy.
     * @return 0 if locale addresses should not be bypassed or a bit mask to select which adress types should be bypassed
     */
    public synchronized int getBypassProxyBitMaskForLocalAddresses() {
        return bypassProxyBitMaskForLocalAddresses;
    }

    /**
     * set whether locale addresses should bypass proxies.
     */
    public synchronized void setBypassProxyBitMaskForLocalAddresses(int bypassProxyBitMaskForLocalAddresses) {
        // Any value is accepted without validation. 0 turns bypassing off, as
        // isBypassProxyForLocalAddresses shows.
        this.bypassProxyBitMaskForLocalAddresses = bypassProxyBitMaskForLocalAddresses;

        if (getProxyProvider().isReadOnly()) {
            LOG.warn("Cannot set bypassing of proxy for local addresses: read-only proxy provider");
            return;
        }

        //Update the Proxy provider
        getProxyProvider().setNoProxyMatcher(
                NoProxyMatcherFactory.createMatcher(this, getProxyProvider().getNoProxyMatcher().getNoProxyExpression()));

        fireTransportConfigurationChanged();
    }

    /**
     * Propagates transport config changes
     */
    @Override
    public void transportConfigurationChanged() {
        LOG.debug("Transport configuration changed. Propagating");
        // Re-fires to this configuration's own listeners, for example when the proxy provider
        // reports a change.
        fireTransportConfigurationChanged();
    }

    /**
     * Adds a change listener.
     * 
     * @param l listener
     * @return if listener was added.
     */
    public boolean addListener(TransportConfigurationListener l) {
        // Duplicates are rejected, so a listener is called at most once per event.
        if (listeners.contains(l)) {
            return false;
        }
        return listeners.add(l);
    }

    /**
     * Removes a change listener.
     * 
     * @param l listener
     */
    public void removeListener(TransportConfigurationListener l) {
        listeners.remove(l);
    }

    /**
     * Sends a configuration modified event.
     */
    public void fireTransportConfigurationChanged() {
        LOG.debug("Transport configuration changed. Propagating");
        for (TransportConfigurationListener listener : listeners) {
            listener.transportConfigurationChanged();
        }
    }

    /**
     * Whether the normal processing of connection checking settings is ignored.
     * 
     * @return true if all connection checks should be performed
     */
    public boolean isForceConnectionCheck() {
        return forceConnectionCheck;
    }

    /**
     * Sets whether the normal processing of connection checking settings should
     * be ignored (if set to true) or not (if set to false).
     * 
     * <p>
     * If set to true connection checking will be forced for all configured
     * services. The normal processing honors the connection checking settings
     * for the configured services.
     * </p>
     * 
     * @param _forceConnectionCheck true to force connection checking
     */
    public void setForceConnectionCheck(boolean _forceConnectionCheck) {
        LOG.debug((_forceConnectionCheck ? "Enabling" : "Disabling") + " force of connection checking");
        forceConnectionCheck = _forceConnectionCheck;
    }
    
    /**
     * Get the time (in millis) for a free connection to be kept open. If zero, the connection is closed as fast as possible.
     * @return the free connection timeout in millis
     */
    public int getFreeConnectionTimeout() {
        return this.freeConnectionTimeout;
    }
    
    /**
     * Set the time (in millis) for a free connection to be kept open. If zero, the connection is closed as fast as possible.
     * @param freeConnectionTimeout the free connection timeout in millis
     */
    public void setFreeConnectionTimeout(int freeConnectionTimeout) {
        // No range check, unlike the other timeouts.
        this.freeConnectionTimeout = freeConnectionTimeout;
        this.fireTransportConfigurationChanged();
    }

    public File getTempFolder() {
        return tempFolder;
    }

    public void setTempFolder(File _tempFolder) {
        tempFolder = _tempFolder;
        // An existing plain file at this path is deleted so a directory can be created there. The
        // results of delete and mkdirs are not checked, and a null argument throws.
        if (tempFolder.isFile()) {
            tempFolder.delete();
        }
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
    }

    public void setTempFolder(String _tempFolder) {
        setTempFolder(new File(_tempFolder));
    }

}
