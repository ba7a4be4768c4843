/*
 * Drives the modal credentials dialog from a test. The question runs on a worker thread while the
 * test finds the dialog on screen, checks its message, fills its fields and presses a button on
 * the event thread. It then reads back the credentials, or null after cancel.
 */
package de.dalrefen.commons.net.http.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.dalrefen.commons.net.http.AuthenticationScheme;
import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.auth.Credentials;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

/**
 * Needs a display (the README runs the tests under Xvfb).
 */
public class DialogCredentialsProviderTest {

	private final DialogCredentialsProvider provider = new DialogCredentialsProvider();

	/**
	 * Flattens the component tree depth first, each container followed by its children, so fields
	 * and buttons inside nested panels are found.
	 */
	private static List<Component> components(Container container) {
		List<Component> res = new ArrayList<Component>();
		for (Component c : container.getComponents()) {
			res.add(c);
			if (c instanceof Container) {
				res.addAll(components((Container) c));
			}
		}
		return res;
	}

	/**
	 * Waits for the dialog, lets the user act on its components and returns what the provider
	 * gave back.
	 */
	private static Credentials answer(Callable<Credentials> ask, String user, String password, String button,
			String expectedMessage) throws Exception {
		// The provider's call blocks while the modal dialog is open, so it runs on its own thread
		// and the test thread stays free to act on the dialog.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<Credentials> result = executor.submit(ask);
			JDialog dialog = null;
			// Polls every 50 ms for at most 200 rounds, about ten seconds, for a JDialog that is
			// showing.
			for (int i = 0; i < 200 && dialog == null; i++) {
				Thread.sleep(50);
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						dialog = (JDialog) window;
					}
				}
			}
			final List<Component> components = components(dialog.getContentPane());
			boolean messageShown = false;
			for (Component c : components) {
				messageShown |= c instanceof JLabel && ((JLabel) c).getText().equals(expectedMessage);
			}
			assertTrue(messageShown);
			// Swing components are changed on the event thread; invokeAndWait returns only after
			// every field is set and the button clicked.
			SwingUtilities.invokeAndWait(() -> {
				for (Component c : components) {
					if (c instanceof JTextField) {
						((JTextField) c).setText("user".equals(c.getName()) ? user : password);
					} else if (c instanceof AbstractButton && button.equals(((AbstractButton) c).getText())) {
						((AbstractButton) c).doClick();
					}
				}
			});
			// Waits at most ten seconds for the answer; shutdownNow interrupts the worker if it is
			// still running.
			return result.get(10, TimeUnit.SECONDS);
		} finally {
			executor.shutdownNow();
		}
	}

	@Test
	public void okGivesTheEnteredCredentials() throws Exception {
		final HttpProxySettings proxy = new HttpProxySettings("proxy.example.invalid", 3128);
		proxy.setAuthScheme(AuthenticationScheme.BASIC);
		Credentials credentials = answer(() -> provider.getProxyCredentials(proxy, 0, 3), "DOMAIN\\user", "secret",
				UIManager.getString("OptionPane.okButtonText"),
				"The proxy proxy.example.invalid:3128 asks for Basic authentication");

		assertEquals("DOMAIN", credentials.getDomain());
		assertEquals("user", credentials.getUname());
		assertEquals("secret", credentials.getPassword());
	}

	@Test
	public void cancelGivesNull() throws Exception {
		// Cancel makes the provider return null; the message names host, port and the Digest
		// scheme.
		assertNull(answer(() -> provider.getHostCredentials("www.example.invalid", 8443, AuthenticationScheme.DIGEST, 0, 3),
				"user", "secret", UIManager.getString("OptionPane.cancelButtonText"),
				"The host www.example.invalid:8443 asks for Digest authentication"));
	}
}
