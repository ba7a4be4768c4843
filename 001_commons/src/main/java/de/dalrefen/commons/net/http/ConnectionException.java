package de.dalrefen.commons.net.http;

import de.dalrefen.commons.net.http.conf.TransportConfiguration;

import java.io.IOException;
import java.net.URI;

/**
 * Wird geliefert, wenn keinerlei Verbindung zum Server aufgebaut werden
 * konnte
 */
public class ConnectionException extends IOException {
	
	private static final long serialVersionUID = 1L;

	private URI uri;
	
	private HttpConnectionState connectionState;
	
	private int httpResponse = -1;
	
	/**
	 * Transient, so a deserialized exception returns null from getUsedConfiguration.
	 */
	private transient TransportConfiguration usedConfiguration;
	
	private String errMsg;
	
	/**
	 * Erzeugt einen neuen Fehlerzustand
	 * @param _uri Ziel-URI, für das ein Fehler aufgetreten ist
	 * @param state Art des Verbindungsfehlers
	 * @param _usedTransportConfiguration Configuration, die verwendet worden ist (inkl. Proxy-Einstellungen)
	 * @param cause Ursächlicher Grund (Exception)
	 */
	public ConnectionException(URI _uri, HttpConnectionState state, TransportConfiguration _usedTransportConfiguration, Exception cause) {
		// _uri, state and _usedTransportConfiguration must not be null; the message and the proxy
		// lookup below dereference them.
		super(_uri.toString() + ": " + state.toString());
		this.uri = _uri;
		this.connectionState = state;
		this.usedConfiguration = _usedTransportConfiguration;
		if(cause != null) {
			this.initCause(cause);
		}
		// Built while httpResponse is still -1, so it has no HTTP part. The constructor taking a
		// ConnectionCheckResult rebuilds it after setting the code.
		initErrMsgs(usedConfiguration.getProxySettings(uri));
	}

	private void initErrMsgs(HttpProxySettings proxySettings) {
		// The response part appears only when httpResponse is not -1. The proxy part depends on
		// whether getProxySettings returned null.
		errMsg =  "Cannot connect to "+uri+". State: "+connectionState+(httpResponse != -1 ? ". HTTP Response: "+httpResponse : "")+". "+((proxySettings != null) ? "Proxy settings: "+proxySettings : "No proxy used.");		
	}

	/**
	 * Erzeugt einen neuen Fehlerzustand
	 * @param uri Ziel-URI, für das ein Fehler aufgetreten ist
	 * @param checkRes Ergebnis des Verbindungsversuch, um zu bestimmen, warum dieser scheiterte
	 * @param usedTransportConfiguration Configuration, die verwendet worden ist (inkl. Proxy-Einstellungen)
	 */
	public ConnectionException(URI uri, ConnectionCheckResult checkRes, TransportConfiguration usedTransportConfiguration) {
		this(uri,checkRes.getState(),usedTransportConfiguration, checkRes.getCause());
		this.httpResponse = checkRes.getResponseCode();
		initErrMsgs(usedConfiguration.getProxySettings(this.uri));
	}

	public HttpConnectionState getConnectionState() {
		return connectionState;
	}

	/**
	 * Wenn der Fehler nicht auf ein Verbindungsproblem zurückzuführen ist, sondern, z. B. HTTP 404 auftrat,
	 * so kann hier der Response-Code abgefragt werden
	 * 
	 * @return HTTP-Response (falls ein HTTP-Abruf versucht worden ist) oder -1
	 */
	public int getHttpResponse() {
		return httpResponse;
	}

	@Override
	public String getMessage() {
		return errMsg;
	}
	
	/**
	 * Konfiguration, die verwendet worden ist
	 * @return Verwendete Konfiguration
	 */
	public TransportConfiguration getUsedConfiguration() {
		return usedConfiguration;
	}
	
	/**
	 * Verwendeter URI
	 * @return Verwendeter URI (nicht null)
	 */
	public URI getUri() {
		return uri;
	}

}
