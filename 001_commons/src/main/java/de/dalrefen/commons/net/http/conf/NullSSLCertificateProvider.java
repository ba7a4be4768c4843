package de.dalrefen.commons.net.http.conf;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * SSL certificate provider that provides no certificate stores and ignores all additions.
 * 
 */
public class NullSSLCertificateProvider implements SSLCertificateProvider
{

  /**
   * No certificates ever change here, so listeners are never notified.
   */
  public void addListener(SSLCertificateProviderListener listener)
  {
    // intentionally left empty
  }

  public void addSSLClientKeys(KeyStore trustStore, char[] keyPass) throws GeneralSecurityException
  {
    // intentionally left empty
  }

  public void addSSLServerCertificate(X509Certificate cert) throws GeneralSecurityException
  {
    // intentionally left empty
  }

  public void addSSLServerCertificates(KeyStore trustStore) throws GeneralSecurityException
  {
    // intentionally left empty
  }

  public char[] getSslClientKeyPass(String keyAlias)
  {
    // Every getter returns null; callers must handle a provider without stores.
    return null;
  }

  public KeyStore getSslClientStore()
  {
    return null;
  }

  public char[] getSslClientStorePass()
  {
    return null;
  }

  public KeyStore getSslTrustStore()
  {
    return null;
  }

  public char[] getSslTrustStorePass()
  {
    return null;
  }

  public void removeListener(SSLCertificateProviderListener listener)
  {
    // intentionally left empty
  }

}
