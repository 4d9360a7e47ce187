/*
 * An ANTLR token stream over a credential string, read one character at a time through a pushback
 * reader. The type of the last token returned decides how the next one is read. After COLON the
 * whole rest of the input is one PASSWORD, and after QMARK or AND a word may be a keyword. Once
 * the end is reached, every later call returns EOF.
 */
package com.telrator.server.wsapi.util;

import antlr.CommonToken;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Splits an HTTP basic credential, "user[@domain][?option=value[&option=value]][:password]", into
 * the tokens of HttpBasicAuthTokenParserTokenTypes. Everything after the first ':' is the
 * password. An XML escape ("&amp;", "&#64;") is an ESCAPE token, any other '&' separates options;
 * "licenseToken" and "sessionToken" are keywords right after '?' or '&'.
 */
public class HttpBasicAuthTokenLexer implements TokenStream, HttpBasicAuthTokenParserTokenTypes {

    /**
     * Characters that end a word; each one is also a token of its own, except '&', which may start
     * an ESCAPE.
     */
    private static final String SEPARATORS = "@?&=:";

    private final PushbackReader in;
    private int lastType = 0;
    private boolean eof = false;

    public HttpBasicAuthTokenLexer(Reader in) {
        // Room for 16 pushed-back characters: escape can push back its 12 buffered characters plus
        // the one that stopped it.
        this.in = new PushbackReader(in, 16);
    }

    public Token nextToken() throws TokenStreamException {
        try {
            Token token = scan();
            lastType = token.getType();
            return token;
        } catch (IOException e) {
            throw new TokenStreamIOException(e);
        }
    }

    private Token scan() throws IOException {
        if (eof) {
            return new CommonToken(Token.EOF_TYPE, "");
        }
        // E.g. "bob:pa:ss@x" gives TOKEN bob, COLON, then PASSWORD "pa:ss@x", because separators
        // are not checked here; an empty rest falls through to read -1 and return EOF.
        if (lastType == COLON) {
            StringBuilder password = new StringBuilder();
            for (int c = in.read(); c != -1; c = in.read()) {
                password.append((char) c);
            }
            if (password.length() > 0) {
                return new CommonToken(PASSWORD, password.toString());
            }
        }
        int c = in.read();
        switch (c) {
        case -1:
            eof = true;
            return new CommonToken(Token.EOF_TYPE, "");
        case '@': return new CommonToken(AT, "@");
        case '?': return new CommonToken(QMARK, "?");
        case '=': return new CommonToken(EQUALS, "=");
        case ':': return new CommonToken(COLON, ":");
        case '&':
            String escape = escape();
            return escape != null ? new CommonToken(ESCAPE, escape) : new CommonToken(AND, "&");
        default:
            break;
        }
        StringBuilder sb = new StringBuilder().append((char) c);
        // A word runs to the next separator or to the end, and the separator is pushed back to
        // become the next token.
        for (c = in.read(); c != -1 && SEPARATORS.indexOf(c) < 0; c = in.read()) {
            sb.append((char) c);
        }
        if (c != -1) {
            in.unread(c);
        }
        String text = sb.toString();
        // E.g. in "bob?sessionToken=sessionToken" the first word is SESSION_TOKEN and the second a
        // plain TOKEN, because it follows EQUALS.
        if (lastType == QMARK || lastType == AND) {
            if ("licenseToken".equals(text)) {
                return new CommonToken(LICENSE_TOKEN, text);
            }
            if ("sessionToken".equals(text)) {
                return new CommonToken(SESSION_TOKEN, text);
            }
        }
        return new CommonToken(TOKEN, text);
    }

    /** After a '&': the whole escape ("&name;" or "&#digits;"), or null with nothing read. */
    private String escape() throws IOException {
        char[] buf = new char[12];
        int n = 0;
        int c = in.read();
        // Reads at most 12 letters or digits, with '#' allowed only as the first character.
        while (c != -1 && n < buf.length && (Character.isLetterOrDigit(c) || (c == '#' && n == 0))) {
            buf[n++] = (char) c;
            c = in.read();
        }
        // E.g. "&amp;" and "&#64;" are escapes, while "&;" and "&#;" are not.
        if (c == ';' && n > 0 && !(n == 1 && buf[0] == '#')) {
            return "&" + new String(buf, 0, n) + ";";
        }
        if (c != -1) {
            in.unread(c);
        }
        // Pushback works last in, first out, so the stopping character goes back before the buffer
        // to restore the original order; e.g. after "&a=1" the reader yields "a=1" again and the
        // '&' becomes AND.
        in.unread(buf, 0, n);
        return null;
    }
}
