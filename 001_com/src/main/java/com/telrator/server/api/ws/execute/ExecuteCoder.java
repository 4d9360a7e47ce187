package com.telrator.server.api.ws.execute;

import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.common.api.AbstractCoder;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.graphnode.GraphNode;
import com.telrator.common.logging.Logger;
import com.telrator.data.DataType;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.data.coder.XmlValueCoder;
import com.telrator.server.api.core.execute.ExecuteXmlValueCoder;
import com.telrator.server.api.core.execute.ParameterValue;
import com.telrator.server.api.core.execute.ProceduralResult;
import com.telrator.server.api.core.execute.QueryPlanCoder;
import com.telrator.server.api.core.execute.RequestResult;
import com.telrator.server.api.core.execute.TabularResult;
import com.telrator.server.api.core.execute.TabularValue;
import com.telrator.server.api.ws.common.CommonCoder;
import com.telrator.server.api.ws.resource.ResourceCoder;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.namespace.QName;

/**
 * Encodes execute API results and decodes bind parameters. All element names are qualified with
 * the execute namespace.
 */
public class ExecuteCoder extends AbstractCoder
{
	/**
	 * Shared by all static coder methods of this class.
	 */
	static Logger logger = Logger.getLogger(ExecuteCoder.class.getName());
  /** The namespace for most execute API output values. */
  private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/execute"; //$NON-NLS-1$

  /** The local name of a "completed". */
  private static final String E_COMPLETED = "completed";
  /** The local name of a "dataType". */
  private static final String E_DATA_TYPE = "dataType";
  /** The local name of a "hasMoreRows". */
  private static final String E_HAS_MORE_ROWS = "hasMoreRows";
  /** The local name of a "metadata". */
  private static final String E_METADATA = "metadata";
  /** The local name of a "name". */
  private static final String E_NAME = "name";
  /** The local name of a "outputs". */
  private static final String E_OUTPUTS = "outputs";
  /** The local name of a "parameter". */
  private static final String E_PARAMETER = "parameter";
  /** The local name of a "requestId". */
  private static final String E_REQUEST_ID = "requestId";
  /** The local name of a "requestStatus". */
  private static final String E_REQUEST_STATUS = "requestStatus";
  /** The local name of a "result". */
  private static final String E_RESULT = "result";
  /** The local name of a "resultId". */
  private static final String E_RESULT_ID = "resultId";
  /** The local name of a "row". */
  private static final String E_ROW = "row";
  /** The local name of a "rows". */
  private static final String E_ROWS = "rows";
  /** The local name of a "rowsAffected". */
  private static final String E_ROWS_AFFECTED = "rowsAffected";
  /** The local name of a "totalRowCount". */
  private static final String E_TOTAL_ROW_COUNT = "totalRowCount";
  /** The local name of a "value". */
  private static final String E_VALUE = "value";
  /** The "type" attribute value indicating a result ID. */
  private static final String E_VALUE_TYPE_RESULTID = "RESULT_ID";

  //****************************************SQL QUERY PLANS**********************************************************

  /** The local name of a "queryPlanRoot". */
  private static final String E_QUERY_PLAN_ROOT = "queryPlanRoot";

  //****************************************SQL QUERY PLANS**********************************************************

  //****************************************PARSE SQL QUERY**********************************************************

  /** The local name of a "status". */
  private static final String E_PARSE_STATUS = "status";

  //****************************************PARSE SQL QUERY**********************************************************


  /**
   * Writes the metadata columns and result data of a tabular response.
   * @param writer <code>XmlWriter</code> used to write the request.
   * @param result tabular result, inclusive the result data
   * @param includeResultId indicates whether the result IDs have to be written
   * @throws XmlException in case of serialization error
   */
  public static void writeTabularResponse(XmlWriter writer, TabularResult result, boolean includeResultId)
  throws XmlException
  {
    //write here the completed status
    writer.writeElement(E_COMPLETED, NAMESPACE, Boolean.toString(result.isCompleted()));

    //write the request status
    writer.writeElement(E_REQUEST_STATUS, NAMESPACE, ConvertApi.convertRequestStatusToString(result.getRequestStatus()));
    //write here the metadata columns
    if ( result.getMetadata() != null )
      ResourceCoder.writeColumns(writer, E_METADATA, NAMESPACE, result.getMetadata());
    //write here the number of rows affected.
    writeElementUnlessNull(writer, E_ROWS_AFFECTED, NAMESPACE, result.getRowsAffected());
    //write the tabular result data
    writeTabularValue(writer, E_RESULT, NAMESPACE, result.getData());
    //write the request id and result id
    if (includeResultId) {
      //write the requestId
      writer.writeElement(E_REQUEST_ID, NAMESPACE,  Long.toString(result.getRequestId()));
      //write the result id
      writer.writeElement(E_RESULT_ID, NAMESPACE, result.getId());
    }
  }

