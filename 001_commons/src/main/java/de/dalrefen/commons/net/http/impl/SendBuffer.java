package de.dalrefen.commons.net.http.impl;

import de.dalrefen.commons.net.http.TransportHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to buffer the data to send to the other side. Buffer grows in the memory until a set buffer size is reached
 * and after that a temporary file on disk is used. The calling application can write to this Classe's OutputStream
 * delegate while the sending application can wait for the calling application to finish sending its data and then can be
 * notified through the <tt>SendBufferListener</tt> to send the request to the other side, the content of the
 * buffer can be read via the <tt>getReadDelegate</tt> method.
 *
 * @see #getBufferWriteStream()
 * @see #getReadDelegate()
 */
public class SendBuffer {

    /**
     * logging object
     */
    private static final Log LOG = LogFactory.getLog(SendBuffer.class);

    /**
     * buffer size - defaults to 256 KiByte
     */
    protected final int memoryBufferSize;

    /**
     * outputStream delegate for the buffer data, either the in-memory byte array or the temporary file buffer.
     *
     * @see #getWriteDelegate(int)
     */
    protected OutputStream writeDelegate;

    /**
     * indicator flag wether we are using the byteArrayOutputStream or a temporary file output stream
     *
     */
    protected boolean usingByteArray = true;

    /**
     * File instance to write into if the buffer has used up its maximum memory buffer size
     *
     * @see #getWriteDelegate(int)
     */
    protected File fileBuffer;

    /**
     * inputStream delegate for the buffer data. Instantiate this (ie set to null) if the send buffer was cleared and
     * the the temp. file buffer got a new file instance.
     *
     * @see #getReadDelegate()
     */
    protected InputStream readDelegate;

    /**
     * Event listener instance.
     *
     * @see #writingFinished()
     */
    private SendBufferListener listener;
    /**
     * Folder for the swap file, or null to use the default temporary-file folder of the vm.
     */
    private final File tempFolder;

    /**
     * Creates a send buffer with the default memory buffer size.
     *
     * @param listener
     *            event listener instance
     * @param tempFolder
     *            folder for the swap file, may be null
     */
    public SendBuffer(final SendBufferListener listener, final File tempFolder) {
        this(listener, 256 * 1024, tempFolder);
    }

    /**
     * Creates a send buffer.
     *
     * @param listener
     *            event listener instance
     * @param _memoryBufferSize
     *            maximum number of bytes kept in memory
     * @param tempFolder
     *            folder for the swap file, may be null
     */
    public SendBuffer(final SendBufferListener listener, final int _memoryBufferSize, final File tempFolder) {
        this.listener = listener;
        this.memoryBufferSize = _memoryBufferSize;
        // The initial capacity equals the memory limit, so the in-memory buffer does not need to
        // grow before the spill threshold.
        writeDelegate = new ByteArrayOutputStream(memoryBufferSize);
        this.tempFolder = tempFolder;
    }

    /**
     * Fetch output stream delegate - if specified size was not reached the internal byte array output stream will be
     * returned, if the buffer size was reached, a temporary file output stream gets returned. If the buffer used up too
     * much space for the data to fit into the memory buffer the method creates a file instance (tries to use the
     * systems temporary directory) and a file output stream while updating the internal method to use the temporary
     * file's output stream.
     *
     * @param len the length of data which will be written. Set to 0 to avoid the memory management!
     * @return the output stream to write the data into. Could be either the ByteArrayOutputStream or a
     *         FileOutputStream of a temporary file (which will be cleared on exitvm).
     * @throws IOException
     *             if the file instance could not be retrieved - thrown when we have to flush the byte array to the
     *             swap file.
     */
    OutputStream getWriteDelegate(final int len) throws IOException {
        // A len of 0 never triggers spilling, so close and flush return whatever delegate is
        // current without changing buffer state.
        if (usingByteArray && len != 0) {
            ByteArrayOutputStream baos = (ByteArrayOutputStream) writeDelegate;
            // A write that exactly reaches the limit stays in memory: with the 262144-byte
            // default, 262000 + 144 still fits, while one more byte switches to the file.
            if (baos.size() + len <= memoryBufferSize) {
                return baos;
            }
            LOG.debug("Buffer size (" + memoryBufferSize + " bytes)"
                    + " exceeded. Will flush buffer to disk and continue" + " using swap file.");
            // From here on the data goes to disk for good; the buffer never switches back to
            // memory.
            usingByteArray = false;
            if (tempFolder != null) {
                fileBuffer = File.createTempFile("send", ".swap", tempFolder);
            } else {
                // If tempFolder is null, it is intended to use the default
                // temporary-file folder of the vm. (eg. /tmp/..)
                fileBuffer = File.createTempFile("send", ".swap");
            }
            fileBuffer.deleteOnExit();
            writeDelegate = new BufferedOutputStream(new FileOutputStream(fileBuffer));
            // The in-memory content is copied to the file first, so the pending write follows it
            // in order.
            writeDelegate.write(baos.toByteArray());
            return writeDelegate;
        } else {
            return writeDelegate;
        }
    }

