package de.dalrefen.commons.net.http.gui;

import de.dalrefen.commons.net.http.HttpProxySettings;
import de.dalrefen.commons.net.http.conf.TweakableTransportConfiguration;
import de.dalrefen.commons.net.http.conf.proxy.NoProxyMatcher;
import de.dalrefen.commons.net.http.conf.proxy.NoProxyMatcherFactory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Allows you to change the proxy settings for the transport.
 * 
 */
public class TransportConfigurationPanel extends JPanel implements
        ActionListener {
    private static final Log LOG =
        LogFactory.getLog(TransportConfigurationPanel.class);

    private static final long serialVersionUID = 1L;
    /**
     * Configuration stores time values in ms, but we want to display seconds to user
     */
    protected static final int TIMEOUT_DIVISOR = 1000;
    /**
     * Resource bundle with the labels
     */
    protected static final ResourceBundle RC = ResourceBundle
            .getBundle(TransportConfigurationPanel.class.getName());

    /**
     * Number of retries for host authentication
     */
    protected JTextField maxAuthRetries;
    /**
     * Timeout configuration
     */
    protected JTextField timeout, checkTimeout, connectionTimeout;
    /**
     * Default proxy in format host:port
     */
    protected JTextField defaultProxy;
    /**
     * Hosts which should not be queried via a proxy
     */
    protected JTextField noProxyHosts;

    /**
     * Checkbox for global DNS lookup enable/disable
     */
    protected JCheckBox enableLookups,
            /**
             * Checkbox to allow connects to localhost to bypass any proxy
             */
            bypassProxyForLocalAdresses,
            /**
             * Allow user to set proxiedConfig
             */
            overrideProxied,
            /**
             * Force connection check. Disable this if you get errors using some service, the connection check is the most
             * likely cause.
             */
            forceConnectionCheck;
    /**
     * The transport configuration to view/edit
     */
    protected transient TweakableTransportConfiguration model;

    // Radios to choose the transport implementation
    private JRadioButton apacheRadio, // NOPMD
            sunRadio; // NOPMD

    /**
     * Instantiate the panel
     * 
     * @param _model
     *            the model to display
     */
    public TransportConfigurationPanel(TweakableTransportConfiguration _model) {
        model = _model;
        initControls();

    }

    /**
     * Create the different panels and inserts them.
     */
    protected void initControls() {
        // The outer panel stacks sections vertically, advancing gridy after each add; gridwidth 2
        // lets full-width rows span the label and field columns used by the max-retries row.
        setLayout(new GridBagLayout());
        GridBagConstraints c = getGridBagConstraints();
        // Overrideproxied
        overrideProxied = new JCheckBox(RC.getString("lbl.override.proxied"));
        overrideProxied.addActionListener(this);
        c.gridwidth = 2;
        add(overrideProxied, c);
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        // When the proxy is not editable the proxy panel is never built, so defaultProxy and
        // noProxyHosts stay null; loadValues and commit repeat this check before touching them.
        if (model.isEditableProxy()) {
            add(getProxyPanel(), c);
            c.gridy++;
        } else {
            LOG.debug("The proxy provider "
                    + model.getProxiedConfig().getProxyProvider().getClass()
                            .getSimpleName()
                    + " is not editable.");

        }
        // Timeouts
        JPanel timeoutsPanel = getTimeoutsPanel();
        timeoutsPanel.setBorder(BorderFactory.createTitledBorder(RC
                .getString("panel.timeouts.label")));
        add(timeoutsPanel, c);
        c.gridy++;
        // Transportfactory
        add(getTransportFactoryPanel(), c);
        c.gridy++;
        // Max retries
        c.gridwidth = 1;

        // Label column takes no extra width, while the field in column 1 gets weightx 1 and
        // stretches horizontally.
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        add(new JLabel(RC.getString("lbl.max.auth.retries")), c);
        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1f;
        maxAuthRetries = new JTextField();
        add(maxAuthRetries, c);
        c.gridy++;
        // Back to column 0 so the following checkbox rows start at the left edge and span both
        // columns.
        c.gridx--;
        // Enable lookups checkbox
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.gridwidth = 2;
        enableLookups = new JCheckBox(RC.getString("lbl.enable.lookups"));
        add(enableLookups, c);
        c.gridy++;
        // Bypass proxy for local checkbox
        bypassProxyForLocalAdresses =
                new JCheckBox(RC.getString("lbl.bypass.local"));
        add(bypassProxyForLocalAdresses, c);
        c.gridy++;

        // Force connectioncheck
        forceConnectionCheck =
                new JCheckBox(RC.getString("lbl.connectioncheck.force"));
        add(forceConnectionCheck, c);
        c.gridy++;

        c.gridwidth = 1;

        // Set values from model
        loadValues();

    }

    /**
     * Creates a basic GridBagConstraint object.
     * 
     * @return the gridbag constraints
     */
    protected GridBagConstraints getGridBagConstraints() {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.weighty = 0;
        c.insets = new Insets(5, 5, 5, 5);
        return c;
    }

    /**
     * Load the configuration values from the model to the GUI
     */
    protected void loadValues() {
        // Only when the proxy is editable do the proxy fields exist. If the provider has no
        // default proxy settings, the proxy field keeps its previous text.
        if (model.isEditableProxy()) {
            HttpProxySettings defaultProxySettings =
                    model.getProxyProvider().getDefaultProxySettings();
            // Proxy
            if (defaultProxySettings != null) {
                defaultProxy.setText(defaultProxySettings.getProxyHost() + ":"
                        + defaultProxySettings.getProxyPort());
            }
            noProxyHosts.setText(model.getProxyProvider().getNoProxyMatcher()
                    .getNoProxyExpression());
        }
        // Timeout values are in milliseconds,
        // but we want to display seconds, thus
        // divide by TIMEOUT_DIVISOR for display.
        connectionTimeout.setText(Integer.toString(model
                .getConnectionTimeout() / TIMEOUT_DIVISOR));
        checkTimeout.setText(Integer.toString(model.getCheckTimeout()
                / TIMEOUT_DIVISOR));
        timeout.setText(Integer.toString(model.getTimeout() / TIMEOUT_DIVISOR));
        enableLookups.setSelected(model.isEnableLookups());
        bypassProxyForLocalAdresses.setSelected(model
                .isBypassProxyForLocalAddresses());
        forceConnectionCheck.setSelected(model.isForceConnectionCheck());
        maxAuthRetries.setText(Integer.toString(model.getMaxAuthRetries()));
        overrideProxied.setSelected(model.isOverrideProxiedConfig());
        // Active the radiobutton of the transport
        switch (model.getFactoryType()) {
        case APACHE:
            apacheRadio.setSelected(true);
            sunRadio.setSelected(false);
            break;
        case SUN:
            sunRadio.setSelected(true);
            apacheRadio.setSelected(false);
            break;
        default:
            // Nothing

        }

    }

    /**
     * Create and populate Panel for timeout values.
     * 
     * @return Panel with textfields
     */
    protected JPanel getTimeoutsPanel() {
        JPanel res = new JPanel(new GridBagLayout());
        GridBagConstraints c = getGridBagConstraints();
        res.add(new JLabel(RC.getString("lbl.conntimeout")), c);
        c.gridy++;
        res.add(new JLabel(RC.getString("lbl.checktimeout")), c);
        c.gridy++;
        res.add(new JLabel(RC.getString("lbl.timeout")), c);
        c.gridy++;
        // The labels fill column 0 in rows 0 to 2; gridy is reset so the text fields land beside
        // them in column 1 on the same rows.
        c.gridy = 0;
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1f;
        connectionTimeout = new JTextField(3);
        res.add(connectionTimeout, c);
        c.gridy++;
        checkTimeout = new JTextField(3);
        res.add(checkTimeout, c);
        c.gridy++;
        timeout = new JTextField(3);
        res.add(timeout, c);
        return res;
    }

    /**
     * Create the panel for the proxysettings.
     * 
     * @return the finished panel
     */
    protected JPanel getProxyPanel() {
        JPanel res = new JPanel(new GridBagLayout());
        GridBagConstraints c = getGridBagConstraints();
        // Proxy
        res.add(new JLabel(RC.getString("lbl.defaultproxy")), c);
        c.gridy++;
        res.add(new JLabel(RC.getString("lbl.noproxyhosts")), c);
        // Step back to row 0 so the default proxy field sits beside its label, and the no-proxy
        // field beside the second label.
        c.gridy--;
        c.gridx++;
        // Default proxy
        defaultProxy = new JTextField(20);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1f;
        res.add(defaultProxy, c);
        c.gridy++;
        // noproxyhosts
        noProxyHosts = new JTextField(20);
        res.add(noProxyHosts, c);
        return res;
    }

    /**
     * Create the panel for the transport choser
     * 
     * @return the finished panel
     */
    protected JPanel getTransportFactoryPanel() {
        JPanel res = new JPanel();
        res.setLayout(new BoxLayout(res, BoxLayout.PAGE_AXIS));
        // Apache
        apacheRadio = new JRadioButton(RC.getString("lbl.apachetransport"));
        sunRadio = new JRadioButton(RC.getString("lbl.suntransport"));
        // The button group lets only one transport be selected at a time.
        ButtonGroup transportBtnGroup = new ButtonGroup();
        transportBtnGroup.add(apacheRadio);
        transportBtnGroup.add(sunRadio);
        res.add(apacheRadio);
        res.add(sunRadio);
        res.setBorder(BorderFactory.createTitledBorder(RC
                .getString("lbl.transportfactory")));
        return res;
    }

    /**
     * Copy the values from the GUI to the model and write changes to disk
     * 
     * @throws IOException
     *             if something goes wrong while saving the config to disk
     */
    public void commit() throws IOException {
        // Integer.parseInt throws NumberFormatException on empty or non-numeric text, and setters
        // already called keep their new values. Seconds are multiplied back to milliseconds, so 30
        // becomes 30000; very large inputs overflow int.
        model.setTimeout(Integer.parseInt(timeout.getText())
                * TIMEOUT_DIVISOR);
        model.setCheckTimeout(Integer.parseInt(checkTimeout.getText())
                * TIMEOUT_DIVISOR);
        model.setConnectionTimeout(Integer.parseInt(connectionTimeout.getText())
                * TIMEOUT_DIVISOR);
        model.setBypassProxyForLocalAddresses(bypassProxyForLocalAdresses
                .isSelected());
        model.setEnableLookups(enableLookups.isSelected());
        model.setMaxAuthRetries(Integer.parseInt(maxAuthRetries.getText()));
        model.setOverrideProxiedConfig(overrideProxied.isSelected());
        model.setForceConnectionCheck(forceConnectionCheck.isSelected());
        if (model.isEditableProxy()) {
            // Set proxy
            if ((defaultProxy.getText() != null)
                    && !defaultProxy.getText().trim().equals("")) {
                // Text that does not split into exactly two parts, such as "host" or "a:b:c", is
                // ignored and the old default proxy stays. A non-numeric port throws
                // NumberFormatException.
                String[] proxyExpr = defaultProxy.getText().split(":");
                if (proxyExpr.length == 2) {
                    model.getProxyProvider().setDefaultProxySettings(
                            new HttpProxySettings(proxyExpr[0], Integer
                                    .parseInt(proxyExpr[1])));
                }
            }

            // The no-proxy matcher is replaced on every commit, even when the default proxy text
            // was blank or rejected.
            NoProxyMatcher npMatcher =
                    NoProxyMatcherFactory.createMatcher(model, noProxyHosts
                            .getText());
            model.getProxyProvider().setNoProxyMatcher(npMatcher);
        }
        // determine selected transport factory
        if (apacheRadio.isSelected()) {
            model.setFactoryType(TweakableTransportConfiguration.TransportFactoryType.APACHE);
        } else if (sunRadio.isSelected()) {
            model.setFactoryType(TweakableTransportConfiguration.TransportFactoryType.SUN);
        }
        // Saving happens only after every field parsed without an exception.
        model.getTweakedConfigData().saveConfig();

    }

    /**
     * Cancel local changes
     */
    public void revert() {
        // Simply reload old values
        loadValues();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == overrideProxied) {
            // Set model
            boolean sel = overrideProxied.isSelected();
            // The model is updated right away so loadValues shows the values that apply under the
            // new override state.
            model.setOverrideProxiedConfig(sel);
            // Reload values to get current values to display (possibly the
            // overriden ones)
            loadValues();
            // Check if setting was ignored
            if (overrideProxied.isSelected() != sel) {
                model.setOverrideProxiedConfig(sel);
                overrideProxied.setSelected(sel);
            }
        }
    }

}
