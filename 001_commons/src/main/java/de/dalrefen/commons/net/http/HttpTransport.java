package de.dalrefen.commons.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

/**
 * Eine einzelne Übertragung: der Inhalt der Anfrage wird in den Request-Stream geschrieben, nach
 * dessen Schließen kann die Antwort gelesen werden.
 */
public interface HttpTransport {

	/**
	 * @return Stream für den Inhalt der Anfrage; mit close wird die Anfrage gesendet
	 */
	OutputStream getRequestStream() throws IOException;

	/**
	 * Valid only after the request stream has been closed. A status that is not a success comes as
	 * ServerErrorException.
	 */
	InputStream getResponseStream() throws ServerErrorException, IOException;

	String getResponseAsString() throws ServerErrorException, IOException;

	String getResponseAsString(String encoding) throws ServerErrorException, IOException;

	long getResponseLength();

	String getResponseContentType();

	/**
	 * Throws IllegalStateException before sending or for destinations that are not HTTPS.
	 */
	List<Certificate> getServerCertificates() throws IllegalStateException, UnsupportedOperationException;

	Map<String, String> getHeader() throws ServerErrorException, IOException;

}
