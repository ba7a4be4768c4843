package de.dalrefen.commons.base64;

import static de.dalrefen.commons.base64.Base64Constants.BASE64_TO_BYTE;
import static de.dalrefen.commons.base64.Base64Constants.BYTE_TO_BASE64;

public class Base64
{
    // Hides the ctor.
    private Base64()
    {
    }

    /**
     * Ecodes the specified array of bytes as a Base64 string. For
     * every three bytes of the input data, four characters are generated.
     * The line factor is set to 19. (see {@link #toBase64String(byte[], int)})
     */
    public static String toBase64String(byte[] data)
    {
        return toBase64String(data, 19);
    }

    /**
     * Encodes the specified array of bytes as a Base64 string. After every
     * {@code lineFactor} quadruples a CRLF is inserted; a value of zero or less
     * disables the line breaks.
     */
    public static String toBase64String(byte[] data, int lineFactor)
    {
        // Null data fails here with a NullPointerException.
        final int len = data.length;

        if (len == 0)
        {
            return "";
        }
        
        // calc size of bytes to base64
        final int ftSize = len / 3 * 4;
        // A partial final group of one or two bytes still takes a full padded quadruple, so 4
        // bytes give 4 + 4 = 8 chars.
        int b64size = ftSize + ((len % 3) > 0 ? 4 : 0);
        if (lineFactor > 0)
        {
            // One CRLF per complete line of lineFactor quadruples; 120 bytes with factor 19 give
            // 160 chars and 160 / 76 = 2 breaks.
            int lfCount = ftSize / (4 * lineFactor);
            // No CRLF is written after the last full group, so when the groups fill the last line
            // exactly and no padded quadruple follows, one break is dropped; 57 bytes with factor
            // 19 give 76 chars and no CRLF.
            if ((lfCount > 0) && ((ftSize % (4 * lineFactor)) == 0) && (b64size == ftSize))
            {
                lfCount --;
            }
            
            b64size += 2 * lfCount;
        }
        final char[] base64 = new char[b64size];

        int tuplesInCurrentLine = 0;

        int posSrc = 0;
        int posDst = 0;
        int lenSrc = len;

        byte d0, d1, d2;

        // convert the tuples of three bytes to four base64 bytes.
        while (lenSrc >= 3)
        {
            d0 = data[posSrc++];
            d1 = data[posSrc++];
            d2 = data[posSrc++];

            base64[posDst++] = BYTE_TO_BASE64[(d0 >>> 2) & 0x3f];
            // The low 2 bits of d0 become the high bits and the high 4 bits of d1 the low bits;
            // masking after the shift removes sign extension from negative bytes.
            base64[posDst++] = BYTE_TO_BASE64[((d0 << 4) & 0x30) + ((d1 >>> 4) & 0xf)];
            base64[posDst++] = BYTE_TO_BASE64[((d1 << 2) & 0x3c) + ((d2 >>> 6) & 0x3)];
            base64[posDst++] = BYTE_TO_BASE64[d2 & 0x3f];

            tuplesInCurrentLine++;

            // Skips the break when this is the last full group, which keeps the count from the
            // size step above exact.
            if (tuplesInCurrentLine == lineFactor && lenSrc != 3)
            {
                base64[posDst++] = '\r';
                base64[posDst++] = '\n';

                tuplesInCurrentLine = 0;
            }

            lenSrc -= 3;
        }

        // ...rest of the tuple with 1 or 2 bytes
        if (lenSrc > 0)
        {
            base64[posDst++] = BYTE_TO_BASE64[(data[posSrc] >>> 2) & 0x3f];

            if (lenSrc == 2)
            {
                base64[posDst++] = BYTE_TO_BASE64[((data[posSrc] << 4) & 0x30) + ((data[++posSrc] >>> 4) & 0xf)];
                // posSrc already points at the second byte here after the pre-increment in the
                // line above.
                base64[posDst++] = BYTE_TO_BASE64[(data[posSrc] << 2) & 0x3c];
            }
            else
            {
                // A single trailing byte fills two chars and two '=' (this one and the one after
                // the branch).
                base64[posDst++] = BYTE_TO_BASE64[(data[posSrc] << 4) & 0x30];
                base64[posDst++] = '=';
            }

            base64[posDst++] = '=';
        }

        return new String(base64);
    }

    /**
     * Converts the next Base64 bytes into four 6 bit values. Special characters
     * like CR and LF will be ignored, but characters that are neither a parts of
     * the base64 alphabet nor a special character will cause an exception. The
     * number of characters before the padding will be stored as the 5th elemnt of the output array.
     * (If the end of the input is reached before the first char then {@code output[4] == 0})
     * @param input the base64 data to interpret
     * @param pos the position of the first char is base64, that will be translated
     * @param output array, that will be filled with the result
     * @return the position after the translated quadruple
     */
    private static int fillBase64Tuple(byte[] input, int pos, byte[] output)
    {
        int count = 0;

        int aByte = -1;
        byte outB = -1;
        try
        {
            while (count < 4)
            {
                // Ignorable characters, marked -2 in the table, are skipped; any other negative
                // value, and any non-ASCII byte, is rejected below.
                do
                {
                    aByte = input[pos++];
                    outB = aByte < 0 ? -1 : BASE64_TO_BYTE[aByte];
                } while (outB == -2);

                if (outB >= 0)
                {
                    output[count] = outB;
                    // '=' maps to a non-negative table value, so it is stored like a data char
                    // before being treated as padding.
                    if (aByte == '=')
                    {
                        // The number of data chars before the padding is recorded, so "AB==" gives
                        // 2.
                        output[4] = (byte) count++;
                        while (count < 4)
                        {
                            do
                            {
                                aByte = input[pos++];
                            } while ((aByte == 0x0A || aByte == 0x0D || aByte == 0x20) && pos < input.length);

                            if (aByte != '=')
                            {
                                throw new IllegalArgumentException("Illegal padding");
                            }

                            count++;
                        }

                        return pos;
                    }

                    count++;
                }
                else if (outB == -1)
                {
                    throw new IllegalArgumentException("Illegal character in coding: '" + (char) aByte + "'");
                }
            }
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            if (count == 0)
            {
                output[4] = 0;
            }
            else
            {
                throw new IllegalArgumentException("incomplete base64 quadruple");
            }
            return pos;
        }

        output[4] = (byte) count;

        return pos;
    }

