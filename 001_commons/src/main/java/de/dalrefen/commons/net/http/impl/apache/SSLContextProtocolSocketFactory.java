package de.dalrefen.commons.net.http.impl.apache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Opens the HTTPS sockets of a CommonsHttpTransportFactory over its SSLContext. The host name is
 * checked against the certificate as HttpsURLConnection does, and the certificates each server
 * presented are kept, since commons-httpclient does not hand out its sockets.
 */
class SSLContextProtocolSocketFactory implements SecureProtocolSocketFactory {

	private final SSLContext sslCtx;

	/**
	 * Keyed "host:port". It is concurrent because connections open on several threads, and each
	 * handshake replaces the list for its key.
	 */
	private final Map<String, List<Certificate>> serverCertificates = new ConcurrentHashMap<String, List<Certificate>>();

	SSLContextProtocolSocketFactory(SSLContext _sslCtx) {
		this.sslCtx = _sslCtx;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		Socket socket = new Socket();
		// From createSocket(host, port) this binds the wildcard address and an ephemeral port.
		socket.bind(new InetSocketAddress(localAddress, localPort));
		// A timeout of 0 waits without limit.
		socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		// The read timeout covers the handshake as well.
		socket.setSoTimeout(params.getSoTimeout());
		// autoClose true: closing the SSL socket also closes this one.
		return createSocket(socket, host, port, true);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException {
		// Default params have both timeouts at 0, so neither connect nor reads time out.
		return createSocket(host, port, localAddress, localPort, new HttpConnectionParams());
	}

	public Socket createSocket(String host, int port) throws IOException {
		return createSocket(host, port, null, 0);
	}

	/**
	 * Also used for a tunnel through a proxy; the handshake is done here.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// The host passed here is also what the handshake checks the certificate against.
		SSLSocket sslSocket = (SSLSocket) sslCtx.getSocketFactory().createSocket(socket, host, port, autoClose);
		SSLParameters sslParameters = sslSocket.getSSLParameters();
		sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(sslParameters);
		// Done at once so the peer certificates are there to record. A failed handshake throws an
		// IOException before anything is stored.
		sslSocket.startHandshake();
		serverCertificates.put(host + ":" + port,
				Collections.unmodifiableList(Arrays.asList(sslSocket.getSession().getPeerCertificates())));
		return sslSocket;
	}

	/**
	 * @return the certificates presented on the last connection to host and port, or null
	 */
	List<Certificate> getServerCertificates(String host, int port) {
		// Null before any handshake to this host and port.
		return serverCertificates.get(host + ":" + port);
	}
}
