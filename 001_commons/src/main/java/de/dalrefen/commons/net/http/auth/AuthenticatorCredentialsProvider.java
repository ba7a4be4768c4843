package de.dalrefen.commons.net.http.auth;

import de.dalrefen.commons.net.http.AuthenticationScheme;
import de.dalrefen.commons.net.http.HttpProxySettings;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ResourceBundle;

/**
 * This credentials provider uses the default authenticator to obtain credentials
 * to authenticate at the HTTP proxy and allowed remote hosts. This implementation
 * should be either overridden or the Authenticator overridden to use a graphical
 * user interface.
 *
 */
public class AuthenticatorCredentialsProvider implements CredentialsProvider
{
  /**
   * The bundle is looked up by this class's fully qualified name, so a properties file of that
   * name must be on the classpath or class initialization fails.
   */
  private static ResourceBundle rc =
    ResourceBundle.getBundle(AuthenticatorCredentialsProvider.class.getName());

  public Credentials getProxyCredentials(HttpProxySettings proxySettings, int currentTry, int maxTries)
  {
    // Passing a null address lets the Authenticator match on host name only; the scheme string is
    // shown as the prompt's scheme, and the request is marked as coming from a proxy.
    PasswordAuthentication auth =
      Authenticator.requestPasswordAuthentication(proxySettings.getProxyHost(), null,
          proxySettings.getProxyPort(), "HTTP(S)", rc.getString("prompt"), proxySettings.getAuthScheme().toString(),
          null, Authenticator.RequestorType.PROXY);
    Credentials res = null;
    // A null authentication (no Authenticator installed, or the user cancelled) yields null rather
    // than empty credentials.
    if(auth !=  null)
    {
      res = new Credentials(auth.getUserName(), new String(auth.getPassword()));
    }
    return res;
  }

  /**
   * The try counters are ignored, so every retry prompts again.
   */
  public Credentials getHostCredentials(String host, int port,
      AuthenticationScheme scheme, int currentTry, int maxTries)
  {
    PasswordAuthentication auth =
      Authenticator.requestPasswordAuthentication(host, null, port, "HTTP(S)",
          rc.getString("prompt"), scheme.toString());
    Credentials res = null;
    if(auth !=  null)
    {
      res = new Credentials(auth.getUserName(), new String(auth.getPassword()));
    }
    return res;
  }
}
