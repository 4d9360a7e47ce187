/*
 * Implements the XPath extension function ext2:executeBasicTransform. It takes a repository path
 * to a TransformProcedure and returns the elements built from that procedure's source. The call
 * reads the parent Request that TransformManager stores on the Saxon controller, loads the
 * transform procedure and opens a child ProcedureRequest for its source path. A source of type 4
 * is read as a Tree from its data source. A source of type 3 is run as a Procedure with the
 * remaining arguments, after its input parameters are checked against the transform's. The
 * resulting DOM is read through BasicTransformTableCursor and TableCursor2Sax into a Saxon
 * document, whose child elements are returned. The child request is closed as successful on return
 * and as failed on any error.
 */
package com.telrator.server.transform;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.IafException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.repository.Tree;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestInfo;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.xml.sax.InputSource;

/**
 * Saxon uses this object only as a function definition; each call runs through the object returned
 * by makeCallExpression.
 */
public class BasicTransformExtension extends ExtensionFunctionDefinition {

    private static final Logger logger = Logger.getLogger(SaxonExtensions.class);

    /**
     * Prefix, namespace and local name together form the function's QName; SaxonExtensions2 uses
     * the same prefix and namespace with the local name executeProc.
     */
    static final String EXT_PREFIX = "ext2";
    static final String EXT_NAMESPACE = "http://www.telrator.com/extensions2";
    static final String EXT_FUNC_NAME = "executeBasicTransform";

    /**
     * Package-private, so only classes in this package can create the definition.
     */
    BasicTransformExtension() {
        // prevent initialization by others
    }

    /**
     * Calls may have 1 to 1000 arguments: the path string plus up to 999 values for the source
     * procedure.
     */
    public int getMinimumNumberOfArguments() { return 1; }

    public int getMaximumNumberOfArguments() { return 1000; }

    public StructuredQName getFunctionQName() {
        return new StructuredQName(EXT_PREFIX, EXT_NAMESPACE, EXT_FUNC_NAME);
    }

    /**
     * Only two types are declared for up to 1000 arguments; Saxon applies the last entry,
     * ANY_SEQUENCE, to every argument after the second.
     */
    public SequenceType[] getArgumentTypes() {
        return new SequenceType[]{SequenceType.SINGLE_STRING, SequenceType.ANY_SEQUENCE};
    }

    public SequenceType getResultType(SequenceType[] paramTypes) {
        return SequenceType.ANY_SEQUENCE;
    }
    
    
    private Object[] stripPrimitiveTypeWrapper(Sequence[] inputSeqs,
        RecordDataType inputTypes)
        throws XPathException {
        Object[] inputObjs = new Object[inputSeqs.length-1];
        RecordElement[] inputRecordElements = inputTypes.getElements();
        
        for (int i=0; i<inputRecordElements.length;i++) {
            DataType inputDataType = inputRecordElements[i].getDataType();
            if (inputDataType instanceof PrimitiveDataType &&
                !(inputDataType instanceof XmlDataType)) { // ignore xml types
                // strip off the primitive type nodes to get XDM value
                // Primitive inputs must arrive as nodes, because the cast fails on any other item.
                NodeInfo inputNode = (NodeInfo)inputSeqs[i+1].head();
                
                AtomicSequence value = inputNode.atomize();
                inputObjs[i] = value;
            } else {
                inputObjs[i] = inputSeqs[i+1];
            }
        }
        
        return inputObjs;
    }
    
