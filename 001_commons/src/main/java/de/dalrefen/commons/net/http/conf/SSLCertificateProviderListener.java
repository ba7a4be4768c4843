package de.dalrefen.commons.net.http.conf;

/**
 * Listener that is fired if something in the certificate provider changes.
 * 
 */
public interface SSLCertificateProviderListener
{

  /**
   * Notify the listener that something has changed in the certificate provider.
   */
  public void certificatesChanged();

}
