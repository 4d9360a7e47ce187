/*
 * Builds an HTML test page for one web service operation, reached either directly or through a
 * link. The constructor resolves the operation, its port and the port's grandparent definitions.
 * writeHTML writes the head, with style and a title taken from the definitions' name, then
 * delegates the body to writeBody. writeBody collects the procedure's input parameters into
 * partInfos, prefilled from request properties. It then renders a logo, a header with the
 * operation name and a WSDL link, and a POST form with one row per part. OperationCgiHandler
 * overrides writeBody and reuses partInfos after calling it.
 */
package com.telrator.server.wsapi.handlers;

import com.telrator.data.types.XsdDataTypes;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.WsDefinitions;
import com.telrator.server.repository.WsPort;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.Pair;
import com.telrator.server.soa.runtime.transport.TransportContextReadException;
import com.telrator.server.wsapi.WsapiServlet;
import com.telrator.server.wsapi.WsapiServletRequest;
import com.telrator.server.wsapi.WsapiServletResponse;
import com.telrator.xml.XmlException;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class OperationHtmlHandler extends HtmlHandler
{
    WsPort wsPort = null;
    WsDefinitions wsDefs;
    Link wsOpLink;
    Resource wsOp;
    /**
     * Input parts keyed by parameter name, kept in parameter order by the LinkedHashMap; filled by
     * writeBody and read again by OperationCgiHandler.
     */
    Map partInfos;
    DefinitionSet defSet;
    /**
     * Display name: the link's name when reached through a link, otherwise the operation's own
     * name.
     */
    String opName;

    public OperationHtmlHandler(
            final WsapiServletRequest request,
            final WsapiServletResponse response,
            final Session session,
            final TransactionContext tcontext,
            final WsPort port,
            final Resource resource )
    {
        super( request, response, session, tcontext );

        // The operation may be given directly or as a link to it.
        if ( resource.getType() == 9 )
        {
            wsOpLink = (Link)resource;
            wsPort = port;
            wsOp = wsOpLink.getTarget();
            opName = wsOpLink.getName();
        }
        else
        {
            wsOp = resource;
            wsPort = port;
            opName = wsOp.getName();
        }

        // Both lookups go two levels up from the port; defSet is that node's child named
        // "Definitions" with type code 10, and wsDefs is the node itself.
        defSet = (DefinitionSet)wsPort.getParent().getParent().getChild( "Definitions",
                (short)10 );
        partInfos = new LinkedHashMap();
        wsDefs = (WsDefinitions)wsPort.getParent().getParent();
    }

    @Override
    public void writeHTML() throws IOException, XmlException
    {
        // Attributes are written just before the element they belong to, so the type attribute
        // below lands on the style element; the whole page follows this order.
        xmlWriter.writeStartElement( "html" );
        xmlWriter.writeStartElement( "head" );
        xmlWriter.writeAttribute( "type", "text/css" );
        xmlWriter.writeStartElement( "style" );
        writeStyle();
        xmlWriter.writeEndElement( "style" );
        xmlWriter.writeElement( "title", wsDefs.getName() );
        xmlWriter.writeEndElement( "head" );

        xmlWriter.writeStartElement( "body" );
        writeBody();
        xmlWriter.flush();
        xmlWriter.writeEndElement( "body" );
        xmlWriter.writeEndElement( "html" );
    }

    public void writeBody() throws XmlException
    {
        // Only a resource of type code 3 is treated as a procedure and yields input parts; any
        // other leaves partInfos empty, so the form shows only the button.
        if ( wsOp.getType() == 3 )
        {
            final Procedure proc = (Procedure)wsOp;
            for ( int i = 0; i < proc.getNumParameters(); ++i )
            {
                final Parameter param = proc.getParameter( i );
                // Parameters whose direction has neither low bit set are skipped: direction 4
                // gives 4 & 3 = 0 and is left out, while 1, 2 or 3 is kept.
                if ( (param.getDirection() & 3) == 0 )
                {
                    continue;
                }

                final PartInfo pi = new PartInfo();
                pi.dataType = param.getDataType();
                pi.type = XsdDataTypes.getXsdType( pi.dataType );
                // Either of these two base type codes marks the part as an XML fragment, shown as
                // a textarea instead of a one-line input.
                pi.isXML = pi.dataType.getBaseType() == 269
                        || pi.dataType.getBaseType() == 4098;
                try
                {
                    // Prefills the part from a request property of the same name; if it can't be
                    // read, value stays null and the field is left empty.
                    pi.value = (String)request.getContext().getProperty( param.getName(),
                            String.class );
                }
                catch (final TransportContextReadException e)
                {
                    // ignore
                }
                // A repeated parameter name replaces the earlier entry but keeps its original
                // position in the map.
                partInfos.put( param.getName(), pi );
            }
        }

        xmlWriter.writeAttribute( "width", "100%" );
        xmlWriter.writeStartElement( "table" );
        xmlWriter.writeStartElement( "tr" );
        xmlWriter.writeAttribute( "style", "text-align: center;" );
        xmlWriter.writeStartElement( "td" );
        xmlWriter.writeAttribute( "src", WsapiServlet.getImageURL( "logo.gif" ) );
        xmlWriter.writeAttribute( "alt", "Acme Data" );
        xmlWriter.writeEmptyElement( "img" );
        xmlWriter.writeEndElement( "td" );
        xmlWriter.writeEndElement( "tr" );
        xmlWriter.writeEndElement( "table" );

        xmlWriter.writeAttribute( "width", "100%" );
        xmlWriter.writeStartElement( "table" );
        xmlWriter.writeStartElement( "tr" );
        xmlWriter.writeAttribute( "width", "80%" );
        xmlWriter.writeAttribute( "style", "vertical-align: bottom;" );
        xmlWriter.writeStartElement( "td" );
        xmlWriter.writeAttribute( "class", "grayheader" );
        xmlWriter.writeStartElement( "span" );
        xmlWriter.writeCharacters( "Operation: " );
        xmlWriter.writeEndElement( "span" );
        xmlWriter.writeAttribute( "class", "redheader" );
        xmlWriter.writeStartElement( "span" );
        xmlWriter.writeCharacters( opName );
        xmlWriter.writeEndElement( "span" );
        xmlWriter.writeEndElement( "td" );
        xmlWriter.writeAttribute( "style", "vertical-align: bottom; text-align: right;" );
        xmlWriter.writeStartElement( "td" );
        xmlWriter.writeAttribute( "class", "redheader" );
        xmlWriter.writeStartElement( "span" );
        xmlWriter.writeAttribute( "href", WsapiServlet.getDataServiceWsdlURL( wsDefs ) );
        xmlWriter.writeElement( "a", "View WSDL" );
        xmlWriter.writeEndElement( "span" );
        xmlWriter.writeEndElement( "td" );
        xmlWriter.writeEndElement( "tr" );
        xmlWriter.writeEndElement( "table" );

        xmlWriter.writeAttribute( "width", "100%" );
        xmlWriter.writeAttribute( "cellpadding", "0" );
        xmlWriter.writeAttribute( "cellspacing", "0" );
        xmlWriter.writeStartElement( "table" );
        xmlWriter.writeAttribute( "cellspacing", "0" );
        xmlWriter.writeStartElement( "tr" );
        xmlWriter.writeAttribute( "style", "vertical-align: top; text-align: center" );
        xmlWriter.writeStartElement( "td" );
        xmlWriter.writeAttribute( "name", "PostForm" );
        xmlWriter.writeAttribute( "method", "POST" );

        // The form posts to the operation CGI URL for the same port and resource pair the page was
        // built from, either the link or the operation.
        if ( wsOpLink != null )
        {
            xmlWriter.writeAttribute( "action", WsapiServlet
                    .getOperationCgiURL( new Pair( wsPort, wsOpLink ) ) );
        }
        else
        {
            xmlWriter.writeAttribute( "action", WsapiServlet
                    .getOperationCgiURL( new Pair( wsPort, wsOp ) ) );
        }

        xmlWriter.writeStartElement( "form" );

        xmlWriter.writeStartElement( "div" );

        // The header table and the part table are written only when there is at least one part.
        if ( partInfos.size() > 0 )
        {
            xmlWriter.writeAttribute( "width", "100%" );
            xmlWriter.writeAttribute( "cellpadding", "0" );
            xmlWriter.writeAttribute( "cellspacing", "0" );
            xmlWriter.writeStartElement( "table" );
            xmlWriter.writeStartElement( "tr" );
            xmlWriter.writeAttribute( "width", "20%" );
            xmlWriter.writeStartElement( "th" );
            xmlWriter.writeCharacters( "Part" );
            xmlWriter.writeEndElement( "th" );
            xmlWriter.writeAttribute( "width", "20%" );
            xmlWriter.writeStartElement( "th" );
            xmlWriter.writeCharacters( "Type" );
            xmlWriter.writeEndElement( "th" );
            xmlWriter.writeAttribute( "width", "*" );
            xmlWriter.writeStartElement( "th" );
            xmlWriter.writeCharacters( "Value" );
            xmlWriter.writeEndElement( "th" );
            xmlWriter.writeEndElement( "tr" );
            xmlWriter.writeEndElement( "table" );

            xmlWriter.writeAttribute( "width", "100%" );
            xmlWriter.writeAttribute( "cellpadding", "0" );
            xmlWriter.writeAttribute( "cellspacing", "0" );
            xmlWriter.writeAttribute( "style", "border-style: groove" );
            xmlWriter.writeStartElement( "table" );

            // Rows come out in insertion order, which is parameter order.
            for ( final Iterator it = partInfos.entrySet().iterator(); it.hasNext(); )
            {
                final Map.Entry entry = (Map.Entry)it.next();
                final PartInfo pi = (PartInfo)entry.getValue();
                final String partName = (String)entry.getKey();

                xmlWriter.writeStartElement( "tr" );
                xmlWriter.writeAttribute( "width", "20%" );
                xmlWriter.writeStartElement( "td" );
                xmlWriter.writeCharacters( partName );
                xmlWriter.writeEndElement( "td" );

                xmlWriter.writeAttribute( "width", "20%" );
                xmlWriter.writeStartElement( "td" );
                if ( pi.isXML )
                {
                    xmlWriter.writeCharacters( "XML Fragment" );
                }
                else
                {
                    // Only the type's local part is shown, without its namespace.
                    final QName typeQName = pi.type;
                    xmlWriter.writeCharacters( typeQName.getLocalPart() );
                }
                xmlWriter.writeEndElement( "td" );

                xmlWriter.writeAttribute( "width", "*" );
                xmlWriter.writeStartElement( "td" );
                if ( pi.isXML )
                {
                    xmlWriter.writeAttribute( "name", partName );
                    xmlWriter.writeAttribute( "rows", "8" );
                    xmlWriter.writeAttribute( "cols", "40" );
                    xmlWriter.writeStartElement( "textarea" );
                    if ( pi.value != null )
                        xmlWriter.writeCharacters( pi.value );
                    xmlWriter.writeEndElement( "textarea" );
                }
                else
                {
                    xmlWriter.writeAttribute( "type", "text" );
                    xmlWriter.writeAttribute( "name", partName );
                    // The value attribute is added only for a prefilled part; typed input is
                    // capped at 1024 characters.
                    if ( pi.value != null )
                        xmlWriter.writeAttribute( "value", pi.value );
                    xmlWriter.writeAttribute( "size", "40" );
                    xmlWriter.writeAttribute( "maxlength", "1024" );
                    xmlWriter.writeEmptyElement( "input" );
                }
                xmlWriter.writeEndElement( "td" );
                xmlWriter.writeEndElement( "tr" );
            }
            xmlWriter.writeEndElement( "table" );
        }

        xmlWriter.writeAttribute( "style", "margin-bottom: 5" );
        xmlWriter.writeEmptyElement( "br" );
        // The instruction wording depends on whether any parts need input.
        if ( partInfos.size() > 0 )
        {
            xmlWriter
                    .writeCharacters( "Execute this operation by entering values for the input message parts and pressing the \"Execute Operation\" button." );
        }
        else
        {
            xmlWriter
                    .writeCharacters( "Execute this operation by pressing the \"Execute Operation\" button." );
        }

        xmlWriter.writeAttribute( "style", "margin-bottom: 5" );
        xmlWriter.writeEmptyElement( "br" );
        xmlWriter.writeAttribute( "type", "submit" );
        xmlWriter.writeAttribute( "value", "Execute Operation" );
        xmlWriter.writeEmptyElement( "input" );
        xmlWriter.writeEndElement( "div" );

        xmlWriter.writeEndElement( "form" );
        xmlWriter.writeEndElement( "td" );
        xmlWriter.writeEndElement( "tr" );
        xmlWriter.writeEndElement( "table" );
    }

    /**
     * Delegates to getOperationName, so the link name wins when there is a link.
     */
    public String getTitle()
    {
        return getOperationName();
    }

    public String getOperationName()
    {
        if ( wsOpLink != null )
            return wsOpLink.getName();
        return wsOp.getName();
    }

    /**
     * Returns the port given to the constructor; OperationCgiHandler builds the endpoint URL from
     * it.
     */
    public WsPort getPort()
    {
        if ( wsOpLink != null )
            return wsPort;
        return wsPort;
    }
}
