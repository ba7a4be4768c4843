/*
 * Tests a provider that runs a proxy auto-config script, named by the http.proxy.auto.config
 * property or given as a URI, to pick a proxy for each URL. pac writes each script to a temp file.
 * The tests check that only the first entry of the script's answer is used, that the PAC helper
 * functions behave, and that a missing or unparsable script falls back to http.proxyHost and
 * http.proxyPort.
 */
package de.dalrefen.commons.net.http.conf.proxy.pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.dalrefen.commons.net.http.AbstractTransportFactory;
import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.TestServer;
import de.dalrefen.commons.net.http.TransportHelper;
import de.dalrefen.commons.net.http.conf.DefaultClientTransportConfiguration;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class PacProxyProviderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearProperties() {
		// All three properties are JVM-wide and read when a configuration is built, so they are
		// cleared after each test.
		System.clearProperty("http.proxy.auto.config");
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private File pac(String script) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), script.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void scriptChoosesProxyOrDirect() throws Exception {
		HttpServer proxy = TestServer.start();
		proxy.createContext("/", ex -> TestServer.respond(ex, 200, "proxied " + ex.getRequestURI()));
		try {
			// For www hosts under .example.invalid the script answers with the local proxy
			// followed by DIRECT; every other URL gets DIRECT.
			File script = pac("function FindProxyForURL(url, host) {\n"
					+ "  if (dnsDomainIs(host, '.example.invalid') && shExpMatch(url, 'http://www.*'))\n"
					+ "    return 'PROXY 127.0.0.1:" + proxy.getAddress().getPort() + "; DIRECT';\n"
					+ "  return 'DIRECT';\n"
					+ "}\n");
			System.setProperty("http.proxy.auto.config", script.getAbsolutePath());
			TransportConfiguration config = new DefaultClientTransportConfiguration();
			AbstractTransportFactory.setTransportConfiguration(config);

			assertTrue(config.getProxyProvider() instanceof PacProxyProvider);
			URI viaProxy = URI.create("http://www.example.invalid/page");
			HttpProxySettings settings = config.getProxySettings(viaProxy);
			assertEquals(new HttpProxySettings("127.0.0.1", proxy.getAddress().getPort()), settings);
			// A repeated lookup and the lookup by proxy host both return the very same instance,
			// not an equal copy.
			assertSame(settings, config.getProxySettings(viaProxy));
			assertSame(settings, config.getProxyProvider().getProxySettingsByProxyHost("127.0.0.1"));
			// ftp.example.invalid fails the www pattern, and the DIRECT answer maps to null.
			assertNull(config.getProxySettings(URI.create("http://ftp.example.invalid/")));

			assertEquals("proxied http://www.example.invalid/page",
					TransportHelper.consume(AbstractTransportFactory.getResource(viaProxy)));
		} finally {
			proxy.stop(0);
		}
	}

	@Test
	public void helperFunctionsFollowThePacRules() throws Exception {
		// Each of the thirteen checks adds '1' when it holds and '0' when not, and the string
		// comes back as the proxy host with port 1, so a '0' at place n names check n; the
		// shExpMatch pair shows that '?' stands for one character while '.' only matches itself.
		File script = pac("function FindProxyForURL(url, host) {\n"
				+ "  var checks = [isPlainHostName('www'), !isPlainHostName('www.example.invalid'),\n"
				+ "    dnsDomainIs('www.example.invalid', '.example.invalid'), !dnsDomainIs('www.example.org', '.example.invalid'),\n"
				+ "    localHostOrDomainIs('www', 'www.example.invalid'), !localHostOrDomainIs('ftp', 'www.example.invalid'),\n"
				+ "    dnsDomainLevels('www.example.invalid') == 2, shExpMatch('a.b', '?.*'), !shExpMatch('axb', 'a.b'),\n"
				+ "    isInNet('10.1.2.3', '10.0.0.0', '255.0.0.0'), !isInNet('11.1.2.3', '10.0.0.0', '255.0.0.0'),\n"
				+ "    isResolvable('127.0.0.1'), dnsResolve('127.0.0.1') == '127.0.0.1'];\n"
				+ "  var res = 'r';\n"
				+ "  for (var i = 0; i < checks.length; i++) res += checks[i] ? '1' : '0';\n"
				+ "  return 'PROXY ' + res + ':1';\n"
				+ "}\n");
		PacProxyProvider provider = new PacProxyProvider(script.toURI().toString());
		// Thirteen passing checks give "r" followed by thirteen ones; the provider is built
		// straight from the file URI, without any configuration.
		assertEquals("r1111111111111", provider.getProxySettings(URI.create("http://www.example.invalid/")).getProxyHost());
	}

	@Test
	public void unusableScriptFallsBackToProxyHost() throws Exception {
		System.setProperty("http.proxyHost", "proxy.example.invalid");
		System.setProperty("http.proxyPort", "3128");
		HttpProxySettings expected = new HttpProxySettings("proxy.example.invalid", 3128);

		// A path inside the temp folder where no file exists.
		System.setProperty("http.proxy.auto.config", new File(folder.getRoot(), "missing.pac").getAbsolutePath());
		TransportConfiguration config = new DefaultClientTransportConfiguration();
		assertEquals(expected, config.getProxyProvider().getDefaultProxySettings());

		// A script whose function body is never closed cannot be parsed and ends in the same
		// fallback as the missing file.
		System.setProperty("http.proxy.auto.config", pac("function FindProxyForURL(url, host) {").getAbsolutePath());
		config = new DefaultClientTransportConfiguration();
		assertEquals(expected, config.getProxyProvider().getDefaultProxySettings());
	}
}
