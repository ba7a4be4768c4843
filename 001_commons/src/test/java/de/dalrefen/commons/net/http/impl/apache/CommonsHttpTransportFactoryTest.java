/*
 * Checks that in headless mode the default configuration asks the JVM's default Authenticator for
 * credentials, both for a server that demands Basic authentication and for a proxy that does the
 * same. One local server plays both roles and answers with a 401 or 407 challenge until the
 * matching header arrives.
 */
package de.dalrefen.commons.net.http.impl.apache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dalrefen.commons.net.http.AbstractTransportFactory;
import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.TestServer;
import de.dalrefen.commons.net.http.TransportHelper;
import de.dalrefen.commons.net.http.auth.AuthenticatorCredentialsProvider;
import de.dalrefen.commons.net.http.conf.DefaultClientTransportConfiguration;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;
import de.dalrefen.commons.net.http.conf.proxy.EditableProxyProvider;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class CommonsHttpTransportFactoryTest {

	@Test
	public void headlessDefaultAsksTheApplicationsAuthenticator() throws Exception {
		// Headless mode is set before the factory is first used; the test expects the default
		// credentials provider to be the Authenticator-based one.
		System.setProperty("java.awt.headless", "true");
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// Proxy requests get the user "proxy" and server requests "user", so the server
				// can tell which kind of request the credentials were given for.
				String user = getRequestorType() == RequestorType.PROXY ? "proxy" : "user";
				return new PasswordAuthentication(user, "secret".toCharArray());
			}
		});
		HttpServer server = TestServer.start();
		server.createContext("/", ex -> {
			// A request with a whole URL is one to the server as proxy.
			boolean proxied = ex.getRequestURI().getHost() != null;
			// The expected header is "Basic " plus the Base64 of "name:password", for example
			// "user:secret" for a direct request.
			String expected = "Basic " + Base64.getEncoder().encodeToString(
					((proxied ? "proxy" : "user") + ":secret").getBytes(StandardCharsets.UTF_8));
			if (expected.equals(ex.getRequestHeaders().getFirst(proxied ? "Proxy-Authorization" : "Authorization"))) {
				TestServer.respond(ex, 200, "welcome");
			} else {
				// A 401 with WWW-Authenticate or a 407 with Proxy-Authenticate, each naming Basic,
				// makes the client fetch credentials and send the request again.
				ex.getResponseHeaders().set(proxied ? "Proxy-Authenticate" : "WWW-Authenticate", "Basic realm=\"test\"");
				TestServer.respond(ex, proxied ? 407 : 401, "who are you?");
			}
		});
		try {
			assertTrue(AbstractTransportFactory.getTransportFactory() instanceof CommonsHttpTransportFactory);
			assertTrue(AbstractTransportFactory.getTransportConfiguration().getCredentialsProvider()
					instanceof AuthenticatorCredentialsProvider);
			assertEquals("welcome", TransportHelper.consume(AbstractTransportFactory.getResource(TestServer.uri(server, "/"))));

			// the same server as proxy: the application's Authenticator is asked for proxy credentials
			EditableProxyProvider proxies = new EditableProxyProvider();
			proxies.setDefaultProxySettings(new HttpProxySettings("127.0.0.1", server.getAddress().getPort()));
			TransportConfiguration config = new DefaultClientTransportConfiguration();
			config.setProxyProvider(proxies);
			AbstractTransportFactory.setTransportConfiguration(config);
			assertEquals("welcome", TransportHelper.consume(AbstractTransportFactory.getResource(URI.create("http://www.example.invalid/"))));
		} finally {
			server.stop(0);
		}
	}
}
