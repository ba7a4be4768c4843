/*
 * Checks that the configuration panel shows the model's values, with times in seconds, that revert
 * throws away edits, and that commit writes the edits back to the model and saves them under the
 * model's prefix in the properties file in user.home.
 */
package de.dalrefen.commons.net.http.gui;

import static org.junit.Assert.assertEquals;

import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.conf.DefaultClientTransportConfiguration;
import de.dalrefen.commons.net.http.conf.TweakableTransportConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransportConfigurationPanelTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void showsCommitsAndRevertsTheModel() throws Exception {
		// The home folder is redirected so the saved file lands in the temp folder, where the test
		// reads it back.
		System.setProperty("user.home", home.getRoot().getAbsolutePath());
		TweakableTransportConfiguration model =
				new TweakableTransportConfiguration(new DefaultClientTransportConfiguration(), "panel");
		model.setTimeout(30000);
		TransportConfigurationPanel panel = new TransportConfigurationPanel(model);

		// The model keeps milliseconds and the panel shows seconds: 30000 appears as "30".
		assertEquals("30", panel.timeout.getText());
		assertEquals(Integer.toString(model.getConnectionTimeout() / 1000), panel.connectionTimeout.getText());

		panel.timeout.setText("45");
		// revert reloads the fields from the model, dropping the unsaved "45".
		panel.revert();
		assertEquals("30", panel.timeout.getText());

		panel.timeout.setText("45");
		panel.maxAuthRetries.setText("4");
		panel.defaultProxy.setText("proxy.example.invalid:3128");
		panel.noProxyHosts.setText("intranet.example");
		// commit turns "45" into 45000 ms, parses "host:port" into proxy settings and also writes
		// the file.
		panel.commit();

		assertEquals(45000, model.getTimeout());
		assertEquals(4, model.getMaxAuthRetries());
		assertEquals(new HttpProxySettings("proxy.example.invalid", 3128), model.getProxyProvider().getDefaultProxySettings());
		assertEquals("intranet.example", model.getProxyProvider().getNoProxyMatcher().getNoProxyExpression());
		Properties saved = new Properties();
		try (InputStream istr = new FileInputStream(new File(home.getRoot(), ".bostransport.properties"))) {
			saved.load(istr);
		}
		// Saved keys carry the model's prefix "panel" followed by a dot.
		assertEquals("45000", saved.getProperty("panel.timeout"));
		assertEquals("proxy.example.invalid", saved.getProperty("panel.default.proxy.host"));
		assertEquals("intranet.example", saved.getProperty("panel.no.proxy.hosts"));
	}
}
