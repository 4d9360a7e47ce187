/*
 * Parses a MIME content-type string once with the JavaMail parser and reports which SOAP message
 * form it names: SOAP 1.1 as text/xml, SOAP 1.2 as application/soap+xml, or either one wrapped in
 * multipart/related whose type parameter names it. The SwA checks build a second instance from
 * that type parameter and reuse the plain SOAP checks on it. The charset parameter can be read and
 * replaced, and toString renders the possibly changed header.
 */
package com.telrator.server.soa.runtime.transport.common;

import com.telrator.server.soa.runtime.transport.SOAMessagingException;

import javax.mail.internet.ParseException;

public class ContentType
{
    javax.mail.internet.ContentType parsedContentType;

    /**
     * Parse failures come out as SOAMessagingException wrapping the ParseException, so callers
     * handle one exception type.
     */
    public ContentType( String ct ) throws SOAMessagingException 
    {
        try {
            parsedContentType = new javax.mail.internet.ContentType( ct );
        } catch ( ParseException e ) {
            throw new SOAMessagingException( e );
        }
    }

    public boolean isSoap11()
    {
        if ( "text".equals( parsedContentType.getPrimaryType() ) && 
             "xml".equals( parsedContentType.getSubType() ) )
        {
            return true;
        }
        return false;
    }

    public boolean isSoap12()
    {
        if ( "application".equals( parsedContentType.getPrimaryType() ) && 
             "soap+xml".equals( parsedContentType.getSubType() ) )
        {
            return true;
        }
        return false;
    }

    public boolean isSwA11()
    {
        try {
            // For example, multipart/related; type="application/soap+xml" passes the multipart
            // test here but fails isSoap11 on the parameter, so only isSwA12 accepts it.
            ContentType typeParam = new ContentType( parsedContentType.getParameter( "type" ) );
            if ( "multipart".equals( parsedContentType.getPrimaryType() ) && 
                 "related".equals( parsedContentType.getSubType() ) && 
                 typeParam.isSoap11() )
            {
                return true;
            }
        }
        catch( SOAMessagingException ex) {
            // didn't have a type parameter or perhaps an unparsable type parameter, ignore and return false
        }
        return false;        
    }

    public boolean isSwA12()
    {
        try {
            ContentType typeParam = new ContentType( parsedContentType.getParameter( "type" ) );
            if ( "multipart".equals( parsedContentType.getPrimaryType() ) && 
                 "related".equals( parsedContentType.getSubType() ) && 
                 typeParam.isSoap12() )
            {
                return true;
            }
        }
        catch( SOAMessagingException ex) {
            // didn't have a type parameter or perhaps an unparsable type parameter, ignore and return false
        }
        return false;        
    }

    public boolean isSoap()
    {
        return isSoap11() || isSoap12();
    }

    public boolean isSwA()
    {
        return isSwA11() || isSwA12();
    }

    public String getCharset()
    {
        return parsedContentType.getParameter( "charset" );
    }

    public void setCharset( String charset )
    {
        // The parsed parameter list is updated in place, so a later toString includes the new
        // charset.
        parsedContentType.setParameter( "charset", charset );
    }

    public String toString()
    {
        return parsedContentType.toString();
    }
}
