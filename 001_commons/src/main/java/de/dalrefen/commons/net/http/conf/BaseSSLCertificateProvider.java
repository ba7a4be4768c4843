package de.dalrefen.commons.net.http.conf;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the SSL server trust store and the SSL client key store.
 * 
 */
public class BaseSSLCertificateProvider implements SSLCertificateProvider
{
  private static final Log LOG = LogFactory.getLog(BaseSSLCertificateProvider.class);

  /**
   * Used for both in-memory stores, which never leave this process unless a caller saves them.
   */
  protected static final char[] DEFAULT_SSL_KEYSTORE_PASS = "123456".toCharArray();

  /**
   * Contains the trusted SSL server certificates.
   */
  protected KeyStore sslTrustStore = null;

  /**
   * Password of the SSL trust store.
   */
  protected char[] sslTrustStorePass = DEFAULT_SSL_KEYSTORE_PASS;

  /**
   * Contains the SSL client keys and certificates.
   */
  protected KeyStore sslClientStore = null;

  /**
   * Synchronized list because listeners may be added from other threads; iteration in
   * fireCertificatesChanged locks it explicitly.
   */
  protected List<SSLCertificateProviderListener> listeners =
      Collections.synchronizedList(new LinkedList<SSLCertificateProviderListener>());

  /**
   * Password of the SSL client key store.
   */
  protected char[] sslClientStorePass = DEFAULT_SSL_KEYSTORE_PASS;

  /**
   * Create new instance.
   * 
   * @throws GeneralSecurityException
   * @throws IOException
   */
  public BaseSSLCertificateProvider() throws GeneralSecurityException, IOException
  {
    initKeyStores();
  }

  protected void initKeyStores() throws GeneralSecurityException, IOException
  {
    sslTrustStore = KeyStore.getInstance("JKS");
    sslClientStore = KeyStore.getInstance("JKS");

    // Loading with a null stream creates an empty store; a store must be loaded before any entry
    // can be set.
    sslTrustStore.load(null, sslTrustStorePass);
    sslClientStore.load(null, sslClientStorePass);
  }


  /**
   * Add a SSL certificate to the SSL trust keystore, using the subject DN of the
   * certificate as alias.
   * 
   * @param cert
   */
  public void addSSLServerCertificate(X509Certificate cert) throws GeneralSecurityException
  {
    if (cert == null) throw new NullPointerException("Certificate may not be null");
    // The subject DN is the alias, so two different certificates with the same subject replace
    // each other.
    String alias = cert.getSubjectDN().getName();
    LOG.debug("Try adding SSL Server certificate: " + alias);
    LOG.debug("Try adding trusted SSL server certifcate for " + alias);
    // An identical certificate already stored under this alias is skipped and fires no event.
    if (cert.equals(sslTrustStore.getCertificate(alias)))
    {
      LOG.debug("SSL Server certificate and trusted SSL server certificate for " + alias + " already exist!");
    }
    else
    {
      sslTrustStore.setCertificateEntry(alias, cert);
      LOG.debug("Added SSL Server certificate and trusted SSL server certificate for " + alias);
      fireCertificatesChanged();
    }
  }

  /**
   * Add certificates from a truststore to the the SSL trust keystore.
   * 
   * @param trustStore
   */
  public synchronized void addSSLServerCertificates(KeyStore trustStore)
      throws GeneralSecurityException
  {
    boolean newCerts = false;
    Enumeration<String> aliases = trustStore.aliases();
    while (aliases.hasMoreElements())
    {
      String alias = aliases.nextElement();
      if (trustStore.isCertificateEntry(alias))
      {
        Certificate cert = trustStore.getCertificate(alias);
        // Once something has been written, already known certificates are skipped and the scan goes
        // on; before that, a known certificate is rewritten and marks the batch as new.
        if (cert.equals(sslTrustStore.getCertificate(alias)))
        {
          LOG.debug("Certificate for " + alias + " already exist!");
          if (newCerts)
          {
            // skip a known certificate once certificates have been added
            continue;
          }
        }
        LOG.debug("Adding Certificate with alias " + alias);
        sslTrustStore.setCertificateEntry(alias, cert);
        newCerts = true;
      }
      else
      {
        LOG.debug("No certificate entry: " + alias);
      }
    }
    // The listener event fires only when at least one entry was written.
    if (newCerts)
    {
      // only fire if certificates have been updated
      fireCertificatesChanged();
    }
  }

  public KeyStore getSslTrustStore()
  {
    return sslTrustStore;
  }

  public KeyStore getSslClientStore()
  {
    return sslClientStore;
  }

  public char[] getSslClientStorePass()
  {
    return sslClientStorePass;
  }

  public char[] getSslTrustStorePass()
  {
    return sslTrustStorePass;
  }

  /**
   * The alias is ignored; every client key is stored with the store password, see
   * addSSLClientKeys.
   */
  public char[] getSslClientKeyPass(String keyAlias)
  {
    return sslClientStorePass;
  }

  /**
   * Add client keys from JKS truststore.
   * 
   * @param trustStore JKS truststore file
   * @param keyPass password of the keys in the truststore.
   */
  public void addSSLClientKeys(KeyStore trustStore, char[] keyPass) throws GeneralSecurityException
  {
    if (trustStore == null)
    {
      throw new NullPointerException("Truststore");
    }
    Enumeration<String> aliases = trustStore.aliases();
    while (aliases.hasMoreElements())
    {
      String alias = aliases.nextElement();
      if (trustStore.isKeyEntry(alias))
      {
        LOG.debug("Adding new Key for alias " + alias);
        try
        {
          // Keys are re-protected with this store's password, so getSslClientKeyPass can return it
          // for any alias.
          sslClientStore.setKeyEntry(alias, trustStore.getKey(alias, keyPass), sslClientStorePass,
              trustStore.getCertificateChain(alias));
        }
        catch (GeneralSecurityException e)
        {
          // A key that cannot be read with keyPass is logged and skipped; the other entries are
          // still copied.
          LOG.error("Cannot add SSL client key with alias " + alias, e);
        }
      }
      else if (trustStore.isCertificateEntry(alias))
      {
        LOG.debug("Adding new Certificate for alias " + alias);
        sslClientStore.setCertificateEntry(alias, trustStore.getCertificate(alias));
      }
    }
    // Fires even when nothing was copied.
    fireCertificatesChanged();
  }

  protected void fireCertificatesChanged()
  {
    // Listeners run while the list is locked, so a listener that adds or removes listeners from
    // another thread would block.
    synchronized (listeners)
    {
      for (SSLCertificateProviderListener listener : listeners)
      {
        listener.certificatesChanged();
      }
    }
  }

  /**
   * Add a certificates listener.
   * 
   * @param listener
   */
  public void addListener(SSLCertificateProviderListener listener)
  {
    // Check and add are two steps; concurrent calls could register the same listener twice.
    if (listeners.contains(listener)) return;
    listeners.add(listener);
  }

  public void removeListener(SSLCertificateProviderListener listener)
  {
    listeners.remove(listener);
  }

}
