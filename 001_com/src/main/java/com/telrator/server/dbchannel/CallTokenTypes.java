/*
 * Token type numbers that CallParser matches on, each equal to the index of its name in
 * CallParser._tokenNames.
 */
package com.telrator.server.dbchannel;

public interface CallTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int LEFT_BRACE = 4;
	int QUESTION_MARK = 5;
	int EQ = 6;
	int LITERAL_call = 7;
	int SLASH_IDENTIFIER = 8;
	int DOT = 9;
	int LEFT_PAREN = 10;
	int RIGHT_PAREN = 11;
	int RIGHT_BRACE = 12;
	int COMMA = 13;
	int NUMBER = 14;
	int QUOTED_STRING = 15;
	int NUMBER_FLOAT = 16;
	int NUMBER_DECIMAL = 17;
	int LITERAL_null = 18;
	int DELIMITED_IDENTIFIER = 19;
	int IDENTIFIER = 20;
	int QUOTATION_MARK = 21;
	int WS = 22;
	int EXPONENT = 23;
	int UNSIGNED_INTEGER = 24;
	int N = 25;
}
