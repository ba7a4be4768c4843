/*
 * Reports that no proxy is ever used: every getter returns null or NULL_MATCHER, and setters
 * ignore their arguments and fire no change event, so the inherited select yields Proxy.NO_PROXY
 * for every URI.
 */
package de.dalrefen.commons.net.http.conf.proxy;

import de.dalrefen.commons.net.http.HttpProxySettings;

import java.net.URI;

public class NullProxyProvider extends ProxyProvider {

  @Override
  public NoProxyMatcher getNoProxyMatcher() {
    return NoProxyMatcher.NULL_MATCHER;
  }

  @Override
  public HttpProxySettings getProxySettings(URI uri) {
    return null;
  }

  @Override
  public HttpProxySettings getDefaultProxySettings() {
    return null;
  }

  @Override
  public void setDefaultProxySettings(HttpProxySettings defaultProxySettings) {
  }

  @Override
  public void setNoProxyMatcher(NoProxyMatcher noProxyMatcher) {
  }

  @Override
  public void setProxySettings(String destinationHost, HttpProxySettings proxySettings) {
  }

  @Override
  protected HttpProxySettings lookupProxySettings(String proxyHost) {
    return null;
  }

}
