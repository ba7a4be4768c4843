package de.dalrefen.commons.base64;

import static de.dalrefen.commons.base64.Base64Constants.BYTE_TO_BASE64;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output Stream für Base64.
 *
 */
public class Base64OutputStream extends FilterOutputStream
{
    private static final int LINE_FACTOR = 19;

    private final byte[] myPlainBytes = new byte[3];
    private int numMyPlainBytes = 0;

    private boolean finished = false;

    private int tuplesInCurrentLine = 0;

    private boolean closeUnderlyingStream = true;

    /**
     * Die Klasse wird mit dem Basis-Stream erzeugt.
     * @param baseOutputStream
     */
    public Base64OutputStream(OutputStream baseOutputStream)
    {
        super(baseOutputStream);
    }

    /**
     * Die Klasse wird mit dem Basis-Stream erzeugt.
     * @param baseOutputStream
     */
    public Base64OutputStream(OutputStream baseOutputStream, boolean closeUnderlyingStream)
    {
        super(baseOutputStream);
        this.closeUnderlyingStream = closeUnderlyingStream;
    }

    /**
     * Kodiert die gepufferten (bis zu drei) Oktetts und schreibt sie in den Basis-Stream.
     */
    private void encode() throws IOException
    {
        // The count is read before resetting, since this call decides the padding.
        int numPlainBytes = numMyPlainBytes;

        numMyPlainBytes = 0;

        tuplesInCurrentLine ++;

        out.write(BYTE_TO_BASE64[(myPlainBytes[0] >>> 2) & 0x3f]);
        out.write(BYTE_TO_BASE64[((myPlainBytes[0] << 4) & 0x30) + ((myPlainBytes[1] >>> 4) & 0xf)]);
        // Fewer than two bytes leave the third char as padding; the zeroed buffer slots keep the
        // second char's low bits at zero.
        out.write(numPlainBytes < 2 ? '=' : BYTE_TO_BASE64[((myPlainBytes[1] << 2) & 0x3c) + ((myPlainBytes[2] >>> 6) & 0x3)]);

        if (numPlainBytes < 3)
        {
            out.write('=');
        }
        else
        {
            out.write(BYTE_TO_BASE64[myPlainBytes[2] & 0x3f]);

            // Line breaks only follow full groups; a padded group is always the last one written.
            if (tuplesInCurrentLine == LINE_FACTOR)
            {
                out.write(0x0D);
                out.write(0x0A);

                tuplesInCurrentLine = 0;
            }
        }
    }

    /**
     * Write the next byte to the output stream.
     *
     * @param theByte
     *            the byte to be written as the next byte.
     *
     * @exception IOException
     *                If an I/O error has occurred.
     */
    @Override
    final public void write(int theByte) throws IOException
    {
        if (finished)
        {
            throw new IllegalStateException("Diese Methode darf nicht mehr nach der finish-Methode aufgerufen werden.");
        }

        // Encoding is deferred until a fourth byte arrives, so the last group can be padded in
        // _finish.
        if (numMyPlainBytes == 3)
        {
            this.encode();

            // Zeroed so a later partial group carries no bits from the previous one.
            myPlainBytes[1] = 0;
            myPlainBytes[2] = 0;
        }

        myPlainBytes[numMyPlainBytes ++] = (byte) theByte;
    }

    /**
     * This method takes care of things that must be done when the encoded stream is
     * finished (e.g. writing remaining buffer bytes). After this operation this output stream
     * can no longer be used.
     *
     */
    @Deprecated
    public void finish() throws IOException
    {
      _finish();
    }

    private void  _finish() throws IOException
    {
        // Repeated calls do nothing, so close after finish writes no second padded group.
        if (finished)
        {
            return;
        }

        if (numMyPlainBytes > 0)
        {
            encode();
        }

        out.flush();

        finished = true;
    }

    /**
     * Write the entire data from the byte array to the output stream.
     *
     * @param bytearray, the data to be written.
     */
    @Override
    final public void write(byte[] bytearray) throws IOException
    {
        write(bytearray, 0, bytearray.length);
    }

    /**
     * Write <code>len</code> bytes from a byte array, starting at the
     * <code>offset</code>th byte.
     *
     * @param bytearray, the data to be written.
     * @param offset, the offset within the array at which to start writing.
     * @param len, number of bytes to write.
     */
    @Override
    final public void write(byte[] bytearray, int offset, int len) throws IOException
    {
        if (finished)
        {
            throw new IllegalStateException("Cannot write after finish() has been called!");
        }

        if ((offset < 0) || (len < 0) || ((offset + len) > bytearray.length))
        {
            throw new IndexOutOfBoundsException("Offset and length do not fit array bounds.");
        }

        int i = offset;

        if (numMyPlainBytes > 0)
        {
            // Completes a partly filled triple before whole triples are taken from the array.
            while ((i < (len + offset)) && (numMyPlainBytes < 3))
            {
                myPlainBytes[ numMyPlainBytes ++ ] = bytearray[i++];
            }

            // keep an incomplete triple buffered for the next write
            if (numMyPlainBytes < 3)
            {
                return;
            }

            this.encode();
        }

        // Stops while fewer than three bytes remain; they stay buffered for a later write or for
        // _finish.
        for (; i < (len + offset) - 2; i += 3)
        {
            myPlainBytes[numMyPlainBytes++] = bytearray[i];
            myPlainBytes[numMyPlainBytes++] = bytearray[i + 1];
            myPlainBytes[numMyPlainBytes++] = bytearray[i + 2];
            this.encode();
        }

        myPlainBytes[1] = 0;
        myPlainBytes[2] = 0;

        for (; i < len + offset; i++)
        {
            myPlainBytes[numMyPlainBytes++] = bytearray[i];
        }
    }

    @Override
    public void close() throws IOException
    {
        // Buffered bytes are encoded and padded before the stream is closed; writes afterwards
        // throw.
        try
        {
            this._finish();
        }
        finally
        {
            if (closeUnderlyingStream)
            {
                out.close();
            }
        }
    }

    @Override
    public void flush() throws IOException
    {
        out.flush();
    }
}
