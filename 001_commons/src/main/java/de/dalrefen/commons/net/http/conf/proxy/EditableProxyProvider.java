package de.dalrefen.commons.net.http.conf.proxy;

import de.dalrefen.commons.net.http.HttpProxySettings;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class describes a configuration object that controls the access to
 * proxy servers.
 *
 * <p>
 * For the {@link HttpConnector}, the proxy configuration depends on the
 *
 * <dl>
 * <dt>{@link ProxyProvider}</dt>
 * <dd>This class defines, what proxy to use for every host. It allows to
 * set a default proxy for all hosts that you like to access via a proxy and
 * define proxies for dedicated hosts.</dd>
 *
 * <dt> {@link NoProxyMatcher}</dt>
 * <dd>The NoProxyMatcher provides a test, if no proxy is required for a given
 * host. If this test returns false, the configured proxy is used.</dd>
 *
 * <p>Proxy settings must be assigned to each request using this information.
 *
 * </dl>
 */
public class EditableProxyProvider extends ProxyProvider {
    
    /**
     * Package-visible, not private, so other classes in this package share this logger.
     */
    static final Log LOG = LogFactory.getLog(EditableProxyProvider.class);
    
    protected HttpProxySettings defaultProxySettings = null;
    /**
     * Keyed by the exact host string from URI.getHost; no case folding or wildcard matching is
     * applied.
     */
    protected HashMap<String, HttpProxySettings> proxySettingsByHost =
            new HashMap<String, HttpProxySettings>();
    
    /**
     * Starts with the loopback, localhost and local-interface entries, so those hosts bypass the
     * proxy even if no matcher is ever set.
     */
    protected NoProxyMatcher noProxyMatcher =
            NoProxyMatcherFactory.createDefaultMatcher();
    
    /**
     * @return the matcher for no proxy hosts
     */
    public NoProxyMatcher getNoProxyMatcher() {
        return noProxyMatcher;
    }

    /**
     * Sets the NoProxyMatcher of this configuration. This method invokes
     * {@link #fireTransportConfigurationChanged() }.
     *
     * @param noProxyMatcher the no proxy matcher to set
     */
    public void setNoProxyMatcher(NoProxyMatcher noProxyMatcher) {
        
        this.noProxyMatcher = noProxyMatcher;
        fireTransportConfigurationChanged();
    }
    
    /**
     * Returns the proxy settings for the given <i>destination</i> URI: none
     * if the URI's host is in the no-proxy-list, otherwise the dedicated
     * proxy of the host or the default proxy.
     */
    @Override
    public HttpProxySettings getProxySettings(URI uri) {
        // getHost can be null for opaque or relative URIs. The matcher and the map then receive a
        // null key.
        String host = uri.getHost();
        
        // The no-proxy check comes first, so a host in the no-proxy list never uses a proxy, even
        // one set specifically for that host.
        if (!noProxyMatcher.requiresProxy(host)) {
            /* Host does not need a proxy! */
            LOG.debug("The host " + host + " is in the no-proxy-list");
            return null;
        }
        
        if (proxySettingsByHost.containsKey(host)) {
            HttpProxySettings res = proxySettingsByHost.get(host);
            LOG.debug("The host " + host
                    + " uses special ProxySettings: " + res);
            return res;
        }
        
        /*
         * Fallback: Default mechanism. Return the default proxy or null.
         */
        if (defaultProxySettings != null) {
            LOG.debug("Using default proxy settings for " + host + ": "
                    + defaultProxySettings.toString());
            return defaultProxySettings;
        }
        
        LOG.debug("No proxies configured. Using direct connection");
        return null;

    }

    protected HttpProxySettings lookupProxySettings(String proxyName) {
        // The default proxy is checked before the per-host proxies, so its settings win when both
        // use the same proxy host name. A null proxyName throws NullPointerException here.
        if (defaultProxySettings != null && proxyName.equals(defaultProxySettings.getProxyHost())) {
            LOG.debug("Returning default proxy settings");
            return defaultProxySettings;
        }

        Iterator<HttpProxySettings> it = proxySettingsByHost.values().iterator();
        while(it.hasNext()) {
            HttpProxySettings settings = it.next();
            // The first match in HashMap iteration order is returned, which is unspecified when
            // several hosts share one proxy host.
            if( settings != null && proxyName.equals(settings.getProxyHost())) {
                return settings;
            }
        }
        
        LOG.warn("No proxy with name " + proxyName);
        return null;
    }
    
    /**
     * @return a string representation of this object
     */
    @Override
    public synchronized String toString() {
        String sep = ", ";
        StringBuilder buf = new StringBuilder("Editable proxy provider: ");
        
        if (defaultProxySettings == null) {
            buf.append("[no default proxy]");
        } else {
            buf.append(defaultProxySettings.toString());
        }
        
        buf.append(sep);
        
        if (!proxySettingsByHost.isEmpty()) {
            buf.append("Special proxy settings: ");
            for (Iterator<Map.Entry<String, HttpProxySettings>> it =
                    proxySettingsByHost.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, HttpProxySettings> entry = it.next();
                buf.append(entry.getKey());
                buf.append(": ");
                buf.append(entry.getValue());
                
                // Per-host entries are joined by a plain comma, while sections are separated by ",
                // ".
                if (it.hasNext()) {
                    buf.append(",");
                }
            }
            
            buf.append(sep);
        }
        
        buf.append("NoProxyProvider: ")
                .append(getNoProxyMatcher().getClass().getSimpleName());
        
        buf.append(" using no-proxy-list: ")
                .append(noProxyMatcher.getNoProxyExpression());
        
        return buf.toString();
    }
    
    /**
     * @return the default proxy settings
     */
    public HttpProxySettings getDefaultProxySettings() {
        return defaultProxySettings;
    }
    
    /**
     * @param defaultProxySettings the default proxy settings to set
     */
    public void setDefaultProxySettings(HttpProxySettings defaultProxySettings) {
        this.defaultProxySettings = defaultProxySettings;
        fireTransportConfigurationChanged();
    }
    
    /**
     * Sets the proxy settings for the given <i>destinationHost</i>.
     *
     * <p>
     * This overrides the default {@link #getDefaultProxySettings()} setting.
     * The settings are used for all connections that <b>exactly</b> match the
     * given <i>destinationHost</i>. Thus an URI in the form
     * "<code>http://example.org/</code>" requires a call of
     * <code>
     * setProxySettings("example.org", proxySettings);
     * </code>
     * </p>
     *
     * <p>If the given proxySettings are <code>null</code>,
     * this is a request to <b>remove</b> the proxy settings
     * for the given name.
     *
     * <p>This method invokes
     * {@link #fireTransportConfigurationChanged() }.</p>
     *
     * @param destinationHost The destination host the proxy is used for
     * @param proxySettings
     * @throws IllegalArgumentException if the given destinationHost is
     * <code>null</code>.
     */
    @Override
    public void
            setProxySettings(String destinationHost,
            HttpProxySettings proxySettings) {
        
        if (destinationHost == null) {
            throw new IllegalArgumentException(
                    "Destination host mey not be null!");
        }
        
        if (proxySettings == null) {
            LOG.debug("Removing proxy for Host " + destinationHost);
            // Removing an absent host is harmless, but listeners are still notified below.
            proxySettingsByHost.remove(destinationHost);
        } else {
            LOG.debug("Setting proxy for Host " + destinationHost + ": "
                    + proxySettings);
            proxySettingsByHost.put(destinationHost, proxySettings);
        }
        
        // Listeners fire on every call, including removals of hosts that were not present.
        fireTransportConfigurationChanged();
    }

}
