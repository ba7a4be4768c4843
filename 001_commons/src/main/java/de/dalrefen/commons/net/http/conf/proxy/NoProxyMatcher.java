package de.dalrefen.commons.net.http.conf.proxy;

/**
 * Instances of this class test a given destination host (name or IP-adress),
 * if this host is reachable without a proxy. If this method returns
 * <code>false</code> the method {@link HttpConnector#getProxyName(java.lang.String) } will not
 * return a proxy.
 * 
 */
abstract public class NoProxyMatcher {

  /**
   * This matcher always returns true.
   *
   * <p>It is an alias for the Default matcher that matches every host.</p>
   */
  public static final NoProxyMatcher NULL_MATCHER;

  static {
    // The empty expression is only descriptive; this matcher ignores it and requires a proxy for
    // every host.
    NULL_MATCHER = new NoProxyMatcher("") {
      @Override
      public boolean requiresProxy(String destinationHost) {
        return true;
      }
    };
  }
  protected final String noProxyExpression;

  /**
   * Constructor.
   *
   * @param noProxyExpression This String is parsed by the
   * {@link #requiresProxy(java.lang.String) } method.
   */
  protected NoProxyMatcher(String noProxyExpression) {
    this.noProxyExpression = noProxyExpression;
  }

  /**
   * Tests whether the given destination host requires a proxy.
   *
   * <p>The concrete algorithm depends on implementation class.</p>
   *
   * @param destinationHost
   * @return <code>true</code> if the given destinationHost <b>requires a
   * proxy</b> to get a connection, <code>false</code> if no proxy should be
   * used.
   */
  abstract public boolean requiresProxy(String destinationHost);

  /**
   * @return the String this matcher is initialized with.
   */
  public String getNoProxyExpression() {
    return noProxyExpression;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // The output has a space after the opening quote, for example "X using the expression '
    // a,b'.".
    return getClass().getSimpleName() + " using the expression ' " + noProxyExpression + "'.";
  }

}
