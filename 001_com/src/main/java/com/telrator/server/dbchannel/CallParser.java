/*
 * Parses a call escape of the form "{ [? =] call name [(literal, ...)] }" into a ParseInfo. The
 * name is either one to three dot-separated identifiers or a single slash identifier token that
 * already carries its parts as an array. parse drives identifier, arg_list and sql_literal. Each
 * rule leaves the tree it built in returnAST, and the caller attaches that tree as a child, so an
 * AST is built alongside the returned values. Rules choose branches by the token type numbers in
 * CallTokenTypes, looking ahead two tokens, and throw NoViableAltException on any token the
 * grammar does not allow at that point.
 */
package com.telrator.server.dbchannel;

import antlr.ASTFactory;
import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.AST;

import com.telrator.cdms.services.parser.CustomToken;
import com.telrator.cdms.services.parser.Literal;
import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.data.types.JdbcDataTypes;

import java.util.ArrayList;

public class CallParser extends LLkParser implements CallTokenTypes {

	/**
	 * Every constructor sets the token names and a fresh ASTFactory in the same way; the public
	 * ones fix lookahead at 2.
	 */
	protected CallParser(TokenBuffer tokenBuf, int k) {
		super(tokenBuf, k);
		tokenNames = _tokenNames;
		buildTokenTypeASTClassMap();
		astFactory = new ASTFactory(getTokenTypeToASTClassMap());
	}

	public CallParser(TokenBuffer tokenBuf) {
		this(tokenBuf, 2);
	}

	protected CallParser(TokenStream lexer, int k) {
		super(lexer, k);
		tokenNames = _tokenNames;
		buildTokenTypeASTClassMap();
		astFactory = new ASTFactory(getTokenTypeToASTClassMap());
	}

	public CallParser(TokenStream lexer) {
		this(lexer, 2);
	}

	public CallParser(ParserSharedInputState state) {
		super(state, 2);
		tokenNames = _tokenNames;
		buildTokenTypeASTClassMap();
		astFactory = new ASTFactory(getTokenTypeToASTClassMap());
	}

