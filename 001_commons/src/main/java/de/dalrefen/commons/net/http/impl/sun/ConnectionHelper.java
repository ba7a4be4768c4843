/*
 * Installs the socket factory of a caller-supplied SSLContext on HTTPS connections. Plain HTTP
 * connections, or a null context, keep the connection's default factory.
 */
package de.dalrefen.commons.net.http.impl.sun;

import de.dalrefen.commons.net.http.conf.TransportConfiguration;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class ConnectionHelper {

	protected static void setSSLSocketFactory(HttpURLConnection conn, SSLContext sslCtx, TransportConfiguration transportConfiguration) {
		/* Use programmatically given SSLContext, if available */
		if(conn instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConn = (HttpsURLConnection)conn;
			if(sslCtx != null) {
				httpsConn.setSSLSocketFactory(sslCtx.getSocketFactory());
			}
		}
	}

}
