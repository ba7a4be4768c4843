package de.dalrefen.commons.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Antwort auf eine GET-Anfrage
 */
public interface HttpTransportGetResponse {

	void close() throws IOException;

	String getContentType();

	long getContentLength();

	/**
	 * @throws IOException falls der Inhalt nicht vom Typ text/* ist
	 */
	String getResponseBodyAsString() throws IOException;

	InputStream getResponse() throws IOException;

	String getResponseHeader(String name);

	/**
	 * Returns null, not an empty list, when the header is absent.
	 */
	List<String> getAllResponseHeaders(String name);

	int getStatusCode();

	String getStatusLine();

}
