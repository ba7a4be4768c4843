/*
 * Declares what an HTTP library has to offer for requests described by a RequestParameter:
 * connection checks, transports, resource and GET access, multipart posts and closing of idle
 * connections. The TransportConfiguration set here is read by the transports it creates, as
 * BufferedTransport does to find its temp folder.
 */
package de.dalrefen.commons.net.http;

import de.dalrefen.commons.net.http.conf.TransportConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

/**
 * Erzeugt die Transporte einer HTTP-Library (siehe {@link AbstractTransportFactory})
 */
public interface HttpTransportFactory {

	ConnectionCheckResult checkConnection(RequestParameter requestParameter);

	ConnectionCheckResult checkConnectionByHead(RequestParameter requestParameter);

	void close();

	void errorOccurred(URI destination);

	/**
	 * The transport's request stream must be closed before its response can be read, as
	 * HttpTransport documents.
	 */
	HttpTransport getHttpTransport(RequestParameter requestParameter) throws ConnectionException;

	InputStream getResource(RequestParameter requestParameter) throws IOException, ConnectionException,
			ServerErrorException;

	HttpTransportGetResponse get(RequestParameter requestParameter) throws IOException;

	TransportConfiguration getTransportConfiguration();

	void setTransportConfiguration(TransportConfiguration config);

	HttpTransport postMultipart(RequestParameter requestParameter, Map<String, Object> parameters)
			throws IOException;

	void closeIdleConnections(long idleTime);

	void closeIdleConnections();

}
