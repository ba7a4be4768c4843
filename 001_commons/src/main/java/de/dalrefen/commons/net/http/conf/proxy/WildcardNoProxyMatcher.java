package de.dalrefen.commons.net.http.conf.proxy;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks for hostnames, IP addresses or domain wildcards that SHALL NOT go through proxy.
 * <p>
 * Hosts are matched by case-insensitive equality of the host name.
 * </p><p>
 * Wildcards and netmasks as in <code>203.0.113.*</code> or <code>*.example</code> 
 * are also considered. However they are evaluated only, if no hostname matches.
 * </p>
 */
public class WildcardNoProxyMatcher extends SimpleNoProxyMatcher {
    
    private static final Log LOG = LogFactory.getLog(WildcardNoProxyMatcher.class);
    
    /** Netmasks that hosts shall not use a proxy */
    public List<byte[]> noProxyNetMasks = new ArrayList<byte[]>();
    /** Regular expressions of domain names that shall not go through proxy. */
    public List<String> noProxyWildcardNames = new ArrayList<String>();
    
    /**
     * Caches both positive and negative wildcard and netmask results per exact host string. The
     * cache is never cleared, so entries added to the lists later do not change hosts already
     * cached.
     */
    public Map<String, Boolean> wildcardMatchesCache = new HashMap<String, Boolean>();

    /** The number of bits for a netmask */
    private int bitMask;
    
    /**
     * Creates a no-proxy-matcher for hostnames/IPs and domain wildcards that do not need a proxy.
     * @param noProxyListExpression string of hosts, IP addresses and domain wildcards to be checked
     */
    public WildcardNoProxyMatcher(String noProxyListExpression) {
        super(noProxyListExpression);
    }
    
    /**
     * Switches bypassing local addresses on/off. 
     * <p>
     * Local addresses are addresses that share the leading bytes with the local host IP.
     * </p>
     * @param bypassProxyForLocalAddresses <code>true</code> to bypass proxy for local IP addresses
     */
    public void setBypassProxyForLocalAddresses(boolean bypassProxyForLocalAddresses) {
        if (bypassProxyForLocalAddresses) {
            // true means a 24-bit mask, false means 0, which turns the local-address check off.
            setBypassProxyForLocalAddresses(24);
        }
        else {
            setBypassProxyForLocalAddresses(0);            
        }
    }
    
    /**
     * Switches bypassing local addresses on/off. 
     * <p>
     * Local addresses are addresses that share the leading bytes with the local host IP.
     * </p>
     * @param bitMask the number of bits used for netmask, 0 to switch off
     */
    public void setBypassProxyForLocalAddresses(int bitMask) {
        if (bitMask != 0) {
            // Any non-zero value enables the check. isLocalAddress then compares bitMask/8
            // leading bytes, so 24 gives three bytes.
            LOG.debug("Enabling bypassing of local addresses. This will act lika a 24 bit netmask only!");
        }
        else {
            LOG.debug("Disabling bypassing of local addresses.");            
        }
        this.bitMask = bitMask;
    }
    
    /**
     * add a wildcard expression for those hosts that shall not use a proxy 
     * @param expression regular expression matching the host name
     */
    void addNoProxyWildcardName(String expression) {
        LOG.debug("Adding domain wildcard expression: " + expression);
        noProxyWildcardNames.add(expression);
    }
    
    /**
     * add a netmask for those hosts that shall not use a proxy 
     * @param netmask leading address bytes to match
     */
    void addNoProxyNetMask(byte[] netmask) {
        LOG.debug("Adding NetMask: " + toString(netmask));
        noProxyNetMasks.add(netmask);
    }


    @Override
    public boolean requiresProxy(String destinationHost) {
        // Checks run from cheapest to most expensive: exact name, then regular expressions and
        // netmasks, then the local-network check, which may use DNS.
        if (matchesNoProxyHostNames(destinationHost)) {
            LOG.debug("The host " + destinationHost + " does not need a proxy due to the list of no-proxy hostnames.");
            return false;
        }
        if (matchesNoProxyWildCard(destinationHost)) {
            LOG.debug("The host " + destinationHost + " does not need a proxy due to the list of no-proxy wildcards.");
            return false;
        }
        if (bitMask!=0 && isLocalAddress(destinationHost)) {
            LOG.debug("The host " + destinationHost + " does not need a proxy since it is in the local network.");
            return false;            
        }
        LOG.debug("The host " + destinationHost + " needs a proxy.");
        return true;
    }
    