  /**
   * Writes the tabular result data.
   * @param writer <code>XmlWriter</code> used to write the request.
   * @param name The tabular result element name.
   * @param ns The tabular result element namespace.
   * @param result tabular result, inclusive the result data
   * @throws XmlException in case of serialization error
   */
  private static void writeTabularValue (XmlWriter writer, String name, String ns, TabularValue result ) throws XmlException
  {
    // A null result writes nothing, not even an empty "result" element. An empty or null row list
    // still produces an empty "rows" element.
    if ( result==null )
      return;
    writer.writeStartElement( name, ns );
    //write the hasMoreRows
    writer.writeElement(E_HAS_MORE_ROWS, NAMESPACE, Boolean.toString(result.isHasMoreRows()));
    //write the totalRowsCount
    writer.writeElement(E_TOTAL_ROW_COUNT, NAMESPACE, Long.toString(result.getTotalRowCount()));
    //write the rows
    writer.writeStartElement(E_ROWS, NAMESPACE);
    // A null row list is treated like an empty one.
    final List<Value[]> rows = result.getRows();
    if (rows != null) {
      for ( Value[] row : rows)
        writeRow(writer, E_ROW, NAMESPACE, row);
    }
    writer.writeEndElement( E_ROWS, NAMESPACE );
    writer.writeEndElement( name, ns );
  }  // end private static void writeTabularValue( XmlWriter writer, String name, String ns, TabularValue result  )

  /**
   * Writes one row of the tabular result.
   * @param writer <code>XmlWriter</code> used to write the request.
   * @param name  The local name of the name of the row element to write.
   * @param ns The namespace URI of the row element to write.
   * @param row tabular result row, inclusive the result data
   * @throws XmlException in case of serialization error
   */
  private static void writeRow(XmlWriter writer, String name, String ns, Value[] row ) throws XmlException
  {
    // A null row still yields an empty row element. Each column becomes one "value" element, in
    // column order.
    writer.writeStartElement( name, ns );
    if ( row != null )  //return values
      for ( Value column: row )  // -> column values
        XmlValueCoder.encode( writer, E_VALUE, NAMESPACE, column );
    writer.writeEndElement( name, ns );
  }

  /**
   * Writes the "output" arguments  of the execution API methods (i.e. a SQL "CALL")
   * @param writer <code>XmlWriter</code> used to write the request.
   * @param result the result to write
   * @param includeResultId indicates if the result ids have to be written
   * @throws XmlException if a xml error will occur
   */
  public static void writeProceduralResponse(XmlWriter writer, RequestResult result, boolean includeResultId) throws XmlException
  {
    //write here the completed status
    writer.writeElement(E_COMPLETED, NAMESPACE, Boolean.toString(result.isCompleted()));
    //write the request status
    writer.writeElement(E_REQUEST_STATUS, NAMESPACE, ConvertApi.convertRequestStatusToString(result.getRequestStatus()));

    // Any result that is not a ProceduralResult is cast to TabularResult. A result of any other
    // type fails here with a ClassCastException.
    if ( result instanceof ProceduralResult ) {
      ProceduralResult proceduralResult = (ProceduralResult) result;
      //write here the metadata parameters
      if ( proceduralResult.getMetadata() != null &&
           proceduralResult.includeMetadata() ) {
        // Metadata is written only when present and when the result asks for it through
        // includeMetadata.
        ResourceCoder.writeParameters(writer, E_METADATA, NAMESPACE, proceduralResult.getMetadata());
      }
      //write here the number of rows affected.
      writeElementUnlessNull(writer, E_ROWS_AFFECTED, NAMESPACE, proceduralResult.getRowsAffected());
      // write the output list
      writeProceduralValueList(writer, E_OUTPUTS, NAMESPACE, proceduralResult.getOutputs());

      //write the request id and result id
      if (includeResultId) {
        //write the requestId
        writer.writeElement(E_REQUEST_ID, NAMESPACE,  Long.toString(proceduralResult.getRequestId()));
        //write the result id
        writer.writeElement(E_RESULT_ID, NAMESPACE, proceduralResult.getId());
      }
    } else {
      // In this branch requestId and resultId are always written, whatever includeResultId says.
      TabularResult tabularResult = (TabularResult) result;
      //write here the number of rows affected.
      writeElementUnlessNull(writer, E_ROWS_AFFECTED, NAMESPACE, tabularResult.getRowsAffected());
        //write the requestId
        writer.writeElement(E_REQUEST_ID, NAMESPACE,  Long.toString(tabularResult.getRequestId()));
        //write the result id
        writer.writeElement(E_RESULT_ID, NAMESPACE, tabularResult.getId());
    }
  }  // end public static void writeProceduralResponse(XmlWriter writer, RequestResult result, boolean includeResultId) throws XmlException

