package de.dalrefen.commons.net.http.conf.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.dalrefen.commons.net.http.conf.DefaultClientTransportConfiguration;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;

import java.net.InetAddress;

import org.junit.Test;

/**
 * Hosts that would need a DNS lookup are given as IP literals, so no test asks a DNS server.
 */
public class NoProxyMatcherFactoryTest {

	private final TransportConfiguration config = new DefaultClientTransportConfiguration();

	@Test
	public void wildcardMatcherWithLookups() {
		config.setEnableLookups(true);
		NoProxyMatcher matcher = NoProxyMatcherFactory.createMatcher(config,
				"intranet.example, *.corp.example;10.0.0.0|192.168.*,172.16.5.0/24,192.0.2.0");

		assertTrue(matcher instanceof WildcardNoProxyMatcher);
		assertFalse(matcher.requiresProxy("INTRANET.example"));
		assertFalse(matcher.requiresProxy("host.corp.example"));
		assertFalse(matcher.requiresProxy("10.1.2.3"));
		assertFalse(matcher.requiresProxy("192.168.7.8"));
		assertFalse(matcher.requiresProxy("172.16.5.9"));
		assertTrue(matcher.requiresProxy("172.16.6.9"));
		// a net with a zero inside keeps its leading bytes
		assertFalse(matcher.requiresProxy("192.0.2.7"));
		assertTrue(matcher.requiresProxy("192.1.2.3"));
		assertTrue(matcher.requiresProxy("11.1.2.3"));
		// the default no-proxy hosts are always added
		assertFalse(matcher.requiresProxy("127.0.0.5"));
		assertFalse(matcher.requiresProxy("localhost"));
	}

	@Test
	public void simpleMatcherWithoutLookups() {
		config.setEnableLookups(false);
		NoProxyMatcher matcher = NoProxyMatcherFactory.createMatcher(config, "intranet.example,,10.0.0.0");

		assertTrue(matcher instanceof SimpleNoProxyMatcher);
		assertFalse(matcher instanceof WildcardNoProxyMatcher);
		assertFalse(matcher.requiresProxy("Intranet.Example"));
		assertFalse(matcher.requiresProxy("10.0.0.0"));
		assertTrue(matcher.requiresProxy("10.1.2.3"));
		assertFalse(matcher.requiresProxy("127.0.0.5"));

		// An empty expression gives the shared null matcher, which adds no default hosts, so even
		// localhost needs the proxy.
		assertSame(NoProxyMatcher.NULL_MATCHER, NoProxyMatcherFactory.createMatcher(config, ""));
		assertTrue(NoProxyMatcher.NULL_MATCHER.requiresProxy("localhost"));
	}

	@Test
	public void localBypassesTheLocalNet() throws Exception {
		config.setEnableLookups(true);
		byte[] local = InetAddress.getLocalHost().getAddress();
		// & 0xff turns Java's signed bytes into 0..255, e.g. -64 becomes 192.
		String localNet = (local[0] & 0xff) + "." + (local[1] & 0xff) + ".";
		WildcardNoProxyMatcher matcher = (WildcardNoProxyMatcher) NoProxyMatcherFactory.createMatcher(config, "<local>");

		assertFalse(matcher.requiresProxy(localNet + (local[2] & 0xff) + ".203"));
		// The first byte is 11 if the local one is 10, else 10, so it lies outside the local net.
		assertTrue(matcher.requiresProxy(((local[0] & 0xff) == 10 ? 11 : 10) + ".201.202.203"));
		// "<local>" is a 24 bit net: the first three bytes must be those of the local host (asked
		// directly, as the local host may be a loopback address, which never needs a proxy anyway)
		assertTrue(matcher.isLocalAddress(localNet + (local[2] & 0xff) + ".203"));
		// XOR 1 flips the lowest bit, giving a third byte that differs yet stays within 0..255.
		assertFalse(matcher.isLocalAddress(localNet + ((local[2] & 0xff) ^ 1) + ".203"));
	}

	@Test
	public void validatesAndEditsExpressions() {
		assertTrue(NoProxyMatcherFactory.isValidExpression(
				"a.example,*.b.example;10.0.0.0|192.168.*, <local>,172.16.5.0/24,,"));
		// A CIDR suffix is accepted; a dotted mask after the slash is not.
		assertFalse(NoProxyMatcherFactory.isValidExpression("a.example,10.0.0.0/255.0.0.0"));
		assertFalse(NoProxyMatcherFactory.isValidExpression("bad host!"));

		// Removal ignores case and rejoins the remaining hosts with commas.
		assertEquals("a.example,c.example",
				NoProxyMatcherFactory.removeNoProxyHost("b.example", "a.example;B.EXAMPLE|c.example"));
	}
}