    /**
     * Decodes a Base64 string to an array of binary data.
     *
     * @param  base64String  the Base64 string to interpret
     * @param  check if set to {@code true} it will raise an exception
     *         if the last quadruple does not contain full bytes.
     *         ("ABw=" would return {@code {0,(byte)28}})
     * @return the resultated binary data
     * @throws IllegalArgumentException if an illegal Base64 character or
     *                                  Base64 sequence occurs in this string.
     */
    public static byte[] toBinary(String base64String, boolean check) throws IllegalArgumentException
    {
        try
        {
            // Uses the platform default charset; the alphabet must map to single bytes in it.
            byte[] array = base64String.getBytes();
            // Upper bound on the decoded size; whitespace and padding only make the real size
            // smaller, so the result is trimmed to writePos.
            byte[] temp = new byte[(3 * base64String.length()) / 4];
            int readPos = 0;
            byte[] tuple = new byte[5];
            int writePos = 0;

            if (check && !fullBytesInLastQuadruple(array, array.length))
            {
                throw new IllegalArgumentException("last base64-quadruple does not contain full bytes");
            }
            
            while(readPos < array.length)
            {
                readPos = fillBase64Tuple(array, readPos, tuple);
                
                // A count of 0 (only trailing whitespace) writes nothing and ends the loop.
                switch(tuple[4])
                {
                    case 4:
                        temp[writePos++] = (byte)(((tuple[0] << 2) & 0xfc) | ((tuple[1] >>> 4) & 0x03));
                        temp[writePos++] = (byte)(((tuple[1] << 4) & 0xf0) | ((tuple[2] >>> 2) & 0x0f));
                        temp[writePos++] = (byte)(((tuple[2] << 6) & 0xc0) | ( tuple[3] & 0x3f));
                        break;
                    case 1: // padding occured in wrong position
                        throw new IllegalArgumentException("Padding started after first char of a quadruple");
                    // Two chars carry 12 bits and give one byte; the low 4 bits are dropped unless
                    // check is set.
                    case 2:
                        temp[writePos++] = (byte)(((tuple[0] << 2) & 0xfc) | ((tuple[1] >>> 4) & 0x03));
                        break;
                    case 3:
                        temp[writePos++] = (byte)(((tuple[0] << 2) & 0xfc) | ((tuple[1] >>> 4) & 0x03));
                        temp[writePos++] = (byte)(((tuple[1] << 4) & 0xf0) | ((tuple[2] >>> 2) & 0x0f));
                        break;
                }
            }
            
            byte[] result = new byte[writePos];
            System.arraycopy(temp, 0, result, 0, writePos);
            return result;
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            throw new IllegalArgumentException("Malformed input: incomplete base64 quadruple");
        }
    }

    /**
     * Decodes a Base64 string to an array of binary data.
     * The check if the last quadruple contains full bytes is not done.
     * (see {@link #toBinary(String, boolean)}).
     *
     * @param  base64String  the Base64 string to interpret
     * @return the resultated binary data
     * @throws IllegalArgumentException if an illegal Base64 character or
     *                                  Base64 sequence occurs in this string.
     */
    public static byte[] toBinary(String base64String)
    {
        return toBinary(base64String, false);
    }

    /**
     * Tests, if the bas64 data contains full bytes in the last quadruple,
     * i.e. the unused bits in front of the padding are zero.
     * Ignorable characters at the end are skipped.
     * @param data base64 data
     * @param end the end of the last quadruple
     * @return {@code false} if the last quadruple contains unused bits that are set
     *         or starts with padding
     */
    private static boolean fullBytesInLastQuadruple(byte[] data, int end)
    {
        byte[] lastBytes = new byte[4];
        int offPadding = 0;
        // Collects the last four significant chars from the end, skipping ignorable ones; for
        // input shorter than five bytes the first slots stay 0.
        for(int i = 1; i <= 4 && i < data.length; i++)
        {
            while (BASE64_TO_BYTE[data[end-i-offPadding]] == -2)
                offPadding++;
            lastBytes[4-i] = data[end-i-offPadding];
        }
        if ( (lastBytes[2] != '=') && (lastBytes[3] == '=') ) // one padding character
        {
            // With one '=' the third char has 2 unused low bits that must be zero; with two the
            // second char has 4.
            if (BASE64_TO_BYTE[lastBytes[2]] % 4 != 0) // invalid bits if remainder > 0
                return false;
        }
        if ( (lastBytes[1] != '=') && (lastBytes[2] == '=') ) // two padding characters
        {
            if (BASE64_TO_BYTE[lastBytes[1]] % 16 != 0)
                return false;
        }
        // Padding in the first or second position never forms a valid final group.
        return !(lastBytes[0] == '=' || lastBytes[1] == '=');
    }
}
