/*
 * Builds a ProxyProvider from JVM system properties, trying three sources in a fixed order: Java
 * plugin settings, then Java Web Start deployment properties, then the standard http.proxyHost
 * properties. createProviderFromSytemProperties picks the source, and one of three protected
 * builders fills an EditableProxyProvider with default proxy settings and a no-proxy matcher from
 * NoProxyMatcherFactory. The standard path can instead return a PacProxyProvider when a PAC
 * location is set. A single eagerly created instance is reached through getInstance.
 */
package de.dalrefen.commons.net.http.conf.proxy;

import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;
import de.dalrefen.commons.net.http.conf.proxy.pac.PacProxyProvider;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProxyProviderFactory {

    private static final Log LOG = LogFactory.getLog(ProxyProviderFactory.class);
    /**
     * The constructor is private, so this instance, created when the class loads, is the only one
     * getInstance hands out.
     */
    private static ProxyProviderFactory instance = new ProxyProviderFactory();

    private ProxyProviderFactory() {
    }

    public static ProxyProviderFactory getInstance() {
        return instance;
    }

    /**
     * Creates a ProxyProvider from the known system properties or environment.
     * 
     * @param transportconfig the transport configuration used for the no-proxy matcher
     * 
     * @return a ProxyProvider. This method never returns <code>null</code>
     */
    public ProxyProvider createProviderFromSytemProperties(TransportConfiguration transportconfig) {
        // A missing property defaults to "", which matches neither "direct" nor "manual", so
        // control moves on to the deployment check.
        if (System.getProperty("javaplugin.proxy.config.type", "").equalsIgnoreCase("direct")) {
            // JRE Settings - No proxy
            LOG.debug("Using direct connection configured from Java plugin system.");
            // Returned with no proxy settings or matcher set on it.
            return new EditableProxyProvider();
        }
        else if (System.getProperty("javaplugin.proxy.config.type", "").equalsIgnoreCase("manual")) {
            // JRE Settings
            LOG.debug("Using manually configured proxy from the Java plugin system.");
            return createFromJavapluginProps(transportconfig);
        }
        else if (!System.getProperty("deployment.proxy.http.host", "").equalsIgnoreCase("")) {
            // Deployment Settings
            LOG.debug("Cannot determine proxy from Java plugin system. Trying deployment properties of Java Web Start");
            // Reached only when the plugin type is neither direct nor manual and
            // deployment.proxy.http.host is non-empty.
            return createFromDeploymentProps(transportconfig);
        }
        else {
            // Using standard http.proxyHost as fallback
            LOG.debug("Cannot determine proxy from Java plugin system or JWS deployment. Trying standard system properties as fallback.");
            return createFromStandardSystemProps(transportconfig);
        }
    }
    
    protected EditableProxyProvider createFromStandardSystemProps(TransportConfiguration transportconfig) {
        EditableProxyProvider proxyProvider = new EditableProxyProvider();
        
        // PAC or directly configured Proxy-Server
        String proxyAutoConfig = System.getProperty("http.proxy.auto.config", "");
        // A PAC location takes precedence over http.proxyHost. If the PacProxyProvider constructor
        // throws IOException, control falls through to the host-based settings below.
        if (!proxyAutoConfig.equals("")) {
            try {
                return new PacProxyProvider(proxyAutoConfig);
            } catch (IOException e) {
                Throwable t = e;
                // Logs the cause's message when a distinct cause exists, otherwise the exception's
                // own message.
                if (t.getCause()!=null && t.getCause()!=t) {
                    t = t.getCause();
                }
                LOG.debug("Proxy auto config (PAC) could not be parsed. Falling back to default proxy " + t.getMessage());
            }
        }
        
        String proxyHost = System.getProperty("http.proxyHost", "");
        // With no host set, neither default settings nor a no-proxy matcher are configured.
        if (!proxyHost.equals("")) {
            // A missing port defaults to 8080. A non-numeric value makes parseInt throw
            // NumberFormatException, which propagates to the caller.
            int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "8080"));
            HttpProxySettings proxySettings = new HttpProxySettings(proxyHost, proxyPort);
            proxyProvider.setDefaultProxySettings(proxySettings);
            
            // Configuring the NoProxy-Matcher
            proxyProvider.setNoProxyMatcher(NoProxyMatcherFactory.createMatcher(transportconfig, System.getProperty("http.nonProxyHosts", "localhost,127.0.0.1")));
            
        } else {
            LOG.debug("Using direct connection since no proxies semm to be configured.");
        }
        
        return proxyProvider;
        
    }
    
    protected EditableProxyProvider createFromDeploymentProps(TransportConfiguration transportconfig) {
        
        EditableProxyProvider proxyProvider = new EditableProxyProvider();
        
        if(LOG.isInfoEnabled()) {
            LOG.debug("Initializing proxy configuration from deployment.proxy.http.host and deployment.proxy.http.port: "
                    + System.getProperty("deployment.proxy.http.host") + ":"
                    + System.getProperty("deployment.proxy.http.port"));
        }
        String proxyHost = System.getProperty("deployment.proxy.http.host", "");
        if (!proxyHost.equals("")) {
            // This uses the same 8080 default and parse behaviour as the standard path, and the
            // bypass list defaults to "".
            int proxyPort = Integer.parseInt(System.getProperty("deployment.proxy.http.port", "8080"));
            proxyProvider.setDefaultProxySettings(new HttpProxySettings(proxyHost, proxyPort));
            LOG.debug("Using default proxy settings determined by deployment.proxy.http.host: " +  proxyProvider.getDefaultProxySettings());
            // no-proxy matcher built from the bypass list
            NoProxyMatcher npMatcher = NoProxyMatcherFactory.createMatcher(transportconfig, System.getProperty("deployment.proxy.bypass.list", ""));
            proxyProvider.setNoProxyMatcher(npMatcher);
        } else {
            LOG.warn("Proxy not defined by deployment.proxy.http.host ");
        }
        
        return proxyProvider;
    }
    
    protected EditableProxyProvider createFromJavapluginProps(TransportConfiguration transportconfig) {
        
        EditableProxyProvider proxyProvider = new EditableProxyProvider();
        
        LOG.debug("Initializing proxy configuration from javaplugin.proxy.config.list: " 
                + System.getProperty("javaplugin.proxy.config.list"));
        // For example, "http=proxy.example:3128,https=other:443" yields host proxy.example and
        // port 3128, while the https entry is only logged.
        String[] proxyConfigs = System.getProperty("javaplugin.proxy.config.list", "").split(",");
        for (int i = 0; i < proxyConfigs.length; i++) {
            // The match is case-sensitive and entries are not trimmed, so " http=host" after a
            // comma with a space is skipped.
            if (proxyConfigs[i].startsWith("http=")) {
                // Drops the five characters of "http=".
                String host = proxyConfigs[i].substring(5);
                int port = 8080;
                int portIdx = host.indexOf(":");
                if (portIdx != -1) {
                    try {
                        // If parsing fails, the port stays at 8080, but the host is still cut at
                        // the colon.
                        port = Integer.parseInt(host.substring(portIdx + 1));
                    } catch (NumberFormatException e) {
                        LOG.error("Cannot parse port from " + proxyConfigs[i] + ": ", e);
                    }
                    host = host.substring(0, portIdx);
                    LOG.debug("Parsed host: " + host + ", port: " + port);
                }
                else {
                    // Without a colon, the whole remainder is the host and the port stays 8080.
                    LOG.debug("Proxy port not configured. Assuming default port " + port + " for proxy" + host);
                }
                // Called once per http= entry, in list order.
                proxyProvider.setDefaultProxySettings(new HttpProxySettings(host, port));                
            }
            else {
                LOG.debug("Proxy configuration not evaluated: " + proxyConfigs[i]);
            }
        }
        // no-proxy matcher built from the bypass list
        NoProxyMatcher npMatcher = NoProxyMatcherFactory.createMatcher(transportconfig, System.getProperty("javaplugin.proxy.config.bypass", ""));
        // The matcher is set even when no http= entry was found.
        proxyProvider.setNoProxyMatcher(npMatcher);
        
        return proxyProvider;
    }

}
