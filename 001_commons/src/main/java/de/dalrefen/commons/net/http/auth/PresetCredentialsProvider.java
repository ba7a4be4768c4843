/*
 * Answers credential requests from two maps filled ahead of time: proxy credentials keyed by the
 * proxy settings object, and host credentials keyed by a "host:port" string. The attempt counters
 * and the scheme are ignored, so every try gets the same entry, and an unknown key yields null.
 */
package de.dalrefen.commons.net.http.auth;

import de.dalrefen.commons.net.http.AuthenticationScheme;
import de.dalrefen.commons.net.http.HttpProxySettings;

import java.util.HashMap;
import java.util.Map;

/**
 * This Credentials Provider returns preset credentials
 * for proxy or remote host.
 *
 */
public class PresetCredentialsProvider implements CredentialsProvider
{
  public static final String CLASS_ID = "@(#) $Id $";

  protected Map<HttpProxySettings, Credentials> proxyCredentials =
    new HashMap<HttpProxySettings, Credentials>();

  protected Map<String, Credentials> hostCredentials =
    new HashMap<String, Credentials>();

  public PresetCredentialsProvider()
  {
  }

  public PresetCredentialsProvider(HttpProxySettings proxySettings, String user, String pass)
  {
    proxyCredentials.put(proxySettings, new Credentials(user, pass));
  }


  public Credentials getProxyCredentials(HttpProxySettings proxySettings,
      int currentTry, int maxTries)
  {
    // Matching depends on how HttpProxySettings defines equality, since it is the map key.
    return proxyCredentials.get(proxySettings);
  }

  public void addProxyCredentials(HttpProxySettings proxySettings, String user, String pass)
  {
    proxyCredentials.put(proxySettings, new Credentials(user, pass));
  }

  public void addHostCredentials(String host, int port, String user, String pass)
  {
    // Host 'example.org' and port 443 give the key 'example.org:443'; getHostCredentials must
    // build its key the same way.
    String hp = host + ":" + port;
    hostCredentials.put(hp, new Credentials(user, pass));
  }

  public Credentials getHostCredentials(String host, int port,
      AuthenticationScheme scheme, int currentTry, int maxTries)
  {
    String hp = host + ":" + port;
    return hostCredentials.get(hp);
  }

}
