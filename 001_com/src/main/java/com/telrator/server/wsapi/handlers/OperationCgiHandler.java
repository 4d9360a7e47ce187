/*
 * Runs a web service operation from its HTML test page and shows what was sent and received.
 * writeBody first renders the parent's form, which also fills partInfos from the request. It then
 * builds a SoapInvocation from the session user and password, the operation's binding details and
 * the port's endpoint. Finally it writes the request and the response as escaped text inside two
 * "pre" blocks of the same output stream. cleanup must follow writeBody, so that the invocation it
 * created is closed.
 */
package com.telrator.server.wsapi.handlers;

import com.telrator.server.repository.Resource;
import com.telrator.server.repository.User;
import com.telrator.server.repository.WsPort;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;
import com.telrator.server.wsapi.WsapiServlet;
import com.telrator.server.wsapi.WsapiServletRequest;
import com.telrator.server.wsapi.WsapiServletResponse;
import com.telrator.server.wsapi.util.SoapInvocation;
import com.telrator.xml.XmlEscapes;
import com.telrator.xml.XmlException;
import com.telrator.xml.html.HtmlEscapedWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.namespace.QName;

public class OperationCgiHandler extends OperationHtmlHandler
{
    /**
     * Created in writeBody and closed in cleanup; it stays null if writeBody fails before building
     * it, which is why cleanup checks for null.
     */
    SoapInvocation invocation;

    public OperationCgiHandler(
            final WsapiServletRequest request,
            final WsapiServletResponse response,
            final Session session,
            final TransactionContext tcontext,
            final WsPort port,
            final Resource resource )
    {
        super( request, response, session, tcontext, port, resource );
    }

    @Override
    public void writeBody() throws XmlException
    {
        // The form is rendered first, and that step also fills partInfos from the request, which
        // both invocation calls below read as the call's input.
        super.writeBody();
        User user = null;
        try
        {
            user = tcontext.getRepositoryConnection().getUser( session.getUserId() );
        }
        catch (final Exception e)
        {
            throw new XmlException( e );
        }

        QName opName = null;
        Boolean needsWrapper = null;
        String SOAPAction = null;
        // The binding operation name, wrapper flag and SOAP action come from the link when the
        // page was reached through one, otherwise from the operation resource itself.
        if ( wsOpLink != null )
        {
            opName = QName.valueOf( (String)wsOpLink.getAttribute( "bindingOperationName" ) );
            needsWrapper = (Boolean)wsOpLink.getAttribute( "needWrapper" );
            SOAPAction = (String)wsOpLink.getAttribute( "soapAction" );
        }
        else
        {
            opName = QName.valueOf( (String)wsOp.getAttribute( "bindingOperationName" ) );
            needsWrapper = (Boolean)wsOp.getAttribute( "needWrapper" );
            SOAPAction = (String)wsOp.getAttribute( "soapAction" );
        }

        String userName = XmlEscapes.escape( user.getName(), false );
        // A literal '@' in the name becomes its character reference, so the '@' added below is the
        // only one separating name and domain. For example, "a@b" in domain "d" gives "a&#64;b@d".
        if ( userName.indexOf( '@' ) > -1 )
        {
            userName = userName.replaceAll( "@", "&#64;" );
        }

        // The endpoint is the port's base URL plus ".ws"; a missing wrapper flag counts as false.
        invocation = new SoapInvocation( userName + '@' + user.getDomain().getName(),
                session.getSessionPassword(), opName,
                WsapiServlet.getPortBaseURL( getPort() ) + ".ws", SOAPAction,
                needsWrapper != null && needsWrapper.booleanValue() );
        PrintWriter invokeOutput = null;
        try
        {
            // Writes to the same output stream as xmlWriter, escaping the invocation's text for
            // HTML and encoding it as UTF-8.
            invokeOutput = new PrintWriter( new HtmlEscapedWriter( new OutputStreamWriter(
                    outputStream, "utf-8" ) ) );
        }
        catch (final UnsupportedEncodingException e)
        {
            throw new XmlException( e );
        }

        xmlWriter.writeStartElement( "div" );
        xmlWriter.writeCharacters( "Request:" );

        xmlWriter.writeStartElement( "pre" );
        // xmlWriter is flushed so the open pre tag reaches the stream before the invocation writes
        // past it. invokeOutput is flushed before the pre is closed, keeping the request text
        // inside the block.
        xmlWriter.flush();
        invocation.doRequest( partInfos, invokeOutput );
        invokeOutput.flush();
        xmlWriter.writeEndElement( "pre" );

        xmlWriter.writeEndElement( "div" );

        xmlWriter.writeStartElement( "div" );
        xmlWriter.writeCharacters( "Response:" );

        xmlWriter.writeStartElement( "pre" );
        // Same flush order as for the request, so the response text lands inside its own pre
        // block.
        xmlWriter.flush();
        invocation.doResponse( partInfos, invokeOutput );
        invokeOutput.flush();
        xmlWriter.writeEndElement( "pre" );

        xmlWriter.writeEndElement( "div" );
    }

    @Override
    public void cleanup() throws IOException
    {
        super.cleanup();
        if ( invocation != null )
            invocation.close();
    }
}
