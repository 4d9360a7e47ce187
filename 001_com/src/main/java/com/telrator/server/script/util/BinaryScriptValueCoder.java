/*
 * Extends the binary value coder with two static hooks that take a data stream and a value for
 * per-value sub-information; as shown, neither reads nor writes any bytes.
 */
package com.telrator.server.script.util;

import com.telrator.data.Value;
import com.telrator.data.coder.BinaryValueCoder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class BinaryScriptValueCoder extends BinaryValueCoder
{
    public static void encodeValueSubInfo(DataOutput stream, Value value) throws IOException
    {
    }

    public static void decodeValueSubInfo(DataInput stream, Value value) throws IOException
    {
    }
}
