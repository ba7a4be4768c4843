package de.dalrefen.commons.net.http.conf.proxy;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default matcher for proxy hosts like 
 * <code>http.nonProxyHosts</code> or 
 * <code>deployment.proxy.bypass.list</code>.
 * <p>
 * Hosts are matched by case-insensitive equality of the host name.
 * </p>
 */
public class SimpleNoProxyMatcher extends NoProxyMatcher {
    
    private static final Log LOG = LogFactory.getLog(SimpleNoProxyMatcher.class);
    
    /**
     * Names are stored lower-cased, which makes lookups case-insensitive.
     */
    private Set<String> noProxyHostNames = new HashSet<String>();
    
    /**
     * Creates a no-proxy-matcher for hostnames that do not need a proxy.
     * @param noProxyListExpression expression listing the hosts that do not need a proxy
     */
    public SimpleNoProxyMatcher(String noProxyListExpression) {
        super(noProxyListExpression); 
    }

    @Override
    public boolean requiresProxy(String destinationHost) {
        // A host needs a proxy unless its name is exactly on the list, ignoring case. A null host
        // throws NullPointerException.
        if (matchesNoProxyHostNames(destinationHost)) {
            return false;
        }
        return true;
    }
    
    protected boolean matchesNoProxyHostNames(String destinationHost) {
        return noProxyHostNames.contains(destinationHost.toLowerCase());
    }
    
    void addNoProxyHostName(String hostname) {
        LOG.debug("Adding hostname to the list of no-proxy-hosts: " + hostname);
        // Lower-cases on insert so the entry matches lookups; duplicate names collapse into one
        // entry.
        noProxyHostNames.add(hostname.toLowerCase());
    }
    
    void removeNoProxyHostName(String hostname) {
        LOG.debug("Removing hostname from the list of no-proxy-hosts: " + hostname);
        // Lower-cases before removal, so any casing of the name removes the stored entry.
        noProxyHostNames.remove(hostname.toLowerCase());
    }

}