  /**
   * Writes the query plan tree under "queryPlanRoot". A null node yields an empty "queryPlanRoot"
   * element.
   */
  public static void writeSqlPlan(XmlWriter writer, GraphNode node) throws XmlException
  {
      // write the output plan tree list
      writer.writeStartElement(E_QUERY_PLAN_ROOT, NAMESPACE);
      if (node != null) {
        QueryPlanCoder.encode(writer, NAMESPACE, node);
      }
      writer.writeEndElement(E_QUERY_PLAN_ROOT, NAMESPACE);
  }

  /**
   * Write the result of parsesql()
   * @param writer
   * @param success
   * @throws XmlException
   */
  public static void writeParseSqlQueryResult(XmlWriter writer, String success) throws XmlException{
    // The status string is written exactly as passed in.
    writer.writeElement(E_PARSE_STATUS, NAMESPACE, success);
  }

  /**
   * Writes the "output" arguments  of the execution API methods (i.e. a SQL "CALL")
   * @param writer <code>XmlWriter</code> used to write the request.
   * @param name  The local name of the name of the row element to write.
   * @param ns The namespace URI of the row element to write.
   * @param outputs list of output objects.
   * @throws XmlException in case of serialization error
   */
  private static void writeProceduralValueList(XmlWriter writer, String name, String ns, List<ParameterValue> outputs ) throws XmlException
  {
    // Null outputs write no "outputs" element at all. An empty list writes an empty one.
    if ( outputs == null )
      return;
    writer.writeStartElement( name, ns );
    for ( ParameterValue param: outputs )
      if ( param.getValue() != null ) {
        Value value = param.getValue();
        // Values of base types 4097 and 4098 produce no element, so the output list can be shorter
        // than the parameter list.
        if ( value.getBaseType() != 4097 && value.getBaseType() != 4098 ) // then
          ExecuteXmlValueCoder.encode(writer, E_VALUE, ns, param.getValue());
        } // do nothing for base types 4097 and 4098
      else {
        // The "type" attribute is written while the "outputs" element is still the open element,
        // before the "value" element starts.
        writer.writeAttribute( "type", ns, E_VALUE_TYPE_RESULTID );  //$NON-NLS-1$
        writer.writeStartElement(E_VALUE, ns);
        // An output without a value is sent as a "value" element holding the parameter's result
        // id.
        writer.writeCharacters(param.getResultId());
        writer.writeEndElement(E_VALUE, ns);
      }
    writer.writeEndElement( name, ns );
  }  // end private static void writeProceduralValueList( XmlWriter writer, String name, String ns, List<ParameterValue> outputs  )

  /**
   * Writes the "output" arguments  of the execution API methods (i.e. a SQL "CALL")
   * @param writer <code>XmlWriter</code> used to write the request.
   * @param name  The local name of the name of the row element to write.
   * @param ns The namespace URI of the row element to write.
   * @param outputs list of output objects.
   * @throws XmlException in case of serialization error
   */
  private static void writeParameterValueList(XmlWriter writer, String name, String ns, List<ParameterValue> outputs ) throws XmlException
  {
    // Null outputs write nothing. Each entry becomes one "parameter" element.
    if ( outputs == null )
      return;
    writer.writeStartElement( name, ns );
    for ( ParameterValue param: outputs )
      writeParameterValue( writer, E_PARAMETER, NAMESPACE, param );
    writer.writeEndElement( name, ns );
  }  // end private static void writeParameterValueList( XmlWriter writer, String name, String ns, List<ParameterValue> outputs  )

