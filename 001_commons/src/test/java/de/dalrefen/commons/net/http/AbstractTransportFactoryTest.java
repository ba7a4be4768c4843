/*
 * Drives the static AbstractTransportFactory front end against a local HttpServer whose contexts
 * are set up once for all tests. /hello and /binary give fixed bodies, /missing gives 404, and
 * /echo returns the request body while counting GET requests in checks. The server and counter are
 * shared, so tests compare checks before and after a call rather than against absolute values.
 */
package de.dalrefen.commons.net.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class AbstractTransportFactoryTest {

	private static HttpServer server;

	/**
	 * Counts GETs on /echo, which lets a test see whether a GET connection-check probe was sent.
	 */
	private static final AtomicInteger checks = new AtomicInteger();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestServer.start();
		server.createContext("/hello", ex -> {
			ex.getResponseHeaders().set("X-Test", "yes");
			TestServer.respond(ex, 200, "hello");
		});
		server.createContext("/binary", ex -> TestServer.respond(ex, 200, "application/octet-stream", new byte[] {1, 2}));
		server.createContext("/missing", ex -> TestServer.respond(ex, 404, "not here"));
		server.createContext("/echo", ex -> {
			if ("GET".equals(ex.getRequestMethod())) {
				checks.incrementAndGet();
			}
			// Echoes the body back, which is empty for a GET probe.
			TestServer.respond(ex, 200, "application/octet-stream", ex.getRequestBody().readAllBytes());
		});
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * The request stream is closed before the response is read, which ends the upload.
	 */
	private static byte[] post(RequestParameter requestParameter, byte[] body) throws IOException {
		HttpTransport transport = AbstractTransportFactory.getHttpTransport(requestParameter);
		try (OutputStream out = transport.getRequestStream()) {
			out.write(body);
		}
		try (InputStream in = transport.getResponseStream()) {
			return in.readAllBytes();
		}
	}

	private static RequestParameter request(String path) {
		// Each call gives a fresh RequestParameter, so stats and transport mode set by one test do
		// not carry into another.
		return AbstractTransportFactory.getTransportConfiguration().getRequestParameter(TestServer.uri(server, path));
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
	public void largeAndSwappedBodiesArriveIntactAndAreCounted() throws Exception {
		AbstractTransportFactory.getTransportConfiguration().setTempFolder(folder.getRoot());
		// 300 KB of values cycling 0 to 250, so a dropped, shifted or repeated chunk changes the
		// content.
		byte[] large = new byte[300 * 1024];
		for (int i = 0; i < large.length; i++) {
			large[i] = (byte) (i % 251);
		}
		RequestParameter requestParameter = request("/echo");
		DefaultStats sent = new DefaultStats();
		DefaultStats received = new DefaultStats();
		requestParameter.setRequestStats(sent);
		requestParameter.setResponseStats(received);
		assertArrayEquals(large, post(requestParameter, large));
		// After the exchange, both directions report the full length as both expected and read,
		// and are no longer marked as started.
		for (DefaultStats stats : new DefaultStats[] {sent, received}) {
			assertEquals(large.length, stats.getLength());
			assertEquals(large.length, stats.getRead());
			assertFalse(stats.isStarted());
		}

		requestParameter = request("/echo");
		// SWAPPED mode writes through the temp folder set at the start of the test, which is then
		// checked for leftovers.
		requestParameter.setTransportMode(TransportMode.SWAPPED);
		assertArrayEquals("swapped".getBytes(StandardCharsets.UTF_8),
				post(requestParameter, "swapped".getBytes(StandardCharsets.UTF_8)));
		// the swap files are deleted once sent
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void multipartSendsFieldsAndFiles() throws Exception {
		File file = folder.newFile("data.txt");
		Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
		// LinkedHashMap keeps the field before the file in the body.
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("field", "hello");
		parameters.put("upload", file);

		String received = AbstractTransportFactory.postMultipart(request("/echo"), parameters).getResponseAsString();
		// The expected text uses CRLF line ends and no Content-Type for the text field.
		assertTrue(received, received.contains("Content-Disposition: form-data; name=\"field\"\r\n\r\nhello\r\n"));
		assertTrue(received, received.contains("Content-Disposition: form-data; name=\"upload\"; filename=\"data.txt\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\nfile content\r\n"));
		// The closing boundary ends with "--" and CRLF.
		assertTrue(received, received.endsWith("--\r\n"));
	}

	@Test
	public void getGivesStatusHeadersAndTextBody() throws Exception {
		HttpTransportGetResponse response = AbstractTransportFactory.getTransportFactory().get(request("/hello"));
		assertEquals("200 OK", response.getStatusLine());
		assertEquals("yes", response.getResponseHeader("X-Test"));
		assertEquals("hello", response.getResponseBodyAsString());

		try {
			// /binary is served as application/octet-stream, which getResponseBodyAsString is
			// expected to reject with an IOException.
			AbstractTransportFactory.getTransportFactory().get(request("/binary")).getResponseBodyAsString();
			fail("binary body read as text");
		} catch (IOException expected) {
		}
	}

	@Test
	public void checkConnectionReportsOnlineAndUnreachable() throws Exception {
		assertEquals(HttpConnectionState.ONLINE,
				AbstractTransportFactory.checkConnection(TestServer.uri(server, "/hello")).getState());
		URI closed = URI.create("http://127.0.0.1:" + TestServer.closedPort() + "/");
		assertEquals(HttpConnectionState.UNREACHABLE, AbstractTransportFactory.checkConnection(closed).getState());
	}

	@Test
	public void failedConnectionsAreReportedAndCheckedAgain() throws Exception {
		URI closed = URI.create("http://127.0.0.1:" + TestServer.closedPort() + "/");
		try {
			AbstractTransportFactory.getHttpTransport(closed);
			fail("closed port reached");
		} catch (ConnectionException e) {
			assertEquals(HttpConnectionState.UNREACHABLE, e.getConnectionState());
			// The exact message names the URI and the state, and says no proxy was used.
			assertEquals("Cannot connect to " + closed + ". State: Unreachable. No proxy used.", e.getMessage());
		}

		URI echo = TestServer.uri(server, "/echo");
		// Ensures an ONLINE result is cached before the counter is read, whatever earlier tests
		// did.
		AbstractTransportFactory.getHttpTransport(echo);
		int checked = checks.get();
		// Answered from the cache, so no GET probe reaches /echo.
		AbstractTransportFactory.getHttpTransport(echo);
		assertEquals(checked, checks.get());
		AbstractTransportFactory.errorOccurred(echo);
		// The cache entry is gone, so exactly one probe is sent.
		AbstractTransportFactory.getHttpTransport(echo);
		assertEquals(checked + 1, checks.get());
	}

	@Test
	public void readersNeverSeeAMissingFactoryDuringReload() throws Exception {
		final AtomicBoolean done = new AtomicBoolean();
		final AtomicInteger missing = new AtomicInteger();
		// Spins on getTransportFactory while the main thread reloads, counting every null it sees.
		Thread reader = new Thread(() -> {
			while (!done.get()) {
				if (AbstractTransportFactory.getTransportFactory() == null) {
					missing.incrementAndGet();
				}
			}
		});
		reader.start();
		// 200 reloads give the reader many chances to catch a gap.
		for (int i = 0; i < 200; i++) {
			AbstractTransportFactory.reload();
		}
		done.set(true);
		reader.join();
		assertEquals(0, missing.get());
	}
}
