/*
 * Tests that an HTTPS server with a freshly generated self-signed certificate is refused until
 * that certificate is trusted. It is trusted first through the configuration's SSL certificate
 * provider, then through a trust store named by the javax.net.ssl.trustStore system property. The
 * test builds the key store with the JDK's keytool and serves a fixed body from a local
 * HttpsServer. The outer finally block stops the server whatever the outcome.
 */
package de.dalrefen.commons.net.http.impl.sun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.dalrefen.commons.net.http.AbstractTransportFactory;
import de.dalrefen.commons.net.http.ConnectionCheckResult;
import de.dalrefen.commons.net.http.HttpConnectionState;
import de.dalrefen.commons.net.http.TestServer;
import de.dalrefen.commons.net.http.TransportHelper;
import de.dalrefen.commons.net.http.conf.DefaultClientTransportConfiguration;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HttpsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void serverCertificateIsTrustedOnceAdded() throws Exception {
		File storeFile = new File(folder.getRoot(), "server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore",
				storeFile.getAbsolutePath(), "-storepass", "changeit").inheritIO().start();
		// A nonzero exit code means no store was written, so the test stops here.
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream istr = new FileInputStream(storeFile)) {
			store.load(istr, "changeit".toCharArray());
		}
		X509Certificate cert = (X509Certificate) store.getCertificate("server");

		// The key manager presents the generated key to clients. The null trust managers and null
		// random source make the SSLContext use its defaults.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		SSLContext serverCtx = SSLContext.getInstance("TLS");
		serverCtx.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which is read back through getAddress().
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverCtx));
		server.createContext("/", ex -> TestServer.respond(ex, 200, "secure"));
		server.start();
		try {
			URI uri = URI.create("https://127.0.0.1:" + server.getAddress().getPort() + "/");
			TransportConfiguration config = new DefaultClientTransportConfiguration();
			AbstractTransportFactory.setTransportConfiguration(config);

			try {
				AbstractTransportFactory.getResource(uri);
				fail("untrusted certificate accepted");
			} catch (SSLException expected) {
			}
			// A failed handshake is reported by the connection check as UNREACHABLE rather than
			// thrown.
			assertEquals(HttpConnectionState.UNREACHABLE, AbstractTransportFactory.checkConnection(uri).getState());

			// The certificate is added to the configuration that is already installed, so the same
			// object now trusts the server without being set again.
			config.getSslCertificateProvider().addSSLServerCertificate(cert);

			assertEquals("secure", TransportHelper.consume(AbstractTransportFactory.getResource(uri)));
			ConnectionCheckResult check = AbstractTransportFactory.checkConnection(uri);
			assertEquals(HttpConnectionState.ONLINE, check.getState());
			// The self-signed certificate is the whole chain the server presents, so the list
			// holds only that certificate.
			assertEquals(Collections.singletonList(cert), check.getServerCertificates());

			// a store named by javax.net.ssl.trustStore that holds the JVM's certificates and this one
			KeyStore trustStore = KeyStore.getInstance("JKS");
			// Copying the JVM's default CA store keeps its certificates trusted alongside the test
			// certificate.
			try (InputStream istr = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
				trustStore.load(istr, "changeit".toCharArray());
			}
			trustStore.setCertificateEntry("server", cert);
			File trustFile = folder.newFile("trust.jks");
			try (OutputStream out = new FileOutputStream(trustFile)) {
				trustStore.store(out, "changeit".toCharArray());
			}
			// The property is set only while a new configuration is built and installed. It is
			// cleared in finally so that later code sees the JVM default. The request below
			// succeeds only if the store was read in that window.
			System.setProperty("javax.net.ssl.trustStore", trustFile.getAbsolutePath());
			try {
				AbstractTransportFactory.setTransportConfiguration(new DefaultClientTransportConfiguration());
			} finally {
				System.clearProperty("javax.net.ssl.trustStore");
			}
			assertEquals("secure", TransportHelper.consume(AbstractTransportFactory.getResource(uri)));
		} finally {
			server.stop(0);
		}
	}
}
