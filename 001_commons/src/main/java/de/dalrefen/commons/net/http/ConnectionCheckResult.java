package de.dalrefen.commons.net.http;

import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Das Ergebnis der Verbindungsprüfung
 */
public class ConnectionCheckResult {

	/**
	 * Konstante für die HTTP Response Code. Wenn dieser Wert enthalten ist, so wurde
	 * wahrscheinlich die Verbindung noch gar nicht aufgebaut.
	 */
	public static final int UNKNWON_RESPONSE_CODE = -1;
	
	private HttpConnectionState state;

	private Exception cause = null;

	/**
	 * Stays -1 unless a constructor is given a code.
	 */
	private int responseCode = UNKNWON_RESPONSE_CODE;

	/**
	 * No constructor sets this field; it is null unless assigned from outside.
	 */
	public Map<String, List<String>> responseHeader = null;
	
	/**
	 * Never null: it starts as an empty list, and a null from the constructor is replaced. The
	 * empty default is immutable.
	 */
	private List<Certificate> serverCertificates = Collections.emptyList();

	
	/**
	 * Erzeugt das Ergebnis-Objekt
	 * 
	 * @param state
	 *            Zustand der Verbindung
	 * @param _cause
	 *            Ggf. aufgetretener Fehler
	 */
	public ConnectionCheckResult(HttpConnectionState state, Exception _cause) {
		this(state, _cause, UNKNWON_RESPONSE_CODE);
	}

	/**
	 * Erzeugt das Ergebnis-Objekt
	 * 
	 * @param _state
	 *            Zustand der Verbindung
	 * @param _cause
	 *            Ggf. aufgetretener Fehler
	 * @param _responseCode
	 *            Response-Code des Servers (falls vorhanden/verfügbar), andernfalls
	 *            {@link #UNKNWON_RESPONSE_CODE}
	 */
	public ConnectionCheckResult(HttpConnectionState _state, Exception _cause, int _responseCode) {
		super();
		// The state is required because toString and ConnectionException dereference it. The cause
		// and response code may be absent.
		if(_state == null) {
			throw new IllegalArgumentException("State may not be null");
		}
		this.state = _state;
		this.cause = _cause;
		this.responseCode = _responseCode;
	}

	/**
	 * Erzeugt ein neues Ergebnis-Objekt ohne Fehlertext
	 * 
	 * @param state
	 *            Zustand der Verbindung
	 */
	public ConnectionCheckResult(HttpConnectionState state) {
		this(state, null, UNKNWON_RESPONSE_CODE);
	}

	/**
	 * Erzeugt ein neues Ergebnis-Objekt ohne Fehlertext
	 * 
	 * @param _state
	 *            Zustand der Verbindung
	 * @param _responseCode
	 *            Server-Response
	 */
	public ConnectionCheckResult(HttpConnectionState _state, int _responseCode) {
		this(_state,null,_responseCode);
	}

	/**
	 * Erzeugt ein neues Ergebnis-Objekt ohne Fehlertext
	 * 
	 * @param _state
	 *            Zustand der Verbindung
	 * @param _responseCode
	 *            Server-Response
	 * @param _serverCertificates
	 *            Liste von Zertifikaten
	 */
	public ConnectionCheckResult(HttpConnectionState _state, int _responseCode, List<Certificate> _serverCertificates) {
		this(_state,null,_responseCode);
		// The given list is stored as is, not copied.
		this.serverCertificates = _serverCertificates;
		if(serverCertificates == null) {
			serverCertificates = Collections.emptyList();
		}
	}

	/**
	 * Liefert einen ggf. aufgetretenen Fehler
	 * 
	 * @return Fehler oder null
	 */
	public Exception getCause() {
		return cause;
	}

	/**
	 * Liefert den Zustand der geprüften Verbindung
	 * 
	 * @return State
	 */
	public HttpConnectionState getState() {
		return state;
	}

	/**
	 * Liefert den Zustand der geprüften Verbindung
	 */
	@Override
	public String toString() {
		if(cause == null) {
			return state.toString();
		}
		// Yields "state(cause)", using the localized text of the state.
		return state.toString() + "(" + cause.toString() + ")";
	}

	/**
	 * Liefert den HTTP Response Code (falls vorhanden/verfügbar), andernfalls {@link #UNKNWON_RESPONSE_CODE}
	 * @return response code oder {@link #UNKNWON_RESPONSE_CODE}
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * @return Liste von Zertifikaten des Servers
	 */
	public List<Certificate> getServerCertificates() {
		return serverCertificates;
	}
}
