package de.dalrefen.commons.net.http.conf.proxy;

import de.dalrefen.commons.net.http.conf.TransportConfiguration;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A factory creating {@link NoProxyMatcher}s from no-proxy-expressions
 * and a descriptive {@link TransportConfiguration}.
 * 
 */
public class NoProxyMatcherFactory {

  private static final Log LOG = LogFactory.getLog(NoProxyMatcherFactory.class);
  /**
   * Regular expression for CIDR/netmask-notation.
   */
  public static final String REGEX_NETMASK_NETLEN =
          "([0-9]{1,3}\\.){3}[0-9]{1,3}/(8|16|24|32)";
  /**
   * Regular for IP-address/Netmask-bitmask notation.
   */
  public static final String REGEX_NETMASK_BITMASK =
          "([0-9]{1,3}\\.){3}[0-9]{1,3}/([0-9]{1,3}\\.){3}[0-9]{1,3}";
  /**
   * Regular expression for netmask with ending stars like
   * "192.168.0.*" or "192.168.*.*"
   */
  public static final String REGEX_NETMASK_ADDR_WILDCARD =
          "([0-9]{1,3}\\.){1,3}(\\*\\.)*\\*";
  /**
   * Regular expressions for Host/Domain wildcard.
   */
  public static final String REGEX_NETMASK_NAME_WILDCARD =
          "(\\*\\.)([a-zA-Z0-9\\.\\-]*)";
  /**
   * Regular expression for netmask with an ending zero like
   * "192.168.1.0"
   */
  public static final String REGEX_NETMASK_NULL_CLASS_C =
          "([0-9]{1,3}\\.){3}0";
  /**
   * Regular expression for netmask with two ending zeros like
   * "192.168.0.0"
   */
  public static final String REGEX_NETMASK_NULL_CLASS_B =
          "([0-9]{1,3}\\.){2}0\\.0";
  /**
   * Regular expression for netmask with three ending zeros like
   * "10.0.0.0"
   */
  public static final String REGEX_NETMASK_NULL_CLASS_A =
          "[0-9]{1,3}\\.0\\.0\\.0";

  /**
   * Regular expression for host names.
   */
  public static final String REGEX_HOSTNAME =
          "[a-zA-Z0-9.-]+";

  /**
   * A regular expression for the no-proxy-list separator.
   *
   * <p>This expression is used by the default implementation of
   * {@link #createSimpleNoProxyMatcher(java.lang.String) } and
   * {@link #createWildCardMatcher(java.lang.String, int) }.</p>
   */
  public static final String REGEX_NO_PROXY_SEPARATOR = ",|;|\\|";
  /**
   * The default separator string for entries in the NoProxyHostsList.
   */
  public static final String DEFAULT_NO_PROXY_SEPARATOR = ",";

  /**
   * Creates a no-proxy-matcher relying on the given transport configuration.
   * If the expression is <code>null</code> or empty, a default NullMatcher is
   * returned.
   *
   * @param transportconfig The transport configuration that provides
   * informations about the environment, like whether to use DNS, enabling
   * matching domain subnets of the given environment, etc.
   * @param expression the expression of valid parsing rules. More see
   * {@link #isValidExpression(java.lang.String)  }.
   * @return A {@link NoProxyMatcher} created for the no-proxy expression and
   * the given parameters.
   */
  public static NoProxyMatcher createMatcher(
          TransportConfiguration transportconfig, String expression) {

    // Returning NULL_MATCHER means every host requires a proxy; the default no-proxy hosts are not
    // added.
    if (expression == null || expression.equals("")) {
      // No expression given. This instance does not check anything.
      return NoProxyMatcher.NULL_MATCHER;

    } else {
      // With lookups enabled, the wildcard matcher interprets netmasks and domain wildcards.
      // Otherwise every token is treated as a literal host name.
      if (transportconfig.isEnableLookups()) {
        return
                createWildCardMatcher(expression, transportconfig.
                getBypassProxyBitMaskForLocalAddresses());
      } else {
        return createSimpleNoProxyMatcher(expression);
      }
    }
  }

  /**
   * Creates a {@link NoProxyMatcher} that does not require any DNS.
   *
   * <p>Every entry of the no-proxy list is added as a plain host name,
   * followed by the default no-proxy hosts.</p>
   *
   * @param noProxyListExpression A list of hosts or IP-adresses (according to
   * RFC2396)
   * @return A {@link SimpleNoProxyMatcher} containing the entries.
   */
  @SuppressWarnings("join")
  public static SimpleNoProxyMatcher
          createSimpleNoProxyMatcher(String noProxyListExpression) {

    LOG.debug(
            "Creating a simple proxy matcher that does not require name resolution");
    SimpleNoProxyMatcher res =
            new SimpleNoProxyMatcher(noProxyListExpression);
    // Tokens are checked for emptiness before trimming, so a whitespace-only token adds the empty
    // string as a host name.
    String[] tokens = noProxyListExpression.split(REGEX_NO_PROXY_SEPARATOR);

    for (String token : tokens) {
      LOG.debug("Evaluating no-proxy-host expression :" + token + "'.");
      // Tokens may be empty when the expression has adjacent or trailing separators, for example
      // "a,,b".
      if (token != null && !token.equals("")) {
        res.addNoProxyHostName(token.trim());
      }
    }

    applyDefaultNoProxyHosts(res);

    return res;

  }

