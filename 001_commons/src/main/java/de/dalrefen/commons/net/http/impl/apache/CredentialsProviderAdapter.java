package de.dalrefen.commons.net.http.impl.apache;

import de.dalrefen.commons.net.http.auth.Credentials;
import de.dalrefen.commons.net.http.impl.sun.CredentialsProviderAuthenticatorAdapter;

import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;

import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsProvider;

/**
 * Answers the credential requests of commons-httpclient through a
 * CredentialsProviderAuthenticatorAdapter, so that both transports follow the same rules for
 * stored proxy credentials and retries. The adapter is asked directly, not installed as the
 * default Authenticator.
 */
class CredentialsProviderAdapter implements CredentialsProvider {

	private final CredentialsProviderAuthenticatorAdapter authenticator;

	CredentialsProviderAdapter(CredentialsProviderAuthenticatorAdapter _authenticator) {
		this.authenticator = _authenticator;
	}

	/**
	 * @return null, which ends the retries, if no credentials are given
	 */
	public org.apache.commons.httpclient.Credentials getCredentials(AuthScheme scheme, String host, int port,
			boolean proxy) {
		// The adapter is passed explicitly and asked directly, whatever the default Authenticator
		// is. The protocol is given as "http" even for HTTPS, and no address is passed.
		PasswordAuthentication auth = Authenticator.requestPasswordAuthentication(authenticator, host, null, port,
				"http", scheme.getRealm(), scheme.getSchemeName(), null,
				proxy ? RequestorType.PROXY : RequestorType.SERVER);
		if (auth == null) {
			return null;
		}
		// The adapter gives domain credentials as domain\\user; NTLM takes the domain apart.
		if ("ntlm".equalsIgnoreCase(scheme.getSchemeName())) {
			Credentials creds = new Credentials(auth.getUserName(), auth.getPassword());
			// The workstation is left empty.
			return new NTCredentials(creds.getUname(), creds.getPassword(), "", creds.getDomain());
		}
		// The password is copied into a String because UsernamePasswordCredentials takes one.
		return new UsernamePasswordCredentials(auth.getUserName(), new String(auth.getPassword()));
	}
}
