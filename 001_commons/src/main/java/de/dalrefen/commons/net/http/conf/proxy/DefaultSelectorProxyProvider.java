/*
 * Maps the JVM-wide default ProxySelector's answer for a URI onto HttpProxySettings, keeping only
 * HTTP proxies. getProxySettings asks the default selector, picks the first DIRECT or HTTP entry,
 * and caches one HttpProxySettings per Proxy in proxyMap, so later calls for the same proxy return
 * the same object. lookupProxySettings searches only that cache, so a proxy host is found only
 * after getProxySettings has handed it out. Every setter throws, and select and connectFailed pass
 * straight to the default selector, bypassing the base class's per-URI cache.
 */
package de.dalrefen.commons.net.http.conf.proxy;

import de.dalrefen.commons.net.http.HttpProxySettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation for the Java ProxySelector.
 *
 * <p>There's not much to implement here. This class is just a convenience
 * adapter from the HttpProxySettings to the Java default ProxySelector
 * </p>
 *
 * @see ProxySelector
 *
 */
public class DefaultSelectorProxyProvider extends ProxyProvider {

  private static final Log LOG = LogFactory.getLog(
          DefaultSelectorProxyProvider.class);

  /**
   * Filled only by getProxySettings, keyed by the selector's Proxy object; lookupProxySettings
   * reads its values.
   */
  private Map<Proxy, HttpProxySettings> proxyMap = new HashMap<Proxy, HttpProxySettings>();

  /**
   * Constructor. Makes the provider read only.
   */
  public DefaultSelectorProxyProvider() {
    // Marks the instance read-only for isReadOnly callers; the overridden setters below reject
    // changes on their own.
    setReadOnly(true);
  }

  /**
   * {@inheritDoc }
   */
  public HttpProxySettings getProxySettings(URI destination) {
    LOG.debug("Get Proxy settings for URI " + destination);
    List<Proxy> proxies = ProxySelector.getDefault().select(
            destination);

    if (proxies.size() > 1) {
      LOG.warn("More than one possible proxy. Taking the first useable one");
    }

    LOG.debug("Listing all proxies: ");
    for (Proxy p : proxies) {
      LOG.debug("Proxy: " + p);
    }
    LOG.debug("EOPL");

    // Stays null when the list is empty or holds only SOCKS entries, which ends at the "no
    // suitable proxy" return.
    Proxy proxy = null;

    // The first HTTP or DIRECT entry wins: a DIRECT one ends the search with null, and an HTTP
    // one ends the loop on the next pass.
    for (Proxy p : proxies) {
      if (proxy != null) {
        break;
      }
      LOG.debug("Evaluating proxy: " + p);
      switch (p.type()) {
        case DIRECT:
          LOG.debug("Using direct connection for " + destination);
          return null;
        case HTTP:
          proxy = p;
          LOG.debug("Using proxy " + proxy + " for " + destination);
          break;
        case SOCKS:
          LOG.warn("SOCKS proxies not supported: " + p);
          continue;
      }
    }

    if (proxy == null) {
      LOG.debug("No suitable proxy found for " + destination);
      return null;
    }

    // FIXME: Remove previously unused proxy representations
    if (proxyMap.containsKey(proxy)) {
      HttpProxySettings res = proxyMap.get(proxy);
      LOG.debug("Returning previously mapped proxy settings (" + res
              + ") for URI " + destination);
      return res;
    }

    // Host and port come from an InetSocketAddress; any other address type yields no proxy and is
    // not cached.
    if (!(proxy.address() instanceof InetSocketAddress)) {
      LOG.error("Unsupported proxy adress type: " + proxy.address().getClass().
              getName());
      return null;
    }

    InetSocketAddress addr = (InetSocketAddress) proxy.address();
    HttpProxySettings proxyRep =
            new HttpProxySettings(addr.getHostName(), addr.getPort());
    LOG.debug("New proxy representation " + proxyRep);
    proxyMap.put(proxy, proxyRep);
    return proxyRep;
  }

  @Override
  protected HttpProxySettings lookupProxySettings(String proxyName) {
    // Exact, case-sensitive match against each cached proxy host; with an empty cache the result
    // is always null.
    for (HttpProxySettings settings : proxyMap.values()) {
      if (settings.getProxyHost().equals(proxyName)) {
        return settings;
      }
    }

    LOG.warn("No proxy configuration matched the given proxy host name "
            + proxyName);
    return null;
  }

  /**
   * Forwards to ProxySelector.getDefault(), not to the base class's logging version.
   */
  public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
    getDefault().
            connectFailed(uri,
            sa, ioe);
  }

  /**
   * Skips the base class's scheme check and selectCache entirely and returns whatever the default
   * selector gives.
   */
  public List<Proxy> select(URI uri) {
    return getDefault().
            select(uri);
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public void setDefaultProxySettings(HttpProxySettings defaultProxySettings) {
    throw new UnsupportedOperationException("read-only!");
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public void setProxySettings(String destinationHost,
          HttpProxySettings proxySettings) {
    throw new UnsupportedOperationException("read-only!");
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public void setNoProxyMatcher(NoProxyMatcher noProxyMatcher) {
    throw new UnsupportedOperationException("read-only!");
  }

  /**
   * {@inheritDoc }
   *
   * @return always {@link NoProxyMatcher#NULL_MATCHER}.
   */
  @Override
  public NoProxyMatcher getNoProxyMatcher() {
    // Nothing is excluded here; a DIRECT entry from the default selector makes getProxySettings
    // return null instead.
    return NoProxyMatcher.NULL_MATCHER;
  }

  /**
   * {@inheritDoc }
   *
   * @return always null
   */
  @Override
  public HttpProxySettings getDefaultProxySettings() {
    return null;
  }
}
