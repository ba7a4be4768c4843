package de.dalrefen.commons.net.http.conf.proxy.pac;

import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.TransportHelper;
import de.dalrefen.commons.net.http.conf.proxy.EditableProxyProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A proxy provider that asks a proxy auto config (PAC) script for the proxy of every destination.
 *
 * <p>The script is loaded from a URL or a file path and evaluated with Rhino, without access to
 * Java classes. The first <code>PROXY host:port</code> entry of the answer of
 * <code>FindProxyForURL(url, host)</code> is used; <code>DIRECT</code> means no proxy.</p>
 */
public class PacProxyProvider extends EditableProxyProvider {

    private static final Log LOG = LogFactory.getLog(PacProxyProvider.class);

    /**
     * The helper functions of the PAC standard that need no Java; dnsResolve and myIpAddress are
     * defined in Java below.
     */
    private static final String PAC_FUNCTIONS =
            "function isPlainHostName(host) { return host.indexOf('.') < 0; }\n"
            + "function dnsDomainIs(host, domain) { return host.length >= domain.length"
            + " && host.substring(host.length - domain.length) == domain; }\n"
            + "function localHostOrDomainIs(host, hostdom) { return host == hostdom"
            + " || (host.indexOf('.') < 0 && hostdom.indexOf(host + '.') == 0); }\n"
            + "function isResolvable(host) { return dnsResolve(host) != null; }\n"
            + "function dnsDomainLevels(host) { return host.split('.').length - 1; }\n"
            + "function shExpMatch(str, shexp) { return new RegExp('^' + shexp.replace(/[.+^${}()|[\\]\\\\]/g, '\\\\$&')"
            + ".replace(/\\*/g, '.*').replace(/\\?/g, '.') + '$').test(str); }\n"
            + "function convertAddr(ip) { var b = ip.split('.');"
            + " return ((b[0] << 24) | (b[1] << 16) | (b[2] << 8) | b[3]) >>> 0; }\n"
            + "function isInNet(host, pattern, mask) { var ip = dnsResolve(host); if (ip == null) return false;"
            + " return (convertAddr(ip) & convertAddr(mask)) >>> 0 == (convertAddr(pattern) & convertAddr(mask)) >>> 0; }\n";

    private final ScriptableObject scope;

    private final Function findProxy;

    /**
     * One instance per proxy, so that lookupProxySettings finds the settings that were handed out.
     */
    private final Map<String, HttpProxySettings> pacProxies = new HashMap<String, HttpProxySettings>();

    /**
     * Loads and evaluates the PAC script.
     *
     * @param pacLocation URL or file path of the script
     * @throws IOException if the script cannot be read or evaluated, or has no FindProxyForURL
     */
    public PacProxyProvider(String pacLocation) throws IOException {
        InputStream istr;
        try {
            // A string that is not a valid URL, such as a plain path, is opened as a file instead.
            istr = new URL(pacLocation).openStream();
        } catch (MalformedURLException e) {
            istr = new FileInputStream(pacLocation);
        }
        // consume closes the stream and decodes the script as UTF-8.
        String script = TransportHelper.consume(istr);

        Context cx = Context.enter();
        try {
            // Safe standard objects give the script no access to Java packages or classes.
            scope = cx.initSafeStandardObjects();
            // Must exist before any script code runs, because isResolvable and isInNet call it.
            scope.put("dnsResolve", scope, new BaseFunction() {
                private static final long serialVersionUID = 1L;

                @Override
                public Object call(Context _cx, Scriptable _scope, Scriptable thisObj, Object[] args) {
                    return dnsResolve(Context.toString(args[0]));
                }
            });
            scope.put("myIpAddress", scope, new BaseFunction() {
                private static final long serialVersionUID = 1L;

                @Override
                public Object call(Context _cx, Scriptable _scope, Scriptable thisObj, Object[] args) {
                    try {
                        return InetAddress.getLocalHost().getHostAddress();
                    } catch (UnknownHostException e) {
                        // If the local host name cannot be resolved, the script sees the loopback
                        // address.
                        return "127.0.0.1";
                    }
                }
            });
            // The helpers go first, so the PAC script can call them and can also redefine them.
            cx.evaluateString(scope, PAC_FUNCTIONS, "pac-functions", 1, null);
            cx.evaluateString(scope, script, pacLocation, 1, null);
        } catch (RhinoException e) {
            throw new IOException("Cannot evaluate the PAC script " + pacLocation, e);
        } finally {
            // Each Context.enter must be paired with exit on the same thread, even when evaluation
            // fails.
            Context.exit();
        }
        // Checked once here, so a script without the function fails at construction rather than at
        // the first lookup.
        if (!(scope.get("FindProxyForURL", scope) instanceof Function)) {
            throw new IOException("The PAC script " + pacLocation + " defines no FindProxyForURL");
        }
        findProxy = (Function) scope.get("FindProxyForURL", scope);
        LOG.debug("Using proxy auto config from " + pacLocation);
    }