	/**
	 * Consumes the whole escape through RIGHT_BRACE and returns its procedure name, literal
	 * arguments and whether a return value was requested.
	 */
	public final ParseInfo parse() throws RecognitionException, TokenStreamException {
		ParseInfo parseInfo = null;

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST parse_AST = null;
		Token slash = null;
		AST slash_AST = null;
		String st = null;
		String st1 = null;
		String st2 = null;
		String[] stringArray = null;
		boolean hasReturn = false;
		ArrayList list = null;

		AST tmp1_AST = null;
		tmp1_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp1_AST);
		// The escape must open with LEFT_BRACE.
		match(4);
		{
			// QUESTION_MARK followed by EQ marks a return value; the "call" keyword means there is
			// none.
			switch ( LA(1)) {
			case 5: {
				AST tmp2_AST = null;
				tmp2_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp2_AST);
				match(5);
				AST tmp3_AST = null;
				tmp3_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp3_AST);
				match(6);
				hasReturn = true;
				break ;
			}
			case 7: {
				break ;
			}
			default: {
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		AST tmp4_AST = null;
		tmp4_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp4_AST);
		match(7);
		{
			// The procedure name goes into st, st1 and st2 in order, so a two-part name leaves st2
			// null; a SLASH_IDENTIFIER fills stringArray instead.
			switch ( LA(1)) {
			case 7:
			case 19:
			case 20: {
				st = identifier();
				astFactory.addASTChild(currentAST, returnAST);
				{
					// After each name part, DOT asks for another part, while LEFT_PAREN or
					// RIGHT_BRACE ends the name.
					switch ( LA(1)) {
					case 9: {
						AST tmp5_AST = null;
						tmp5_AST = astFactory.create(LT(1));
						astFactory.addASTChild(currentAST, tmp5_AST);
						match(9);
						st1 = identifier();
						astFactory.addASTChild(currentAST, returnAST);
						{
							switch ( LA(1)) {
							case 9: {
								AST tmp6_AST = null;
								tmp6_AST = astFactory.create(LT(1));
								astFactory.addASTChild(currentAST, tmp6_AST);
								match(9);
								st2 = identifier();
								astFactory.addASTChild(currentAST, returnAST);
								break ;
							}
							case 10:
							case 12: {
								break ;
							}
							default: {
								throw new NoViableAltException(LT(1), getFilename());
							}
							}
						}
						break ;
					}
					case 10:
					case 12: {
						break ;
					}
					default: {
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
				}
				break ;
			}
			case 8: {
				slash = LT(1);
				slash_AST = astFactory.create(slash);
				astFactory.addASTChild(currentAST, slash_AST);
				match(8);
				// The token for a SLASH_IDENTIFIER must be a CustomToken, or this cast throws
				// ClassCastException.
				stringArray = ((CustomToken) slash).getArray();
				break ;
			}
			default: {
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		{
			// The argument list is optional, and empty parentheses are accepted, leaving list
			// null.
			switch ( LA(1)) {
			case 10: {
				AST tmp7_AST = null;
				tmp7_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp7_AST);
				match(10);
				{
					switch ( LA(1)) {
					case 5:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18: {
						list = arg_list();
						astFactory.addASTChild(currentAST, returnAST);
						break ;
					}
					case 11: {
						break ;
					}
					default: {
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
				}
				AST tmp8_AST = null;
				tmp8_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp8_AST);
				match(11);
				break ;
			}
			case 12: {
				break ;
			}
			default: {
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		AST tmp9_AST = null;
		tmp9_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp9_AST);
		match(12);

		// A missing list becomes empty, so ParseInfo always receives an array.
		if (list == null) {
			list = new ArrayList<>();
		}

		// The return slot is appended after the arguments: "{? = call p(1, 'a')}" gives [1, 'a',
		// null] with hasReturn true.
		if (hasReturn) {
			list.add(null);
		}

		Value[] array = (Value[]) list.toArray(new Value[list.size()]);

		// The slash form wins, then the constructor matching the number of name parts: three, two,
		// or one.
		if (stringArray != null) {
			parseInfo = new ParseInfo(stringArray, array, hasReturn);
		} else if (st2 != null) {
			parseInfo = new ParseInfo(st, st1, st2, array, hasReturn);
		} else if (st1 != null) {
			parseInfo = new ParseInfo(st, st1, array, hasReturn);
		} else {
			parseInfo = new ParseInfo(st, array, hasReturn);
		}

		// The whole tree is left in returnAST for the caller; only the ParseInfo is returned.
		parse_AST = currentAST.root;
		returnAST = parse_AST;
		return parseInfo;
	}

	/**
	 * Accepts the "call" keyword, a delimited identifier or a plain identifier as a name part and
	 * returns the token text unchanged.
	 */
	public final String identifier() throws RecognitionException, TokenStreamException {
		String id = null;

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST identifier_AST = null;
		Token d = null;
		AST d_AST = null;
		Token i = null;
		AST i_AST = null;
		Token c = null;
		AST c_AST = null;
		Token tok = null;

		switch ( LA(1)) {
		case 7: {
			c = LT(1);
			c_AST = astFactory.create(c);
			astFactory.addASTChild(currentAST, c_AST);
			match(7);
			id = c.getText();
			tok = c;
			break ;
		}
		case 19: {
			d = LT(1);
			d_AST = astFactory.create(d);
			astFactory.addASTChild(currentAST, d_AST);
			match(19);
			id = d.getText();
			tok = d;
			break ;
		}
		case 20: {
			i = LT(1);
			i_AST = astFactory.create(i);
			astFactory.addASTChild(currentAST, i_AST);
			match(20);
			id = i.getText();
			tok = i;
			break ;
		}
		default: {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		identifier_AST = currentAST.root;
		returnAST = identifier_AST;
		return id;
	}

	/**
	 * One literal, then any number of comma-literal pairs; values keep their source order.
	 */
	public final ArrayList arg_list() throws RecognitionException, TokenStreamException {
		ArrayList list = new ArrayList<>();

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST arg_list_AST = null;
		Value text = null;

		text = sql_literal();
		astFactory.addASTChild(currentAST, returnAST);
		list.add(text);
		{
			while ((LA(1) == 13)) {
				AST tmp10_AST = null;
				tmp10_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp10_AST);
				match(13);
				text = sql_literal();
				astFactory.addASTChild(currentAST, returnAST);
				list.add(text);
			}
		}
		arg_list_AST = currentAST.root;
		returnAST = arg_list_AST;
		return list;
	}

	/**
	 * A "?" parameter marker leaves the value as Java null, while the null keyword gives
	 * ValueFactory.VALUE_NULL, so later code can tell the two apart.
	 */
	public final Value sql_literal() throws RecognitionException, TokenStreamException {
		Value value = null;

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST sql_literal_AST = null;
		Token n = null;
		AST n_AST = null;
		Token q = null;
		AST q_AST = null;
		Token nf = null;
		AST nf_AST = null;
		Token bd = null;
		AST bd_AST = null;
		Token nullToken = null;
		AST nullToken_AST = null;
		String text = null;

		switch ( LA(1)) {
		case 5: {
			AST tmp11_AST = null;
			tmp11_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp11_AST);
			match(5);
			break ;
		}
		case 14: {
			n = LT(1);
			n_AST = astFactory.create(n);
			astFactory.addASTChild(currentAST, n_AST);
			match(14);

			text = n.getText();
			// Integer text is turned into a Value by ParserUtil.parseInt.
			value = ParserUtil.parseInt(text);

			break ;
		}
		case 15: {
			q = LT(1);
			q_AST = astFactory.create(q);
			astFactory.addASTChild(currentAST, q_AST);
			match(15);

			String string = q.getText();
			// A quoted string becomes a CHAR literal built from the token text.
			value = new Literal(JdbcDataTypes.CHAR, string).getIafValue();

			break ;
		}
		case 16: {
			nf = LT(1);
			nf_AST = astFactory.create(nf);
			astFactory.addASTChild(currentAST, nf_AST);
			match(16);

			// Float text is parsed along with the token's line and column.
			value = ParserUtil.parseDouble(nf.getText(), nf.getLine(), nf.getColumn());

			break ;
		}
		case 17: {
			bd = LT(1);
			bd_AST = astFactory.create(bd);
			astFactory.addASTChild(currentAST, bd_AST);
			match(17);

			// Decimal text is kept as a DECIMAL literal instead of being parsed as a double.
			value = new Literal(JdbcDataTypes.DECIMAL, bd.getText()).getIafValue();

			break ;
		}
		case 18: {
			nullToken = LT(1);
			nullToken_AST = astFactory.create(nullToken);
			astFactory.addASTChild(currentAST, nullToken_AST);
			match(18);

			value = ValueFactory.VALUE_NULL;

			break ;
		}
		default: {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		sql_literal_AST = currentAST.root;
		returnAST = sql_literal_AST;
		return value;
	}

	/**
	 * Indexed by token type number, so each entry must stay at the index given in CallTokenTypes;
	 * for example, index 7 is "call" and index 12 is RIGHT_BRACE.
	 */
	public static final String[] _tokenNames = {
			"<0>", 
			"EOF", 
			"<2>", 
			"NULL_TREE_LOOKAHEAD", 
			"LEFT_BRACE", 
			"QUESTION_MARK", 
			"EQ", 
			"\"call\"", 
			"SLASH_IDENTIFIER", 
			"DOT", 
			"left parenthesis", 
			"right parenthesis", 
			"RIGHT_BRACE", 
			"COMMA", 
			"NUMBER", 
			"QUOTED_STRING", 
			"NUMBER_FLOAT", 
			"NUMBER_DECIMAL", 
			"\"null\"", 
			"DELIMITED_IDENTIFIER", 
			"IDENTIFIER", 
			"quotation mark", 
			"WS", 
			"EXPONENT", 
			"UNSIGNED_INTEGER", 
			"N" }
	;

	/**
	 * No per-token AST classes are registered, so the factory builds every node with its default
	 * class.
	 */
	protected void buildTokenTypeASTClassMap() {
		tokenTypeToASTClassMap = null;
	}
}
