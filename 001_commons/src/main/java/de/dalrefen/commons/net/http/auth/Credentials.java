package de.dalrefen.commons.net.http.auth;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Container for a username and password.
 * This class tries to identify an NTLM user name that is of the
 * form Domain\UserName. If it finds such a string, it will split it into
 * a domain and the user name part.
 * 
 */
public class Credentials implements Serializable
{
  private static final Log LOG = LogFactory.getLog(Credentials.class);

  private static final long serialVersionUID = 1L;

  /**
   * Shared sentinel for "no credentials"; readResolve maps deserialized empty instances back to
   * it, so identity comparison with NONE stays valid.
   */
  public static final Credentials NONE = new Credentials();
  /** username */
  private String uname;
  /** password */
  private String password;
  /** For ntlm auth: User domain e.g. EXAMPLEDOMAIN of EXAMPLEDOMAIN\mylogin */ 
  private String domain = "";

  /**
   * Create new instance.
   * If the username contains a backslash (\) signifying
   * an NTLM domain name, the username string is split into
   * user name and domain name.
   *
   * @param _uname
   * @param _password
   */
  public Credentials(String _uname, String _password)
  {
    uname = _uname;
    password = _password;

    // A null user name throws NullPointerException here.
    if (uname.indexOf("\\") != -1)
    {
      LOG.debug("NTLM domain credentials: '" + uname + "'");
      // This looks like a MS NT domain login
      // so we try to split it
      String[] domainlogon = uname.split("\\\\");
      // Exactly one backslash is accepted: "A\B\C" and "A\" both throw, since split drops trailing
      // empty strings and leaves one element for "A\".
      if (domainlogon.length != 2)
        throw new IllegalArgumentException("Wrong username format: " + uname);
      domain = domainlogon[0];
      LOG.debug("NTLM domain: " + domain);
      uname = domainlogon[1];
    }
  }

  /**
   * Create new instance by creating a password string from the
   * password char array. NOTE: THIS CONSTRUCTION SHOULD BE AVOIDED
   * AS THE PASSWORD CAN BE FOUND IN MEMORY DUMPS.
   *
   * @param _uname
   * @param _password
   */
  public Credentials(String _uname, char[] _password)
  {
    this(_uname, new String(_password));
  }

  /**
   * Create new instance.
   *
   * @param uname
   * @param password
   * @param _domain
   */
  public Credentials(String uname, String password, String _domain)
  {
    // Unlike the two-argument constructor, this one never splits a backslash out of the user name.
    this.uname = uname;
    this.password = password;
    this.domain = _domain;
    if (domain == null) domain = ""; 
  }

  /**
   * Both fields stay null; only NONE is built this way.
   */
  private Credentials()
  {
    this.uname = null;
    this.password = null;
  }

  public String getPassword()
  {
    return password;
  }

  public String getUname()
  {
    return uname;
  }
  
  public String toString()
  {
    return uname != null ? "[" + uname + "/*****]" : " [No Credentials]";
  }

  /**
   * Readresolve to get NONE after deserialization
   *
   * @return
   * @throws ObjectStreamException
   */
  private Object readResolve() throws ObjectStreamException
  {
    // Only an instance with both fields null is replaced, so a null password with a user name
    // survives as a distinct object.
    if(password == null && uname == null)
      return NONE;
    return this;
  }

  /**
   * Returns the domain if the username is an NTLM domain name,
   * otherwise an empty string.
   *
   * @return domain name or empty string
   */
  public String getDomain()
  {
    return domain;
  }

  /**
   * Returns true if a non-empty domain is set.
   *
   * @return
   */
  public boolean isDomainSet()
  {
    return domain != null && !domain.equals("");
  }

}
