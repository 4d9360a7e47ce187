/*
 * Implements the XPath extension function ext2:executeProc, which runs a repository procedure as a
 * child request from inside a transform. It reads the parent Request from the Saxon controller and
 * creates a child ProcedureRequest for the path. It then loads the Procedure, converts the
 * arguments after the path through stripPrimitiveTypeWrapper and runs the procedure's source code
 * with TransformManager.executeXQuery. The whole output is returned as a materialized sequence.
 * The child request is recorded in the shared child-request list while that list holds fewer than
 * 10 entries. It is closed as successful after the result is built and as failed on any error.
 */
package com.telrator.server.transform;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.server.repository.Procedure;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestInfo;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;

import java.util.List;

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
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Saxon uses this object only as a function definition; the work is done in the call object from
 * makeCallExpression.
 */
public class SaxonExtensions2 extends ExtensionFunctionDefinition {

    private static final Logger logger = Logger.getLogger(SaxonExtensions.class);

    /**
     * Same prefix and namespace as BasicTransformExtension, so both functions live under ext2 and
     * differ only in local name.
     */
    static final String EXT_PREFIX = "ext2";
    static final String EXT_NAMESPACE = "http://www.telrator.com/extensions2";
    static final String EXT_FUNC_NAME = "executeProc";
    
    /**
     * Package-private, so only classes in this package can create the definition.
     */
    SaxonExtensions2() {
        // prevent initialization by others
    }

    /**
     * Calls may have 1 to 1000 arguments: the procedure path plus up to 999 input values.
     */
    public int getMinimumNumberOfArguments() { return 1; }

    public int getMaximumNumberOfArguments() { return 1000; }

    public StructuredQName getFunctionQName() {
        return new StructuredQName(EXT_PREFIX, EXT_NAMESPACE, EXT_FUNC_NAME);
    }

    /**
     * Only two types are declared; Saxon applies ANY_SEQUENCE, the last entry, to every argument
     * after the second.
     */
    public SequenceType[] getArgumentTypes() {
        return new SequenceType[]{SequenceType.SINGLE_STRING, SequenceType.ANY_SEQUENCE};
    }

    public SequenceType getResultType(SequenceType[] paramTypes) {
        return SequenceType.ANY_SEQUENCE;
    }
    
    
    /**
     * Input element i reads argument i+1. Primitive non-XML inputs become the atomized value of
     * their first node, and other inputs pass through as sequences. The input record must not have
     * more elements than there are arguments after the path.
     */
    private Object[] stripPrimitiveTypeWrapper(Sequence[] inputSeqs,
        RecordDataType inputTypes)
        throws XPathException {
        // The array has one slot per argument after the path. With 4 arguments and a two-element
        // input record, it has length 3 and slot 2 stays null.
        Object[] inputObjs = new Object[inputSeqs.length-1];
        RecordElement[] inputRecordElements = inputTypes.getElements();
        
        for (int i=0; i<inputRecordElements.length;i++) {
            DataType inputDataType = inputRecordElements[i].getDataType();
            // The cast requires the first item of such an argument to be a node. atomize then
            // yields that node's typed value as an atomic sequence.
            if (inputDataType instanceof PrimitiveDataType &&
                !(inputDataType instanceof XmlDataType)) { // ignore xml types
                // strip off the primitive type nodes to get XDM value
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
     * Each call to makeCallExpression gives a new call object; per-call state stays local to call.
     */
    public ExtensionFunctionCall makeCallExpression() {

        return new ExtensionFunctionCall() {

            public Sequence call(XPathContext context,
                        Sequence[] inputSeqs) throws XPathException {
                
                // Stays empty until the first argument yields a string, and is then used for
                // logging and error messages.
                String procPath = "";
                                
                // The path is the single item of the first argument.
                if (inputSeqs.length>0) {
                    Item firstValue = inputSeqs[0].head();
                    
                    // If the head of the first argument is not a string, for example an empty
                    // sequence or a node, the call fails with the procedure-path error.
                    if (firstValue instanceof StringValue) {
                        StringValue stringValue = (StringValue)firstValue;
                        procPath = stringValue.getStringValue();
                        
                        if (logger.isDebug()) {
                            logger.debug("Prepare to execute procedure at \""+procPath+"\")");
                        }
                        
                        ProcedureRequest request = null;
                        Controller controller = context.getController();
                        // The parent request is needed both to create the child request and to
                        // reach the transaction's repository connection.
                        Request parentRequest = (Request)TransformManager.getObjectParameter(controller, TransformManager.REQUEST_KEY);
                        if (parentRequest==null) {
                            throw new XPathException("No parent request for invocation of procedure: "+procPath);
                        }

                        try {
                            // 1. Invoke child xquery() - ProcedureRequest
                            if (logger.isDebug()) {
                                logger.debug("Prepare to invoke procedure - creating ProcedureRequest");
                            }

                            // The child request is created before the procedure lookup, so a
                            // failed lookup still closes it as failed in the finally block.
                            request = RequestManager.Provider.getInstance().
                                            createProcedureRequest(parentRequest,
                                                parentRequest.getTransactionContext(), new Path(procPath));
                            if (request==null) {
                                throw new XPathException("Cannot create request to invoke procedure: "+procPath);
                            }

                            if (logger.isDebug()) {
                                logger.debug("execute procedure - executing ProcedureRequest");
                            }
                            // The list is shared through the controller and passed on to
                            // executeXQuery. This request is added only while the list holds fewer
                            // than 10 entries.
                            List childReqInfos = (List)TransformManager.getObjectParameter(controller, TransformManager.CHILD_REQUEST_INFOS_KEY);
                            if (childReqInfos != null &&
                                    childReqInfos.size() < 10) {
                                childReqInfos.add(new RequestInfo(3, request));
                            }

                            TransactionContext transactionContext = parentRequest.getTransactionContext();
                            // The cast requires the resource at the path to be a Procedure.
                            Procedure tp = (Procedure)transactionContext.getRepositoryConnection()
                                .getResource(new Path(procPath), (short) 3, 1);
                            
                            RecordDataType inputType = tp.getProcDataType().getInputType();
                            // Arguments are matched to the procedure's input record by position,
                            // so argument 2 feeds input element 0.
                            Object[] inputs = stripPrimitiveTypeWrapper(inputSeqs, inputType);
                            SequenceIterator outSeq = TransformManager.executeXQuery(controller.getConfiguration(),
                                        request, tp, inputs, childReqInfos, tp.getSourceCode());

                            // The output is materialized before the request closes, so the whole
                            // result is read while the child request is still open.
                            Sequence result = SequenceExtent.makeSequenceExtent(outSeq);
                            // Setting request to null keeps the finally block from closing it a
                            // second time as failed.
                            request.close(Request.REQUEST_STATUS_SUCCESS);  request = null;
                            return result;      
                        }catch(Throwable t){
                            // Every Throwable, including the XPathExceptions raised above, is
                            // rewrapped with its message and kept as the cause.
                            throw new XPathException(t.getMessage(), t);
                        } finally {
                            if ( request != null ){
                                request.close(Request.REQUEST_STATUS_FAILED);
                            }
                        }
                    } else {
                        throw new XPathException("There is no procedure path for the 1st parameter.");
                    }         
                    
                } else {
                    throw new XPathException("There is no procedure path for the 1st parameter.");
                }
                
            }
        };
    }
}
