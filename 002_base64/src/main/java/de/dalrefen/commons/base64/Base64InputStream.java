/*
 * Decodes Base64 text from the wrapped stream into bytes as it is read. Each read first hands out
 * bytes still held in pendingBytes, then has readTriples decode as many four-character groups as
 * fit into the request. It may then decode one more group into pendingBytes to fill a remainder
 * smaller than three. Line feeds, carriage returns and spaces inside a group are removed by skip,
 * which pulls replacement characters from the wrapped stream. A padded group ends the current
 * readTriples call early, and once the wrapped stream is exhausted further reads return -1.
 */
package de.dalrefen.commons.base64;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input Stream für Base64.
 *
 */
public class Base64InputStream extends FilterInputStream
{
  private static byte[] table = Base64Constants.BASE64_TO_BYTE;
  
  static
  {
      // Maps '=' to 64, one above the largest 6-bit value, so readTriples can recognise padding by
      // comparing a looked-up value with 64.
      table['='] = 0x40;
  }
  
  /**
   * Set when the wrapped stream ends at a group boundary or inside a whitespace-only tail; from
   * then on readTriples returns -1 at once.
   */
  private boolean endOfStream;

  private final byte[] tmp = new byte[4];
  /**
   * Decoded bytes not yet returned sit at the end of this array, from startPendingBytes to index
   * 2; a start of 3 means none are pending.
   */
  private final byte[] pendingBytes = new byte[3];
  private int startPendingBytes = 3;
  private byte value0;
  private byte value1;
  private byte value2;
  private byte value3;
  private int num;

  /**
   * When false, a request is only topped up from a new group if nothing else was delivered by the
   * call.
   */
  private boolean readAll = true;


  public void setReadAll(boolean readAll)
  {
    this.readAll = readAll;
  }

  public Base64InputStream(InputStream is)
  {
    super(is);

    if (in == null)
    {
      throw new NullPointerException();
    }
  }

  @Override
  public int read() throws IOException
  {
    byte[] b = new byte[1];

    // a single byte request yields 0 only at the end of the data
    if (read(b) <= 0)
    {
      return -1;
    }

    return b[0] & 0xff;
  }

  @Override
  public int read(byte[] target) throws IOException
  {
    return read(target, 0, target.length);
  }

  /**
   *
   * @param target
   * @param start
   * @param length
   * @param check whether last quadruple was padded correctly
   * @return
   * @throws IOException
   */
  public int read(byte[] target, int start, int length, boolean check) throws IOException
  {
    int count = 0;
    int countTriples = 0;

    // Pending bytes always go out first so the decoded order matches the input order.
    while (startPendingBytes < 3 && length > 0)
    {
      target[start++] = pendingBytes[startPendingBytes++];
      length--;
      count++;
    }

    if (length >= 3)
    {
      // Only whole triples are decoded straight into the target; for example, a length of 10 asks
      // readTriples for 9 bytes.
      countTriples = readTriples(target, start, length - length % 3, check);
    }

    // -1 means the end had already been reached, but bytes drained from pendingBytes in this call
    // are still reported.
    if (countTriples == -1)
    {
      return count > 0 ? count : countTriples;
    }

    count += countTriples;
    start += countTriples;

    if (count < length)
    {
      if (readAll || (count == 0))
      {
        countTriples = readTriples(pendingBytes, 0, 3, check);

        // Moves the decoded bytes to the end of the array; for example, 2 decoded bytes end up in
        // slots 1 and 2 with startPendingBytes set to 1.
        switch (countTriples)
        {
        case 0:
          break;
        case 1:
          startPendingBytes = 2;
          pendingBytes[2] = pendingBytes[0];
          break;
        case 2:
          startPendingBytes = 1;
          pendingBytes[2] = pendingBytes[1];
          pendingBytes[1] = pendingBytes[0];
          break;
        case 3:
          startPendingBytes = 0;
          break;
        case -1:
          return count > 0 ? count : countTriples;
        }

        while (startPendingBytes < 3 && count < length)
        {
          target[start++] = pendingBytes[startPendingBytes++];
          count++;
        }
      }
    }

    return count;
  }

  @Override
  public int read(byte[] target, int start, int length) throws IOException
  {
    return read(target, start, length, false);
  }

