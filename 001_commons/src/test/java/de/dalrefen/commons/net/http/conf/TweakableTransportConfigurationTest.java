/*
 * Tests a wrapper that passes a wrapped configuration through or, once its override flag is set,
 * answers from its own stored values. It saves those values to a properties file in the user's
 * home and reads them back for the same prefix. It also checks that choosing a factory type
 * installs the matching factory globally.
 */
package de.dalrefen.commons.net.http.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dalrefen.commons.net.http.AbstractTransportFactory;
import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.conf.TweakableTransportConfiguration.TransportFactoryType;
import de.dalrefen.commons.net.http.conf.proxy.EditableProxyProvider;
import de.dalrefen.commons.net.http.conf.proxy.ProxyProvider;
import de.dalrefen.commons.net.http.impl.apache.CommonsHttpTransportFactory;
import de.dalrefen.commons.net.http.impl.sun.SunTransportFactory;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TweakableTransportConfigurationTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Before
	public void pointUserHomeToTheTempFolder() {
		// user.home points at the per-test temp folder, so saving writes .bostransport.properties
		// there and no file from the real home or another test leaks in.
		System.setProperty("user.home", home.getRoot().getAbsolutePath());
	}

	@Test
	public void overrideChoosesStoredValuesAndSurvivesSaving() throws Exception {
		TransportConfiguration wrapped = new DefaultClientTransportConfiguration();
		wrapped.setProxyProvider(new EditableProxyProvider());
		TweakableTransportConfiguration tweakable = new TweakableTransportConfiguration(wrapped, "test");
		tweakable.setTimeout(5000);
		wrapped.setTimeout(7000);

		// The tweakable stored 5000 even with the override off, yet its getter still passes
		// through to the wrapped 7000; once the override is set, the stored 5000 wins.
		assertEquals(7000, tweakable.getTimeout());
		tweakable.setOverrideProxiedConfig(true);
		assertEquals(5000, tweakable.getTimeout());
		// A value never set on the tweakable still matches the wrapped one after the override is
		// on.
		assertEquals(wrapped.getCheckTimeout(), tweakable.getCheckTimeout());
		// a new default proxy is seen after the old one was read
		ProxyProvider proxies = tweakable.getProxyProvider();
		proxies.setDefaultProxySettings(new HttpProxySettings("127.0.0.1", 3128));
		assertEquals(3128, proxies.getDefaultProxySettings().getProxyPort());
		proxies.setDefaultProxySettings(new HttpProxySettings("127.0.0.1", 8080));
		assertEquals(8080, proxies.getDefaultProxySettings().getProxyPort());

		tweakable.getTweakedConfigData().saveConfig();
		assertTrue(new File(home.getRoot(), ".bostransport.properties").isFile());
		// A new wrapper with the same prefix "test" reads the saved file, so the override flag and
		// the 5000 ms come from disk and not from the new wrapped default.
		TweakableTransportConfiguration reread =
				new TweakableTransportConfiguration(new DefaultClientTransportConfiguration(), "test");
		assertTrue(reread.isOverrideProxiedConfig());
		assertEquals(5000, reread.getTimeout());
	}

	@Test
	public void factoryTypeSwitchesTheInstalledFactory() {
		TweakableTransportConfiguration tweakable =
				new TweakableTransportConfiguration(new DefaultClientTransportConfiguration(), "test");
		tweakable.setOverrideProxiedConfig(true);
		// The tweakable is installed first, so switching its type replaces the global factory
		// while it stays the installed configuration, as the last assertion shows.
		AbstractTransportFactory.setTransportConfiguration(tweakable);

		tweakable.setFactoryType(TransportFactoryType.SUN);
		assertTrue(AbstractTransportFactory.getTransportFactory() instanceof SunTransportFactory);

		tweakable.setFactoryType(TransportFactoryType.APACHE);
		assertTrue(AbstractTransportFactory.getTransportFactory() instanceof CommonsHttpTransportFactory);
		assertEquals(tweakable, AbstractTransportFactory.getTransportConfiguration());
	}
}
