/*
 * Checks that the transport factory class property, applied by reload, picks the implementation,
 * and that an unknown or absent class gives CommonsHttpTransportFactory. It also checks that the
 * configured timeout ends a read from a peer that never answers, and that the component info
 * getters give fixed values.
 */
package de.dalrefen.commons.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dalrefen.commons.net.http.impl.apache.CommonsHttpTransportFactory;
import de.dalrefen.commons.net.http.impl.sun.SunJavaWSTransportFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class TransportFactoryChoiceTest {

	/**
	 * The one-minute limit ends the test if the timeout under test did not stop the wait.
	 */
	@Test(timeout = 60000)
	public void propertyChoosesTheFactoryAndUnknownClassesFallBack() throws Exception {
		HttpServer server = TestServer.start();
		server.createContext("/hello", ex -> TestServer.respond(ex, 200, "hello"));
		try {
			System.setProperty(AbstractTransportFactory.PROPERTY_TRANSPORT_FACTORY_CLASS,
					AbstractTransportFactory.CLASSNAME_SUN_JAVAWS_TRANSPORT_FACTORY);
			// The property takes effect only through reload, so each change below is followed by a
			// reload call.
			AbstractTransportFactory.reload();
			assertTrue(AbstractTransportFactory.getTransportFactory() instanceof SunJavaWSTransportFactory);
			assertEquals("hello", TransportHelper.consume(AbstractTransportFactory.getResource(TestServer.uri(server, "/hello"))));
			// a server that takes the connection but never answers: the configured timeout ends the wait
			try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
				// The backlog lets the system complete the connection although nothing ever
				// accepts or reads it, so only the 500 ms read timeout ends the call; the
				// AssertionError from fail is not caught below.
				AbstractTransportFactory.getTransportConfiguration().setTimeout(500);
				AbstractTransportFactory.getResource(URI.create("http://127.0.0.1:" + silent.getLocalPort() + "/"));
				fail("no answer accepted");
			} catch (SocketTimeoutException expected) {
			}

			// An unknown class name does not make reload fail; it falls back to the same factory
			// that is chosen when the property is cleared.
			System.setProperty(AbstractTransportFactory.PROPERTY_TRANSPORT_FACTORY_CLASS, "de.example.NoSuchFactory");
			AbstractTransportFactory.reload();
			assertTrue(AbstractTransportFactory.getTransportFactory() instanceof CommonsHttpTransportFactory);

			System.clearProperty(AbstractTransportFactory.PROPERTY_TRANSPORT_FACTORY_CLASS);
			AbstractTransportFactory.reload();
			assertTrue(AbstractTransportFactory.getTransportFactory() instanceof CommonsHttpTransportFactory);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void componentInfoComesFromTheVersionFile() {
		// The expected name, version and revision are fixed strings, so they must change together
		// with whatever supplies the component info.
		assertEquals("http-core", AbstractTransportFactory.getComponentName());
		assertEquals("1.0-SNAPSHOT", AbstractTransportFactory.getComponentVersion());
		assertEquals("1", AbstractTransportFactory.getRevision());
	}
}
