/*
 * Extends the standard HostnameVerifier with overloads that check a host name against an SSL
 * session, raw common and alternative names, a certificate, or a socket; only the session form
 * returns a result, the others declare exceptions instead.
 */
package de.dalrefen.commons.net.http.conf;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Extended host name verifier.
 *
 */
public interface HostNameVerifier extends HostnameVerifier {
   public boolean verify (final String host,
                          final SSLSession session);

   public void verify (final String host,
                       final String[] cns,
                       final String[] subjectAlts) throws SSLException;

   public void verify (final String host,
                       final X509Certificate cert) throws SSLException;

   public void verify (final String host,
                       final SSLSocket ssl) throws IOException;
}
