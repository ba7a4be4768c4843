/*
 * STAND-IN: a small replacement for the outside component-info class that AbstractTransportFactory
 * imports. It is not the original library; it only reads the named properties file from the
 * classpath and reports its "name", "version" and "revision" entries.
 */
package de.governikus.CompInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ComponentInfo {

	private final Properties props = new Properties();

	/**
	 * @param fileName name of the properties file at the classpath root; a missing or unreadable
	 *            file leaves every value null
	 */
	public ComponentInfo(String fileName) {
		try (InputStream istr = ComponentInfo.class.getClassLoader().getResourceAsStream(fileName)) {
			if (istr != null) {
				props.load(istr);
			}
		} catch (IOException e) {
			props.clear();
		}
	}

	public String getComponentName() {
		return props.getProperty("name");
	}

	public String getComponentVersion() {
		return props.getProperty("version");
	}

	public String getComponentRevision() {
		return props.getProperty("revision");
	}
}
