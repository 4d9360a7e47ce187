package com.telrator.server.repository.internal;

import com.telrator.common.logging.Logger;
import com.telrator.server.repository.RepositoryException;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * This class is used to parse a schema file for the supported database 
 * vendor. The individual statements in the schema file are separated out for
 * later execution.
 *
 */
public class SchemaParser 
{
    private static final Logger logger = Logger.getLogger(SchemaParser.class);
    
    /**
     * Outside a literal, ';' ends a statement unless the text so far holds a create procedure or
     * function clause. Outside a literal, '/' always ends the statement.
     */
    private static char STATEMENT_SEPARATOR = ';';
    private static char PROCEDURE_END_CHAR = '/';
    private List statements = new ArrayList();
    private Iterator itr;
    
    public SchemaParser(Reader reader) 
    {
        // parse a schema statements in a given schema input
        parseSchema(reader);
        // The iterator starts at the first statement, and reset rewinds it for another pass.
        reset();
    }
    
    public String nextStatement() 
    {
        if ( itr.hasNext() ) {
            return (String) itr.next();
        }
        // Null once every statement has been returned.
        return null;
    }
    
    public void reset() 
    {
        itr = statements.iterator();
    }
    
    /**
     * The reader is always closed, even on failure. Any read error surfaces as a
     * RepositoryException.
     */
    private void parseSchema(Reader input) throws RepositoryException
    {
        StringBuffer sb = new StringBuffer();
        
        /*
         * Check to see if the next chars are supposed to be read. Set to
         * false when the current char was already read ahead
         */
        boolean readNext = true;
        /**
         *  Check to see if in an SQL string or literal. 
         *  SQL literals are enclosed in single quotes.
         **/
        boolean inLiteral = false;
        boolean isComment = false;
        
        // Null until the first '\r'. That first terminator fixes CR or CRLF handling for the rest
        // of the input.
        int[] eolChars = null;
        try 
        {
            int c = 0;
            while(true) 
            {
                if ( readNext ) {
                    // now read the next char
                    c = input.read();
                }
                if ( c == -1 ) {
                    // Trailing text without a separator is kept as a final statement. A
                    // whitespace-only remainder is dropped.
                    if ( sb.toString().trim().length() > 0 ) {
                        logger.log("Incorrect schema file since the last statement doesn't " +
                                "end with a semi-colon, but statement is still be added");
                        statements.add(sb.toString());
                    }
                    break;
                } else if ( c == '\r' ) {
                    if ( eolChars == null ) {
                        if ( sb.length() > 0 ) {
                            sb.append('\n');
                        }
                        int nextc = input.read();
                        if ( nextc != '\n' ) {
                            // For a lone CR, the char after it is handled on the next pass without
                            // a new read.
                            eolChars = new int[1];
                            eolChars[0] = '\r';
                            // a line comment ends at the line terminator
                            isComment = false;
                            // set the next char to add to the buffer
                            c = nextc;
                            // turn off the reading of the next char in the iteration
                            readNext = false;
                            continue;
                        } else {
                            eolChars = new int[2];
                            eolChars[0] = '\r';
                            eolChars[1] = '\n';
                            // the \n char has been consumed
                            readNext = true;
                        }
                    } else if ( sb.length() > 0 ) {
                        if ( eolChars.length == 1 ) {
                            sb.append('\n');
                        } else if ( eolChars.length == 2 ) {
                            c = input.read();
                            sb.append((char)c);
                        }
                    }
                    // a line comment ends at the line terminator
                    isComment = false;
                    // turn reading the next char back on
                    readNext = true;
                    continue;
                } else if ( c == '\n' ) {
                    // just add this line terminator to the buffer
                    if ( sb.length() > 0 ) {
                        sb.append((char)c);
                    }
                    // a line comment ends at the line terminator
                    isComment = false;
                    // turn reading the next char back on
                    readNext = true;
                    continue;
                }
                // check if this line is a comment
                if ( isComment ) {
                    readNext = true;
                    continue;
                }
                if ( c == '\'' ) {
                    if ( !inLiteral ) {
                        // this is the start of the literal
                        inLiteral = true;
                        sb.append((char)c);
                    } else {
                        // need to see if two consecutive single quotes
                        int nextc = input.read();
                        sb.append((char)c);
                        // Two quotes in a row inside a literal are an escaped quote and keep the
                        // literal open. Any other char ends the literal and is handled on the next
                        // pass.
                        if ( nextc != '\'' ) {
                            inLiteral = false;
                            readNext = false;
                            // cannot assume the readNext is set to true
                            c = nextc;
                            continue;
                        }
                        sb.append((char)nextc);
                    }
                } else if ( !inLiteral && c == '-' ) {
                    // check if this is the start of a comment
                    // read the next char, if different than - then add to buffer.
                    int nextc = input.read();
                    // A single '-' is kept, and the char after it is handled on the next pass.
                    if ( nextc != '-' ) {
                        sb.append((char)c);
                        // process the char already read in the next iteration
                        c = nextc;
                        readNext = false;
                        continue;
                    }
                    // '--' outside a literal starts a comment. Both dashes are dropped, and the
                    // rest of the line is skipped until '\n' or '\r'.
                    isComment = true;
                } else if ( !inLiteral && c == STATEMENT_SEPARATOR && !isCreateProcedure(sb) ) {
                    // The separator itself is not stored, and the text is added as read, without
                    // trimming.
                    statements.add(sb.toString());
                    // reset the buffer
                    sb = new StringBuffer();
                } else if ( !inLiteral && c == PROCEDURE_END_CHAR ) {
                    // The '/' itself is not stored.
                    statements.add(sb.toString());
                    // reset the buffer
                    sb = new StringBuffer();
                } else {
                    sb.append((char)c);
                }
                readNext = true;
            } // end of while
        } catch (Exception e) {
            throw new RepositoryException(e);
        } finally {
            try {
                input.close();
            } catch ( Exception e ) {
                logger.log("Unable to close repository schema input reader");
                logger.log( e );
            }
        }
    }
    
    /**
     * Check whether an SQL statement is create/replace procedure/function 
     * statement.
     * @param buf the statement text read so far
     * @return true if the text contains a create procedure or function clause
     */
    private static boolean isCreateProcedure(StringBuffer buf) {
        // Case-insensitive search over everything read so far, so once the clause appears every
        // later ';' in that statement is kept. It needs single spaces exactly as written, e.g.
        // "CREATE  PROCEDURE" with two spaces does not match.
        String stmt = buf.toString().toUpperCase();
        return ( stmt.indexOf("CREATE PROCEDURE") > -1 ||
                 stmt.indexOf("CREATE OR REPLACE PROCEDURE") > -1 ||
                 stmt.indexOf("CREATE FUNCTION") > -1 ||
                 stmt.indexOf("CREATE OR REPLACE FUNCTION") > -1
               );
    }
}
