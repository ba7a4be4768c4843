package de.dalrefen.commons.net.http;

import java.io.IOException;

/**
 * Wird geliefert, wenn der Server keinen Erfolg meldet
 */
public class ServerErrorException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * This extends IOException, so a catch of ServerErrorException must come before a catch of
	 * IOException.
	 */
	private int responseCode;

	private String details;

	/**
	 * Erzeugt einen neuen Fehlerzustand
	 * @param _responseCode HTTP-Response-Code des Servers
	 * @param statusMessage Statuszeile, z. B. "404 Not Found"
	 * @param _details Inhalt der Fehlerseite oder null
	 */
	public ServerErrorException(int _responseCode, String statusMessage, String _details) {
		// getMessage returns the status line, e.g. "404 Not Found".
		super(statusMessage);
		this.responseCode = _responseCode;
		this.details = _details;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getDetails() {
		return details;
	}

}
