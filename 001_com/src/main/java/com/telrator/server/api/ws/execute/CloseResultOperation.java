package com.telrator.server.api.ws.execute;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

/**
 * Implements the API method "closeResult". Closes the result of an SQL query.
 *
 */
public class CloseResultOperation extends ApiOperation
{
  /** The local name of the incoming message element. */
  private static final String REQUEST_NAME = "closeResult";
  /** The local name of the outgoing  message element. */
  private static final String RESPONSE_NAME = "closeResultResponse";
  /** The namespace URI of the incoming and outgoing message elements. */
  private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/execute"; //$NON-NLS-1$

  /** The local name of the "id" element. */
  private static final String E_ID = "id";


  /**
   * Gets the <code>BuiltInProcedureInfo</code>.
   * Constructs the <code>BuiltInProcedureInfo</code> that describes the document-style SOAP API
   * method.
   */
   @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo ( )
  {
    // The request and response element types come from ExecuteSchema, so ExecuteSchema must
    // already be initialized when this info is built.
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
                      ExecuteSchema.CLOSE_RESULT_REQUEST,
                      ExecuteSchema.CLOSE_RESULT_RESPONSE,
                      3 );
  }  // end public BuiltInProcedureInfo getBuiltInProcedureInfo()


  /**
   * Invokes this operation implementation.
   * Implements the "closeResult" API method, which closes the result with the given id.
   * @param request      The "Request" structure.
   * @param tcontext     The transaction context for the invocation.
   * @param invokeArgs   The arguments parsed from the SOAP message.
   * @param invokeOuts   Output parameter values to be included in the SOAP message.
   *                     This API method has no output arguments.
   * @return status      The method status, always 0.
   * @throws XmlException  Any XML parsing error.
   */
  @Override
  public int invokeInternal( Request request, TransactionContext tcontext, Value[] invokeArgs, Value[] invokeOuts )
      throws XmlException
  {
    // Fetch and unpack the incoming parameter value.
    String id = null;
    // The first argument holds the incoming "closeResult" message element. No other argument is
    // read.
    XmlReader reader = invokeArgs[ 0 ].getXmlReader();  // -> incoming message element
    testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
    for ( boolean b = reader.firstChildElement(); b; b = reader.nextSiblingElement() )
    {
      // A child from another namespace goes to handleUnexpectedElement even when its local name is
      // "id".
      if ( ! NAMESPACE.equals( reader.getNamespaceURI() ) )
        handleUnexpectedElement(reader);
      // If "id" appears more than once, the last occurrence wins.
      if ( E_ID.equals( reader.getName() ) )
        id = reader.getAllCharacters();
      else
        handleUnexpectedElement(reader);
    }
    // The reader is closed before the id check, so a request without an "id" element fails only
    // after parsing has finished.
    reader.close();
    // A missing id element is rejected here, before closeResult is called.
    testNullObject(id, E_ID, NAMESPACE);

    // Close the result in the current transaction context.
    ExecuteApi.closeResult(tcontext, id);

    // The outgoing parameter has no delayed query, so we specify null; finally, set the response status.
    writeResponseNoThread(invokeOuts, null);
    // The status is always 0. Failures surface as exceptions rather than as a status value.
    return 0;
  }  // end public int invokeInternal( com.telrator.server.request.Request, com.telrator.server.request.TransactionContext, com.telrator.data.Value[], com.telrator.data.Value[] )


  /**
   * Writes the main response elements to the given <code>XmlWriter</code>.
   * @param writer       The <code>XmlWriter</code> to use for writing data.
   * @param delayedQuery Not used, because this method has no outgoing parameter.
   * @throws XmlException
   */
  @Override
  public void writeResponse( XmlWriter writer, Object delayedQuery ) throws XmlException
  {
    // The namespace is declared first so that it is in scope for the empty response element.
    writeNamespace(writer, NAMESPACE);

    // Write an empty "closeResultResponse" body element with no children or attributes.
    writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
  }  // end public void writeResponse( XmlWriter, Object )


}  // end public class CloseResultOperation extends ApiOperation