  /**
   * Writes one parameter of the execution API methods (i.e. a SQL "CALL")
   * @param writer <code>XmlWriter</code> used to write the request.
   * @param name  The local name of the parameter element to write.
   * @param ns The namespace URI of the parameter element to write.
   * @param param the parameter to write
   * @throws XmlException
   */
  private static void writeParameterValue(XmlWriter writer, String name, String ns, final ParameterValue param ) throws XmlException
  {
    writer.writeStartElement( name, ns );
    writer.writeElement( E_NAME, NAMESPACE, param.getName() );
    // Name and data type are always written. Value and result id are each written only when
    // present.
    CommonCoder.writeDataType(writer, E_DATA_TYPE, NAMESPACE, param.getType());
    if ( param.getValue() != null )  //return values
      ExecuteXmlValueCoder.encode(writer, E_VALUE, NAMESPACE, param.getValue());
    writeElementUnlessNull( writer, E_RESULT_ID, NAMESPACE, param.getResultId() );
    writer.writeEndElement( name, ns );
  }  // end private static void writeParameterValue( XmlWriter writer, String name, String ns, ParameterValue param  )

  /**
   * Reads a list of input parameters, naming them "Name-0", "Name-1", ... in order.
   * @param reader The XML reader positioned at the parameter list.
   * @return The list of parameters.
   * @throws XmlException
   */
  public static List<ParameterValue>  readExecuteParameterValueList(XmlReader reader) throws XmlException {
    // Names are assigned only to "parameter" elements, in document order. For example, three
    // parameters get "Name-0", "Name-1" and "Name-2". Other elements do not advance the counter.
    final List<ParameterValue> params = new ArrayList<>();
    AtomicLong nameCount = new AtomicLong();
    for ( boolean b = reader.firstChildElement(); b; b = reader.nextSiblingElement() ) {
      if ( ! NAMESPACE.equals( reader.getNamespaceURI() ) )
        handleUnexpectedElement(reader);
      if ( E_PARAMETER.equals( reader.getName() ) ) {
        // getAndIncrement returns the count before adding one, so numbering starts at 0.
        ParameterValue outParam = readExecuteParameterValue(reader, "Name-" + nameCount.getAndIncrement());
        params.add(outParam);
      }
      else
        handleUnexpectedElement(reader);
    }
    return params;
  }  // end public static List<ParameterValue> readExecuteParameterValueList( XmlReader reader  )


  /**
   * Reads one parameter (i.e. a single bind input value).
   * @param reader The XML reader positioned at the parameter tag.
   * @param name The name given to the parameter.
   * @return The parameter found in the reader.
   * @throws XmlException
   */
  private static ParameterValue readExecuteParameterValue( XmlReader reader, String name  ) throws XmlException
  {
    DataType type = null;
    String resultId = null;
    Value value = null;
    for ( boolean b = reader.firstChildElement(); b; b = reader.nextSiblingElement() ) {
      if ( ! NAMESPACE.equals( reader.getNamespaceURI() ) )
        handleUnexpectedElement(reader);
      // The type comes from a parsed definition string rather than a "dataType" element.
      if ( "definition".equals( reader.getName() ) ) {
        String definitionString = reader.getAllCharacters();
        // A missing or empty definition is reported as IllegalArgument naming the "definition"
        // element.
        if (definitionString == null || definitionString.length() == 0)
          throw new ApiException("IllegalArgument", 9901203, new Object[] {
              new QName(NAMESPACE, "definition") } );
        // A definition that parses to no type is rejected with NotAllowed, quoting the definition
        // text.
        type = ParserImpl.parseDataType(definitionString, null);
        if (type == null)
          throw new ApiException("NotAllowed",
              9901041, new Object[] {definitionString});
      }
      else if ( E_RESULT_ID.equals( reader.getName() ) )
        resultId = reader.getAllCharacters();
      else if ( E_VALUE.equals( reader.getName() ) ) {
        // The value is created from whatever type has been read so far, so "definition" is
        // expected before "value".
        value = ValueFactory.createDefaultValue(type);
        // A value that cannot be decoded into this type is rejected, naming the generated
        // parameter name.
        if ( ! XmlValueCoder.decode(reader, value))
          throw new ApiException("IllegalArgument", 9901504, new Object[] { name });
      }
      else
        handleUnexpectedElement(reader);
    }
    // Besides the type, a parameter needs either a result id or a value. Both may be present.
    testNullObject(name, E_NAME, NAMESPACE);
    testNullObject(type, E_DATA_TYPE, NAMESPACE);
    // Without either a result id or a value, the "value" element is reported as missing.
    if ( resultId == null && value == null)
      throwMissingElementException(E_VALUE, NAMESPACE);
    return new ParameterValue(name, type, value, resultId);
  }  // end private static ParameterValue readExecuteParameterValue( XmlReader reader, String name  )



