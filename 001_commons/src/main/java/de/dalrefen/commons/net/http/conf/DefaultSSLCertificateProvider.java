/*
 * Fills the trust store by starting from the base class's empty in-memory stores and then merging
 * certificate entries from the JVM's cacerts file and, if the javax.net.ssl.trustStore system
 * property is set, from that file. Each source is loaded as a JKS store and passed to
 * addSSLServerCertificates, which writes the certificate entries and notifies listeners. A
 * missing, unreadable or unloadable file is logged and skipped, so construction can still succeed
 * with only the sources that could be read.
 */
package de.dalrefen.commons.net.http.conf;

import de.dalrefen.commons.net.http.TransportHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides a certificate store that is initialized from the JVM default truststore
 * and from the truststore named by the system property javax.net.ssl.trustStore.
 * 
 */
public class DefaultSSLCertificateProvider extends BaseSSLCertificateProvider
{
  static final Log LOG = LogFactory.getLog(DefaultSSLCertificateProvider.class);

  public DefaultSSLCertificateProvider() throws GeneralSecurityException, IOException
  {
    // The base constructor creates and loads both empty stores; the merges below need
    // sslTrustStore to exist first.
    super();
    addJVMDefaultCertificates();
    addTrustStorePropCertificates();
  }


  private void addJVMDefaultCertificates() throws GeneralSecurityException, IOException
  {
    // The path is java.home/lib/security/cacerts, joined with the platform separator.
    StringBuilder pb = new StringBuilder(System.getProperty("java.home"));
    pb.append(File.separator).append("lib").append(File.separator).append("security")
        .append(File.separator).append("cacerts");
    File defaultTrustStoreFile = new File(pb.toString());
    if (!defaultTrustStoreFile.exists())
    {
      LOG.error("No default trust store " + defaultTrustStoreFile.getAbsolutePath() + " exists");
      return;
    }
    if (!defaultTrustStoreFile.canRead())
    {
      LOG.error("Cannot read default trust store " + defaultTrustStoreFile.getAbsolutePath());
      return;
    }
    LOG.debug("Adding trusted issuer certificates from " + defaultTrustStoreFile.getAbsolutePath());
    KeyStore defaultTrustStore = KeyStore.getInstance("JKS");
    InputStream istr = null;
    try
    {
      istr = new FileInputStream(defaultTrustStoreFile);
      // If the password does not match, load throws IOException, which the catch below logs before
      // skipping this source.
      defaultTrustStore.load(istr, "changeit".toCharArray());
    }
    catch (IOException ex)
    {
      LOG.warn("could not open default trust store", ex);
      return;
    }
    catch (NoSuchAlgorithmException ex)
    {
      LOG.warn("could not open default trust store", ex);
      return;
    }
    catch (CertificateException ex)
    {
      LOG.warn("could not open default trust store", ex);
      return;
    }
    finally
    {
      // Runs on every path, also after the returns in the catch blocks.
      TransportHelper.close(istr);
    }
    // Reached only after a successful load; a GeneralSecurityException from the merge or from
    // getInstance propagates to the constructor.
    addSSLServerCertificates(defaultTrustStore);
  }

  private void addTrustStorePropCertificates() throws IOException
  {
    // Without the property this step does nothing; its password comes from
    // javax.net.ssl.trustStorePassword, with the same fallback as cacerts.
    if (!System.getProperties().containsKey("javax.net.ssl.trustStore")) return;
    File trustStoreFile = new File(System.getProperty("javax.net.ssl.trustStore"));
    if (!trustStoreFile.exists())
    {
      LOG.warn("The trust store " + trustStoreFile.getAbsolutePath()
          + " does not exist. Check the property  javax.net.ssl.trustStorePassword");
      return;
    }
    if (!trustStoreFile.canRead())
    {
      LOG.error("Cannot read trust store " + trustStoreFile.getAbsolutePath());
      return;
    }
    // Opened before the try, so a FileNotFoundException here leaves the constructor as an
    // IOException instead of being logged.
    FileInputStream storeistr = new FileInputStream(trustStoreFile);
    LOG.debug("Loading keystore from " + storeistr);
    try
    {

      KeyStore trustStore = KeyStore.getInstance("JKS");
      trustStore.load(storeistr, System.getProperty("javax.net.ssl.trustStorePassword", "changeit")
          .toCharArray());
      LOG.debug("Adding " + trustStore.size() + " certificates in " + trustStoreFile.getAbsolutePath()
          + " to the list of trusted SSL server certificates.");
      addSSLServerCertificates(trustStore);
    }
    catch (IOException ex)
    {
      LOG.warn(
          "Could not add the SSL certificates defined in javax.net.ssl.trustStore = "
              + System.getProperty("javax.net.ssl.trustStore"), ex);
    }
    catch (NoSuchAlgorithmException ex)
    {
      LOG.warn(
          "Could not add the SSL certificates defined in javax.net.ssl.trustStore = "
              + System.getProperty("javax.net.ssl.trustStore"), ex);
    }
    catch (CertificateException ex)
    {
      LOG.warn(
          "Could not add the SSL certificates defined in javax.net.ssl.trustStore = "
              + System.getProperty("javax.net.ssl.trustStore"), ex);
    }
    catch (Exception e)
    {
      // Catches what the narrower clauses miss, such as a KeyStoreException from getInstance or
      // from the merge, so any such failure is only logged.
      LOG.warn("Could not add the SSL certificates defined in javax.net.ssl.trustStorePassword ("
          + trustStoreFile.getAbsolutePath() + "): ", e);
    }
    finally
    {
      TransportHelper.close(storeistr);
    }
  }
}
