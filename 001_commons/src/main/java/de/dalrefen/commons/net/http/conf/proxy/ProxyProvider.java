package de.dalrefen.commons.net.http.conf.proxy;

import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.conf.TransportConfigurationListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the central configuration object for instances of the
 * {@link de.dalrefen.commons.net.http.HttpConnector}.
 * 
 * <p>
 * For the {@link HttpConnector}, the proxy configuration depends on the
 *
 * <dl>
 * <dt>{@link ProxyProvider}</dt>
 * <dd>This class defines, what proxy to use for every host. It allows to
 * set a default proxy for all hosts that you like to access via a proxy and
 * define proxies for a list of hosts.</dd>
 *
 * <dt> {@link NoProxyMatcher}</dt>
 * <dd>The NoProxyMatcher provides a test, if no proxy is required for a given
 * host. If this test returns false, the configured proxy is used.</dd>
 *
 * </dl>
 *
 * <p>Proxy settings must be assigned to each request using this information.
 *
 */
public abstract class ProxyProvider extends ProxySelector {

  private static final Log LOG = LogFactory.getLog(ProxyProvider.class);
  private List<TransportConfigurationListener> listeners =
          new LinkedList<TransportConfigurationListener>();
  protected boolean readOnly = false;
  /**
   * Results are cached per URI until a setting change fires the listeners.
   */
  protected Map<URI, List<Proxy>> selectCache = new HashMap<URI, List<Proxy>>();

  /**
   * Returns the proxy settings for the given <i>destination</i> URI, or
   * <code>null</code> if no proxy is to be used.
   *
   */
  public abstract HttpProxySettings getProxySettings(URI uri);

  /**
   * Returns the proxy settings to the given <i>proxyName</i>. If there is no
   * proxy registered with this <i>proxyName</i> or the proxyName is
   * <code>null</code>, <code>null</code> is returned (like there is no proxy to
   * use).
   *
   * @param proxyName
   * @return the HttpProxySettings object or null.
   */
  protected abstract HttpProxySettings lookupProxySettings(String proxyName);

  /**
   * This method returns the proxy settings for the given proxy host name.
   *
   * <p>
   * If no proxy settings could be found and lookups are allowed, the given
   * name is resolved and the proxy settings are looked up by the resolved
   * host name, the IP-address and the canonical host name.
   * </p>
   *
   * @param proxyName the name of the proxy that needs infos about
   * @param allowLookups
   * @return the HttpProxySettings object or <code>null</code>, if
   * allowLookups was set to <code>true</code>, but still the proxy could not
   * be found or resolved, or if allowLookups was set to
   * <code>false</code>, and the given proxy has not been found.
   */
  public final HttpProxySettings getProxySettingsByProxyHost(
          String proxyName, boolean allowLookups) {
    LOG.debug("Get proxy settings by proxy name: " + proxyName);
    HttpProxySettings res;
    res = lookupProxySettings(proxyName);

    // The else branch also runs when a proxy was found, so the "not found" warning is logged on
    // success.
    if (res == null && allowLookups) {
      try {
        // getByName also accepts IP literals without DNS, and getHostName may then do a reverse
        // lookup.
        InetAddress proxyAdress = InetAddress.getByName(proxyName);
        LOG.debug("Proxy not found. Trying reverse lookup.");
        // Each lookup is tried only while the previous ones returned null; the order is host name,
        // then address, then canonical name.
        res = lookupProxySettings(proxyAdress.getHostName());

        if (res == null) {
          LOG.debug("Proxy not found by host name. Trying address.");
          res = lookupProxySettings(proxyAdress.getHostAddress());
        }

        if (res == null) {
          LOG.debug("Proxy not found by address. Trying canonical  host name.");
          res = lookupProxySettings(proxyAdress.getCanonicalHostName());
        }
      } catch (UnknownHostException e) {
        LOG.error("Did not find the given proxy " + proxyName
                + " and could not resolve it. Bailing out", e);
      }
    } else {
      LOG.warn("No proxy found by name " + proxyName + " and lookups are not allowed.");
    }

    return res;
  }

  /**
   * Convenience method for {@link #getProxySettingsByProxyHost(java.lang.String, boolean)}
   * with <i>allowLookups=false</i>.
   *
   * @param proxyHost
   */
  public HttpProxySettings getProxySettingsByProxyHost(String proxyHost) {
    return getProxySettingsByProxyHost(proxyHost, false);
  }

