package de.dalrefen.commons.net.http.impl.apache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dalrefen.commons.net.http.AbstractTransportFactory;
import de.dalrefen.commons.net.http.TestServer;
import de.dalrefen.commons.net.http.TransportHelper;
import de.dalrefen.commons.net.http.auth.AuthenticatorCredentialsProvider;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class CommonsHttpTransportFactoryTest {

	@Test
	public void headlessDefaultAsksTheApplicationsAuthenticator() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication("user", "secret".toCharArray());
			}
		});
		final String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
		HttpServer server = TestServer.start();
		server.createContext("/", ex -> {
			if (expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				TestServer.respond(ex, 200, "welcome");
			} else {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
				TestServer.respond(ex, 401, "who are you?");
			}
		});
		try {
			assertTrue(AbstractTransportFactory.getTransportFactory() instanceof CommonsHttpTransportFactory);
			assertTrue(AbstractTransportFactory.getTransportConfiguration().getCredentialsProvider()
					instanceof AuthenticatorCredentialsProvider);
			assertEquals("welcome", TransportHelper.consume(AbstractTransportFactory.getResource(TestServer.uri(server, "/"))));
		} finally {
			server.stop(0);
		}
	}
}
