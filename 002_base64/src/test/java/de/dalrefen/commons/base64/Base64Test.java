/*
 * Tests the Base64 class on known values, line breaks, illegal characters and padding bits. It
 * also checks that Base64OutputStream gives the same text as the one-shot encoder and that
 * Base64InputStream restores the input.
 */
package de.dalrefen.commons.base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Base64Test
{
    @Test
    public void encodesAndDecodes()
    {
        assertEquals("Zm9vYmFy", Base64.toBase64String("foobar".getBytes(StandardCharsets.US_ASCII)));
        // Two bytes leave the last group one character short, so one '=' pads it. A single byte,
        // as in the next line, needs two.
        assertEquals("Zm8=", Base64.toBase64String("fo".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("Zg==", Base64.toBase64String("f".getBytes(StandardCharsets.US_ASCII)));
        // CR and LF between the groups are skipped, so the two groups decode as if they were
        // written together.
        assertEquals("foobar", new String(Base64.toBinary("Zm9v\r\nYmFy"), StandardCharsets.US_ASCII));

        // A non-ASCII char at the start of a quadruple is refused as well, not skipped.
        for (String illegal : new String[] {"Zm9v*mFy", "Zm9v\u00e4YmFy"})
        {
            try
            {
                Base64.toBinary(illegal);
                fail("illegal character accepted: " + illegal);
            }
            catch (IllegalArgumentException expected)
            {
            }
        }

        // "Zh==" leaves bits set behind the padding: dropped without check, refused with it.
        assertArrayEquals("f".getBytes(StandardCharsets.US_ASCII), Base64.toBinary("Zh==", false));
        // 'Z' is 25 and 'h' is 33, giving the bits 011001 100001. The first eight, 01100110, make
        // 'f', and the leftover 0001 is not zero.
        try
        {
            Base64.toBinary("Zh==", true);
            fail("set bits behind the padding accepted");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void streamsRoundTrip() throws IOException
    {
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++)
        {
            // i * 7 wraps when cast, so the data covers many byte values, negative ones included.
            data[i] = (byte) (i * 7);
        }

        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        OutputStream out = new Base64OutputStream(encoded);
        // A one-byte write followed by the rest makes the stream carry an incomplete group across
        // calls.
        out.write(data, 0, 1);
        out.write(data, 1, data.length - 1);
        out.close();
        // 1000 is 333 groups of three plus one byte, so the text is 1336 characters ending in
        // "==". The comparison runs after close.
        assertEquals(Base64.toBase64String(data), encoded.toString("US-ASCII"));

        InputStream in = new Base64InputStream(new ByteArrayInputStream(encoded.toByteArray()));
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        byte[] buf = new byte[100];
        // read(buf) returns -1 at end of stream, and a call may return fewer than 100 bytes, so
        // only the bytes actually read are copied.
        for (int read = in.read(buf); read != -1; read = in.read(buf))
        {
            decoded.write(buf, 0, read);
        }
        assertArrayEquals(data, decoded.toByteArray());
    }
}