  /**
   * Sets the default proxy settings, if no other proxy from the additional
   * hosts list could be found for the current host.
   *
   * <p><b>However</b> if the returned host <i>is</i> in the no-proxy list, it
   * will <b>not</b> be used instead!</p>
   *
   * @param defaultProxySettings
   */
  public abstract void setDefaultProxySettings(HttpProxySettings defaultProxySettings);

  /**
   * Getter for the default proxy setting.
   *
   * @return the previously set default proxy settings, or
   * <code>null</code>.
   */
  public abstract HttpProxySettings getDefaultProxySettings();

  /**
   * Sets the proxy settings for the given <i>destinationHost</i>.
   *
   * <p>
   * This overrides the default {@link #getDefaultProxySettings()} setting. The
   * settings are used for all
   * connections that <b>exactly</b> match the given <i>destinationHost</i>.
   * Thus an URI in the form "<code>http://example.org/</code>" requires a call
   * of
   * <code>
   * setProxySettings("example.org", proxySettings);
   * </code>
   * </p>
   *
   * <p>If the given proxySettings are <code>null</code>,
   * this is a request to <b>remove</b> the proxy settings
   * for the given name.</p>
   *
   * @param destinationHost The destination host the proxy is used for
   * @param proxySettings
   */
  public abstract void setProxySettings(String destinationHost,
          HttpProxySettings proxySettings);

  /**
   * Sets the NoProxyMatcher of this configuration.
   *
   * <p>
   * Implementations <b>must</b> invoke the method {@link #fireTransportConfigurationChanged() }
   * at the end of this method.
   *
   * @param noProxyMatcher the no proxy matcher to set
   */
  public abstract void setNoProxyMatcher(NoProxyMatcher noProxyMatcher);

  /**
   * @return the matcher fo no proxy hosts
   */
  public abstract NoProxyMatcher getNoProxyMatcher();

  /**
   * Default implementation writes a log.warn-message with the given URI and
   * the current exception.
   *
   * @param uri the URI connecting
   * @param sa connecting socket adress
   * @param ioe the exception
   */
  public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
    LOG.warn("Connect failed to " + uri + ": ", ioe);
  }

  /**
   * {@inheritDoc}
   *
   * @return a List containing the default proxy for the given URI, a
   * "no proxy" to be returned if {@link #getProxySettings(java.net.URI) }
   * returns <code>null</code>.
   */
  public List<Proxy> select(URI destination) {
    String scheme = destination.getScheme();
    if (scheme != null) {
      // Any scheme starting with "http" passes, including "https" and unrelated ones such as
      // "httpx". A null scheme also passes.
      if (!scheme.toLowerCase().startsWith("http")) {
        LOG.warn("Scheme '" + scheme 
                + "' is not supported. Please use HTTP or HTTPS. No proxy will "
                + "be used.");
        // Arrays.asList returns a fixed-size list; callers must not add to it.
        return Arrays.asList(Proxy.NO_PROXY);
      }
    }

    if (selectCache.containsKey(destination)) {
      return selectCache.get(destination);
    }

    List<Proxy> res = new LinkedList<Proxy>();
    HttpProxySettings proxySettings = getProxySettings(destination);

    if (proxySettings == null) {
      res.add(Proxy.NO_PROXY);
    } else {
      // The list holds the HttpProxySettings instance itself, which suggests it is a Proxy
      // subtype.
      res.add(proxySettings);
    }

    // The same mutable list is returned to every caller for this URI, so changes by a caller show
    // up in later results.
    selectCache.put(destination, res);
    return res;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  /**
   * Package-private: only providers in this package can mark themselves read-only.
   */
  void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public boolean addListener(TransportConfigurationListener l) {
    return listeners.add(l);
  }

  public void removeListener(TransportConfigurationListener l) {
    listeners.remove(l);
  }

  public void fireTransportConfigurationChanged() {
    selectCache.clear();
    // Listeners run in the order they were added. A listener that adds or removes listeners during
    // notification causes a ConcurrentModificationException.
    for (TransportConfigurationListener listener : listeners) {
      listener.transportConfigurationChanged();
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
