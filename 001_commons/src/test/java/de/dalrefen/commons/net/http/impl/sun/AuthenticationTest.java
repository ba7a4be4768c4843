/*
 * Tests HTTP authentication through AbstractTransportFactory against a local server that acts as
 * either a proxy or the target host. Each test first calls startServer. Its handler counts
 * requests that carry credentials and answers 200 only to the expected Basic header. The test then
 * installs a transport configuration and checks the connection state, the body and the count. The
 * configuration is static on the factory, so each test replaces the one left by the test before.
 */
package de.dalrefen.commons.net.http.impl.sun;

import static org.junit.Assert.assertEquals;

import de.dalrefen.commons.net.http.AbstractTransportFactory;
import de.dalrefen.commons.net.http.HttpConnectionState;
import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.TestServer;
import de.dalrefen.commons.net.http.TransportHelper;
import de.dalrefen.commons.net.http.auth.PresetCredentialsProvider;
import de.dalrefen.commons.net.http.conf.DefaultClientTransportConfiguration;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;
import de.dalrefen.commons.net.http.conf.proxy.EditableProxyProvider;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class AuthenticationTest {

	/**
	 * The name is under the reserved .invalid domain and cannot resolve, so a request reaches the
	 * test server only when it goes through the configured proxy.
	 */
	private static final URI DESTINATION = URI.create("http://www.example.invalid/");

	/**
	 * Counts requests that carried an authorization header. JUnit makes a new instance for each
	 * test method, so each test starts at zero.
	 */
	private final AtomicInteger attempts = new AtomicInteger();

	private HttpServer server;

	@After
	public void stopServer() {
		// Each test calls startServer first, so server is set here. stop(0) closes it without
		// waiting for open exchanges to finish.
		server.stop(0);
	}

	private static String basic(String user, String password) {
		// For example, basic("user", "secret") encodes "user:secret" and yields "Basic
		// dXNlcjpzZWNyZXQ=".
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Starts a server that answers 401 or 407 until it gets the expected authorization header.
	 */
	private void startServer(final String authorization, final String challenge) throws Exception {
		// A challenge starting with "Proxy" makes the server act as a proxy: it reads
		// Proxy-Authorization and answers 407, instead of Authorization and 401.
		final boolean proxy = challenge.startsWith("Proxy");
		server = TestServer.start();
		server.createContext("/", ex -> {
			String sent = ex.getRequestHeaders().getFirst(proxy ? "Proxy-Authorization" : "Authorization");
			if (sent != null) {
				attempts.incrementAndGet();
			}
			if (authorization.equals(sent)) {
				TestServer.respond(ex, 200, "welcome");
				return;
			}
			// The challenge has the form "Header:value". Without a colon, as in "Proxy", no
			// authenticate header is sent at all, and the proxy error test relies on that.
			// split(":")[1] keeps only the text up to a second colon.
			if (challenge.contains(":")) {
				ex.getResponseHeaders().set(challenge.split(":")[0], challenge.split(":")[1]);
			}
			TestServer.respond(ex, proxy ? 407 : 401, "who are you?");
		});
	}

	/**
	 * Installs a configuration with the test server as proxy and the given credentials for it.
	 */
	private TransportConfiguration proxyConfiguration(String user, String password) {
		HttpProxySettings proxy = new HttpProxySettings("127.0.0.1", server.getAddress().getPort());
		TransportConfiguration config = new DefaultClientTransportConfiguration();
		EditableProxyProvider provider = new EditableProxyProvider();
		provider.setDefaultProxySettings(proxy);
		config.setProxyProvider(provider);
		// The credentials are tied to the same HttpProxySettings object that the provider returns
		// as its default.
		config.setCredentialsProvider(new PresetCredentialsProvider(proxy, user, password));
		AbstractTransportFactory.setTransportConfiguration(config);
		return config;
	}

	@Test
	public void rightProxyCredentialsGetThrough() throws Exception {
		startServer(basic("user", "secret"), "Proxy-Authenticate:Basic realm=\"test\"");
		proxyConfiguration("user", "secret");

		assertEquals(HttpConnectionState.ONLINE, AbstractTransportFactory.checkConnection(DESTINATION).getState());
		assertEquals("welcome", TransportHelper.consume(AbstractTransportFactory.getResource(DESTINATION)));
	}

	@Test
	public void wrongProxyCredentialsStopAfterTheRetries() throws Exception {
		startServer(basic("user", "secret"), "Proxy-Authenticate:Basic realm=\"test\"");
		TransportConfiguration config = proxyConfiguration("user", "wrong");

		assertEquals(HttpConnectionState.USE_PROXY_AUTH_BASIC,
				AbstractTransportFactory.checkConnection(DESTINATION).getState());
		// The server counts one authorized request plus one for each allowed retry. With a limit
		// of 3 retries it would count 4.
		assertEquals(config.getMaxAuthRetries() + 1, attempts.get());
	}

	@Test
	public void proxyChallengeWithoutSchemeIsAProxyError() throws Exception {
		startServer(basic("user", "secret"), "Proxy");
		proxyConfiguration("user", "secret");

		// The 407 carries no Proxy-Authenticate header, so the client has no scheme to answer and
		// the state is PROXY_ERROR rather than a USE_PROXY_AUTH state.
		assertEquals(HttpConnectionState.PROXY_ERROR, AbstractTransportFactory.checkConnection(DESTINATION).getState());
	}

	@Test
	public void hostCredentialsWithDomainAreSentAsDomainBackslashUser() throws Exception {
		startServer(basic("DOMAIN\\user", "secret"), "WWW-Authenticate:Basic realm=\"test\"");
		TransportConfiguration config = new DefaultClientTransportConfiguration();
		PresetCredentialsProvider credentials = new PresetCredentialsProvider();
		credentials.addHostCredentials("127.0.0.1", server.getAddress().getPort(), "DOMAIN\\user", "secret");
		config.setCredentialsProvider(credentials);
		AbstractTransportFactory.setTransportConfiguration(config);

		assertEquals("welcome", TransportHelper.consume(AbstractTransportFactory.getResource(TestServer.uri(server, "/"))));
		// The first request goes out without credentials and gets the 401. Exactly one request
		// then carries the header, so no retry was needed.
		assertEquals(1, attempts.get());
	}
}
