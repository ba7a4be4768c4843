package de.dalrefen.commons.net.http.conf;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Interface, that returns certificates used in the transport configuration. The main purpose of the
 * interface is to allow multiple applications to share certain keystores.
 * 
 */
public interface SSLCertificateProvider
{
  /**
   * Listeners hear of changes to either store through certificatesChanged.
   */
  public void addListener(SSLCertificateProviderListener listener);

  public void removeListener(SSLCertificateProviderListener listener);

  public KeyStore getSslTrustStore();

  public KeyStore getSslClientStore();

  public char[] getSslClientStorePass();

  public char[] getSslTrustStorePass();

  /**
   * Password for one client key; an implementation may use the same password for all keys.
   */
  public char[] getSslClientKeyPass(String keyAlias);

  public void addSSLServerCertificate(X509Certificate cert) throws GeneralSecurityException;

  public void addSSLServerCertificates(KeyStore trustStore) throws GeneralSecurityException;

  /**
   * Copies key and certificate entries from the given store; keyPass unlocks the keys in that
   * source store.
   */
  public void addSSLClientKeys(KeyStore trustStore, char[] keyPass) throws GeneralSecurityException;
}
