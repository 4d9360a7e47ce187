/*
 * Turns a credential string into a WsapiCredential using an ANTLR 2 recursive-descent parser over
 * tokens from HttpBasicAuthTokenLexer. The static parse connects the lexer to the parser and calls
 * credential, the start rule. credential creates one WsapiCredential and passes it to user,
 * domain, option and password, and each of these matches its tokens and stores their text through
 * a setter. Every rule catches its own RecognitionException, reports it and skips input to a
 * recovery set, so a malformed string still returns a credential holding whatever was set before
 * the error.
 */
package com.telrator.server.wsapi.util;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.impl.BitSet;

import com.telrator.xml.XmlEscapes;

import java.io.StringReader;

/**
 * Implements HttpBasicAuthTokenParserTokenTypes so constants such as TOKEN and COLON can be used
 * unqualified in the switches.
 */
public class HttpBasicAuthTokenParser extends LLkParser implements HttpBasicAuthTokenParserTokenTypes {

    /**
     * Each call builds a new lexer and parser over a StringReader, so a null credString fails
     * there with NullPointerException; lexer failures propagate as TokenStreamException, while
     * recognition errors are handled inside the rules.
     */
    public static WsapiCredential parse(final String credString) throws Exception {
        HttpBasicAuthTokenLexer lexer  = new HttpBasicAuthTokenLexer(new StringReader(credString));
        HttpBasicAuthTokenParser parser = new HttpBasicAuthTokenParser(lexer);
        return parser.credential();
    }

    /**
     * Every constructor assigns tokenNames so ANTLR error messages show names instead of numbers;
     * the public ones fix the lookahead k at 2, although the rules only ever test LA(1).
     */
    protected HttpBasicAuthTokenParser(TokenBuffer tokenBuf, int k) {
        super(tokenBuf,k);
        tokenNames = _tokenNames;
    }

    public HttpBasicAuthTokenParser(TokenBuffer tokenBuf) {
        this(tokenBuf,2);
    }

    protected HttpBasicAuthTokenParser(TokenStream lexer, int k) {
        super(lexer,k);
        tokenNames = _tokenNames;
    }

    public HttpBasicAuthTokenParser(TokenStream lexer) {
        this(lexer,2);
    }

    public HttpBasicAuthTokenParser(ParserSharedInputState state) {
        super(state,2);
        tokenNames = _tokenNames;
    }

    /**
     * Matches one or more TOKEN or ESCAPE tokens and joins their text in order, so tokens with
     * text a, b and c give abc before XmlEscapes.unescape is applied and the result goes to
     * setUser. _cnt3 counts the matches: any other token ends the loop once at least one token was
     * taken, and with none a NoViableAltException is thrown.
     */
    public final void user(WsapiCredential cs) throws RecognitionException, TokenStreamException {

        Token  u1 = null;
        Token  u2 = null;
        StringBuffer sb = new StringBuffer();

        try {
            int _cnt3=0;
            _loop3:
            for(;;) {
                switch ( LA(1)) {
                    case TOKEN:
                    {
                        u1 = LT(1);
                        match(TOKEN);
                        sb.append(u1.getText());
                    }
                    break;
                    case ESCAPE:
                    {
                        u2 = LT(1);
                        match(ESCAPE);
                        sb.append(u2.getText());
                    }
                    break;
                    default:
                    {
                        if ( _cnt3>=1 ) { break _loop3; } else {throw new NoViableAltException(LT(1), getFilename());}
                    }
                }
                _cnt3++;
            }
            cs.setUser(XmlEscapes.unescape(sb.toString()));
        }
        catch (RecognitionException euser) {
            // On failure the user stays unset and tokens are skipped until one in _tokenSet_0.
            reportError(euser);
            recover(euser,_tokenSet_0);
        }
    }

    /**
     * Takes exactly one TOKEN as the domain and stores its text unchanged, without the unescaping
     * that user applies.
     */
    public final void domain(WsapiCredential cs) throws RecognitionException, TokenStreamException {

        Token  domain = null;

        try {
            domain = LT(1);
            match(TOKEN);
            cs.setDomain(domain.getText());
        }
        catch (RecognitionException edomain) {
            reportError(edomain);
            recover(edomain,_tokenSet_1);
        }
    }

    /**
     * Matches LICENSE_TOKEN or SESSION_TOKEN, then EQUALS and a TOKEN whose text becomes that
     * value. credential may call this twice, and if both calls name the same kind, the second
     * value overwrites the first.
     */
    public final void option(WsapiCredential cs) throws RecognitionException, TokenStreamException {

        Token  licenseToken = null;
        Token  sessionToken = null;

        try {
            switch ( LA(1)) {
                case LICENSE_TOKEN:
                {
                    {
                        match(LICENSE_TOKEN);
                        match(EQUALS);
                        licenseToken = LT(1);
                        match(TOKEN);
                        cs.setLicenseToken(licenseToken.getText());
                    }
                }
                break;
                case SESSION_TOKEN:
                {
                    {
                        match(SESSION_TOKEN);
                        match(EQUALS);
                        sessionToken = LT(1);
                        match(TOKEN);
                        cs.setSessionToken(sessionToken.getText());
                    }
                }
                break;
                default:
                {
                    throw new NoViableAltException(LT(1), getFilename());
                }
            }
        }
        catch (RecognitionException eoption) {
            reportError(eoption);
            recover(eoption,_tokenSet_2);
        }
    }

