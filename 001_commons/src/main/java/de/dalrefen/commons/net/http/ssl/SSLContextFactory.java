package de.dalrefen.commons.net.http.ssl;

import de.dalrefen.commons.net.http.conf.SSLCertificateProvider;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the SSLContext of a transport configuration from the client key store and the trust store
 * of its SSLCertificateProvider.
 */
public class SSLContextFactory {

	private static final Log LOG = LogFactory.getLog(SSLContextFactory.class);

	private final TransportConfiguration transportConfiguration;

	public SSLContextFactory(TransportConfiguration _transportConfiguration) {
		this.transportConfiguration = _transportConfiguration;
	}

	/**
	 * A store that the provider does not give (null) leaves the JVM default managers in place.
	 * 
	 * @return a new SSLContext for the configured protocol
	 */
	public SSLContext getSSLContext() throws GeneralSecurityException, IOException {
		SSLCertificateProvider provider = transportConfiguration.getSslCertificateProvider();
		// Null arrays tell SSLContext.init to use the JVM defaults.
		KeyManager[] keyManagers = null;
		TrustManager[] trustManagers = null;

		KeyStore clientStore = provider.getSslClientStore();
		if (clientStore != null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The store password also unlocks the keys, so every key in the store must use it.
			kmf.init(clientStore, provider.getSslClientStorePass());
			keyManagers = kmf.getKeyManagers();
		}
		KeyStore trustStore = provider.getSslTrustStore();
		if (trustStore != null) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A given trust store replaces the JVM default trust anchors entirely.
			tmf.init(trustStore);
			trustManagers = tmf.getTrustManagers();
		}

		LOG.debug("Creating SSLContext for protocol " + transportConfiguration.getSSLContextProtocolName());
		SSLContext ctx = SSLContext.getInstance(transportConfiguration.getSSLContextProtocolName());
		// Null uses the default SecureRandom. Each call builds a new context, so a reload sees the
		// current stores.
		ctx.init(keyManagers, trustManagers, null);
		return ctx;
	}
}