  private int readTriples(byte[] target, int start, int length, boolean check) throws IOException
  {
    int count = 0;

    if (endOfStream)
    {
      return -1;
    }

    int read = -1;

    num = length / 3;

    for (int i = 0; i < num; i++)
    {
      read = in.read(tmp);

      // The wrapped stream may return fewer than four bytes, so reading continues until the group
      // is complete or the stream ends.
      if (read < 4 && read != -1)
      {
        int plus = 0;

        while (read < 4)
        {
          plus = in.read(tmp, read, 4 - read);

          if (plus == -1)
          {
            break;
          }

          read += plus;
        }
      }

      if (read == 4)
      {
        value0 = table[tmp[0]];
        
        // A negative value is whitespace or an illegal char; skip compacts tmp and refills it,
        // then the lookup is repeated until skip meets an illegal char and throws.
        while (value0 < 0)
        {
          skip(0);
          value0 = table[tmp[0]];
        }

        value1 = table[tmp[1]];
        
        while (value1 < 0)
        {
          skip(1);
          value1 = table[tmp[1]];
        }

        value2 = table[tmp[2]];
        
        while (value2 < 0)
        {
          skip(2);
          value2 = table[tmp[2]];
        }

        value3 = table[tmp[3]];
        while (value3 < 0)
        {
          skip(3);
          value3 = table[tmp[3]];
        }
        
        // For "TWFu" the values 19, 22, 5 and 46 give 76|1 = 77, 96|1 = 97 and 64|46 = 110.
        target[start] = (byte) (value0 << 2);
        target[start++] |= (value1 >> 4) & 3;
        target[start] = (byte) (value1 << 4);

        // With the third character as padding only one byte is complete; if check is set, the low
        // 4 bits of value1 must be zero. Returning here leaves any later groups in the wrapped
        // stream for the next call.
        if (value2 == 64)
        {
          if (check && (value1 % 16 != 0))
          {
            throw new IllegalArgumentException("last base64-quadruple does not contain full bytes");
          }
          
          return count + 1;
        }

        target[start++] |= (value2 >> 2) & 15;
        target[start] = (byte) (value2 << 6);

        if (value3 == 64)
        {
          if (check && (value2 % 4 != 0))
          {
            throw new IllegalArgumentException("last base64-quadruple does not contain full bytes");
          }
          
          return count + 2;
        }

        target[start++] |= value3 & 63;
        count += 3;
      }
      else
      {
        if (read == -1)
        {
          endOfStream = true;
          return count;
        }
        else
        {
          // A partial group at the end is accepted only if it consists of line feeds, carriage
          // returns and spaces.
          for (int ii = 0; ii < read; ii++)
          {
            if (tmp[ii] != 10 && tmp[ii] != 13 && tmp[ii] != 32)
            {
              throw new IllegalArgumentException("incomplete base64 quadruple");
            }
          }

          endOfStream = true;
        }
      }
    }

    return count;
  }

  private void skip(int index) throws IOException
  {
    byte aByte = tmp[index];
    int count = index;
    
    // Only whitespace may be skipped; any other character that looked up negative is rejected
    // here.
    if (aByte != 0xA && aByte != 0xD && aByte != 0x20)
    {
      throw new IllegalArgumentException("Illegal char in base64 coding: " + aByte);
    }
    
    // Compacts the characters after index, dropping whitespace; for example, "A\nBC" at index 1
    // becomes "ABC" with one slot still to fill.
    for(int i = index + 1; i < tmp.length; i++)
    {
      aByte = tmp[i];
      if (aByte != 0xA && aByte != 0xD && aByte != 0x20)
      {
        tmp[count ++] = aByte;
      }
    }
    
    while(count < tmp.length)
    {
      int theByte = in.read();
      
      if (theByte == -1)
      {
        throw new IllegalArgumentException("incomplete Base46 quadruple");
      }
      
      aByte = (byte) theByte;
      
      if (aByte != 0xA && aByte != 0xD && aByte != 0x20)
      {
        tmp[count ++] = aByte;
      }
    }
  }

  /**
   * The decoder keeps state such as pendingBytes and endOfStream that a reset of the wrapped
   * stream would not restore.
   */
  @Override
  public boolean markSupported()
  {
    return false;
  }
}
