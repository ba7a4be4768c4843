package de.dalrefen.commons.base64;

/**
 * Tabellen für die Base64-Kodierung und -Dekodierung.
 *
 */
public final class Base64Constants
{
    /**
     * The 64 characters of the standard Base64 alphabet, indexed by their 6 bit value.
     */
    public static final char[] BYTE_TO_BASE64 =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * The 6 bit value of each ASCII character: 0-63 for the alphabet, -2 for LF, CR and space
     * (skipped by the decoders), 0 for the padding '=' and -1 for every other character.
     */
    public static final byte[] BASE64_TO_BYTE = new byte[128];

    static
    {
        // Filling first makes every character not set below illegal. The table covers ASCII only,
        // so callers must check that a character is below 128 before indexing.
        java.util.Arrays.fill(BASE64_TO_BYTE, (byte) -1);
        for (int i = 0; i < BYTE_TO_BASE64.length; i++)
        {
            BASE64_TO_BYTE[BYTE_TO_BASE64[i]] = (byte) i;
        }
        BASE64_TO_BYTE['\n'] = -2;
        BASE64_TO_BYTE['\r'] = -2;
        BASE64_TO_BYTE[' '] = -2;
        // Padding decodes as 0, so it adds only zero bits.
        BASE64_TO_BYTE['='] = 0;
    }

    // Hides the ctor.
    private Base64Constants()
    {
    }
}
