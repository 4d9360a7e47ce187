/*
 * Turns the characters of a call escape into tokens, one per nextToken call. nextToken skips
 * whitespace, records where the token began and passes its first character to scan, which picks
 * the token kind and calls quoted, word, number or slashIdentifier to take the rest. All input
 * goes through read, which keeps the line and column counters current, and peek, which looks one
 * character ahead by reading it and pushing it back. Once the input is used up, each further call
 * returns an EOF token.
 */
package com.telrator.server.dbchannel;

import antlr.CommonToken;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;

import com.telrator.cdms.services.parser.CustomToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a call escape ("{ ? = call /shared/proc(1, 'a', null) }") into the tokens of
 * CallTokenTypes. Keywords are case insensitive; a quoted string or delimited identifier has its
 * quotes removed and doubled quotes made single; a slash path is one token holding its parts.
 */
public class CallLexer implements TokenStream, CallTokenTypes {

	/**
	 * Room for two pushed-back characters, though peek only ever pushes back one at a time.
	 */
	private final PushbackReader in;
	private int line = 1;
	/**
	 * Column of the next character to be read; right after a read it is one past the column of the
	 * character just read.
	 */
	private int column = 1;

	public CallLexer(InputStream in) {
		this.in = new PushbackReader(new InputStreamReader(in), 2);
	}

	public Token nextToken() throws TokenStreamException {
		try {
			int c = read();
			while (c != -1 && Character.isWhitespace(c)) {
				c = read();
			}
			int startLine = line;
			// The first character has already been read, so its column is one less; for "{" at the
			// very start, column is 2 here and the token gets column 1.
			int startColumn = column - 1;
			Token token = scan(c);
			token.setLine(startLine);
			token.setColumn(startColumn);
			return token;
		} catch (IOException e) {
			throw new TokenStreamIOException(e);
		}
	}

	private Token scan(int c) throws IOException, TokenStreamException {
		switch (c) {
		case -1: return new CommonToken(Token.EOF_TYPE, "");
		case '{': return new CommonToken(LEFT_BRACE, "{");
		case '}': return new CommonToken(RIGHT_BRACE, "}");
		case '?': return new CommonToken(QUESTION_MARK, "?");
		case '=': return new CommonToken(EQ, "=");
		case '.': return new CommonToken(DOT, ".");
		case '(': return new CommonToken(LEFT_PAREN, "(");
		case ')': return new CommonToken(RIGHT_PAREN, ")");
		case ',': return new CommonToken(COMMA, ",");
		case '\'': return new CommonToken(QUOTED_STRING, quoted('\''));
		case '"': return new CommonToken(DELIMITED_IDENTIFIER, quoted('"'));
		case '/': return slashIdentifier();
		default:
			break;
		}
		// An N or n right before a quote opens a string as well; the read drops that quote, and
		// the result is an ordinary QUOTED_STRING without the N.
		if ((c == 'N' || c == 'n') && peek() == '\'') {
			read();
			return new CommonToken(QUOTED_STRING, quoted('\''));
		}
		// A sign counts only when a digit follows it, so "-5" is one number token while a lone "-"
		// falls through to the error below.
		if (Character.isDigit(c) || ((c == '-' || c == '+') && Character.isDigit(peek()))) {
			return number(c);
		}
		if (Character.isLetter(c) || c == '_') {
			String word = word(c);
			// Keywords match in any case, but the token keeps the spelling as written, so "CALL"
			// gives a LITERAL_call token with text "CALL".
			if ("call".equalsIgnoreCase(word)) {
				return new CommonToken(LITERAL_call, word);
			}
			if ("null".equalsIgnoreCase(word)) {
				return new CommonToken(LITERAL_null, word);
			}
			return new CommonToken(IDENTIFIER, word);
		}
		throw new TokenStreamException("unexpected character '" + (char) c + "' at line " + line + ", column " + (column - 1));
	}

	/** The text up to the closing quote; a doubled quote stands for one. */
	private String quoted(char quote) throws IOException, TokenStreamException {
		StringBuilder sb = new StringBuilder();
		for (;;) {
			int c = read();
			if (c == -1) {
				throw new TokenStreamException("missing closing " + quote);
			}
			if (c == quote) {
				// For 'it''s' the first inner quote is followed by another, which is read and
				// dropped, and one quote is added, giving it's.
				if (peek() != quote) {
					return sb.toString();
				}
				read();
			}
			sb.append((char) c);
		}
	}

	private String word(int first) throws IOException {
		StringBuilder sb = new StringBuilder().append((char) first);
		// After the first character a word may also hold digits and '$'.
		while (Character.isLetterOrDigit(peek()) || peek() == '_' || peek() == '$') {
			sb.append((char) read());
		}
		return sb.toString();
	}

	/** An integer, a decimal (with a point) or a float (with an exponent). */
	private Token number(int first) throws IOException {
		StringBuilder sb = new StringBuilder().append((char) first);
		int type = NUMBER;
		digits(sb);
		// For "1.5e-3" this reads 1, the point and 5, then e, the sign and 3, giving NUMBER_FLOAT;
		// "2." is a NUMBER_DECIMAL with no digits after the point.
		if (peek() == '.') {
			sb.append((char) read());
			digits(sb);
			type = NUMBER_DECIMAL;
		}
		if (peek() == 'e' || peek() == 'E') {
			sb.append((char) read());
			if (peek() == '-' || peek() == '+') {
				sb.append((char) read());
			}
			digits(sb);
			type = NUMBER_FLOAT;
		}
		return new CommonToken(type, sb.toString());
	}

	private void digits(StringBuilder sb) throws IOException {
		while (Character.isDigit(peek())) {
			sb.append((char) read());
		}
	}

	/** "/a/b/c": parts are identifiers or delimited identifiers. */
	private Token slashIdentifier() throws IOException, TokenStreamException {
		StringBuilder text = new StringBuilder("/");
		List<String> parts = new ArrayList<String>();
		for (;;) {
			int c = read();
			String part;
			if (c == '"') {
				part = quoted('"');
				// The token text writes the part with its quotes doubled again, as it was typed,
				// while parts holds the bare name: /a/"x""y" has parts a and x"y.
				text.append('"').append(part.replace("\"", "\"\"")).append('"');
			} else if (c != -1 && (Character.isLetterOrDigit(c) || c == '_' || c == '$')) {
				part = word(c);
				text.append(part);
			} else {
				// Also reached for "//" and for a slash at the end of the input.
				throw new TokenStreamException("missing name after '/' at line " + line + ", column " + (column - 1));
			}
			parts.add(part);
			// The path goes on only while the next character is '/'; "/a/b(" stops before the
			// parenthesis with parts a and b.
			if (peek() != '/') {
				return new CustomToken(SLASH_IDENTIFIER, text.toString(), parts.toArray(new String[parts.size()]));
			}
			text.append((char) read());
		}
	}

	private int read() throws IOException {
		int c = in.read();
		if (c == '\n') {
			line++;
			column = 1;
		} else if (c != -1) {
			column++;
		}
		return c;
	}

	private int peek() throws IOException {
		int c = in.read();
		// At the end of input nothing is pushed back, so repeated peeks keep returning -1.
		if (c != -1) {
			in.unread(c);
		}
		return c;
	}
}
