package de.dalrefen.commons.net.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hilfsmethoden für Streams
 */
public class TransportHelper {

	private static final Log LOG = LogFactory.getLog(TransportHelper.class);

	/**
	 * Private Konstruktor, damit die Klasse nicht instanziiert werden kann.
	 */
	private TransportHelper() {}

	/**
	 * Schließt den Stream; null wird ignoriert, ein Fehler nur protokolliert
	 */
	public static void close(Closeable closeable) {
		// The exception is only logged, so this can run in a finally block without replacing an
		// exception already thrown.
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			LOG.warn("Cannot close " + closeable, e);
		}
	}

	/**
	 * Liest den Stream als UTF-8 vollständig aus und schließt ihn
	 * 
	 * @return Inhalt oder null, falls der Stream null ist
	 */
	public static String consume(InputStream istr) throws IOException {
		return consume(istr, "UTF-8");
	}

	/**
	 * Liest den Stream vollständig aus und schließt ihn
	 * 
	 * @param encoding Zeichensatz des Inhalts
	 * @return Inhalt oder null, falls der Stream null ist
	 */
	public static String consume(InputStream istr, String encoding) throws IOException {
		if (istr == null) {
			return null;
		}
		try {
			// The whole content is held in memory. An unknown encoding name throws, but finally
			// still closes the stream.
			return new String(istr.readAllBytes(), encoding);
		} finally {
			close(istr);
		}
	}
}
