/*
 * Resolves, once, everything needed to dispatch one SOAP request to a published operation. That
 * covers the operation resource found from the SOAPAction header, its decoded input message type,
 * the wrapper flag, the input and output pipelines, whether output is pretty-printed, the data
 * source and the keystore map. All of this is done in the constructor, and each failure becomes a
 * DispatchException with an HTTP status code and the fault flag set. The getters only return what
 * the constructor stored; requestXmlVersion is the one field a caller sets afterwards.
 */
package com.telrator.server.soa.runtime.implementation.cis.dispatch;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.common.api.WSPipelineStep;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.data.coder.BinaryDataTypeCoder;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.RepositoryAuthException;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.WsImplementation;
import com.telrator.server.repository.WsPort;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.soa.runtime.transport.IReadOnlyTransportMessage;
import com.telrator.server.soa.runtime.transport.TransportContextReadException;
import com.telrator.xml.SqlXmlUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class DispatchInfo {

  private Path operationPath;
  private Resource operation;
  private WsPort port;
  private WsImplementation implementation;
  private Link operationLink;
  private RecordDataType inputMessageType;
  private DataType inputPartSchemaType;
  private boolean needsWrapper;
  private boolean prettyOutput;
  private WSPipelineStep[] inputPipeline;
  private WSPipelineStep[] outputPipeline;
  private DataSource dataSource;
  private Map keystoreMap;
  private String requestXmlVersion;

  private boolean wsOperation; // true when the operation was reached through a link


  protected final static Logger logger = Logger.getLogger(DispatchInfo.class);

  public DispatchInfo(WsPort port, WsImplementation implementation, IReadOnlyTransportMessage request,
                      TransactionContext tcontext)
                     throws DispatchException {

    this.implementation = implementation;
    this.port = port;

    // need to find the operation in the implementation
    // first we extract it from the SOAP action

    String SOAPAction=null;
    try {
      try {
        // A failed read is only logged at debug level; SOAPAction stays null and the request is
        // rejected just below with 400.
        SOAPAction = request.getContext().getSoapAction();
      } catch (TransportContextReadException excp) {
        if (logger.isDebug())
          logger.debug("Unable to read SOAPAction.", excp);
      }
      if (SOAPAction == null) {
        throw new DispatchException(HttpServletResponse.SC_BAD_REQUEST,
                                    "SOAPAction may not be null.", true);
      }
      // Strips the surrounding quotes a SOAPAction header may carry, so a quoted GetOrder becomes
      // GetOrder.
      if (SOAPAction.startsWith("\"")) {
        SOAPAction = SOAPAction.substring(1, SOAPAction.length()-1);
      }

      String operationName = SqlXmlUtil.xmlNameToSqlName(SOAPAction);
      // The operation is looked up under the implementation's path when an implementation is
      // given, otherwise under the port's path.
      operationPath = new Path(implementation != null ? implementation.getPath() : port.getPath(),
                               operationName);

        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        // First looks for a link resource at the path with type code 9; when one exists, the
        // operation was reached through a link.
        operationLink =
          (Link) repoConn.getResource(operationPath,
                                      (short) 9,
                                      1);
        if (operationLink != null) {
          wsOperation = true;
          // The link's target type picks the lookup used for the operation: target type 2 repeats
          // the lookup with arguments 2 and 8, target type 3 with 3 and 4, and any other target
          // type leaves operation null.
          short targetType = operationLink.getTargetType();
          if (targetType == 2) {
            operation =
              repoConn.getResource(operationPath,
                                   (short) 2,
                                   8);
          } else if (targetType == 3) {
            operation =
              repoConn.getResource(operationPath,
                                   (short) 3,
                                   4);
          }
        } else {
          // Without a link, the type-2 lookup is tried first and the type-3 lookup only if it
          // finds nothing.
          operation =
            repoConn.getResource(operationPath,
                                 (short) 2,
                                 8);
          if (operation == null) {
            operation =
              repoConn.getResource(operationPath,
                                   (short) 3,
                                   4);
          }
        }

      if (operation == null) {
        throw new DispatchException(HttpServletResponse.SC_BAD_REQUEST, "No operation found", true);
      }

    } catch (RepositoryAuthException e) {
      // A repository authorization failure maps to 401; any other exception in this block maps to
      // 400 with the original message and cause.
      throw new DispatchException(HttpServletResponse.SC_UNAUTHORIZED, e, true);
    } catch (Exception e) {
      throw new DispatchException(HttpServletResponse.SC_BAD_REQUEST, e.getMessage(), e, true);
    }

    // extract the messageType from the operation
    // and decode it
    byte[] messageTypeBytes = null;
    // Message type and wrapper flag come from the link when there is one, else from the operation;
    // a missing needWrapper attribute counts as false.
    if (operationLink != null) {
      messageTypeBytes =
          (byte[]) operationLink.getAttribute("inputMessageType");
      Boolean b = (Boolean) operationLink.getAttribute("needWrapper");
      needsWrapper = (b != null && b.booleanValue());
    } else {
      messageTypeBytes =
          (byte[]) operation.getAttribute("inputMessageType");
      Boolean b = (Boolean) operation.getAttribute("needWrapper");
      needsWrapper = (b != null && b.booleanValue());
    }

    if (messageTypeBytes == null) {

      // 409 marks a published operation whose stored definition cannot be used, as opposed to a
      // bad request.
      throw new DispatchException(HttpServletResponse.SC_CONFLICT,
                                               "The published operation " +
                                               operationPath +
                                               " is invalid or is impacted. " +
                                               "The input message is not defined.", true);
    }

    try {
      // The attribute holds a binary-encoded data type; an IOException while decoding also yields
      // 409.
      inputMessageType =
          (RecordDataType) BinaryDataTypeCoder.decode(messageTypeBytes);
    } catch (IOException excp) {
      throw new DispatchException(HttpServletResponse.SC_CONFLICT, "The published operation " +
                                               operationPath +
                                               " has invalid messageTypeBytes.", true);
    }
    // extract the schema type of the first part of the input message type
    RecordElement[] recordElems = inputMessageType.getElements();
    // Only the first part's schema type is kept; the loop stops after one pass, and an input
    // message with no parts leaves inputPartSchemaType null.
    for (int i = 0; i < recordElems.length; i++) {
      RecordElement part = recordElems[i];
      XmlDataType partType = (XmlDataType) part.getDataType();
      inputPartSchemaType = partType.getSchemaDataType();
      break;
    }

    // get the input and output WSPipelines
    inputPipeline = getEffectivePipeline(operationLink, operation, "input");
    outputPipeline = getEffectivePipeline(operationLink, operation, "output");

    // the User-Agent of the client determines whether the output is
    // pretty-printed: only a server client gets pretty-printed responses.

    prettyOutput = false;
    try {
      String userAgent = request.getContext().getUserAgent();
      // Only a User-Agent containing the text Composite Information Server turns pretty output on;
      // a missing header or a failed read leaves it off.
      prettyOutput = (userAgent != null &&
                     (userAgent.indexOf("Composite Information Server") > -1));
    } catch (TransportContextReadException e) {
      if (logger.isDebug())
        logger.debug("Unable to read user-agent.", e);
    }
    
    try {
      // The data source id comes from the implementation when one is given, otherwise from the
      // port, matching the path choice above.
      int dataSourceId = 0;
      if (implementation == null) {
        dataSourceId = port.getDatasourceId();
      } else {
        dataSourceId = implementation.getDatasourceId();
      }
      dataSource = tcontext.getDataSource(dataSourceId);
    } catch (DataSourceException e) {
      // A data source lookup failure maps to 500, unlike the 400 and 409 used above.
      throw new DispatchException(500, e.getMessage(), e, true);
    }
    
        
    // Reads the keystore attribute from the definition of the service that owns the
    // implementation, or of the port's service when no implementation is given.
    keystoreMap =  implementation != null ?
                 (Map)implementation.getService().getDefinition().
                            getAttribute("keystore") :
                 (Map)port.getService().getDefinition().
                            getAttribute("keystore");

  }

  public Path getOperationPath() {
    return operationPath;
  }

  public Resource getOperation() {
    return operation;
  }

  public WsPort getPort() {
    return port;
  }

  public WsImplementation getImplementation() {
    return implementation;
  }

  public Link getOperationLink() {
    return operationLink;
  }

  public RecordDataType getInputMessageType() {
    return inputMessageType;
  }

  public DataType getInputPartSchemaType() {
    return inputPartSchemaType;
  }

  public boolean needsWrapper() {
    return needsWrapper;
  }

  public boolean isWsOperation() {
    return wsOperation;
  }

  public boolean isPrettyOutput() {
    return prettyOutput;
  }

  public WSPipelineStep[] getInputPipeline() {
    return inputPipeline;
  }

  public WSPipelineStep[] getOutputPipeline() {
    return outputPipeline;
  }

  /**
   * Reads the pipeline from the link if one exists, otherwise from the operation. When that
   * resource's usePortPipelines attribute is true, the pipeline is read from its parent resource
   * instead, not from the port field. The attribute name is the direction plus Pipeline, so output
   * reads outputPipeline.
   */
  private WSPipelineStep[] getEffectivePipeline(Resource operationLink,
                                                Resource operation,
                                                String inputOrOutput) {
    Resource op = (operationLink != null) ? operationLink : operation;
    Resource port = op.getParent();

    Boolean b = (Boolean) op.getAttribute("usePortPipelines");
    String pipelineXml = null;
    if (b != null && b.booleanValue()) {
      pipelineXml = (String) port.getAttribute(inputOrOutput + "Pipeline");
    } else {
      pipelineXml = (String) op.getAttribute(inputOrOutput + "Pipeline");
    }

    if (pipelineXml != null) {
      return WSPipelineStep.decodeFromXmlString(pipelineXml);
    } else {
      return new WSPipelineStep[0];
    }
  }


  public DataSource getDataSource() {
    return dataSource;
  }

  
  public Map getKeystoreMap() {
    return keystoreMap;
  }

  public String getRequestXmlVersion() {
    return requestXmlVersion;
  }

  /**
   * Not set by the constructor; stays null until a caller sets it.
   */
  public void setRequestXmlVersion(String requestXmlVersion) {
    this.requestXmlVersion = requestXmlVersion;
  }

}
