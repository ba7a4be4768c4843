/*
 * Starts throwaway HTTP servers on the loopback address for the tests and writes whole replies to
 * their exchanges. start binds a port the system picks, uri builds request addresses from that
 * port, and respond sends headers and body in one step.
 */
package de.dalrefen.commons.net.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An HttpServer on 127.0.0.1 for the tests, with a few helpers.
 */
public final class TestServer {

	private TestServer() {}

	public static HttpServer start() throws IOException {
		// Port 0 lets the system choose a free port and backlog 0 takes the system default, so
		// servers started side by side never clash on a fixed number.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		return server;
	}

	public static URI uri(HttpServer server, String path) {
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	public static void respond(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		// HttpExchange reads a length of -1 as no body, while 0 would mean a chunked body, so an
		// empty body is announced as -1.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void respond(HttpExchange ex, int code, String text) throws IOException {
		respond(ex, code, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return a port on 127.0.0.1 where nothing listens
	 */
	public static int closedPort() throws IOException {
		// The socket is closed on return, so the port was free a moment ago and nothing listens on
		// it afterwards unless another process takes it.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}
}