  /**
   * This factory method returns a default matcher containing only the
   * default no-proxy hosts.
   */
  public static NoProxyMatcher createDefaultMatcher() {
    LOG.debug("Creating a default Proxy matcher");
    // An empty expression is stored only so that getNoProxyExpression reports an empty list.
    SimpleNoProxyMatcher res = new SimpleNoProxyMatcher("");

    applyDefaultNoProxyHosts(res);

    return res;
  }

  /**
   * Adds the default hosts to any no-proxy-list to be valid.
   * <ul>
   * <li>The whole local subnet (127.0.0.1/8),
   * <li>"localhost" and
   * <li>the public interface (if for the local machine)
   * </ul>
   *
   * @param matcher
   */
  public static void applyDefaultNoProxyHosts(SimpleNoProxyMatcher matcher) {

    if (matcher instanceof WildcardNoProxyMatcher) {
      addNoProxyElement((WildcardNoProxyMatcher) matcher, "127.0.0.1/8");
    } else {
      for (int i = 1; i < 255; i++) {
        matcher.addNoProxyHostName("127.0.0." + i);
      }
    }

    matcher.addNoProxyHostName("localhost");

    try {
      // getLocalHost can throw UnknownHostException when the local name does not resolve; the
      // address and name are then both skipped.
      matcher.addNoProxyHostName(InetAddress.getLocalHost().
              getHostAddress());
      matcher.addNoProxyHostName(InetAddress.getLocalHost().
              getHostName());
    } catch (UnknownHostException e) {
      LOG.error("Cannot add the local hosts eth0 to the no-proxy-list.", e);
    }
  }

  /**
   * Creates a wildcard-style {@link WildcardNoProxyMatcher} for the given
   * expression. For the set of rules this method adheres to, see
   * {@link NoProxyMatcherFactory#createMatcher(de.dalrefen.commons.net.http.conf.TransportConfiguration, java.lang.String) }.
   *
   * @param noProxyListExpression
   * @param bypassProxyForLocalAddressesBitMask
   */
  public static WildcardNoProxyMatcher createWildCardMatcher(
          String noProxyListExpression,
          int bypassProxyForLocalAddressesBitMask) {

    LOG.debug(
            "Creating a wildcard proxy matcher. This one requires a DNS server.");

    WildcardNoProxyMatcher res = new WildcardNoProxyMatcher(noProxyListExpression);

    // Set before tokens are parsed, so a "<local>" token can later override it with the boolean
    // setter.
    res.setBypassProxyForLocalAddresses(bypassProxyForLocalAddressesBitMask);

    String[] tokens = noProxyListExpression.split(REGEX_NO_PROXY_SEPARATOR);

    for (String token : tokens) {
      addNoProxyElement(res, token);
    }

    applyDefaultNoProxyHosts(res);

    return res;
  }

  private static void addNoProxyElement(WildcardNoProxyMatcher res, String token) {
    LOG.debug("Evaluating no-proxy-host expression :" + token + "'.");
    if (token != null && !token.equals("")) {
      String npHostExpr = token.trim();
      LOG.debug("Evaluating no host expression: " + npHostExpr);

      if (npHostExpr.matches(REGEX_NETMASK_NETLEN)) {

        String[] netMask = npHostExpr.split("/");
        String[] byteGroups = netMask[0].split("\\.");
        int bitLen = Integer.parseInt(netMask[1]);
        // Never true here, because the regex already restricts the length to 8, 16, 24 or 32.
        if (bitLen % 8 != 0) {
          LOG.error("Only Netmask 8,16,24 supported: " + npHostExpr);
          return;
        }

        byte addrPart[] = new byte[bitLen / 8];
        for (int j = 0; j < addrPart.length; j++) {
          // The cast keeps only the low 8 bits, so 200 becomes -56 and 300 becomes 44.
          addrPart[j] = (byte) Integer.parseInt(byteGroups[j]);
        }

        res.addNoProxyNetMask(addrPart);
      } else if (npHostExpr.matches(REGEX_NETMASK_NULL_CLASS_A)
              || npHostExpr.matches(REGEX_NETMASK_NULL_CLASS_B)
              || npHostExpr.matches(REGEX_NETMASK_NULL_CLASS_C)) {
        String[] byteGroups = npHostExpr.replaceFirst("(\\.0)+$", "").
                split("\\.");
        byte[] maskBytes = new byte[byteGroups.length];

        for (int j = 0; j < byteGroups.length; j++) {
          maskBytes[j] = (byte) Integer.parseInt(byteGroups[j]);
        }

        res.addNoProxyNetMask(maskBytes);
      } else if (npHostExpr.matches(REGEX_NETMASK_ADDR_WILDCARD)) {
        /* see, if the no-proxy expression is a trailing wildcard
         * (such as "192.168.0.*", "10.*" and the
         * like
         */
        int firstStarIdx = npHostExpr.indexOf("*");
        String[] addrPartStr = npHostExpr.
                substring(0, firstStarIdx).
                split("\\.");

        // size of this array is the number of non-starred
        // fields of the IP address
        byte[] addrPart = new byte[addrPartStr.length];

        // hence i ranges from 0..(number of non starred IP
        // fields - 1)
        for (int i = 0; i < addrPartStr.length; i++) {
          // The partially filled array is registered again on each iteration. For "192.168.*" the
          // same array is passed twice, first holding 192 and 0, then 192 and 168.
          try {
            int addrByte = Integer.parseInt(addrPartStr[i]);
            addrPart[i] = (byte) addrByte;
            res.addNoProxyNetMask(addrPart);
          } catch (NumberFormatException e) {
            LOG.error("Invalid no-proxy expression: " + npHostExpr, e);
          }
        }

      } else if (npHostExpr.matches(REGEX_NETMASK_BITMASK)) {
        LOG.fatal("Bitmask not (yet) supported");
      } else if (npHostExpr.matches(REGEX_NETMASK_NAME_WILDCARD)) {
        //////// Domain wildcard ////////////////////
        LOG.debug("Domain wildcard expression: " + npHostExpr);
        // Dots are escaped and stars become ".*", so "*.example.org" becomes the regex
        // ".*\.example\.org". This does not match the bare domain itself.
        res.addNoProxyWildcardName(npHostExpr.replace(".", "\\.").
                replace("*", ".*"));
      } else if (npHostExpr.equalsIgnoreCase("<local>")) {
        res.setBypassProxyForLocalAddresses(true);
      } else {
        /*
         * This matcher is compatible to simple name expressions.
         */
        res.addNoProxyHostName(npHostExpr);
      }
    }
  }

