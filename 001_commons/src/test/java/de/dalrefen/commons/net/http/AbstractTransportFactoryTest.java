package de.dalrefen.commons.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class AbstractTransportFactoryTest {

	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestServer.start();
		server.createContext("/hello", ex -> TestServer.respond(ex, 200, "hello"));
		server.createContext("/missing", ex -> TestServer.respond(ex, 404, "not here"));
		server.createContext("/echo", ex -> TestServer.respond(ex, 200, "application/octet-stream",
				ex.getRequestBody().readAllBytes()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void getResourceReturnsBodyOrServerError() throws Exception {
		assertEquals("hello", TransportHelper.consume(AbstractTransportFactory.getResource(TestServer.uri(server, "/hello"))));
		try {
			AbstractTransportFactory.getResource(TestServer.uri(server, "/missing"));
			fail("404 not reported");
		} catch (ServerErrorException e) {
			assertEquals(404, e.getResponseCode());
			assertEquals("not here", e.getDetails());
		}
	}

	@Test
	public void postedBodyIsEchoed() throws Exception {
		HttpTransport transport = AbstractTransportFactory.getHttpTransport(TestServer.uri(server, "/echo"));
		try (OutputStream out = transport.getRequestStream()) {
			out.write("ping".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("ping", transport.getResponseAsString());
	}

	@Test
	public void checkConnectionReportsOnlineAndUnreachable() throws Exception {
		assertEquals(HttpConnectionState.ONLINE,
				AbstractTransportFactory.checkConnection(TestServer.uri(server, "/hello")).getState());
		URI closed = URI.create("http://127.0.0.1:" + TestServer.closedPort() + "/");
		assertEquals(HttpConnectionState.UNREACHABLE, AbstractTransportFactory.checkConnection(closed).getState());
	}
}
