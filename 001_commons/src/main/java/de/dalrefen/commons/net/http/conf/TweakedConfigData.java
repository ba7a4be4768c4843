/*
 * Holds the tweaked transport settings for one named configuration in a Properties object loaded
 * from a file in the user home directory. Every key is prefixed with the configuration name, so
 * several configurations can share that file. The typed getters return the caller's proxied value
 * while the override flag is off; when it is on, they read the prefixed key and fall back to that
 * value. Setters change only memory until saveConfig writes all properties back.
 */
package de.dalrefen.commons.net.http.conf;

import de.dalrefen.commons.net.http.TransportHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TweakedConfigData {

	private static final Log LOG = LogFactory.getLog(TweakedConfigData.class);
	/**
	 * Name of the file holding the config parameters inside the user home
	 * directory.
	 */
	static final String CONFIG_FILE_NAME = ".bostransport.properties";

	static final String OVERRIDE = "override";
	/**
	 * Remains false when loading fails, so every getter then returns the proxied value.
	 */
	private boolean overrideProxiedConfig = false;
	protected Properties props;

	protected File configFile;
	protected String configName;

	static final String PROXY_BYPASS_LOCAL = "proxy.bypass.local";

	static final String NOPROXY_HOST_LIST = "no.proxy.hosts";

	static final String DEFAULT_PROXY_PORT = "default.proxy.port";

	static final String DEFAULT_PROXY_HOST = "default.proxy.host";

	static final String ENABLE_LOOKUPS = "enable.lookups";
	static final String TIMEOUT = "timeout";
	static final String FORCE_CONNECTION_CHECK = "connection.check.force";
	static final String MAX_AUTH_RETRIES = "max.auth.retries";
	static final String CONNECTION_TIMEOUT = "connection.timeout";
	static final String CHECK_TIMEOUT = "check.timeout";
	static final String TRANSPORT_FACTORY_TYPE = "transport.factory.type";

	TweakedConfigData(String _confName) {
		this.configName = _confName;
		// The file name is fixed, so every configuration name resolves to the same file.
		configFile = new File(System.getProperty("user.home"),
				CONFIG_FILE_NAME);
		try {
			loadConfig();
		} catch (IOException e) {
			LOG.error("Cannot load configuration. "
					+ "Will pass every request to proxied configuration", e);
		}
	}

	void loadConfig() throws IOException {
		// A fresh Properties replaces any earlier one, so reloading drops unsaved changes; a
		// missing or unreadable file leaves it empty.
		props = new Properties();
		if (configFile.isFile() && configFile.canRead()) {
			FileInputStream propsIn = new FileInputStream(configFile);
			try {
				props.load(propsIn);
			} finally {
				TransportHelper.close(propsIn);
			}
		}
		// Reads "<name>.override", defaulting to false. Going through the setter also writes the
		// flag back into props, so it is present when saved.
		setOverrideProxiedConfig(Boolean.parseBoolean(props.getProperty(
				configName + "." + OVERRIDE, "false")));
	}

	protected void setProperty(String prop, String val) {
		// Example: for configuration name "x" and key "timeout", the stored key is "x.timeout".
		props.setProperty(this.configName + "." + prop, val);
	}

	protected void removeProperty(String prop) {
		props.remove(this.configName + "." + prop);
	}

	int getIntValue(String key, int proxiedValue) {
		if (!overrideProxiedConfig) {
			LOG.debug("Returning proxied value '" + proxiedValue
					+ "' for key " + key);
			return proxiedValue;
		}
		// The default is the proxied value as text, so an absent key yields the proxied value; a
		// stored value that is not an integer raises NumberFormatException.
		final String val = props.getProperty(this.configName + "." + key,
				Integer.toString(proxiedValue));
		LOG.debug("Returning overridden value '" + val
				+ "' for key " + key);
		return Integer.parseInt(val);
	}

	/**
	 * @return the overrideProxiedConfig
	 */
	public boolean isOverrideProxiedConfig() {
		return overrideProxiedConfig;
	}

	protected String getStringValue(String key, String proxiedValue) {
		if (!overrideProxiedConfig) {
			LOG.debug("Returning proxied value '" + proxiedValue
					+ "' for key " + key);
			return proxiedValue;
		}
		// An absent key yields proxiedValue, which may be null, as in the factory type lookup.
		final String res = props.getProperty(this.configName + "." + key,
				proxiedValue);
		LOG.debug("Returning overridden value '" + res
				+ "' for key " + key);
		return res;

	}

	boolean getBooleanValue(String key, boolean proxiedValue) {
		if (!overrideProxiedConfig) {
			LOG.debug("Returning proxied value '" + proxiedValue
					+ "' for key " + key);
			return proxiedValue;
		}
		final String val = props.getProperty(this.configName + "." + key,
				Boolean.toString(proxiedValue));
		LOG.debug("Returning overridden value '" + val
				+ "' for key " + key);
		// Boolean.parseBoolean yields false for any stored text other than "true", ignoring case.
		return Boolean.parseBoolean(val);
	}

	public void saveConfig() throws IOException {
		// Overwrites the file with all properties, including keys of other configuration names
		// that were loaded from it.
		FileOutputStream propsOut = new FileOutputStream(configFile);
		try {
			props.store(propsOut, "Tweaked bos-TransportConfiguration");
		} finally {
			TransportHelper.close(propsOut);
		}
	}

	/**
	 * @param overrideProxiedConfig
	 *            the overrideProxiedConfig to set
	 */
	public void setOverrideProxiedConfig(boolean overrideProxiedConfig) {
		this.overrideProxiedConfig = overrideProxiedConfig;
		setProperty(OVERRIDE, Boolean.toString(overrideProxiedConfig));
	}

	/**
	 * Delete the configuration file.
	 *
	 * @return true if file deleted, false otherwise.
	 *
	 */
	public boolean deleteConfigFile() {
		// Only the file is removed. Values in props remain, and a later saveConfig writes the file
		// again.
		return configFile.delete();
	}
}
