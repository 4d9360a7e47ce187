/*
 * Implements PARSE_URL: parses the first argument with java.net.URL and returns the named
 * component. With QUERY and a third argument it returns that parameter's raw value instead. Any
 * null argument or parse failure leaves null.
 */
package com.telrator.cdms.function.hive;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PARSE_URL(url, part [, key]): a part of the URL, as in Hive. Parts: HOST, PATH, QUERY, REF,
 * PROTOCOL, AUTHORITY, FILE, USERINFO; with QUERY and a key, the value of that query parameter.
 * Null when the URL is malformed or lacks the part.
 */
public class ParseUrlFunction extends AbstractFunction implements FunctionConstants {

    public ParseUrlFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();

        Value urlValue = values[paramCols[0]];
        Value partValue = values[paramCols[1]];
        if (urlValue.isNull() || partValue.isNull()) {
            return;
        }
        URL url;
        try {
            // URL also rejects protocols the JVM has no handler for, so such text gives null too.
            url = new URL(urlValue.toString());
        } catch (MalformedURLException e) {
            return;
        }
        // Part names match exactly, so "host" or " HOST" gives null.
        String part = partValue.toString();
        String result = null;
        if (part.equals("HOST")) {
            result = url.getHost();
        } else if (part.equals("PATH")) {
            result = url.getPath();
        } else if (part.equals("QUERY")) {
            result = url.getQuery();
            // The key is read only for QUERY and only when a query exists; a null key gives null.
            if (result != null && paramCols.length > 2) {
                Value keyValue = values[paramCols[2]];
                if (keyValue.isNull()) {
                    return;
                }
                // The quoted key matches literally at the start or after '&', and the value runs
                // to the next '&' with no URL-decoding. In "ab=3&b=2", key "b" gives "2", not "3".
                Matcher m = Pattern.compile("(&|^)" + Pattern.quote(keyValue.toString()) + "=([^&]*)").matcher(result);
                result = m.find() ? m.group(2) : null;
            }
        } else if (part.equals("REF")) {
            result = url.getRef();
        } else if (part.equals("PROTOCOL")) {
            result = url.getProtocol();
        } else if (part.equals("AUTHORITY")) {
            result = url.getAuthority();
        } else if (part.equals("FILE")) {
            result = url.getFile();
        } else if (part.equals("USERINFO")) {
            result = url.getUserInfo();
        }
        // Missing components stay null, while empty ones such as a blank path come back as empty
        // text.
        if (result != null) {
            outValue.setString(result);
        }
    }
}
