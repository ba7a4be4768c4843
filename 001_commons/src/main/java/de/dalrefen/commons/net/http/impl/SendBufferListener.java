package de.dalrefen.commons.net.http.impl;

import java.io.IOException;

/**
* Simple listener interface to notify the calling application about the fact that
* the buffer is ready to get read.
*
* @see SendBuffer
*
*/
public interface SendBufferListener {

    /**
     * Method to get notified if the user has finished writing
     * to the SendBuffer instance.
     *
     * @throws IOException if we want to pass on the exceptions
     *
     */
    void startSending() throws IOException;
}
