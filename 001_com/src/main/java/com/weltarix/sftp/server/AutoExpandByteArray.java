package com.weltarix.sftp.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * provide some methods to operate ByteArrayOutputStream easily.<br>
 * any modify about a ByteArrayOutputStream will be written to the internal buffer of ByteArrayOutputStream.<br>
 * it will extend automatically if needed.<br>
 * can get buffer size: {@link ByteArrayOutputStream#size()}<br>
 * get content of the array: {@link ByteArrayOutputStream#toByteArray()}<br>
 * clear content and reset size: {@link ByteArrayOutputStream#reset()}.
 * @see ByteArrayOutputStream
 */
public class AutoExpandByteArray extends ByteArrayOutputStream
{
    public AutoExpandByteArray()
    {
        super();
    }

    public AutoExpandByteArray(int buffersize)
    {
        super(buffersize);
    }

    /**
     * print string to ByteArrayOutputStream. (platform default charset)
     * @param data string
     * @see String#getBytes()
     */
    public void putString(String data)
    {
        // The length prefix counts encoded bytes, not characters, so multi-byte characters give a
        // prefix larger than data.length().
        byte[] b = data.getBytes();
        int len = b.length;
        // Layout is a 4-byte big-endian length and then the bytes. A 3-byte encoding writes 00 00
        // 00 03 followed by those 3 bytes.
        this.putInt(len);
        super.write(b, 0, len);
    }

    /**
     * print string to ByteArrayOutputStream.
     * @param data string
     * @param cs charset
     */
    public void putString(String data, Charset cs)
    {
        // A null charset falls back to the platform default encoding.
        if(cs == null)
        {
            this.putString(data);
            return;
        }
        // only the encoded part of the buffer, not its whole backing array
        ByteBuffer encoded = cs.encode(data);
        byte[] b = new byte[encoded.remaining()];
        encoded.get(b);
        int len = b.length;
        this.putInt(len);
        super.write(b, 0, len);
    }

    /**
     * print string to ByteArrayOutputStream.
     * @param data string
     * @param charsetName charset name
     */
    public void putString(String data, String charsetName)
    {
        Charset cs = Charset.forName(charsetName);
        this.putString(data, cs);
    }

    /**
     * print integer to ByteArrayOutputStream.(big-endian)
     * @param data integer
     */
    public void putInt(int data)
    {
        ByteBuffer bf = ByteBuffer.allocate(4);
        bf.putInt(data);
        // ByteBuffer defaults to big-endian, so 1 is written as 00 00 00 01.
        super.write(bf.array(), 0, 4);
    }

    /**
     * update data of 4-byte(an integer) in the specific position of the byte array.
     * @param data integer
     * @param index index
     */
    public void putInt(int data, int index)
    {
        // Only overwrites bytes already written and never grows the buffer. Bytes index to index+3
        // must lie below count.
        if((index + 4) > this.count)
        {
            throw new IllegalArgumentException("Can not modify data(integer) at index:" + index);
        }
        ByteBuffer bf = ByteBuffer.allocate(4);
        bf.putInt(data);
        // Same byte order as putInt(int): 258 at index 0 becomes 00 00 01 02.
        this.buf[index] = bf.array()[0];
        this.buf[index + 1] = bf.array()[1];
        this.buf[index + 2] = bf.array()[2];
        this.buf[index + 3] = bf.array()[3];
    }

    /**
     * print long to ByteArrayOutputStream.(big-endian)
     * @param data long
     */
    public void putLong(long data)
    {
        ByteBuffer bf = ByteBuffer.allocate(8);
        bf.putLong(data);
        super.write(bf.array(), 0, 8);
    }
}