    /**
     * Returns a new call object each time; all per-call state lives in local variables of call.
     */
    public ExtensionFunctionCall makeCallExpression() {

        return new ExtensionFunctionCall() {

            public Sequence call(XPathContext context,
                        Sequence[] inputSeqs) throws XPathException {
                
                // Stays empty until the first argument yields a string, and is then used in error
                // messages and as the resource path.
                String basicTransformerPathStr = "";
                // Only the head of the first argument is read. If that item is not a StringValue
                // (for example a node), the call fails with the resource-path error below.
                if (inputSeqs.length>=1) {
                    // use the first one
                    Item item = inputSeqs[0].head();
                    
                    if (item instanceof StringValue) {
                        StringValue stringValue = (StringValue)item;
                        basicTransformerPathStr = stringValue.getStringValue();
                        
                        ProcedureRequest request = null;
                        Controller controller = context.getController();
                        // Without the parent request no child request or transaction context can
                        // be obtained, so the call fails before any lookup.
                        Request parentRequest = (Request)TransformManager.getObjectParameter(controller, TransformManager.REQUEST_KEY);
                        if (parentRequest==null) {
                            throw new XPathException("No parent request for invocation of procedure: "+basicTransformerPathStr);
                        }
                        
                        TransactionContext tContext = parentRequest.getTransactionContext();
                        RepositoryConnection repoConn = tContext.getRepositoryConnection();
                        // The cast requires the resource at the path to be a TransformProcedure.
                        // This lookup runs outside the try, so its failures are not rewrapped, and
                        // no child request exists yet that would need closing.
                        TransformProcedure basicTransformProc = (TransformProcedure)
                                            repoConn.getResource(new Path(basicTransformerPathStr), (short) 3, 8);
                        
                        try {
                            if (logger.isDebug()) {
                                logger.debug("Prepare to invoke procedure - creating ProcedureRequest");
                            }
                            
                            // The source path and source type of the transform procedure pick
                            // which branch below produces the source value.
                            Path resourcePath = basicTransformProc.getSourcePath();
                            short srcResouceType = basicTransformProc.getSourceType();
                            com.telrator.data.Value sourceValue = null;
                            
                            if (logger.isDebug()) {
                                logger.debug("Prepare to execute basic transform at \""+resourcePath+"\")");
                            }
                            
                            // The child request is opened before the source type is checked. From
                            // here on, every exit either closes it as successful or leaves it
                            // non-null for the finally block to close as failed.
                            request = RequestManager.Provider.getInstance().
                                                        createProcedureRequest(parentRequest,
                                    parentRequest.getTransactionContext(), resourcePath);
                            if (request==null) {
                                throw new XPathException("Cannot create request to invoke procedure: "+resourcePath);
                            }

                            if (logger.isDebug()) {
                                logger.debug("execute procedure - executing ProcedureRequest");
                            }
                            
                            // The child-request list is shared through the controller and grows
                            // only while it holds fewer than 10 entries. With 10 entries already
                            // present, this request runs but is not recorded.
                            List childReqInfos = (List)TransformManager.getObjectParameter(controller, TransformManager.CHILD_REQUEST_INFOS_KEY);
                            if (childReqInfos != null &&
                                    childReqInfos.size() < 10) {
                                childReqInfos.add(new RequestInfo(3, request));
                            }
                            
                            Metadata source;
                            if (srcResouceType==4) { // this is a table
                                source = repoConn.getResource(resourcePath, srcResouceType, 8 );
                            } else { // this is a procedure
                                source = repoConn.getResource(resourcePath, srcResouceType, 4 );
                            }
                            
                            // A missing source raises a TransformException, which the outer catch
                            // rewraps as an XPathException.
                            if (source == null) {
                                throw new TransformException(TransformResources.CODE_SOURCE_NOT_FOUND, resourcePath);
                            }

                            // TABLE: Simple sourceInputRecordDataType
                            // PROCEDURE: Wrapper InputType
                            if (source.getType()==4) {
                                // The transaction's open connection for the tree's data source is
                                // reused when there is one; otherwise a connection is taken from
                                // the DataSource for this transaction. fetch with the tree id
                                // gives the value that the cursor will later read as a DOM node.
                                Tree sourceTree = (Tree)source;
                                
                                try {
                                    DataSourceConnection cn = tContext.getConnection(sourceTree.getDatasourceId());
                                    if (cn == null) {
                                        DataSource ds = tContext.getDataSource(sourceTree.getDatasourceId());
                                        cn = ds.getDataSourceConnection(tContext);
                                    }
                                    sourceValue = cn.fetch(sourceTree.getId());

                                } catch (DataSourceException dse){
                                    // Data source and IAF exceptions are handed to
                                    // CompositeRuntimeException.rethrow rather than caught here.
                                    CompositeRuntimeException.rethrow(dse);
                                } catch (IafException iafe){
                                    CompositeRuntimeException.rethrow(iafe);
                                }
                                
                            } else if (source.getType()==3) {
                                // A parameter counts as an input when its direction shares a bit
                                // with 3, so directions 1, 2 and 3 all qualify. Direction 2 also
                                // matches the output test further down.
                                List<Parameter> inputs = new ArrayList<Parameter>();
                                int i = 0;
                                for (i=0; i<basicTransformProc.getNumParameters(); i++) {
                                    Parameter param = basicTransformProc.getParameter(i);
                                    if ((param.getDirection() & 3) != 0) {
                                        inputs.add(param);
                                    }
                                }

                                List<Parameter> sourceInputs = new ArrayList<Parameter>();
                                Procedure sourceProc = (Procedure)source;
                                for (i=0; i<sourceProc.getNumParameters(); i++) {
                                    Parameter param = sourceProc.getParameter(i);
                                    if ((param.getDirection() & 3)!= 0) {
                                        sourceInputs.add(param);
                                    }
                                }
                                
                                // Both procedures must expose the same number of inputs, for
                                // example 3 and 3. Any difference fails before anything is
                                // invoked.
                                if (inputs.size() != sourceInputs.size()) 
                                    throw new TransformException(TransformResources.CODE_DESIGN_MISMATCH_PARAM_COUNT);
                                
                                // Inputs are paired by position and only their directions are
                                // compared. Data types appear in the exception text but are not
                                // checked. Both names are logged before the throw.
                                for (i=0; i<inputs.size(); i++) {
                                    boolean matchDirection = false;
                                    Parameter param1 = inputs.get(i);
                                    Parameter param2 = sourceInputs.get(i);
                                    matchDirection = param1.getDirection()==param2.getDirection();
                                    
                                    if (!matchDirection) {
                                        logger.log("Basic Procedure: " +
                                                basicTransformProc.getPath().toString() + ", Param1(Basic Transformer Inputs): " +
                                                param1.getName());
                                        logger.log("SourceProcedure:" +
                                                source.getPath().toString() + ", Param2(Source Inputs): " + param2.getName());

                                        throw new TransformException(TransformResources.CODE_DESIGN_MISMATCH_PARAMETER,
                                                                param1.getName(), param1.getDataType(),
                                                                param2.getName(), param2.getDataType());
                                    }
                                }
                                // createValueArray gives the value array that the source procedure
                                // is invoked with. Every argument after the path is mapped into
                                // this same array by TransformManager.mapSaxonSequenceToCISValue,
                                // according to the input record type.
                                RecordDataType inputType = sourceProc.getProcDataType().getInputType();
                                
                                //Convert source sequence to CIS value
                                com.telrator.data.Value[] inValues = inputType.createValueArray();
                                for (i=1; i<inputSeqs.length; i++) {
                                    TransformManager.mapSaxonSequenceToCISValue(inputSeqs[i].iterate(), inValues, inputType);
                                }
                                // The source procedure runs under the child request. Output slot 0
                                // holds the source value. Slot 1, when present and non-null,
                                // carries a failure text that becomes a TransformException.
                                request.invoke(inValues);
    
                                com.telrator.data.Value[] outputs = request.getOutputValues();
                                if (outputs.length>1 && outputs[1] != null && !outputs[1].isNull()) {
                                    throw new TransformException(TransformResources.CODE_SOURCE_EXECUTION_FAILED,
                                            sourceProc.getPath(), outputs[1].toString());
                                }
                                sourceValue = outputs[0];
                            } else {
                                // Any source type other than 4 or 3 cannot be transformed, and the
                                // type number is put in the error.
                                throw new TransformException(TransformResources.CODE_RESOURCE_NOT_TRANSFORMABLE, Short.toString(source.getType()));
                            }

                            // A null source value yields the empty sequence.
                            if (sourceValue.isNull()) {
                                return EmptySequence.getInstance();
                            }
                            
                            // The output record type comes from the last parameter whose direction
                            // is 4 or 2, and stays null if there is none. With directions 1, 2 and
                            // 4 in that order, the direction-4 parameter wins.
                            RecordDataType outputType = null;
                            
                            for (int i=0; i<basicTransformProc.getNumParameters();i++) {
                                Parameter p = basicTransformProc.getParameter(i);
                                if (p.getDirection()==4 || p.getDirection()==2) {
                                    outputType = (RecordDataType)p.getDataType();
                                }
                            }

                            // The cursor turns the source value's DOM node into rows shaped by the
                            // output record type.
                            BasicTransformTableCursor btc = new BasicTransformTableCursor(sourceValue.getNode(), outputType);
                                
                            if (logger.isDebug()) {
                                logger.debug("executeBasicTransform - building DocumentInfo.");
                            }

                            Configuration config = context.getController().getConfiguration();

                            // TableCursor2Sax acts as the XMLReader that emits SAX events from the
                            // cursor's rows. The InputSource is empty because all content comes
                            // from the cursor.
                            SAXSource saxSource = new SAXSource(new TableCursor2Sax(btc), new InputSource());
                            NodeInfo contextNode;
                            // When the document build fails, the cursor is closed before the error
                            // propagates to the outer catch. On success it is closed right after
                            // the build, because the document is then complete.
                            try {
                                contextNode = config.buildDocument(saxSource);
                            } catch (Throwable e) {
                                btc.close();
                                throw e;
                            }
                            if (logger.isDebug()) {
                                logger.debug("executeBasicTransform - closing resources");
                            }
                            btc.close();
                            if (logger.isDebug()) {
                                logger.debug("executeBasicTransform - returning DocumentInfo");
                            }

                            // Setting request to null keeps the finally block from closing it a
                            // second time as failed.
                            request.close(Request.REQUEST_STATUS_SUCCESS);  request = null;
                            // iterate the child elements of the built document
                            SequenceIterator childIter = contextNode.iterateAxis((byte) 3, NodeKindTest.ELEMENT);
                            // makeSequenceExtent materializes the child elements, so the result
                            // does not depend on any iterator state after return.
                            return SequenceExtent.makeSequenceExtent(childIter);
            
                        }catch(Throwable t){
                            // Every Throwable, including the XPathExceptions raised above, is
                            // rewrapped with its message. Callers therefore always receive an
                            // XPathException whose cause is the original error.
                            throw new XPathException(t.getMessage(), t);
                        } finally {
                            if (request != null) {
                                request.close(Request.REQUEST_STATUS_FAILED);
                            }
                        }
                    } else {
                        // A first argument whose head is not a string ends up here, for example an
                        // empty sequence or a node.
                        throw new XPathException("There is no resource path for the 1st parameter.");
                    }         
                    
                } else {
                    throw new XPathException("There is no resource path for the 1st parameter.");
                }
                
            }
        };
    }
}