  /**
   * Reads a list of input parameters (i.e. bind input values for query or procedure).
   * @param reader The XML reader positioned at the parameter list.
   * @return The list of parameters (<code>List&lt;ParameterValue&gt;</code>).
   * @throws XmlException
   */
  public static List<ParameterValue>  readParameterValueList2(XmlReader reader) throws XmlException {
    // Parameters are returned in document order. Unlike readExecuteParameterValueList, names come
    // from each "name" element.
    final List<ParameterValue> params = new ArrayList<>();
    for ( boolean b = reader.firstChildElement(); b; b = reader.nextSiblingElement() ) {
      if ( ! NAMESPACE.equals( reader.getNamespaceURI() ) )
        handleUnexpectedElement(reader);
      if ( E_PARAMETER.equals( reader.getName() ) ) {
        ParameterValue outParam = readParameterValue2(reader);
        params.add(outParam);
      }
      else
        handleUnexpectedElement(reader);
    }
    return params;
  }  // end public static List<ParameterValue> readParameterValueList2( XmlReader reader  )


  /**
   * Reads one parameter (i.e. a single bind input value).
   * @param reader The XML reader positioned at the parameter tag.
   * @return The parameter found in the reader.
   * @throws XmlException
   */
  private static ParameterValue readParameterValue2( XmlReader reader  ) throws XmlException
  {
    String name = null;
    DataType type = null;
    String resultId = null;
    Value value = null;
    // Repeated child elements overwrite earlier ones, so the last occurrence wins.
    for ( boolean b = reader.firstChildElement(); b; b = reader.nextSiblingElement() ) {
      if ( ! NAMESPACE.equals( reader.getNamespaceURI() ) )
        handleUnexpectedElement(reader);
      if ( E_DATA_TYPE.equals( reader.getName() ) )
        try {
          type = CommonCoder.readDataType(reader);
        } catch (Exception ex) {
          // Any failure while reading the data type becomes IllegalArgument carrying the original
          // message. The cause is kept.
          throw new ApiException(ex, "IllegalArgument", 9901506, new Object[] { ex.getMessage() } );
      }
      else if ( E_NAME.equals( reader.getName() ) ) {
        name = reader.getAllCharacters();
      }
      else if ( E_RESULT_ID.equals( reader.getName() ) ) {
        resultId = reader.getAllCharacters();
      }
      else if ( E_VALUE.equals( reader.getName() ) ) {
        // The value's type is taken from the "dataType" seen so far, so "dataType" is expected
        // before "value".
        value = ValueFactory.createDefaultValue(type);
        if ( ! XmlValueCoder.decode(reader, value)) {
          // The name in the message is null if "name" comes after "value".
          throw new ApiException("IllegalArgument", 9901504, new Object[] { name });
        }
      }
      else
        handleUnexpectedElement(reader);
    }
    // Both name and data type are required. A parameter missing either is rejected.
    testNullObject(name, E_NAME, NAMESPACE);
    testNullObject(type, E_DATA_TYPE, NAMESPACE);
    // Either a result id or a value must be present. Otherwise the "value" element is reported as
    // missing.
    if ( resultId == null && value == null)
      throwMissingElementException(E_VALUE, NAMESPACE);
    return  new ParameterValue(name, type, value, resultId);
  }  // end private static ParameterValue readParameterValue2( XmlReader reader  )


}  // end public class ExecuteCoder
