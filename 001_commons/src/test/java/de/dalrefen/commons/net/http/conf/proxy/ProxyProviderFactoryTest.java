/*
 * Tests how proxy providers are built from JVM-wide settings: the standard http proxy properties
 * with their non-proxy list, the plugin and deployment properties, and, under Java Web Start, the
 * JVM's default ProxySelector. All of these are global, so each test clears the listed properties
 * afterwards and puts back the selector it replaced. defaultProxy builds a new provider on each
 * call, so every property change is read anew.
 */
package de.dalrefen.commons.net.http.conf.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dalrefen.commons.net.http.AbstractTransportFactory;
import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.TestServer;
import de.dalrefen.commons.net.http.TransportHelper;
import de.dalrefen.commons.net.http.conf.DefaultClientTransportConfiguration;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ProxyProviderFactoryTest {

	/**
	 * Every property any test here sets; clearing them after each test lets later tests start
	 * without proxy settings.
	 */
	private static final String[] PROPERTIES = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts",
			"javaplugin.proxy.config.type", "javaplugin.proxy.config.list", "deployment.proxy.http.host",
			"deployment.proxy.http.port", "javawebstart.version"};

	@After
	public void clearProperties() {
		for (String property : PROPERTIES) {
			System.clearProperty(property);
		}
	}

	private static HttpProxySettings defaultProxy(TransportConfiguration config) {
		return ProxyProviderFactory.getInstance().createProviderFromSytemProperties(config).getDefaultProxySettings();
	}

	@Test
	public void standardPropertiesSendThroughProxyExceptNonProxyHosts() throws Exception {
		HttpServer proxy = TestServer.start();
		// The local server stands in for a proxy: a request sent through a proxy carries the
		// absolute URL, so echoing the request URI shows whether it went through the proxy.
		proxy.createContext("/", ex -> TestServer.respond(ex, 200, "proxied " + ex.getRequestURI()));
		try {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(proxy.getAddress().getPort()));
			System.setProperty("http.nonProxyHosts", "direct.example.invalid");
			DefaultClientTransportConfiguration config = new DefaultClientTransportConfiguration();
			// lookups off, so that the made-up host names are never sent to a DNS server
			config.setEnableLookups(false);
			config.setProxyProvider(ProxyProviderFactory.getInstance().createProviderFromSytemProperties(config));
			AbstractTransportFactory.setTransportConfiguration(config);

			assertEquals("proxied http://www.example.invalid/page", TransportHelper.consume(
					AbstractTransportFactory.getResource(URI.create("http://www.example.invalid/page"))));
			// The host named in http.nonProxyHosts gets no proxy settings and would be fetched
			// directly.
			assertNull(config.getProxySettings(URI.create("http://direct.example.invalid/")));

			// select follows a changed default proxy
			ProxyProvider provider = config.getProxyProvider();
			URI page = URI.create("http://www.example.invalid/page");
			assertEquals(config.getProxySettings(page), provider.select(page).get(0));
			provider.setDefaultProxySettings(null);
			// With the default cleared, select still returns a list, whose first entry is
			// NO_PROXY.
			assertEquals(Proxy.NO_PROXY, provider.select(page).get(0));
		} finally {
			proxy.stop(0);
		}
	}

	@Test
	public void pluginAndDeploymentPropertiesGiveTheSameProxy() {
		TransportConfiguration config = new DefaultClientTransportConfiguration();
		HttpProxySettings expected = new HttpProxySettings("proxy.example.invalid", 3128);

		System.setProperty("javaplugin.proxy.config.type", "manual");
		// The list holds one entry per protocol; the expected proxy.example.invalid:3128 is the
		// http entry, so the https entry before it must be skipped.
		System.setProperty("javaplugin.proxy.config.list", "https=other.example.invalid:443,http=proxy.example.invalid:3128");
		assertEquals(expected, defaultProxy(config));

		System.setProperty("javaplugin.proxy.config.type", "direct");
		// The type "direct" gives no default proxy even though the list is still set.
		assertNull(defaultProxy(config));

		System.clearProperty("javaplugin.proxy.config.type");
		// With the plugin type cleared, the deployment host and port lead to the same settings.
		System.setProperty("deployment.proxy.http.host", "proxy.example.invalid");
		System.setProperty("deployment.proxy.http.port", "3128");
		assertEquals(expected, defaultProxy(config));
	}

	@Test
	public void javaWebStartFollowsTheJvmSelectorReadOnly() {
		final Proxy jvmProxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.example.invalid", 3128));
		ProxySelector previous = ProxySelector.getDefault();
		// The selector is replaced JVM-wide, which is why the finally block restores the previous
		// one.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// the proxy first, then the direct fallback
				return uri.getHost().endsWith(".example.invalid") ? Arrays.asList(jvmProxy, Proxy.NO_PROXY)
						: Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		try {
			// With this property set, the configuration's provider follows the JVM selector, as
			// the next assertion checks.
			System.setProperty("javawebstart.version", "1.8");
			TransportConfiguration config = new DefaultClientTransportConfiguration();
			ProxyProvider provider = config.getProxyProvider();

			assertTrue(provider instanceof DefaultSelectorProxyProvider);
			// The selector answers with the proxy and then NO_PROXY; the settings come from the
			// first entry, an unresolved address made of host and port.
			assertEquals(new HttpProxySettings("proxy.example.invalid", 3128),
					config.getProxySettings(URI.create("http://www.example.invalid/")));
			assertNull(config.getProxySettings(URI.create("http://127.0.0.1/")));
			assertTrue(provider.isReadOnly());
			// The provider is read-only, so an edit throws UnsupportedOperationException instead
			// of changing what the JVM selector says.
			try {
				provider.setDefaultProxySettings(new HttpProxySettings("other.example.invalid", 8080));
				fail("edit accepted");
			} catch (UnsupportedOperationException expected) {
			}
		} finally {
			ProxySelector.setDefault(previous);
		}
	}
}
