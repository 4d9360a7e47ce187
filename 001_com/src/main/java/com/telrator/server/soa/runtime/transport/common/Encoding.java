package com.telrator.server.soa.runtime.transport.common;

import java.util.HashMap;

/**
 * Utility methods for conversion between encoding names for XML and java. 
 * 
 */
public class Encoding {

    /**
     * Two maps kept in step, one for each direction. Adding a name that is already present
     * overwrites its forward entry but leaves the old reverse entry. For example, add("a","b")
     * then add("a","c") leaves getX("b") still returning "a".
     */
    static public class DoubleMap
    {
        private HashMap<String, String> X = new HashMap<String, String>();
        private HashMap<String, String> Y = new HashMap<String, String>();
        
        public void add( String x, String y )
        {
            X.put( x, y );
            Y.put( y, x );
        }

        public String getX( String y )
        {
            return Y.get( y );
        }

        public String getY( String x )
        {
            return X.get( x );
        }
    }

    /**
     * Shared by all callers and filled once in the static block below.
     */
    static DoubleMap enc = new DoubleMap();

    static
    {
        // Two-way map between XML encoding names (X) and Java
        // encoding names (Y); each name maps to exactly one
        // counterpart in the other direction.
        
        enc.add( "ISO-8859-1",  "8859_1" );// Latin 1 alph for western eur
        enc.add( "ISO-8859-2",  "8859_2" );// Latin 2 alph for cent and east eur.
        enc.add( "ISO-8859-3",  "8859_3" );// Latin 3 alphabet for se eur
        enc.add( "ISO-8859-4",  "8859_4" );// Latin 4 alph for northern eur
        enc.add( "ISO-8859-5",  "8859_5" );// Cyrillic
        enc.add( "ISO-8859-6",  "8859_6" );// Arabic
        enc.add( "ISO-8859-7",  "8859_7" );// Greek (modern)
        enc.add( "ISO-8859-8",  "8859_8" );// Hebrew
        enc.add( "ISO-8859-9",  "8859_9" );// Turkish
        enc.add( "ISO-8859-13", "ISO8859_13" );// "Baltic Rim"
        enc.add( "ISO-8859-15", "ISO8859_15_FDIS" );// Latin alph with some French support
        enc.add( "UTF-8", "UTF8" );
        enc.add( "UTF-16", "UnicodeBig" );
        // Japanese charsets
        enc.add( "ISO-2022-JP", "JIS" );
        enc.add( "Shift_JIS",   "SJIS" );
        enc.add( "EUC-JP",      "EUCJIS" );
        enc.add( "US-ASCII",    "ASCII" );
        // Chinese and Korean charsets support
        enc.add( "GBK",         "GBK" );
        enc.add( "Big5",        "Big5" );
        enc.add( "ISO-2022-CN", "ISO2022CN" );
        enc.add( "ISO-2022-KR", "ISO2022KR" );
    }

    /**
     * Get the java (aka Sun JDK IO) encoding equivalent of the given XML encoding  
     */
    public static String getJavaEncoding( String xmlEoncoding )
    {
        // Lookup is exact and case-sensitive: "UTF-8" gives "UTF8", but "utf-8" or any name not in
        // the table gives null.
        return enc.getY( xmlEoncoding );
    }

    /**
     * Get the XML encoding equivalent of the given Java encoding  
     */
    public static String getXMLEncoding( String javaEoncoding )
    {
        // Reverse lookup: "UnicodeBig" gives "UTF-16". Unknown names give null.
        return enc.getX( javaEoncoding );
    }

    public static String getDefaultJavaEncoding( )
    {
        // Returns the JVM default as a Java name, not passed through the table. The result is null
        // if the property is unset.
        return System.getProperty ( "file.encoding" );
    }

    public static String getDefaultXMLEncoding( )
    {
        // Fixed value, independent of getDefaultJavaEncoding.
        return "UTF-8";
    }
}