    /**
     * Consumes a single PASSWORD token and stores its text unchanged.
     */
    public final void password(WsapiCredential cs) throws RecognitionException, TokenStreamException {

        Token  password = null;

        try {
            password = LT(1);
            match(PASSWORD);
            cs.setPassword(password.getText());
        }
        catch (RecognitionException epassword) {
            reportError(epassword);
            recover(epassword,_tokenSet_3);
        }
    }

    /**
     * Accepts, in order: an optional user followed by an optional AT domain, an optional QMARK
     * option with at most one AND option after it, an optional COLON with an optional password,
     * then EOF. Each choice looks only at the next token and every part may be absent, so input
     * that is just EOF returns a credential with all fields null. A domain can only follow a user,
     * and a COLON with nothing after it leaves password null.
     */
    public final WsapiCredential credential() throws RecognitionException, TokenStreamException {

        WsapiCredential cs = new WsapiCredential();

        try {
            switch ( LA(1)) {
                case TOKEN:
                case ESCAPE:
                {
                    user(cs);
                    switch ( LA(1)) {
                        case AT:
                        {
                            {
                                match(AT);
                                domain(cs);
                            }
                        }
                        break;
                        // EOF, QMARK or COLON here mean the user has no domain; any other token is
                        // an error.
                        case EOF:
                        case QMARK:
                        case COLON:
                        {
                        }
                        break;
                        default:
                        {
                            throw new NoViableAltException(LT(1), getFilename());
                        }
                    }
                }
                break;
                case EOF:
                case QMARK:
                case COLON:
                {
                }
                break;
                default:
                {
                    throw new NoViableAltException(LT(1), getFilename());
                }
            }
            switch ( LA(1)) {
                case QMARK:
                {
                    match(QMARK);
                    option(cs);
                    switch ( LA(1)) {
                        case AND:
                        {
                            match(AND);
                            // After the second option only EOF or COLON may follow, so a third AND
                            // option fails in the password switch below.
                            option(cs);
                        }
                        break;
                        case EOF:
                        case COLON:
                        {
                        }
                        break;
                        default:
                        {
                            throw new NoViableAltException(LT(1), getFilename());
                        }
                    }
                }
                break;
                case EOF:
                case COLON:
                {
                }
                break;
                default:
                {
                    throw new NoViableAltException(LT(1), getFilename());
                }
            }
            switch ( LA(1)) {
                case COLON:
                {
                    match(COLON);
                    switch ( LA(1)) {
                        case PASSWORD:
                        {
                            password(cs);
                        }
                        break;
                        case EOF:
                        {
                        }
                        break;
                        default:
                        {
                            throw new NoViableAltException(LT(1), getFilename());
                        }
                    }
                }
                break;
                case EOF:
                {
                }
                break;
                default:
                {
                    throw new NoViableAltException(LT(1), getFilename());
                }
            }
            // Any token left after the optional password makes this match fail.
            match(EOF);
        }
        catch (RecognitionException ecredential) {
            // Recovery skips to _tokenSet_3, and cs is still returned holding the fields set
            // before the error.
            reportError(ecredential);
            recover(ecredential,_tokenSet_3);
        }
        return cs;
    }

    /**
     * Indexed by token type number, so entry 4 is TOKEN to match TOKEN = 4 and entry 13 is COLON;
     * entries 0 and 2 have no constant in the token types interface.
     */
    public static final String[] _tokenNames = {
            "<0>",
            "EOF",
            "<2>",
            "NULL_TREE_LOOKAHEAD",
            "TOKEN",
            "ESCAPE",
            "\"licenseToken\"",
            "EQUALS",
            "\"sessionToken\"",
            "PASSWORD",
            "AT",
            "QMARK",
            "AND",
            "COLON"
    };

    /**
     * Each mk_tokenSet_N supplies the words of an ANTLR BitSet in which bit n marks token type n;
     * the resulting sets are the skip targets the rules pass to recover.
     */
    private static final long[] mk_tokenSet_0() {
        long[] data = { 11266L, 0L};
        return data;
    }
    public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());

    private static final long[] mk_tokenSet_1() {
        long[] data = { 10242L, 0L};
        return data;
    }
    public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());

    private static final long[] mk_tokenSet_2() {
        long[] data = { 12290L, 0L};
        return data;
    }
    public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());

    private static final long[] mk_tokenSet_3() {
        long[] data = { 2L, 0L};
        return data;
    }
    public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());

}