    /**
     * Initialize the input stream delegate to read the data from the send buffer. Instantiate this (ie set to null) if
     * the send buffer was cleared and the the temp file buffer got a new file instance.
     *
     * @return the input stream to read from
     *
     * @throws IOException
     *             if the file stream could not be opened
     */
    public InputStream getReadDelegate() throws IOException {
        // The read stream is created once and cached; later calls return the same partly consumed
        // stream.
        if (readDelegate != null) {
            return readDelegate;
        }
        if (usingByteArray) {
            readDelegate =
                new ByteArrayInputStream(((ByteArrayOutputStream) writeDelegate).toByteArray());
        } else {
            // The file is read back only after the writer has closed the buffered file stream,
            // otherwise unflushed bytes would be missing.
            readDelegate = new BufferedInputStream(new FileInputStream(fileBuffer));
        }
        return readDelegate;
    }

    /**
     * Fetch the OutputStream which is used for writing. The close method of the wrapper closes the write delegate and
     * informs the SendBufferListener instance that the output has finished.
     *
     * @return the wrapped OutputStream for application writing
     */
    public OutputStream getBufferWriteStream() {
        return new SendBufferOutputStream(this);
    }

    /**
     * Method to put the contents of the buffer to the request stream which might be send outside the vm.
     * 
     * @param requestStream
     *            stream to write to
     * @throws IOException
     *             if something goes wrong with one of the streams
     */
    public void writeData(final OutputStream requestStream) throws IOException {
        if (usingByteArray) {
            // The in-memory branch leaves requestStream open, while the file branch closes both
            // streams in its finally block.
            requestStream.write(((ByteArrayOutputStream) writeDelegate).toByteArray());
        } else {
            InputStream istr = getReadDelegate();
            try {
            byte[] buf = new byte[4096];
            for (int read = istr.read(buf); read != -1; read = istr.read(buf)) {
                    requestStream.write(buf, 0, read);
            }
            } finally {
                TransportHelper.close(requestStream);
                TransportHelper.close(istr);
            }

        }
    }

    /**
     * Returns the size of the send buffer.
     *
     * @return the size in bytes of the buffered data
     */
    public long getBufferSize() {
        if (usingByteArray) {
            return ((ByteArrayOutputStream) writeDelegate).size();
        } else {
            // This is the on-disk length, which lags behind the written data until the buffered
            // stream is flushed or closed.
            return fileBuffer.length();
        }
    }

    /**
     * Event method to be notified after the calling instance has finished to fill the data into the send buffer by
     * closing its OutputStream.
     *
     * @throws IOException
     *             if the event listener throws an exception after it has been notified.
     * @see SendBufferListener
     */
    void writingFinished() throws IOException {
        // A null listener here causes a NullPointerException on close.
        listener.startSending();
    }

    /**
     * Frees the resources. After calling this method, the instance of SendBuffer is not usable any further.
     *
     */
    public void freeResources() {
        if (fileBuffer != null) {
            // If the delete fails, deletion is retried at VM exit. After writeDelegate is set to
            // null, every other method would fail.
            if (!fileBuffer.delete()) {
                LOG.warn("Cannot delete the swap file " + fileBuffer.getAbsoluteFile());
                fileBuffer.deleteOnExit();
            }
        }
        writeDelegate = null;
    }

}
