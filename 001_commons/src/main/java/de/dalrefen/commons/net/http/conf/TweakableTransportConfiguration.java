/*
 * Wraps another TransportConfiguration and lets settings stored in a per-user properties file take
 * precedence over it. Each getter for a tweakable value asks TweakedConfigData. That object
 * returns the wrapped configuration's value unless the override flag is on, in which case it reads
 * the stored key and falls back to the wrapped value. Each setter writes to the wrapped
 * configuration, for some only when the proxy provider is editable, and also records the value in
 * the shared TweakedConfigData. Listeners, credentials and SSL certificates pass straight through.
 * An editable proxy provider is wrapped in a TweakableProxyProvider backed by the same data, and a
 * stored factory type can replace the global transport factory.
 */
package de.dalrefen.commons.net.http.conf;

import de.dalrefen.commons.net.http.AbstractTransportFactory;
import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.RequestParameter;
import de.dalrefen.commons.net.http.auth.CredentialsProvider;
import de.dalrefen.commons.net.http.conf.proxy.EditableProxyProvider;
import de.dalrefen.commons.net.http.conf.proxy.ProxyProvider;

import java.net.URI;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TweakableTransportConfiguration extends TransportConfiguration {

	/**
	 * Selects which global transport factory evalFactoryType installs. The name is stored as a
	 * property and read back with valueOf, so stored text other than APACHE or SUN makes the
	 * constructor throw IllegalArgumentException.
	 */
	public static enum TransportFactoryType {
		APACHE,
		SUN
	}

	private static final Log LOG = LogFactory
			.getLog(TweakableTransportConfiguration.class);

	/**
	 * The wrapped configuration; every value that is not overridden, and every non-tweakable
	 * setting, comes from here.
	 */
	protected TransportConfiguration proxiedConfig;
	/**
	 * Stays APACHE unless the constructor reads a stored factory type or setFactoryType is called.
	 */
	protected TransportFactoryType factoryType = TransportFactoryType.APACHE;

	/**
	 * Non-null exactly when editableProxy is true; getProxyProvider returns it instead of the
	 * wrapped provider.
	 */
	protected TweakableProxyProvider proxyTweaker;

	/**
	 * Shared with proxyTweaker, so proxy tweaks and the other tweaked values land in the same
	 * properties and are saved together.
	 */
	protected TweakedConfigData tweakedConfigData;

	protected Properties props;

	/**
	 * Listener registration and notification are handed to the wrapped configuration, so listeners
	 * hear changes fired through either object.
	 */
	@Override
	public boolean addListener(TransportConfigurationListener l) {
		return proxiedConfig.addListener(l);
	}

	@Override
	public void fireTransportConfigurationChanged() {
		proxiedConfig.fireTransportConfigurationChanged();
	}

	@Override
	public void removeListener(TransportConfigurationListener l) {
		proxiedConfig.removeListener(l);
	}

	/**
	 * Set when the proxy provider is an EditableProxyProvider; it decides whether setEnableLookups
	 * and the bypass setters also change the wrapped configuration.
	 */
	protected boolean editableProxy = false;

	/**
	 * @return the editableProxy
	 */
	public boolean isEditableProxy() {
		return editableProxy;
	}

	protected boolean overrideProxiedConfig = false;

	/**
	 * Create a new {@link TransportConfiguration} which allows tweaking the
	 * settings globally.
	 *
	 * @param _proxiedConfig
	 *            the {@link TransportConfiguration} to proxy
	 * @param _confName
	 *            the name of the configuration
	 */
	public TweakableTransportConfiguration(
			final TransportConfiguration _proxiedConfig, final String _confName) {
		// Created first because both the proxy tweaker and the factory type lookup below read from
		// it.
		tweakedConfigData = new TweakedConfigData(_confName);

		this.proxiedConfig = _proxiedConfig;
		if (proxiedConfig.getProxyProvider() instanceof EditableProxyProvider) {
			editableProxy = true;
			this.proxyTweaker = new TweakableProxyProvider(
					(EditableProxyProvider) proxiedConfig.getProxyProvider(),
					tweakedConfigData);
		} else {
			LOG.debug("Proxy not editable. Cannot use");
		}

		// getStringValue returns the null default while overriding is off. A stored factory type
		// therefore only takes effect when the loaded file had the override flag for this name set
		// to true.
		String rawType = tweakedConfigData.getStringValue(
				TweakedConfigData.TRANSPORT_FACTORY_TYPE, null);
		if (rawType != null) {
			factoryType = TransportFactoryType.valueOf(rawType);
			evalFactoryType();
		}
	}

	/**
	 * @return the overrideProxiedConfig
	 */
	public boolean isOverrideProxiedConfig() {
		// The flag is kept in tweakedConfigData, so this object and the proxy tweaker see the same
		// value.
		return tweakedConfigData.isOverrideProxiedConfig();
	}

	/**
	 * @param overrideProxiedConfig
	 *            the overrideProxiedConfig to set
	 */
	public void setOverrideProxiedConfig(boolean overrideProxiedConfig) {
		// Changes only the in-memory value; TweakedConfigData.saveConfig must be called to keep
		// it.
		tweakedConfigData.setOverrideProxiedConfig(overrideProxiedConfig);
	}

	@Override
	public boolean doResetAuthRetryCounter() {
		return proxiedConfig.doResetAuthRetryCounter();
	}

	@Override
	public int getCheckTimeout() {
		// Example: with override on and no stored check.timeout, a wrapped value of 5000 becomes
		// "5000" and is parsed back to 5000. A stored non-numeric text raises
		// NumberFormatException.
		return tweakedConfigData.getIntValue(TweakedConfigData.CHECK_TIMEOUT,
				proxiedConfig.getCheckTimeout());
	}

	@Override
	public int getConnectionTimeout() {
		return tweakedConfigData.getIntValue(TweakedConfigData.CONNECTION_TIMEOUT,
				proxiedConfig.getConnectionTimeout());
	}

	@Override
	public CredentialsProvider getCredentialsProvider() {
		return proxiedConfig.getCredentialsProvider();
	}

	@Override
	public int getMaxAuthRetries() {
		return tweakedConfigData.getIntValue(TweakedConfigData.MAX_AUTH_RETRIES,
				proxiedConfig.getMaxAuthRetries());
	}

	@Deprecated
	@Override
	public HttpProxySettings getProxySettings(String host) {
		return proxiedConfig.getProxySettings(host);
	}

	@Override
	public HttpProxySettings getProxySettings(URI destination) {
		return proxiedConfig.getProxySettings(destination);
	}

	@Override
	public RequestParameter getRequestParameter(URI uri, long requestSize) {
		// The wrapped configuration builds the parameter, then its timeout is replaced by
		// getTimeout. A tweaked timeout thus applies to every request while all other fields come
		// from the wrapped configuration.
		RequestParameter rp = proxiedConfig.getRequestParameter(uri,
				requestSize);
		rp.setTimeout(getTimeout());
		return rp;
	}

	@Override
	public int getTimeout() {
		return tweakedConfigData.getIntValue(TweakedConfigData.TIMEOUT,
				proxiedConfig.getTimeout());
	}

	@Override
	public boolean isEnableLookups() {
		return tweakedConfigData.getBooleanValue(TweakedConfigData.ENABLE_LOOKUPS,
				proxiedConfig.isEnableLookups());
	}

	@Override
	public void setCheckTimeout(int timeout) {
		// Writing both places lets the wrapped configuration supply the value while overriding is
		// off and the stored property supply it while on.
		proxiedConfig.setCheckTimeout(timeout);
		tweakedConfigData.setProperty(TweakedConfigData.CHECK_TIMEOUT, Integer.toString(timeout));
	}

	@Override
	public void setConnectionTimeout(int timeout) {
		proxiedConfig.setConnectionTimeout(timeout);
		tweakedConfigData.setProperty(TweakedConfigData.CONNECTION_TIMEOUT,
				Integer.toString(timeout));
	}

	@Override
	public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
		proxiedConfig.setCredentialsProvider(credentialsProvider);
	}

	@Override
	public void setEnableLookups(boolean enableLookups) {
		// Lookups reach the wrapped configuration only when its proxy is editable; the tweaked
		// property is recorded either way.
		if (isEditableProxy()) {
			proxiedConfig.setEnableLookups(enableLookups);
		}
		tweakedConfigData.setProperty(TweakedConfigData.ENABLE_LOOKUPS,
				Boolean.toString(enableLookups));
	}

	@Override
	public void setMaxAuthRetries(int maxAuthRetries) {
		proxiedConfig.setMaxAuthRetries(maxAuthRetries);
		tweakedConfigData.setProperty(TweakedConfigData.MAX_AUTH_RETRIES,
				Integer.toString(maxAuthRetries));
	}

	@Override
	public void setTimeout(int _timeout) {
		proxiedConfig.setTimeout(_timeout);
		tweakedConfigData.setProperty(TweakedConfigData.TIMEOUT, Integer.toString(_timeout));
	}

	@Override
	public String toString() {
		return "Tweakable Config '"
				+ tweakedConfigData.configName
				+ "'"
				+ (isOverrideProxiedConfig() ? " overriding " : " delegating to ")
				+ proxiedConfig.toString();
	}

	@Override
	@Deprecated
	public synchronized boolean isBypassProxyForLocalAddresses() {
		// use old settings, if bitmask is not set
		final int bitMask = tweakedConfigData.getIntValue(TweakedConfigData.PROXY_BYPASS_LOCAL,
				proxiedConfig.getBypassProxyBitMaskForLocalAddresses());
		// Any non-zero mask counts as bypassing. With override off, the wrapped configuration's
		// mask decides.
		return bitMask != 0;
	}

	/**
	 * Set whether the proxy should be bypassed for local addresses. Stores the
	 * bit mask 24 if enabled, 0 otherwise.
	 *
	 * @param bypassProxyForLocalAddresses
	 *            true to bypass the proxy for local addresses
	 */
	@Override
	@Deprecated
	public synchronized void setBypassProxyForLocalAddresses(
			boolean bypassProxyForLocalAddresses) {
		if (isEditableProxy()) {
			proxiedConfig
					.setBypassProxyForLocalAddresses(bypassProxyForLocalAddresses);
		}
		// A later isBypassProxyForLocalAddresses reads the stored mask back as true for 24 and
		// false for 0, as long as override is on.
		if (bypassProxyForLocalAddresses) {
			tweakedConfigData.setProperty(TweakedConfigData.PROXY_BYPASS_LOCAL, "24");
		} else {
			tweakedConfigData.setProperty(TweakedConfigData.PROXY_BYPASS_LOCAL, "0");
		}
	}

	/**
	 * Returns the Bit Mask used to determine if a proxy should be bypassed.
	 *
	 * @return the bit mask representing the proxy settings
	 */
	@Override
	public synchronized int getBypassProxyBitMaskForLocalAddresses() {
		// use old settings, if bitmask is not set
		return tweakedConfigData.getIntValue(TweakedConfigData.PROXY_BYPASS_LOCAL,
				proxiedConfig.getBypassProxyBitMaskForLocalAddresses());
	}

	/**
	 * Set the Bit Mask used to determine if a proxy should be bypassed.
	 *
	 * @param bypassProxyBitMaskForLocalAddresses
	 *            the bit mask representing the proxy settings
	 */
	@Override
	public synchronized void setBypassProxyBitMaskForLocalAddresses(
			int bypassProxyBitMaskForLocalAddresses) {
		if (isEditableProxy()) {
			proxiedConfig
					.setBypassProxyBitMaskForLocalAddresses(bypassProxyBitMaskForLocalAddresses);
		}
		tweakedConfigData.setProperty(TweakedConfigData.PROXY_BYPASS_LOCAL,
				Integer.toString(bypassProxyBitMaskForLocalAddresses));
	}

	/**
	 * @return the proxiedConfig
	 */
	public TransportConfiguration getProxiedConfig() {
		return proxiedConfig;
	}

	@Override
	public SSLCertificateProvider getSslCertificateProvider() {
		return proxiedConfig.getSslCertificateProvider();
	}

	@Override
	public void setSslCertificateProvider(
			SSLCertificateProvider sslCertificateProvider) {
		proxiedConfig.setSslCertificateProvider(sslCertificateProvider);
	}

	@Override
	public ProxyProvider getProxyProvider() {
		// Once an editable provider is wrapped, callers get the tweaker, so proxy settings go
		// through the tweaked data.
		if (proxyTweaker != null) {
			return proxyTweaker;
		}
		return proxiedConfig.getProxyProvider();
	}

	@Override
	public void setProxyProvider(ProxyProvider proxyProvider) {
		// The wrapped configuration always gets the new provider. The code below then keeps
		// proxyTweaker and editableProxy in step with whether that provider is editable.
		this.proxiedConfig.setProxyProvider(proxyProvider);

		if (proxyTweaker != null) {
			// tweaker already in use: keep it only if the new provider is
			// editable
			if (proxyProvider instanceof EditableProxyProvider) {
				// Retargets the existing tweaker at the new provider while keeping the same
				// tweaked data.
				proxyTweaker
						.setProxiedConfig((EditableProxyProvider) proxyProvider);
			} else {
				LOG.warn("Type of proxy provider changed to an unsupported provider.");
				// Dropping the tweaker makes getProxyProvider fall back to the wrapped
				// configuration's provider.
				proxyTweaker = null;
				editableProxy = false;
			}
		} else if (proxyProvider instanceof EditableProxyProvider) {
			// if tweaker not used in previously we will use it at the moment
			LOG.debug("Type of proxy provider changed to an unsupported provider.");
			// A configuration whose provider was not editable gains a tweaker sharing
			// tweakedConfigData.
			this.proxyTweaker = new TweakableProxyProvider(
					(EditableProxyProvider) proxyProvider, tweakedConfigData);
			editableProxy = true;
		}
	}

	/**
	 * @return the tweakedConfigData
	 */
	public TweakedConfigData getTweakedConfigData() {
		return tweakedConfigData;
	}

	@Override
	public boolean isForceConnectionCheck() {
		return tweakedConfigData.getBooleanValue(TweakedConfigData.FORCE_CONNECTION_CHECK,
				proxiedConfig.isForceConnectionCheck());
	}

	@Override
	public void setForceConnectionCheck(boolean connectionCheck) {
		proxiedConfig.setForceConnectionCheck(connectionCheck);
		tweakedConfigData.setProperty(TweakedConfigData.FORCE_CONNECTION_CHECK,
				Boolean.toString(connectionCheck));
	}

	/**
	 * @return the factoryType
	 */
	public TransportFactoryType getFactoryType() {
		return factoryType;
	}

	/**
	 * Replaces the global transport factory with one of the configured type,
	 * if overriding is enabled and the current factory is of another type.
	 */
	private void evalFactoryType() {

		// With override off the global factory is left untouched, whatever factoryType holds.
		if (!isOverrideProxiedConfig()) {
			return;
		}

		switch (factoryType) {
		case APACHE:
			// The check is a substring test on the class name, so any factory class whose name
			// contains CommonsHttpTransportFactory counts as already matching and is kept.
			if (AbstractTransportFactory.getTransportFactory().getClass()
					.getName()
					.indexOf("CommonsHttpTransportFactory") == -1) {
				LOG.debug("Setting the transport factory to CommonsHttpTransportFactory");
				// The replacement is built with the current factory's transport configuration, so
				// switching type keeps whichever configuration was installed.
				AbstractTransportFactory
						.setTransportFactory(AbstractTransportFactory
								.newTransportFactory(
										AbstractTransportFactory.getTransportFactory()
												.getTransportConfiguration(),
										AbstractTransportFactory.CLASSNAME_COMMONS_HTTP_TRANSPORT_FACTORY));
			}
			break;
		case SUN:
			// Same substring test and replacement as the APACHE case, but for SunTransportFactory.
			if (AbstractTransportFactory.getTransportFactory().getClass()
					.getName()
					.indexOf("SunTransportFactory") == -1) {
				LOG.debug("Setting the transport factory to SunTransportFactory");
				AbstractTransportFactory
						.setTransportFactory(AbstractTransportFactory
								.newTransportFactory(
										AbstractTransportFactory.getTransportFactory()
												.getTransportConfiguration(),
										AbstractTransportFactory.CLASSNAME_SUN_TRANSPORT_FACTORY));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @param _factoryType
	 *            the factoryType to set
	 */
	public void setFactoryType(TransportFactoryType _factoryType) {
		// The type is stored even when it equals the current one, but the factory is only
		// re-evaluated when it changes.
		tweakedConfigData.setProperty(TweakedConfigData.TRANSPORT_FACTORY_TYPE, _factoryType
				.toString());
		if (this.factoryType != _factoryType) {
			this.factoryType = _factoryType;
			// The global factory is switched only when this object is the configuration installed
			// in AbstractTransportFactory; otherwise only the field and the property change.
			if (AbstractTransportFactory.getTransportConfiguration() == this) {
				evalFactoryType();
			} else {
				LOG.error("Will not set the transport factory "
						+ "since this configuration is not set ");
			}
		}
	}
}
