package de.dalrefen.commons.net.http;

/**
 * Legt fest, wie der Inhalt einer Anfrage vor dem Senden gepuffert wird
 */
public enum TransportMode {
	/**
	 * Der Inhalt wird im Speicher gepuffert und erst ab einer Grenze in eine temporäre Datei ausgelagert
	 */
	BUFFERED,
	/**
	 * Der Inhalt wird sofort in eine temporäre Datei ausgelagert
	 */
	SWAPPED
}
