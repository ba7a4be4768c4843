/*
 * Answers the JDK's password requests as a java.net.Authenticator, drawing credentials from the
 * configured CredentialsProvider. For a proxy request, the host is resolved to proxy settings,
 * stored credentials are offered once and invalidated if asked for again, and the provider is
 * asked otherwise. Server requests go straight to the provider. One retry counter per adapter
 * limits attempts to the configured maximum. The constructor registers the adapter as a
 * configuration listener, so a change can reset that counter when the configuration allows it.
 */
package de.dalrefen.commons.net.http.impl.sun;

import de.dalrefen.commons.net.http.AuthenticationScheme;
import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.auth.Credentials;
import de.dalrefen.commons.net.http.auth.CredentialsProvider;
import de.dalrefen.commons.net.http.conf.TransportConfiguration;
import de.dalrefen.commons.net.http.conf.TransportConfigurationListener;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CredentialsProviderAuthenticatorAdapter extends Authenticator
		implements TransportConfigurationListener {
	private static final Log LOG = LogFactory.getLog(CredentialsProviderAuthenticatorAdapter.class);
	protected TransportConfiguration transportConfiguration;
	/**
	 * Incremented before each lookup. With a maximum of 2, requests at counts 0, 1 and 2 proceed,
	 * and the fourth request finds 3 and gets null.
	 */
	protected int retryCount = 0;
	/**
	 * Holds proxies whose stored credentials have already been handed out once; nothing here
	 * removes entries.
	 */
	protected Set<HttpProxySettings> triedProxies = new HashSet<HttpProxySettings>();
	
	public CredentialsProviderAuthenticatorAdapter(TransportConfiguration transportConfiguration) {
		this.transportConfiguration = transportConfiguration;
		this.transportConfiguration.addListener(this);
	}
	
	private Credentials getProxyCredentials() { 
		CredentialsProvider provider = transportConfiguration.getCredentialsProvider();
		String proxyName = getRequestingHost();
		HttpProxySettings proxySettings = transportConfiguration.getProxyProvider()
								.getProxySettingsByProxyHost(proxyName, transportConfiguration.isEnableLookups());
		// An unknown proxy yields null, so the JDK gets no credentials for it. A null host name is
		// still passed to the lookup above.
		if(proxySettings == null) {
			LOG.fatal("The requesting proxy(" + proxyName+") is unkown to the transport configuration");
			return null;
		} else if(proxyName == null) {
			LOG.warn("Requesting proxy is null. If registered, the default proxy settings will be used");
		}
		// Marks the proxy as needing authentication and records the scheme it asked for, unless
		// the scheme name is not recognised.
		proxySettings.setAuthenticationNeeded(true);
		
		/* Authscheme */
		AuthenticationScheme scheme = AuthenticationScheme.byName(getRequestingScheme());
		if(scheme != AuthenticationScheme.UNKNOWN_OR_NOT_APPLICABLE) {
			proxySettings.setAuthScheme(scheme);
		}
		/* Stored proxy credentials are tried once; if they are requested again
		 * they are considered wrong and invalidated.
		 */
		if(proxySettings.isCredentialsSet()) {
			if(!triedProxies.contains(proxySettings)) {
				triedProxies.add(proxySettings);
				return proxySettings.getCredentials();
			} else {
				LOG.debug("This credentials seem to be false");
				proxySettings.invalidateCredentials();
			}
			
		}
		// The provider gets the current count, already incremented by getPasswordAuthentication,
		// and the total attempts allowed, which is the maximum retries plus one.
		return provider.getProxyCredentials(proxySettings, retryCount, transportConfiguration.getMaxAuthRetries()+1);
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		LOG.debug("Password authentication requested for host " + getRequestingHost() + " of type " + getRequestorType());
			if(retryCount > transportConfiguration.getMaxAuthRetries()) {
				LOG.warn("RetryCount exceeded: " + retryCount);
				return null;
			}
			retryCount++;
			RequestorType rt = getRequestorType();
			Credentials creds = null;
			if(rt == RequestorType.PROXY) {
				creds = getProxyCredentials();
			} else {
				creds = getHostCredentials();
			}
			// Returning null tells the JDK that no credentials are available, so the request
			// proceeds without authentication.
			if(creds == null || creds == Credentials.NONE) {
				return null;
			}
			/* Domain credentials are passed as domain\\user */
			if(creds.isDomainSet()) {
				return new PasswordAuthentication(creds.getDomain()+"\\"+creds.getUname(), creds.getPassword().toCharArray());
			} else {
				return new PasswordAuthentication(creds.getUname(), creds.getPassword().toCharArray());
			}
	}
	private Credentials getHostCredentials() {
		CredentialsProvider provider = transportConfiguration.getCredentialsProvider();
		return provider.getHostCredentials(getRequestingHost(), getRequestingPort(),
				AuthenticationScheme.byName(getRequestingScheme()),
				retryCount, transportConfiguration.getMaxAuthRetries()+1);
	}

	/**
	 * Resets the counter only when the configuration's doResetAuthRetryCounter flag is set.
	 */
	public void resetRetryCounter() {
		if (transportConfiguration.doResetAuthRetryCounter()) {
			LOG.debug("Resetting retry counter");
			this.retryCount = 0;
		}
	}

	public void transportConfigurationChanged() {
		resetRetryCounter();
	}
}
