package de.dalrefen.commons.net.http.conf;

import de.dalrefen.commons.net.http.conf.proxy.DefaultSelectorProxyProvider;
import de.dalrefen.commons.net.http.conf.proxy.ProxyProviderFactory;
import de.dalrefen.commons.net.http.gui.DialogCredentialsProvider;

import java.awt.GraphicsEnvironment;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default client configuration. This class will detect if it is running in a
 * Java Web Start context and will set a TransportConfiguration accordingly. You need to call
 * setCredentialsProvider to set a credentials provider suitable for your application. Default is
 * DialogCredentialsProvider, unless running headless.
 * 
 */
public class DefaultClientTransportConfiguration extends TransportConfiguration
{
  private static final Log LOG = LogFactory.getLog(DefaultClientTransportConfiguration.class);

  public DefaultClientTransportConfiguration()
  {
    LOG.debug("Using default client transport configuration");

    // An empty or absent javawebstart.version property means the application was not launched by
    // Java Web Start.
    if (System.getProperty("javawebstart.version", "").equals(""))
    {
      LOG.debug("Not running inside Java Web Start. Try to guess the proxy from system properties");
      setProxyProvider(ProxyProviderFactory.getInstance().createProviderFromSytemProperties(this));
    }
    else
    {
      LOG.debug("We're running inside Java Web Start. "
          + "Will use the system default Proxy selector." + " Proxy settings will read-only");
      setProxyProvider(new DefaultSelectorProxyProvider());
    }

    // Dialogs cannot be shown without a display, so headless setups must supply their own
    // provider.
    if (GraphicsEnvironment.isHeadless())
    {
      LOG.debug("Running in headless environment. No default credentials provider set!");
    }
    else
    {
      credentialsProvider = new DialogCredentialsProvider();
    }

  }
}
