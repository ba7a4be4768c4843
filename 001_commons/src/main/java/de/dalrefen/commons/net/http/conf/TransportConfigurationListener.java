package de.dalrefen.commons.net.http.conf;

/**
 * Implementations are called synchronously on the thread that changed the configuration.
 */
public interface TransportConfigurationListener {

    /**
     * Called when a transport config parameter changed. 
     */
    void transportConfigurationChanged();
}
