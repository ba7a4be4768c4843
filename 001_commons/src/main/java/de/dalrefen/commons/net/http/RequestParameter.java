/*
 * Holds the settings of one HTTP request: a fixed target URI and request size, plus a changeable
 * method, content type, headers, connection-check mode, byte-counting statistics, transport mode,
 * redirect and timeout options. Transports such as CommonsHttpTransport read these values when
 * they build and send the request.
 */
package de.dalrefen.commons.net.http;

import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameter einer einzelnen Anfrage
 */
public class RequestParameter {

	/**
	 * HTTP-Methode der Anfrage; der Name wird als Methode gesendet
	 */
	public static enum RequestMethod {
		GET,
		POST,
		/**
		 * CommonsHttpTransport.createMethod sends PUT as PUT and every other value, GET and DELETE
		 * included, as POST.
		 */
		PUT,
		DELETE
	}

	/**
	 * Legt fest, ob vor der Anfrage die Verbindung geprüft wird
	 */
	public static enum DoConnectionCheck {
		/**
		 * Immer prüfen
		 */
		ALWAYS,
		/**
		 * Nie prüfen
		 */
		NEVER,
		/**
		 * Die Factory entscheidet
		 */
		DEFAULT
	}

	private final URI uri;

	private final long requestSize;

	private RequestMethod requestMethod = RequestMethod.GET;

	private String contentType = null;

	/**
	 * Insertion order is kept, so headers are sent in the order they were added; adding a name
	 * again replaces its value but keeps its first position.
	 */
	private Map<String, String> requestHeaders = new LinkedHashMap<String, String>();

	private DoConnectionCheck doConnectionCheck = DoConnectionCheck.DEFAULT;

	/**
	 * Null means nothing is counted; CommonsHttpTransport wraps the response in a
	 * ByteCountingInputStream only when responseStats is set, and BufferedTransport counts the
	 * request body only when requestStats is set.
	 */
	private Stats requestStats = null;

	private Stats responseStats = null;

	private TransportMode transportMode = TransportMode.BUFFERED;

	private boolean followRedirects = true;

	private int timeout;

	/**
	 * @param _uri Ziel der Anfrage
	 * @param _requestSize Größe der Anfrage, -1 falls unbekannt
	 */
	public RequestParameter(URI _uri, long _requestSize) {
		this.uri = _uri;
		this.requestSize = _requestSize;
	}

	public URI getUri() {
		return uri;
	}

	public RequestMethod getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(RequestMethod _requestMethod) {
		this.requestMethod = _requestMethod;
	}

	/**
	 * @return Content-Type oder null für application/octet-stream
	 */
	public String getContentType() {
		return contentType;
	}

	public void setContentType(String _contentType) {
		this.contentType = _contentType;
	}

	public Iterator<Map.Entry<String, String>> getRequestHeaders() {
		// The iterator runs over the live entries, so calling remove on it deletes that header
		// from this request.
		return requestHeaders.entrySet().iterator();
	}

	public void addRequestHeader(String name, String value) {
		requestHeaders.put(name, value);
	}

	public DoConnectionCheck getDoConnectionCheck() {
		return doConnectionCheck;
	}

	public void setDoConnectionCheck(DoConnectionCheck _doConnectionCheck) {
		this.doConnectionCheck = _doConnectionCheck;
	}

	public Stats getRequestStats() {
		return requestStats;
	}

	public void setRequestStats(Stats _requestStats) {
		this.requestStats = _requestStats;
	}

	public Stats getResponseStats() {
		return responseStats;
	}

	public void setResponseStats(Stats _responseStats) {
		this.responseStats = _responseStats;
	}

	public TransportMode getTransportMode() {
		return transportMode;
	}

	public void setTransportMode(TransportMode _transportMode) {
		this.transportMode = _transportMode;
	}

	public boolean isFollowRedirects() {
		return followRedirects;
	}

	public void setFollowRedirects(boolean _followRedirects) {
		this.followRedirects = _followRedirects;
	}

	/**
	 * @param _timeout Lese-Timeout in Millisekunden
	 */
	public void setTimeout(int _timeout) {
		this.timeout = _timeout;
	}

}