    /**
     * @return the IPv4 address of the host, or null if it cannot be resolved
     */
    private static String dnsResolve(String host) {
        try {
            // Only IPv4 is returned because convertAddr splits on dots. A Java null reaches the
            // script as null.
            for (InetAddress addr : InetAddress.getAllByName(host)) {
                if (addr instanceof Inet4Address) {
                    return addr.getHostAddress();
                }
            }
        } catch (UnknownHostException e) {
            LOG.debug("Cannot resolve " + host);
        }
        return null;
    }

    /**
     * Asks the script; its answer decides alone, the no-proxy list is not consulted.
     */
    @Override
    public synchronized HttpProxySettings getProxySettings(URI uri) {
        String answer;
        // The method lock lets only one thread at a time use the shared scope and the pacProxies
        // HashMap.
        Context cx = Context.enter();
        try {
            answer = Context.toString(findProxy.call(cx, scope, scope,
                    new Object[] {uri.toString(), uri.getHost()}));
        } catch (RhinoException e) {
            LOG.error("The PAC script failed for " + uri + ". Using direct connection", e);
            return null;
        } finally {
            Context.exit();
        }
        LOG.debug("PAC answer for " + uri + ": " + answer);

        // Entries are tried in order. "PROXY cache:3128; DIRECT" yields cache port 3128. Types
        // such as SOCKS are skipped, and an answer with no usable entry means no proxy.
        for (String entry : answer.split(";")) {
            String[] parts = entry.trim().split("\\s+");
            if (parts[0].equalsIgnoreCase("DIRECT")) {
                return null;
            }
            // A PROXY entry without a host is skipped.
            if (parts[0].equalsIgnoreCase("PROXY") && parts.length > 1) {
                HttpProxySettings res = pacProxies.get(parts[1]);
                if (res == null) {
                    int portIdx = parts[1].lastIndexOf(':');
                    // Without a colon, port 8080 is used, so "cache" becomes cache:8080. A
                    // non-numeric port throws NumberFormatException.
                    res = portIdx == -1 ? new HttpProxySettings(parts[1], 8080)
                            : new HttpProxySettings(parts[1].substring(0, portIdx),
                                    Integer.parseInt(parts[1].substring(portIdx + 1)));
                    // Keyed by the entry text, so the same answer returns the same instance and
                    // keeps its credentials and auth state.
                    pacProxies.put(parts[1], res);
                }
                return res;
            }
        }
        return null;
    }

    @Override
    protected synchronized HttpProxySettings lookupProxySettings(String proxyName) {
        // Settings from the script are matched by host name only; the port is not compared.
        for (HttpProxySettings settings : pacProxies.values()) {
            if (settings.getProxyHost().equals(proxyName)) {
                return settings;
            }
        }
        return super.lookupProxySettings(proxyName);
    }
}
