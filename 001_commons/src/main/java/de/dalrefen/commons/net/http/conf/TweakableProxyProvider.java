package de.dalrefen.commons.net.http.conf;

import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.conf.proxy.EditableProxyProvider;
import de.dalrefen.commons.net.http.conf.proxy.NoProxyMatcher;

import java.io.IOException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/**
 * A ProxyProvider which allows to set proxy settings at runtime.
 * 
 * Tweakable proxy settings are stored in the instance of tweakedConfigData in
 * the constructor. It delegates all non-tweakable config to a ProxyProvider
 * configured using setProxiedConfig.
 *
 * @see TweakedConfigData
 */
public class TweakableProxyProvider extends EditableProxyProvider {

    static final String DEFAULT_PROXY_HOST = "default.proxy.host";
    static final String DEFAULT_PROXY_PORT = "default.proxy.port";
    static final String NOPROXY_HOST_LIST = "no.proxy.hosts";
    static final String PROXY_BYPASS_LOCAL = "proxy.bypass.local";
    private EditableProxyProvider proxiedConfig;
    protected TweakedConfigData tweakedConfigData;

    /**
     * Sets the ProxyProvider to which non-tweakable config data is delegated.
     * @param proxiedConfig the delegate ProxyProvider
     */
    public void setProxiedConfig(EditableProxyProvider proxiedConfig) {
        this.proxiedConfig = proxiedConfig;
    }

    /**
     * @param _proxiedConfig the ProxyProvider to delegate to
     * @param _tweakedConfigData storage for the tweaked settings
     */
    TweakableProxyProvider(EditableProxyProvider _proxiedConfig, TweakedConfigData _tweakedConfigData) {
        this.proxiedConfig = _proxiedConfig;
        this.tweakedConfigData = _tweakedConfigData;
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        proxiedConfig.connectFailed(uri, sa, ioe);
    }

    @Override
    public boolean equals(Object obj) {
        // equals and hashCode both delegate to the wrapped provider, so this wrapper compares
        // equal wherever the delegate does.
        return proxiedConfig.equals(obj);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpProxySettings getProxySettings(URI uri) {
        return proxiedConfig.getProxySettings(uri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpProxySettings getProxySettingsByProxyHost(String proxyHost) {
        return proxiedConfig.getProxySettingsByProxyHost(proxyHost);
    }

    @Override
    public int hashCode() {
        return proxiedConfig.hashCode();
    }

    @Override
    public boolean isReadOnly() {
        return proxiedConfig.isReadOnly();
    }

    @Override
    public List<Proxy> select(URI destination) {
        return proxiedConfig.select(destination);
    }

    @Override
    public void setDefaultProxySettings(HttpProxySettings _defaultProxySettings) {
        // Tweaked storage is updated first, then the delegate. null clears both stored keys. The
        // cached default is dropped, so the next read builds it from the new values.
        this.defaultProxySettings = null;
        if (_defaultProxySettings != null) {
            this.tweakedConfigData.setProperty(DEFAULT_PROXY_HOST, _defaultProxySettings.getProxyHost());
            // The port is stored as text, for example 3128 becomes "3128", and it is read back
            // with getIntValue.
            this.tweakedConfigData.setProperty(DEFAULT_PROXY_PORT, Integer.toString(_defaultProxySettings.getProxyPort()));
        } else {
            this.tweakedConfigData.removeProperty(DEFAULT_PROXY_HOST);
            this.tweakedConfigData.removeProperty(DEFAULT_PROXY_PORT);
        }
        this.proxiedConfig.setDefaultProxySettings(_defaultProxySettings);
    }

    @Override
    public void setProxySettings(String destinationHost, HttpProxySettings proxySettings) {
        this.proxiedConfig.setProxySettings(destinationHost, proxySettings);
    }

    @Override
    public String toString() {
        return proxiedConfig.toString();
    }

    @Override
    public HttpProxySettings getDefaultProxySettings() {
        // Without override the delegate's value is always returned live. With override, the result
        // is built once and cached in defaultProxySettings, until setDefaultProxySettings clears it.
        if (!isOverrideProxiedConfig()) {
            return proxiedConfig.getDefaultProxySettings();
        } //Override config
        else if (defaultProxySettings == null && proxiedConfig.getDefaultProxySettings() != null) { // override
            // Each tweaked value falls back to the delegate's own host or port when it is absent.
            // If the delegate has no default, the cached field is returned, which may be null.
            String proxyHost = this.tweakedConfigData.getStringValue(
                    DEFAULT_PROXY_HOST, proxiedConfig.getDefaultProxySettings().getProxyHost());
            int proxyPort = this.tweakedConfigData.getIntValue(
                    DEFAULT_PROXY_PORT, proxiedConfig.getDefaultProxySettings().getProxyPort());
            defaultProxySettings = new HttpProxySettings(proxyHost, proxyPort);
        }
        return defaultProxySettings;
    }

    @Override
    public NoProxyMatcher getNoProxyMatcher() {
        return this.proxiedConfig.getNoProxyMatcher();

    }

    @Override
    public void setNoProxyMatcher(NoProxyMatcher noProxyMatcher) {
        this.proxiedConfig.setNoProxyMatcher(noProxyMatcher);
        // The expression is persisted after the delegate has been updated. A null matcher throws
        // here, after the delegate already holds it.
        tweakedConfigData.setProperty(NOPROXY_HOST_LIST, noProxyMatcher.getNoProxyExpression());
    }

    public boolean isOverrideProxiedConfig() {
        return tweakedConfigData.isOverrideProxiedConfig();
    }

}
