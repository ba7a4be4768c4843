/*
 * Fixed set of connection states, each a constant built once from a key that picks its localized
 * text from a resource bundle and registers it in a name map. Declaration order matters: the map
 * and bundle come before the constants, so both exist when the constants' constructors run.
 * readResolve uses the map so that deserialized states come back as these same constants, which
 * keeps identity comparison working.
 */
package de.dalrefen.commons.net.http;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Bezeichnet den aktuellen Zustand der Verbindung zu einem Host
 */
public final class HttpConnectionState implements Serializable {
		
	private static final long serialVersionUID = 1L;

	/**
	 * Filled only by the constructor, one entry per constant, keyed by the state key; readResolve
	 * looks states up here.
	 */
	private static Map<String,HttpConnectionState> stateMap = new HashMap<String, HttpConnectionState>();
	
	private static ResourceBundle rcBundle = ResourceBundle.getBundle("de/dalrefen/commons/net/http/httpconnectionstate");
	
	/**
	 * Der Host war online und erreichbar
	 */
	public final static HttpConnectionState ONLINE = new HttpConnectionState("online");
	
	/**
	 * Der Host war nicht zu erreichen
	 */
	public final static HttpConnectionState OFFLINE = new HttpConnectionState("offline");

	public final static HttpConnectionState UNKNOWN_HOST = new HttpConnectionState("unknown_host");
	
	public final static HttpConnectionState INVALID_PROXY = new HttpConnectionState("invalid_proxy");
	
	public final static HttpConnectionState UNREACHABLE = new HttpConnectionState("unreachable");
	
	public final static HttpConnectionState PROXY_ERROR = new HttpConnectionState("proxy_error");
	
	public final static HttpConnectionState SSL_FAILED = new HttpConnectionState("ssl_failed");
	
	public final static HttpConnectionState USE_PROXY = new HttpConnectionState("need_proxy");
	
	public final static HttpConnectionState USE_PROXY_AUTH_BASIC = new HttpConnectionState("need_proxy_auth_basic");

	public final static HttpConnectionState USE_PROXY_AUTH_NTLM = new HttpConnectionState("need_proxy_auth_ntlm");

	public final static HttpConnectionState USE_PROXY_AUTH_DIGEST = new HttpConnectionState("need_proxy_auth_digest");

	public final static HttpConnectionState USE_PROXY_AUTH_UNKNOWN = new HttpConnectionState("need_proxy_auth_unknown");
		
	public final static HttpConnectionState PROXY_AUTH_ABORTED = new HttpConnectionState("proxy_auth_aborted");
	
	public final static HttpConnectionState HOST_AUTH_REQUIRED = new HttpConnectionState("host_auth_required");

	private final String message;
	
	private final String stateRep;
	
	private HttpConnectionState(String _stateRep) {
		// getString throws MissingResourceException if the key is absent, so each new constant
		// needs an entry in the bundle.
		message = rcBundle.getString(_stateRep);
		stateRep = _stateRep;
		stateMap.put(stateRep, this);
	}
		
	/**
	 * lokalisierte Meldung
	 * 
	 * @return Lokalisierter Text
	 */
	@Override
	public String toString() {
		return message;
	}
	
	/**
	 * Only replaces the bundle; message is final and read at construction, so constants built
	 * earlier keep their old text.
	 */
	static void reload(Locale locale) {
		rcBundle = ResourceBundle.getBundle("de/dalrefen/commons/net/http/httpconnectionstate",locale);
	}
	
	/**
	 * Only stateRep counts: a key not in the map, e.g. from a stream holding an unknown state,
	 * raises InvalidObjectException.
	 */
	protected Object readResolve() throws ObjectStreamException {
		if(HttpConnectionState.stateMap.containsKey(stateRep)) {
			return stateMap.get(stateRep);
		}
		throw new InvalidObjectException("No ConnectionState rep "+stateRep);
	}

	
}
