/*
 * Wraps a PropertyResourceBundle that is loaded once, when the class initialises, and tags each
 * message it returns with its key. ResourceBundle lookups reach handleGetObject, which forwards to
 * the inner bundle and appends the suffix. getKeys exposes the inner bundle's keys unchanged.
 */
package com.telrator.server.dbchannel.resources;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Resource bundle backed by the dbchannel.properties file shipped next to
 * this class.  Every returned message is suffixed with its key in the form
 * "[dbchannel-key]".
 */
public class DbChannelMessages extends ResourceBundle  implements DbChannelMessageKeys {
    // property file name...
    private final static String MESSAGE_FILE = "dbchannel.properties";

    // Properties for this file
    private static PropertyResourceBundle innerBundle = null;

    static {
        // try-with-resources closes the stream. If the file is absent or unreadable, the stack
        // trace is printed and innerBundle stays null, so every later lookup and getKeys call
        // returns null.
        try (InputStream inpStr = DbChannelMessages.class.getResourceAsStream(MESSAGE_FILE)) {
            innerBundle = new PropertyResourceBundle(inpStr);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected Object handleGetObject(String key) {
        if (innerBundle != null) {
            Object obj = innerBundle.handleGetObject(key);
            if (null == obj) return null;
            if (obj instanceof String) {
                String strValue = (String)obj;
                // For key "k" with value "abc", this returns "abc[dbchannel-k]".
                return strValue+"[dbchannel-"+key+"]";
            }
            if (obj instanceof String[]) {
                String[] strArray = (String[])obj;
                for (int i=0; i<strArray.length; i++)
                    strArray[i] = strArray[i]+"[dbchannel-"+key+"]";
                return strArray;
            }
            return obj.toString()+"[dbchannel-"+key+"]";
        }
        else
            return null;
    }

    public Enumeration<String> getKeys() {
        if (innerBundle != null) {
            return innerBundle.getKeys();
        }
        else
            return null;
    }
}
