/*
 * Serves an XML Schema's text as text/xml. The text comes from a definition set in the repository
 * or from a readable file. Before sending, it rewrites the schemaLocation of top-level import,
 * include and redefine elements, resolved against the source's base URI. Resolved locations that
 * are neither CIS nor file URIs are written as plain URIs. CIS and file URIs are replaced by a
 * "CISLOCALADDRESS" prefix plus Base64 and documented in an added annotation. Failures are only
 * logged, and whatever text is held at that point is still written and flushed.
 */
package com.telrator.server.wsapi.handlers;

import com.telrator.common.StringUtil;
import com.telrator.common.URIUtil;
import com.telrator.common.logging.Logger;
import com.telrator.data.coder.Base64Coder;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;
import com.telrator.server.soa.runtime.core.ISessionErrorHandler;
import com.telrator.server.soa.runtime.transport.IReadOnlyTransportMessage;
import com.telrator.server.soa.runtime.transport.IWritableTransportMessage;
import com.telrator.server.soa.runtime.transport.TransportContextWriteException;
import com.telrator.server.wsapi.WsapiHandler;
import com.telrator.xml.XmlException;
import com.telrator.xml.dom.DomUtils;
import com.telrator.xml.xs.CISXsConstants;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;

import org.w3c.dom.Element;

public class SchemaHandler extends WsapiHandler implements CISXsConstants
{
    private static final Logger logger = Logger.getLogger( SchemaHandler.class );

    /**
     * Either a Resource or a File; anything else yields an empty text/xml body.
     */
    Object resource;
    ISessionErrorHandler errorHandler;

    public SchemaHandler( final IReadOnlyTransportMessage request,
            final IWritableTransportMessage response, final ISessionErrorHandler errorHandler,
            final Session session, final TransactionContext tcontext, final Object resource )
    {
        super( request, response, session, tcontext );
        this.resource = resource;
    }

    @Override
    public void execute() throws IOException
    {
        String schemaText = null;
        String baseURIStr = null;
        URI baseUri = null;
        try
        {
            // A repository resource of subtype -123 is read as a definition set; its base URI is
            // its external URL, or its repository path when that is blank.
            if ( resource instanceof Resource
                    && ((Resource)resource).getSubType() == -123 )
            {
                final DefinitionSet defset = (DefinitionSet)resource;
                schemaText = defset.getText();
                baseURIStr = defset.getExternalUrl();
                if ( StringUtil.isBlank( baseURIStr ) )
                    baseURIStr = defset.getPath().toString();
                baseUri = new URI( baseURIStr );
                // Rewrite schema locations relative to the definition set's base URI
                schemaText = rewriteSchemaLocation( schemaText, baseUri );
            }
            else if ( resource instanceof File )
            {
                final File file = (File)resource;
                baseURIStr = file.getPath();
                if ( file.canRead() )
                {
                    final FileReader fr = new FileReader( file );
                    // The file length only sizes the builder; characters are read in 4096-char
                    // chunks using FileReader's platform default charset.
                    final int len = (int)file.length();
                    final StringBuilder sb = new StringBuilder( len );
                    final char[] buff = new char[4096];
                    int n;
                    while ( ( n = fr.read( buff ) ) != -1 )
                        sb.append( buff, 0, n );
                    schemaText = sb.toString();
                    fr.close();
                }
                // Rewrite schema locations relative to the file's URI
                schemaText = rewriteSchemaLocation( schemaText, file.toURI() );
            }
            // Reached only when everything above succeeds. After an exception, the logged error
            // leaves whatever text was already read, possibly not yet rewritten, for the write
            // below.
            response.getContext().setContentType( "text/xml;charset=utf-8" );
        }
        catch ( final TransportContextWriteException e )
        {
            logger.log( "TransportContextWriteException in SchemaHandler", e );
        }
        catch ( final Exception e )
        {
            logger.log( "Exception in SchemaHandler", e );
        }
        // Runs even after an error; null text leaves an empty body that is still flushed.
        final Writer writer = response.getWriter();
        if ( schemaText != null )
            writer.write( schemaText );
        writer.flush();
    }

    private String rewriteSchemaLocation( String schemaText, final URI baseUri )
            throws XmlException
    {
        // Only direct children of the root that share the root's namespace are examined.
        final Element schemaEle = DomUtils.parse( schemaText, true, true, null ).getDocumentElement();
        final String namespace = schemaEle.getNamespaceURI();
        Element tempEl = DomUtils.getFirstChildElement( schemaEle );
        while ( tempEl != null )
        {
            if ( namespace.equals( tempEl.getNamespaceURI() ) )
            {
                final String name = tempEl.getLocalName();

                if ( ( "import".equals( name ) || "include".equals( name )
                        || "redefine".equals( name ) ) && tempEl.hasAttribute( "schemaLocation" ) )
                {
                    final String schemalocation = tempEl.getAttribute( "schemaLocation" );
                    final URI result = baseUri.resolve( schemalocation ).normalize();
                    // A result that is neither a CIS URI nor a file URI is written back as the
                    // resolved URI, with line breaks removed.
                    if ( !URIUtil.isCISURI( result ) && !"file".equalsIgnoreCase( result.getScheme() ) )
                    {
                        if ( !isWindows() )
                        {
                            tempEl.setAttribute( "schemaLocation", result.toString()
                                    .replace( "\n", "" ) );
                        }
                        else
                        {
                            tempEl.setAttribute( "schemaLocation", result.toString()
                                    .replace( "\r\n", "" ) );
                        }
                    }
                    else
                    {
                        // Local locations are encoded so they are not exposed directly
                        if ( !isWindows() )
                        {
                            // A CIS or file URI is replaced by the prefix plus the Base64 of the
                            // URI's bytes, removing any line breaks the encoder emitted.
                            tempEl.setAttribute( "schemaLocation", "CISLOCALADDRESS"
                                    + Base64Coder.encode( result.toString().getBytes() )
                                            .replace( "\n", "" ) );
                        }
                        else
                        {
                            tempEl.setAttribute( "schemaLocation", "CISLOCALADDRESS"
                                    + Base64Coder.encode( result.toString().getBytes() )
                                            .replace( "\r\n", "" ) );
                        }
                        // Only an element with no XML Schema annotation beneath it gets one, so
                        // existing annotations are left as they are and no second one is added.
                        if ( tempEl.getElementsByTagNameNS( "http://www.w3.org/2001/XMLSchema",
                                "annotation" ).getLength() == 0 )
                            writeAnnotation( tempEl, "documentation", "The real schemaLocation is: "
                                    + result );
                    }
                }
            }
            tempEl = DomUtils.getNextSiblingElement( tempEl );
        }
        schemaText = DomUtils.toString( schemaEle );
        return schemaText;
    }

    /**
     * Appends an xs:annotation, holding one child named by doc_app with the given text, as the
     * element's last child.
     */
    private void writeAnnotation( final Element parentElement, final String doc_app,
            final String textContent )
    {
        final Element annotation = parentElement.getOwnerDocument().createElementNS(
                "http://www.w3.org/2001/XMLSchema", "annotation" );
        final Element annotationType = annotation.getOwnerDocument().createElementNS(
                "http://www.w3.org/2001/XMLSchema", doc_app );
        annotationType.setTextContent( textContent );
        annotation.appendChild( annotationType );
        parentElement.appendChild( annotation );
    }

    private static boolean isWindows()
    {
        // True when os.name contains "win" in any case; "Linux", for example, gives false.
        final String os = System.getProperty( "os.name" ).toLowerCase();
        // windows
        return ( os.indexOf( "win" ) >= 0 );
    }
}
