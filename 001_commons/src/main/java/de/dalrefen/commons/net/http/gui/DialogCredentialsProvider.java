package de.dalrefen.commons.net.http.gui;

import de.dalrefen.commons.net.http.AuthenticationScheme;
import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.auth.Credentials;
import de.dalrefen.commons.net.http.auth.CredentialsProvider;

import java.awt.GridLayout;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks the user for credentials in a small modal dialog. A user name of the form DOMAIN\\user is
 * split by {@link Credentials}.
 */
public class DialogCredentialsProvider implements CredentialsProvider {
    /**
     * Resource bundle with the labels
     */
    protected static final ResourceBundle RC = ResourceBundle
            .getBundle(DialogCredentialsProvider.class.getName());

    @Override
    public Credentials getProxyCredentials(HttpProxySettings proxySettings,
            int currentTry, int maxTries) {
        // The port is passed as a string so MessageFormat does not group its digits; 8080 could
        // otherwise show as "8,080".
        return askCredentials(MessageFormat.format(RC.getString("msg.proxy"),
                proxySettings.getProxyHost(), Integer.toString(proxySettings.getProxyPort()),
                proxySettings.getAuthScheme()));
    }

    @Override
    public Credentials getHostCredentials(String host, int port,
            AuthenticationScheme scheme, int currentTry, int maxTries) {
        return askCredentials(MessageFormat.format(RC.getString("msg.host"),
                host, Integer.toString(port), scheme));
    }

    /**
     * Shows the dialog and blocks until it is closed.
     * 
     * @param message the text above the fields
     * @return the entered credentials, or null if the dialog was cancelled
     */
    protected Credentials askCredentials(String message) {
        JTextField user = new JTextField(20);
        user.setName("user");
        JPasswordField password = new JPasswordField(20);
        password.setName("password");
        // One column with as many rows as there are components.
        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.add(new JLabel(message));
        panel.add(new JLabel(RC.getString("lbl.user")));
        panel.add(user);
        panel.add(new JLabel(RC.getString("lbl.password")));
        panel.add(password);
        // Modal with no parent window; it blocks the calling thread until the dialog is closed.
        int res = JOptionPane.showConfirmDialog(null, panel, RC.getString("title"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel and closing the window both give null.
        if (res != JOptionPane.OK_OPTION) {
            return null;
        }
        // The password stays a char array, as JPasswordField returns it.
        return new Credentials(user.getText(), password.getPassword());
    }
}
