package de.dalrefen.commons.net.http;

/**
 * Statistik einer Übertragung: erwartete Länge und bisher übertragene Bytes
 */
public interface Stats {

	long getLength();

	int getRead();

	/**
	 * Transports pass the Content-Length as is, so -1 means unknown.
	 */
	void setLength(long length);

	void add(int readBytes);

	boolean isStarted();

	void finished();

	void started();

}