  /**
   * Tests, if the given no-proxy rule expression is valid for this matcher.
   * An expression is valid, if every entry is of one of these forms
   *
   * <ul>
   * <li>a host name in the set of <code>[A-Za-z0-9.-]</code>,</li>
   * <li>a domain wildcard like <code>*.example.org</code>,</li>
   * <li><code>&lt;local&gt;</code>,</li>
   * <li>A CIDR notation of the form <i>address</i><code>/<i>bitmask</i></code>
   * where the bitmask is 8, 16, 24 or 32,</li>
   * <li>an IP address with ending zeros or ending stars like
   * "10.0.0.0" or "192.168.*.*".</li>
   * </ul>
   *
   * <p>The IP address<code>/</code>net mask notation is not supported.</p>
   *
   * @param noProxyListExpression
   */
  @SuppressWarnings("join")
  public static boolean isValidExpression(String noProxyListExpression) {

    // The isValidExpression javadoc lists the accepted token forms. Empty tokens are skipped, so
    // an empty expression is valid.
    String[] tokens = noProxyListExpression.split(REGEX_NO_PROXY_SEPARATOR);

    for (String token : tokens) {
      LOG.debug("Evaluating no-proxy-host expression :" + token + "'.");
      if (token != null && !token.equals("")) {
        String npHostExpr = token.trim();

        if (npHostExpr.matches(REGEX_NETMASK_NETLEN)
                || npHostExpr.matches(REGEX_NETMASK_NULL_CLASS_A)
                || npHostExpr.matches(REGEX_NETMASK_NULL_CLASS_B)
                || npHostExpr.matches(REGEX_NETMASK_NULL_CLASS_C)
                || npHostExpr.matches(REGEX_NETMASK_ADDR_WILDCARD)) {

          // ok!

        } else if (npHostExpr.matches(REGEX_NETMASK_BITMASK)) {

          LOG.fatal("Bitmask not (yet) supported");
          return false;

        } else if (npHostExpr.matches(REGEX_NETMASK_NAME_WILDCARD)
                || npHostExpr.
                equalsIgnoreCase("<local>")
                || npHostExpr.matches(REGEX_HOSTNAME)) {
          // ok
        } else {
          LOG.debug(
                  "The no-proxy-hoste expression '" + npHostExpr + "' is invalid");
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Remove the given host from a no-proxy-host-expression.
   *
   * @param hostToRemove
   * @param noProxyHostExpression
   * @return the new no-proxy-list-expression without the given host name.
   */
  @SuppressWarnings("join")
  public static String removeNoProxyHost(String hostToRemove,
          String noProxyHostExpression) {

    LOG.debug("Removing " + hostToRemove + " from " + noProxyHostExpression);

    // Comparison ignores case but uses untrimmed tokens, so " host" is kept. The result is always
    // joined with ",", whatever separator the input used.
    String[] tokens = noProxyHostExpression.split(REGEX_NO_PROXY_SEPARATOR);
    StringBuilder buf = new StringBuilder();

    for (String token : tokens) {
      if (!token.equalsIgnoreCase(hostToRemove)) {
        if (buf.length() > 0) {
          buf.append(",");
        }
        buf.append(token);
      }
    }

    return buf.toString();

  }

}
