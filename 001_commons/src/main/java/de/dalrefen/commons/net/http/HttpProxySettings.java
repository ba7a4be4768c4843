package de.dalrefen.commons.net.http;

import de.dalrefen.commons.net.http.auth.Credentials;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Einstellungen eines HTTP-Proxys samt Authentifizierungszustand. Zwei Einstellungen mit gleichem
 * Host und Port sind gleich (equals und hashCode von Proxy).
 */
public class HttpProxySettings extends Proxy {

	private AuthenticationScheme authScheme = AuthenticationScheme.UNKNOWN_OR_NOT_APPLICABLE;

	private boolean authenticationNeeded = false;

	private Credentials credentials = null;

	/**
	 * Erzeugt die Einstellungen; der Host wird dabei nicht aufgelöst
	 * @param _proxyHost Name des Proxys
	 * @param _proxyPort Port des Proxys
	 */
	public HttpProxySettings(String _proxyHost, int _proxyPort) {
		// No DNS lookup happens here. createUnresolved throws IllegalArgumentException for a null
		// host or a port outside 0 to 65535.
		super(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(_proxyHost, _proxyPort));
	}

	public String getProxyHost() {
		// Returns the name as given, without a lookup.
		return ((InetSocketAddress) address()).getHostString();
	}

	public int getProxyPort() {
		return ((InetSocketAddress) address()).getPort();
	}

	/**
	 * @return Proxy zum Öffnen einer Verbindung
	 */
	public Proxy asProxy() {
		// A plain Proxy with the same type and address for opening connections; the authentication
		// state stays here.
		return new Proxy(type(), address());
	}

	public AuthenticationScheme getAuthScheme() {
		return authScheme;
	}

	/**
	 * @param _authScheme Verfahren; null gilt als UNKNOWN_OR_NOT_APPLICABLE
	 */
	public void setAuthScheme(AuthenticationScheme _authScheme) {
		this.authScheme = _authScheme != null ? _authScheme : AuthenticationScheme.UNKNOWN_OR_NOT_APPLICABLE;
	}

	public void setAuthenticationNeeded(boolean _authenticationNeeded) {
		this.authenticationNeeded = _authenticationNeeded;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	/**
	 * Hinterlegt Zugangsdaten, die bei der nächsten Anfrage des Proxys einmal versucht werden
	 */
	public void setCredentials(Credentials _credentials) {
		this.credentials = _credentials;
	}

	public boolean isCredentialsSet() {
		return credentials != null;
	}

	public void invalidateCredentials() {
		credentials = null;
	}

	@Override
	public String toString() {
		// The scheme is shown only when authenticationNeeded is set; this class reads that flag
		// nowhere else.
		return "HTTP proxy " + getProxyHost() + ":" + getProxyPort() + (authenticationNeeded ? " (" + authScheme + " authentication)" : "");
	}

}
