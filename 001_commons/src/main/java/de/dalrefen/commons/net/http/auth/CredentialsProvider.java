/*
 * Declares two credential lookups, one for a proxy and one for a remote host, each given the
 * current attempt number and the attempt limit.
 */
package de.dalrefen.commons.net.http.auth;

import de.dalrefen.commons.net.http.AuthenticationScheme;
import de.dalrefen.commons.net.http.HttpProxySettings;

/**
 * General interface for providing credentials.
 * 
 */
public interface CredentialsProvider
{
  public Credentials getProxyCredentials(HttpProxySettings proxySettings, int currentTry, int maxTries);

  public Credentials getHostCredentials(String host, int port,
      AuthenticationScheme scheme, int currentTry, int maxTries);
}