    /**
     * Synchronized because the cache and the lists are plain, unsynchronized collections.
     */
    protected synchronized boolean matchesNoProxyWildCard(String destinationHost) {
        LOG.debug("Checking, if destination host " + destinationHost + " matches a wildcard");
        if (wildcardMatchesCache.containsKey(destinationHost)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Returning cached value for wildcard match for " + destinationHost + ": " +  wildcardMatchesCache.get(destinationHost));
            }
            return wildcardMatchesCache.get(destinationHost);
        }
        for (String regexp : noProxyWildcardNames) {
            // Each entry is a full regular expression matched case-insensitively against the whole
            // host, so ".*\.example" matches "a.example" but not "a.example.org".
            Pattern pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(destinationHost);
            if (matcher.matches()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Destination host " + destinationHost + " matches " + regexp);
                }
                wildcardMatchesCache.put(destinationHost, true);
                return true;
            }
        }
        // With no netmasks, DNS resolution is skipped entirely.
        if (noProxyNetMasks.isEmpty()) {
            wildcardMatchesCache.put(destinationHost, false);
            return false;
        }
        Boolean match = true;
        // we have netmasks, so we try to resolve the hostname
        try {
            // Resolving may block on DNS. A lookup failure is cached as false, so the same host is
            // not retried.
            InetAddress host = InetAddress.getByName(destinationHost);
            match = matchesMask(host.getAddress());
        } catch (UnknownHostException e) {
            LOG.warn("Cannot perform wild card check due to DNS error.");
            match = false;
        }
        wildcardMatchesCache.put(destinationHost, match);
        return match;
    }
    
    /** checks if the host adress matches any nonProxyMask */
    protected synchronized boolean matchesMask(byte[] hostAddr) {
        // A mask is the list of leading address bytes, so a 3-byte mask {203,0,113} matches any
        // 203.0.113.x address. A mask longer than the host address throws
        // ArrayIndexOutOfBoundsException.
        for (byte[] mask: noProxyNetMasks) {
            boolean bytesMatch = true;
            for (int i=0; i<mask.length; i++) {
                if (hostAddr[i]!=mask[i]) {
                    bytesMatch = false;
                    break;
                }
            }
            if (bytesMatch) {
                LOG.debug("Host " + toString(hostAddr) + " matches noProxy netmask " + toString(mask));
                return true;
            }
        }
        return false;
    }
    
    protected boolean isLocalAddress(String destinantionHost) {

        InetAddress remote;
        try {
            remote = InetAddress.getByName(destinantionHost);
        } catch (UnknownHostException e) {
            LOG.warn("Cannot resolve " + destinantionHost + ". This may be due to DNS error. Assuming non-local");
            return false;
        }
        try {
            byte[] localAddr = InetAddress.getLocalHost().getAddress();
            byte[] remoteAddr = remote.getAddress();
            
            // For example, bitMask 24 gives 24/8 = 3 and compares 3 leading bytes; bitMask 8
            // compares 1 byte.
            int bytesToCompare = bitMask/8;
            for (int i=0; i<bytesToCompare; i++) {
                // Assumes both addresses have at least 4 bytes. IPv6 addresses are compared only
                // on their first bytes.
                if (localAddr[i]!=remoteAddr[i]) {
                    return false;
                }
            }
            LOG.debug("The host  " + destinantionHost + " is considered site-local");
            return true;
        } catch (UnknownHostException e) {
            LOG.error("Cannot resolve localhost!?!", e);
            return false;
        }
    }

    protected String toString(byte[] b) {
        StringBuffer buf = new StringBuffer();
        for (int k=0; k<b.length; k++) {
            if(k>0) buf.append(".");
            // Masks with 0xff so bytes print as 0 to 255 instead of negative values.
            buf.append(b[k] & 0xff);
        }
        return buf.toString();
    }
}
