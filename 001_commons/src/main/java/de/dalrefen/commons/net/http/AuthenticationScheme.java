package de.dalrefen.commons.net.http;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Beschreibt das Authentifizierungsverfahren
 */
public class AuthenticationScheme implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * NTLM-Authentifizierung (i. d. R. von Microsoft)
	 */
	public final static AuthenticationScheme NTLM = new AuthenticationScheme("NTLM");
	
	/**
	 * Digest-Authentifizierung
	 */
	public final static AuthenticationScheme DIGEST = new AuthenticationScheme("Digest");
	
	/**
	 * Basic-Authentifizierung
	 */
	public final static AuthenticationScheme BASIC = new AuthenticationScheme("Basic");

	/**
	 * Nicht zutreffend oder Unbekannt
	 */
	public final static AuthenticationScheme UNKNOWN_OR_NOT_APPLICABLE = new AuthenticationScheme("Unknown");

	/**
	 * Name des Schemas
	 */
	private String name;
	
	/**
	 * Ordnet den Namen zu
	 * @param scheme Name des Schemas
	 */
	private AuthenticationScheme(String scheme) {
		// Private, so only the four constants exist. That makes identity comparison between
		// schemes valid.
		this.name = scheme;		
	}
	
	/**
	 * Liefert den Namen des Schemas
	 */
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Liefert das Schema zum Namen
	 * 
	 * @param name
	 *            Name
	 * @return entsprechendes AuthenticationScheme (oder UNKNOWN_OR_NOT_APPLICABLE)
	 */
	public static AuthenticationScheme byName(String name) {
		// Null and unrecognized names give UNKNOWN_OR_NOT_APPLICABLE. Matching ignores case, so
		// "basic" yields BASIC. "Unknown" needs no check of its own, because the final return
		// covers it.
		if(name == null) {
			return UNKNOWN_OR_NOT_APPLICABLE;
		}
		if(name.equalsIgnoreCase(AuthenticationScheme.NTLM.getName())) {
			return AuthenticationScheme.NTLM;
		}
		if(name.equalsIgnoreCase(AuthenticationScheme.BASIC.getName())) {
			return AuthenticationScheme.BASIC;
		}
		if(name.equalsIgnoreCase(AuthenticationScheme.DIGEST.getName())) {
			return AuthenticationScheme.DIGEST;
		}
		return UNKNOWN_OR_NOT_APPLICABLE;
	}
	
	public String getName() {
		return name;
	}
	

	/**
	 * Returns the static Object coresponding to the AuthenticationScheme name
	 * @return The corresponding static AuthenticationScheme object
	 * @throws ObjectStreamException
	 */
	private Object readResolve() throws ObjectStreamException { 
		// Swaps a deserialized copy for the constant of the same name, so == keeps working. An
		// unrecognized name becomes UNKNOWN_OR_NOT_APPLICABLE instead of failing.
		return AuthenticationScheme.byName(getName());
	}

}
