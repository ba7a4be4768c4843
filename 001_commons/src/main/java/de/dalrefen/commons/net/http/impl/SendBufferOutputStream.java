package de.dalrefen.commons.net.http.impl;

import java.io.IOException;
import java.io.OutputStream;

/**
* Wrapper class to make sure that the transport knows when the closed method of the calling application
* is finished. This class is a simple wrapper intercepting all calls and delegating them to the buffer's
* write delegate.
*
* The listener will only notified once and further calls to close will return without any further code executed.
*
* @see SendBufferListener#startSending()
*/
public class SendBufferOutputStream extends OutputStream {

    private SendBuffer sendBuffer;
    private boolean closed = false;

    SendBufferOutputStream(SendBuffer _sendBuffer) {
        sendBuffer = _sendBuffer;
    }

    /**
     * Interception method for simple byte write.
     */
    @Override
    public void write(int b) throws IOException {
        sendBuffer.getWriteDelegate(1).write(b);
    }

    /**
     * Intercepting the close call, delegating and notifying the listener instance.
     * After the delegate is closed, the listener is notified.
     */
    @Override
    public void close() throws IOException {
        if (!closed) {
            // A length of 0 returns the current delegate without triggering a spill. That delegate
            // is closed before the listener is told to read from the buffer.
            sendBuffer.getWriteDelegate(0).close();
            sendBuffer.writingFinished();
        }
        // The flag is set even when the close or the listener throws, so a second close never
        // notifies the listener again.
        closed = true;
    }

    /**
     * Intercept OutputStream flush method.
     */
    @Override
    public void flush() throws IOException {
        sendBuffer.getWriteDelegate(0).flush();
    }

    /**
     * Intercept OutputStream write method.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // The reserved length decides whether this write still fits in memory or forces the switch
        // to the temp file.
        sendBuffer.getWriteDelegate(len).write(b, off, len);
    }

    /**
     * Intercept OutputStream write method.
     */
    @Override
    public void write(byte[] b) throws IOException {
        sendBuffer.getWriteDelegate(b.length).write(b);
    }

}
