/*
 * Token type numbers the parser switches on; each value is the index of its name in the parser's
 * _tokenNames array.
 */
package com.telrator.server.wsapi.util;

public interface HttpBasicAuthTokenParserTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int TOKEN = 4;
	int ESCAPE = 5;
	int LICENSE_TOKEN = 6;
	int EQUALS = 7;
	int SESSION_TOKEN = 8;
	int PASSWORD = 9;
	int AT = 10;
	int QMARK = 11;
	int AND = 12;
	int COLON = 13;
}
