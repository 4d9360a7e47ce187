/*
 * Converts metadata attribute values to and from byte arrays, choosing the layout by a one-byte
 * type code. Codes 1-8 are scalars, 9 and 35-37 are UTF-8 text, 21-29 are arrays, and 30-33 use
 * Java serialization. Multi-byte numbers are big-endian through the protected helpers at the end.
 * Numeric arrays carry a four-byte total-length prefix that decode skips, recomputing the element
 * count from the array length. coerce turns a value into the Java type of a code by parsing its
 * toString text, and toString renders values as space-separated text or hex. Parse and stream
 * failures surface as RepositoryException.
 */
package com.telrator.server.repository;

import com.telrator.common.repository.AbstractAttributeCoder;
import com.telrator.common.repository.MetadataConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
* A simple class to handle Metadata AttributeCoder operations.
*/

public class MetadataAttributeCoder
    extends AbstractAttributeCoder
    implements MetadataConstants
{
    
    /**
     * Lower-case hex digits indexed by a nibble value; toString uses them for byte arrays.
     */
    protected static final char[] HEXCHARS = new char[] {'0','1','2','3','4','5','6','7',
                                                         '8','9','a','b','c','d','e','f'};

    //*********************************************************************************************
    // DECODE METHODS
    //*********************************************************************************************
    public static Object decode(byte type, byte[] bytes)
    {
        // A null payload decodes to null for every type code.
        if (bytes == null)
            return null;
        
        try
        {
            Object value;
            
            switch (type) {
            
                // SCALAR TYPES
                //-------------
                case 1:
                    // Any non-zero byte reads as true. An empty array throws
                    // IndexOutOfBoundsException, which is rethrown below as RepositoryException.
                    value = new Boolean(bytes[0] != 0);
                    break;
                case 2:
                    value = new Byte(bytes[0]);
                    break;
                case 3:
                    // Dates are stored as epoch milliseconds in eight big-endian bytes.
                    value = new Date(decodeLong(bytes, 0));
                    break;
                case 4:
                    // Doubles and floats travel as raw IEEE bit patterns, so -0.0 keeps its sign
                    // through a round trip.
                    value = new Double(Double.longBitsToDouble(decodeLong(bytes, 0)));
                    break;
                case 5:
                    value = new Float(Float.intBitsToFloat(decodeInteger(bytes, 0)));
                    break;
                case 6:
                    value = new Integer(decodeInteger(bytes, 0));
                    break;
                case 7:
                    value = new Long(decodeLong(bytes, 0));
                    break;
                case 8:
                    // decodeShort yields 0..65535 and the cast folds the upper half back to
                    // negatives; for example, bytes FF FE give 65534, then -2.
                    value = new Short((short)decodeShort(bytes, 0));
                    break;
                case 9:
                case 35:
                case 36:
                case 37:
                    // Codes 9 and 35-37 share the same UTF-8 text form, so the code alone
                    // distinguishes them.
                    value = new String(bytes, "utf-8");
                    break;
                    
                // PRIMITIVE ARRAY TYPES
                //----------------------
                case 21:
                    // One byte per element with no length prefix, so the payload length is the
                    // element count.
                    boolean[] bit = new boolean[bytes.length];
                    for (int i = 0; i < bit.length; i++) {
                        bit[i] = bytes[i] != 0;
                    }
                    value = bit;
                    break;
                case 22:
                    // The payload array itself is returned, not a copy.
                    value = bytes;
                    break;
                case 23:
                    // encode writes the total length first; the elements follow it.
                    int dat_length = (bytes.length - 4) / 8;
                    int dat_offset = 4;
                    Date[] xdat = new Date[dat_length];
                    for (int i = 0; i < dat_length; i++) {
                        xdat[i] = new Date(decodeLong(bytes, dat_offset));
                        dat_offset += 8;
                    }
                    value = xdat;
                    break;
                case 24:
                    int dbl_length = (bytes.length - 4) / 8;
                    int dbl_offset = 4;
                    double[] xdbl = new double[dbl_length];
                    for (int i = 0; i < dbl_length; i++) {
                        xdbl[i] = Double.longBitsToDouble(decodeLong(bytes, dbl_offset));
                        dbl_offset += 8;
                    }
                    value = xdbl;
                    break;
                case 25:
                    // Four-byte elements after the prefix, so a 12-byte payload holds (12-4)/4 = 2
                    // floats.
                    int flt_length = (bytes.length - 4) / 4;
                    int flt_offset = 4;
                    float[] xflt = new float[flt_length];
                    for (int i = 0; i < flt_length; i++) {
                        xflt[i] = Float.intBitsToFloat(decodeInteger(bytes, flt_offset));
                        flt_offset += 4;
                    }
                    value = xflt;
                    break;
                case 26:
                    // Same layout as the other numeric arrays. An int[] {7, 9} encodes to 12 bytes
                    // with prefix 12 and decodes back to (12-4)/4 = 2 ints.
                    int int_length = (bytes.length - 4) / 4;
                    int int_offset = 4;
                    int[] xint = new int[int_length];
                    for (int i = 0; i < int_length; i++) {
                        xint[i] = decodeInteger(bytes, int_offset);
                        int_offset += 4;
                    }
                    value = xint;
                    break;
                case 27:
                    int lng_length = (bytes.length - 4) / 8;
                    int lng_offset = 4;
                    long[] xlng = new long[lng_length];
                    for (int i = 0; i < lng_length; i++) {
                        xlng[i] = decodeLong(bytes, lng_offset);
                        lng_offset += 8;
                    }
                    value = xlng;
                    break;
                case 28:
                    // Two-byte elements; each is narrowed to short, as with the scalar short.
                    int sht_length = (bytes.length - 4) / 2;
                    int sht_offset = 4;
                    short[] xsht = new short[sht_length];
                    for (int i = 0; i < sht_length; i++) {
                        xsht[i] = (short)decodeShort(bytes, sht_offset);
                        sht_offset += 2;
                    }
                    value = xsht;
                    break;
                case 29:
                    int offset = 0;
                    // Unlike the numeric arrays, the string array starts with the element count,
                    // not a byte total.
                    int count = decodeInteger(bytes, offset);
                    offset += 4;
                    String[] strings = new String[count];
                    for (int i = 0; i < count; i++) {
                        int strlen = decodeInteger(bytes, offset);
                        offset += 4;
                        // A negative length marks a null element, which stays null in the result;
                        // otherwise the length counts UTF-8 bytes.
                        if (strlen >= 0) {
                            strings[i] = new String(bytes, offset, strlen, "utf-8");
                            offset += strlen;
                        }
                    }
                    value = strings;
                    break;
                    
                // OBJECT TYPES
                //-------------
                case 30:
                case 31:
                case 32:
                case 33:
                    // Codes 30-33 read one standard Java serialization stream. The object's class
                    // must be loadable here, or ClassNotFoundException becomes a
                    // RepositoryException.
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
                    value = ois.readObject();
                    break;
                    
                // UNKNOWN
                //--------
                default:
                    // Unknown codes decode to the raw bytes, whereas encode rejects them.
                    value = bytes;
                    break;
            }
            
            return value;
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new RepositoryException(ex);
        }
        catch (IndexOutOfBoundsException ex)
        {
            // Truncated payloads end up here; for example, a two-byte array under code 7 fails
            // while reading the eighth byte.
            throw new RepositoryException(ex);
        }
        catch (IOException ex)
        {
            throw new RepositoryException(ex);
        }
        catch (ClassNotFoundException ex)
        {
            throw new RepositoryException(ex);
        }
    }

    //*********************************************************************************************
    // ENCODE METHODS
    //*********************************************************************************************
    public static byte[] encode(byte type, Object value)
    {
        // Null values encode to null, matching decode.
        if (value == null)
            return null;
        
        try
        {
            byte[] bytes;
            
            switch (type)
            {
            
                // SCALAR TYPES
                //-------------
                case 1:
                    // Each scalar code casts the value to its matching wrapper. A mismatched value
                    // throws ClassCastException, which none of the catches here convert.
                    byte bit = (((Boolean)value).booleanValue() ? (byte)1 : (byte)0);
                    bytes = new byte[] {bit};
                    break;
                case 2:
                    byte b = ((Byte)value).byteValue();
                    bytes = new byte[] {b};
                    break;
                case 3:
                    // Written with the same eight-byte layout that decode reads back through
                    // decodeLong.
                    long l = ((Date)value).getTime();
                    bytes = new byte[8];
                    encodeLong(bytes, 0, l);
                    break;
                case 4:
                    l = Double.doubleToLongBits(((Double)value).doubleValue());
                    bytes = new byte[8];
                    encodeLong(bytes, 0, l);
                    break;
                case 5:
                    int i = Float.floatToIntBits(((Float)value).floatValue());
                    bytes = new byte[4];
                    encodeInteger(bytes, 0, i);
                    break;
                case 6:
                    i = ((Integer)value).intValue();
                    bytes = new byte[4];
                    encodeInteger(bytes, 0, i);
                    break;
                case 7:
                    l = ((Long)value).longValue();
                    bytes = new byte[8];
                    encodeLong(bytes, 0, l);
                    break;
                case 8:
                    short s = ((Short)value).shortValue();
                    bytes = new byte[2];
                    encodeShort(bytes, 0, s);
                    break;
                case 9:
                case 35:
                case 36:
                case 37:
                    // Returns at once, and any object's toString is accepted for text codes, not
                    // only a String.
                    return value.toString().getBytes("utf-8");
                    
                // PRIMITIVE ARRAY TYPES
                //----------------------
                case 21:
                    boolean[] bits = (boolean[])value;
                    bytes = new byte[bits.length];
                    for (i = 0; i < bytes.length; i++) {
                        bytes[i] = bits[i] ? (byte)1 : (byte)0;
                    }
                    break;
                case 22:
                    // The caller's array is returned as is, so later changes to it also change the
                    // encoded bytes.
                    bytes = (byte[])value;
                    break;
                case 23:
                    Date[] dat = (Date[])value;
                    // The prefix holds the total byte length including itself; three dates give 4
                    // + 24 = 28.
                    int len = 4 + dat.length * 8;
                    bytes = new byte[len];
                    int offset = 0;
                    encodeInteger(bytes, offset, len);
                    offset += 4;
                    for (i = 0; i < dat.length; i++) {
                        // A null element leaves its eight bytes zero, which decode reads back as
                        // new Date(0).
                        if (dat[i] != null)
                            encodeLong(bytes, offset, dat[i].getTime());
                        offset += 8;
                    }
                    break;
                case 24:
                    double[] dbl = (double[])value;
                    len = 4 + dbl.length * 8;
                    bytes = new byte[len];
                    offset = 0;
                    encodeInteger(bytes, offset, len);
                    offset += 4;
                    for (i = 0; i < dbl.length; i++) {
                        encodeLong(bytes, offset, Double.doubleToLongBits(dbl[i]));
                        offset += 8;
                    }
                    break;
                case 25:
                    float[] flt = (float[])value;
                    len = 4 + flt.length * 4;
                    bytes = new byte[len];
                    offset = 0;
                    encodeInteger(bytes, offset, len);
                    offset += 4;
                    for (i = 0; i < flt.length; i++) {
                        encodeInteger(bytes, offset, Float.floatToIntBits(flt[i]));
                        offset += 4;
                    }
                    break;
                case 26:
                    int[] xint = (int[])value;
                    len = 4 + xint.length * 4;
                    bytes = new byte[len];
                    offset = 0;
                    encodeInteger(bytes, offset, len);
                    offset += 4;
                    for (i = 0; i < xint.length; i++) {
                        encodeInteger(bytes, offset, xint[i]);
                        offset += 4;
                    }
                    break;
                case 27:
                    long[] lng = (long[])value;
                    len = 4 + lng.length * 8;
                    bytes = new byte[len];
                    offset = 0;
                    encodeInteger(bytes, offset, len);
                    offset += 4;
                    for (i = 0; i < lng.length; i++) {
                        encodeLong(bytes, offset, lng[i]);
                        offset += 8;
                    }
                    break;
                case 28:
                    short[] sht = (short[])value;
                    len = 4 + sht.length * 2;
                    bytes = new byte[len];
                    offset = 0;
                    encodeInteger(bytes, offset, len);
                    offset += 4;
                    for (i = 0; i < sht.length; i++) {
                        encodeShort(bytes, offset, sht[i]);
                        offset += 2;
                    }
                    break;
                case 29:
                    String[] strings = (String[])value;
                    // Only an initial capacity for the stream, which grows as needed, so this
                    // estimate need not match the output size.
                    len = 4 + (4 * strings.length);
                    for (i = 0; i < strings.length; i++) {
                        if (strings[i] != null)
                            len += strings[i].length() * 2; 
                    }
                    ByteArrayOutputStream os = new ByteArrayOutputStream(len);
                    byte[] intbuf = new byte[4];
                    // The string count, not a byte total, matches what decode reads first for code
                    // 29.
                    encodeInteger(intbuf, 0, strings.length);
                    os.write(intbuf);
                    for (i = 0; i < strings.length; i++) {
                        if (strings[i] != null) {
                            // the length prefix counts encoded bytes, as decode reads it
                            byte[] strBytes = strings[i].getBytes("utf-8");
                            encodeInteger(intbuf, 0, strBytes.length);
                            os.write(intbuf);
                            os.write(strBytes);
                        } else {
                            // -1 marks a null element, and decode leaves that slot null.
                            encodeInteger(intbuf, 0, -1);
                            os.write(intbuf);
                        }
                    }
                    bytes = os.toByteArray();
                    break;
                    
                // OBJECT TYPES
                //-------------
                case 30:
                case 31:
                case 32:
                case 33:
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Standard Java serialization; a value that is not Serializable makes
                    // writeObject throw, and the exception is rethrown as RepositoryException.
                    ObjectOutputStream os2 = new ObjectOutputStream(baos);
                    os2.writeObject(value);
                    bytes = baos.toByteArray();
                    break;
                    
                // UNKNOWN
                //--------
                default:
                    // Unlike decode, an unknown code is an error here, reported with the code
                    // itself.
                    throw new RepositoryException(2900110, new Byte(type));
                
            }
            
            return bytes;
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new RepositoryException(ex);
        }
        catch (IndexOutOfBoundsException ex)
        {
            throw new RepositoryException(ex);
        }
        catch (IOException ex)
        {
            throw new RepositoryException(ex);
        }
    }
    
    //*********************************************************************************************
    // COERCE METHODS
    //*********************************************************************************************
    public static Object coerce(byte desiredType, Object value)
    {
        if (value == null)
            return null;
        
        // determineAttributeType comes from the inherited base class. When its result already
        // matches the desired code, the value is returned without parsing.
        byte actualType = determineAttributeType(value);
        
        if (actualType == desiredType)
            return value;

        Object coerced;
        
        switch (desiredType)
        {
            case 1:
                // Boolean parsing never throws: any text other than "true", in any letter case,
                // becomes false.
                coerced = new Boolean(value.toString());
                break;
            case 2:
                try {
                    // Each failed parse for codes 2-8 is reported under its own
                    // RepositoryException code, carrying the value's text.
                    coerced = new Byte(value.toString());
                } catch (Exception ex) {
                    throw new RepositoryException(2900100, value.toString());
                }
                break;
            case 3:
                try {
                    // Uses the Date(String) text parser, which throws IllegalArgumentException on
                    // text it cannot read.
                    coerced = new Date(value.toString());
                } catch (Exception ex) {
                    throw new RepositoryException(2900101, value.toString());
                }
                break;
            case 4:
                try {
                    coerced = new Double(value.toString());
                } catch (Exception ex) {
                    throw new RepositoryException(2900102, value.toString());
                }
                break;
            case 5:
                try {
                    coerced = new Float(value.toString());
                } catch (Exception ex) {
                    throw new RepositoryException(2900103, value.toString());
                }
                break;
            case 6:
                try {
                    // Conversion goes through text. An Integer 3 coerced to code 4 becomes 3.0,
                    // but a Double 3.5 coerced to code 6 fails because "3.5" is not an integer.
                    coerced = new Integer(value.toString());
                } catch (Exception ex) {
                    throw new RepositoryException(2900104, value.toString());
                }
                break;
            case 7:
                try {
                    coerced = new Long(value.toString());
                } catch (Exception ex) {
                    throw new RepositoryException(2900105, value.toString());
                }
                break;
            case 8:
                try {
                    coerced = new Short(value.toString());
                } catch (Exception ex) {
                    throw new RepositoryException(2900106, value.toString());
                }
                break;
            case 9:
            case 35:
            case 36:
            case 37:
                // Text codes accept any value through its toString.
                coerced = value.toString();
                break;
            default:
                // Array and object codes pass the value through unchanged, even when its type
                // differs from the desired code.
                coerced = value;
        }
        
        return coerced;
    }

    //*********************************************************************************************
    // MISC METHODS
    //*********************************************************************************************
    public static String toString(Object value)
    {
        // Null renders as an empty string rather than "null".
        if (value == null)
            return "";

        StringBuffer sb = new StringBuffer();

        // Arrays are joined with single spaces and no brackets, so an empty array gives an empty
        // string.
        switch (determineAttributeType(value)) {
            case 21:
                boolean[] bit = (boolean[])value;
                if (bit.length > 0)
                    sb.append(bit[0]);
                for (int i = 1; i < bit.length; i++) {
                    sb.append(" ").append(bit[i]);
                }
                break;
            case 22:
                byte[] bytes = (byte[])value;
                for (int i = 0; i < bytes.length; i++) {
                    // Each byte becomes two lower-case hex digits. For byte -85, the sign-extended
                    // shift gives -6, masked to 10 ('a'), and -85 & 0xf is 11 ('b'), so "ab".
                    sb.append(HEXCHARS[(bytes[i] >> 4) & 0xf]).append(HEXCHARS[bytes[i] & 0xf]);
                }
                break;
            case 23:
                Date[] dat = (Date[])value;
                if (dat.length > 0)
                    sb.append(dat[0]);
                for (int i = 1; i < dat.length; i++) {
                    sb.append(" ").append(dat[i]);
                }
                break;
            case 24:
                double[] dbl = (double[])value;
                if (dbl.length > 0)
                    sb.append(dbl[0]);
                for (int i = 1; i < dbl.length; i++) {
                    sb.append(" ").append(dbl[i]);
                }
                break;
            case 25:
                float[] flt = (float[])value;
                if (flt.length > 0)
                    sb.append(flt[0]);
                for (int i = 1; i < flt.length; i++) {
                    sb.append(" ").append(flt[i]);
                }
                break;
            case 26:
                int[] xint = (int[])value;
                if (xint.length > 0)
                    sb.append(xint[0]);
                for (int i = 1; i < xint.length; i++) {
                    sb.append(" ").append(xint[i]);
                }
                break;
            case 27:
                long[] lng = (long[])value;
                if (lng.length > 0)
                    sb.append(lng[0]);
                for (int i = 1; i < lng.length; i++) {
                    sb.append(" ").append(lng[i]);
                }
                break;
            case 28:
                short[] sht = (short[])value;
                if (sht.length > 0)
                    sb.append(sht[0]);
                for (int i = 1; i < sht.length; i++) {
                    sb.append(" ").append(sht[i]);
                }
                break;
            case 29:
                String[] strings = (String[])value;
                if (strings.length > 0)
                    sb.append(strings[0]);
                for (int i = 1; i < strings.length; i++) {
                    // Null string elements print as "null" through StringBuffer.append.
                    sb.append(" ").append(strings[i]);
                }
                break;
            default:
                // Scalars and other objects use their own toString.
                sb.append(value.toString());
        }

        return sb.toString();
    }

    //*********************************************************************************************
    // PROTECTED METHODS
    //*********************************************************************************************
    protected static int decodeShort(byte[] data, int offset)
    {
        // Big-endian, high byte first. Masking with 0xff stops sign extension, so the result is
        // 0..65535 and callers cast it to short.
        return ((data[offset]     & 0xff) << 8)
             + ((data[offset + 1] & 0xff));
    }

    protected static int decodeInteger(byte[] data, int offset)
    {
        // The top byte shifted to bit 24 restores the sign; FF FF FF FE gives -2.
        return ((data[offset]     & 0xff) << 24)
             + ((data[offset + 1] & 0xff) << 16)
             + ((data[offset + 2] & 0xff) << 8)
             + ((data[offset + 3] & 0xff));
    }

    protected static long decodeLong(byte[] data, int offset)
    {
        // 0xffL widens each byte to long before shifting, since an int shift uses only the low
        // five bits of the distance and a shift by 56 would land at 24.
        return ((data[offset]     & 0xffL) << 56)
             + ((data[offset + 1] & 0xffL) << 48)
             + ((data[offset + 2] & 0xffL) << 40)
             + ((data[offset + 3] & 0xffL) << 32)
             + ((data[offset + 4] & 0xffL) << 24)
             + ((data[offset + 5] & 0xffL) << 16)
             + ((data[offset + 6] & 0xffL) << 8)
             + ((data[offset + 7] & 0xffL));
    }

    protected static void encodeShort(byte[] data, int offset, short value)
    {
        // Writes the high byte first; the 0xff mask makes the sign-extending >> harmless.
        data[offset] = (byte) ((value >> 8) & 0xff);
        data[offset + 1] = (byte) ((value) & 0xff);
    }

    protected static void encodeInteger(byte[] data, int offset, int value)
    {
        // Unsigned shifts write four big-endian bytes that decodeInteger reverses exactly.
        data[offset] = (byte) ((value >>> 24) & 0xff);
        data[offset + 1] = (byte) ((value >>> 16) & 0xff);
        data[offset + 2] = (byte) ((value >>> 8) & 0xff);
        data[offset + 3] = (byte) ((value) & 0xff);
    }

    protected static void encodeLong(byte[] data, int offset, long value)
    {
        // Eight big-endian bytes, most significant first, matching what decodeLong reads.
        data[offset] = (byte) ((value >>> 56) & 0xff);
        data[offset + 1] = (byte) ((value >>> 48) & 0xff);
        data[offset + 2] = (byte) ((value >>> 40) & 0xff);
        data[offset + 3] = (byte) ((value >>> 32) & 0xff);
        data[offset + 4] = (byte) ((value >>> 24) & 0xff);
        data[offset + 5] = (byte) ((value >>> 16) & 0xff);
        data[offset + 6] = (byte) ((value >>> 8) & 0xff);
        data[offset + 7] = (byte) ((value) & 0xff);
    }

}
