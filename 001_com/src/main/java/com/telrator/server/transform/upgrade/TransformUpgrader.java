/*
 * Converts an existing transform procedure into a new procedure whose transform model is built in
 * memory and then written with a single UpdateResourceApi.updateTransform call. upgradeTransform
 * loads the resource, binds the repository connection to the current thread for the whole
 * conversion, and dispatches on the procedure's subtype. One branch decodes the old encoded model
 * and rebuilds it as an invoke-resource node, a loop-control node and a cursor-typed output node,
 * joined by assign and loop-control links derived from each old link. The other branch chains the
 * source resource into the built-in procedure at BUILD_IN_EXECUTE_BASIC_TRANSFORMER_PATH between
 * the model's global input and output.
 */
package com.telrator.server.transform.upgrade;

import com.telrator.common.BindableList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.data.ServerDefinitionSetProviderRepoConn;
import com.telrator.common.logging.Logger;
import com.telrator.common.oldtransform.OldTransformModel;
import com.telrator.common.oldtransform.OldTransformModelCoder;
import com.telrator.common.repository.Path;
import com.telrator.common.transform.expr.Expression;
import com.telrator.common.transform.expr.Name;
import com.telrator.common.transform.expr.NameIdentifier;
import com.telrator.common.transform.expr.PathIdentifier;
import com.telrator.common.transform.expr.types.TypeFamily;
import com.telrator.common.transform.expr.types.TypeName;
import com.telrator.common.transform.expr.types.canonical.StructType;
import com.telrator.common.transform.expr.types.canonical.ValueType;
import com.telrator.common.transform.expr.types.canonical.VoidType;
import com.telrator.common.transform.expr.types.loaders.CanonicalTypeFactory;
import com.telrator.common.transform.expr.types.qualifications.CountMaximum;
import com.telrator.common.transform.expr.types.qualifications.CountMinimum;
import com.telrator.common.transform.expr.types.qualifications.NativeType;
import com.telrator.common.transform.expr.types.qualifications.QualificationUtil;
import com.telrator.common.transform.jaxb.TransformModelCoder;
import com.telrator.common.transform.model.TmDirection;
import com.telrator.common.transform.model.TmParameter;
import com.telrator.common.transform.model.TransformModel;
import com.telrator.common.transform.model.TransformModelFactory;
import com.telrator.common.transform.model.link.TmAssignLink;
import com.telrator.common.transform.model.link.TmLink;
import com.telrator.common.transform.model.link.TmLoopControlLink;
import com.telrator.common.transform.model.node.TmExpressionNode;
import com.telrator.common.transform.model.node.TmInvokeResourceNode;
import com.telrator.common.transform.model.node.TmLoopControlNode;
import com.telrator.common.transform.model.node.TmLoopIterator;
import com.telrator.common.transform.model.node.TmOutputNode;
import com.telrator.common.transform.util.TmExpressionUtil;
import com.telrator.common.transform.util.TmSignatureUtil;
import com.telrator.common.xml.NamespacePrefixMapper;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.data.wrapper.ElementWrapper;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.repository.Tree;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * <code>TransformUpgrader</code> upgrade old model stream transform to basic transform
 * 
 */

public class TransformUpgrader
{
    /**
     * Shared by all static methods; upgradeTransform logs any failure here before rethrowing it.
     */
    private static Logger logger = Logger.getLogger(TransformUpgrader.class);
    /**
     * Repository path of the built-in procedure that upgradeBasicTransform loads, invokes as a
     * second node, and links through its first input and first output.
     */
    private static final String BUILD_IN_EXECUTE_BASIC_TRANSFORMER_PATH = "/lib/resource/ExecuteBasicTransform";

    /**
     * The input resourcePath is an old model, which type is streaming. Upgrade the 
     * resource with a new name, and new result is saved to new procedure with name of
     * old resource name if isBackup is true
     */
    public static void upgradeTransform(TransactionContext tcontext, String resourcePath, 
            String newName, boolean isBackup) throws Exception {

        TransformProcedure procedure = null;

        try {
            // The repository connection is bound to the thread before any lookup or signature
            // conversion so type definitions can be resolved through it. The finally block clears
            // it, so it is not left set on this thread whether the call returns or throws.
            ServerDefinitionSetProviderRepoConn.setThreadLocal(tcontext.getRepositoryConnection());

            // load the transform procedure by the input resourcePath
            procedure = (TransformProcedure)tcontext.getRepositoryConnection()
                .getResource(new Path(resourcePath), (short) 3);
            // A path that resolves to no resource returns quietly without creating anything.
            if (procedure == null) {
                return;
            }
            
            // create new procedure by different old transform type
            switch (procedure.getSubType()) {
            // Subtype -118 takes the stream path, which names the new resource after the old one
            // plus "Upgraded" and ignores newName and isBackup.
            case -118:
                upgradeStreamTransform(tcontext, procedure);
                break;
            // Subtype -116 is the only branch that uses newName and isBackup.
            case -116:
                upgradeBasicTransform(tcontext, procedure, newName, isBackup);
                break;
            // These and every other subtype return with no new resource created.
            case -127:
            case -117:
            default:
                return;
            }
        } catch (Exception e) {
            // Failures are logged and rethrown, so the caller sees the upgrade fail.
            logger.log(e);
            // The original exception is rethrown unchanged after logging; the finally block still
            // clears the thread-local.
            throw e;
        } finally {
            ServerDefinitionSetProviderRepoConn.setThreadLocal(null);
        }
        
    }


    /**
     * Basic transform wraps all transforms into a ExecuteBasicTransform procedure. So the new
     * basic transform wraps the old one into BasicTransform node
     */
    private static void upgradeBasicTransform(TransactionContext tcontext, TransformProcedure basicProcedure,
            String newName, boolean isBackup) throws Exception {      
        TransformProcedure newProcedure = null;

        // With isBackup the old resource is renamed to newName and the new procedure takes the old
        // name. For example, "Orders" with newName "OrdersOld" ends as "OrdersOld" holding the old
        // resource and a new "Orders". Without isBackup the new procedure is created under newName
        // and the old one keeps its name.
        if (isBackup) {
            // rename original resource
            String oldName = basicProcedure.getName();
            Path path = basicProcedure.getPath();
            // The move API needs the numeric metadata type, converted here from the "PROCEDURE"
            // type string.
            short type = ConvertApi.convertTypeStringToMetadataType("PROCEDURE");
            
            // The move runs before the create, so oldName is already free in the parent folder
            // when the new procedure is created under that name.
            ResourceApi.moveResource(tcontext, path, type, path.getParentPath(), newName, false);

            // create new procedure with old resource name
            newProcedure = (TransformProcedure) CreateResourceApi.createResource(tcontext, 
                    basicProcedure.getParent().getPath(), (short) 3, 
                    (short) -126, oldName, "", true);
        } else {
            newProcedure = (TransformProcedure) CreateResourceApi.createResource(tcontext, 
                    basicProcedure.getParent().getPath(), (short) 3, 
                    (short) -126, newName, "", true);
        }

        // The model is built entirely in memory; nothing is stored until updateTransform at the
        // end of the method.
        TransformModel newModel = new TransformModel();

        // set model signature directly according to resource signature.
        BindableList<TmParameter> modelSignature = newModel.getSignature();
        // The model's global signature is copied from the old procedure's data type, so the
        // upgraded resource exposes the same inputs and outputs as the one it replaces.
        List<TmParameter> modelInOutParams = TmSignatureUtil.recordDataType2TmParameters(
            newModel, basicProcedure.getProcDataType(), (short) 3);
        modelSignature.addAll(modelInOutParams);

        // construct invokeResourceNode from resourcePath/resourceType/resource 
        Path srcResourcePath = basicProcedure.getSourcePath();
        short srcResourceType = basicProcedure.getSourceType();
        TmInvokeResourceNode invokeResourceNode = 
                (TmInvokeResourceNode) TransformModelFactory.addNode(newModel, TmInvokeResourceNode.class);
        // A source type of 4 is loaded as a Tree and gets a single OUT parameter named after the
        // tree's data type, with minimum and maximum occurrence 1. Any other source type is loaded
        // as a Procedure, and its whole signature is converted into parameters.
        if (srcResourceType == 4) {
            Tree tree = (Tree) tcontext.getRepositoryConnection().getResource(srcResourcePath, 
                    srcResourceType, 8);
            DataType treeNativeOutputType = tree.getDataType();
            ValueType treeCanonicalOutputType = CanonicalTypeFactory.getType(null, treeNativeOutputType);
            // Non-empty namespaces are registered in the model's prefix map before the parameters
            // that use them are added to the node.
            if (treeNativeOutputType.getNamespace() != null && !"".equals(treeNativeOutputType.getNamespace()))
                newModel.getPrefixMap().getOrCreatePrefix(treeNativeOutputType.getNamespace());
            TmParameter treeOutputParam = new TmParameter(invokeResourceNode, 
                    new Name(treeNativeOutputType.getNamespace(), treeNativeOutputType.getName()), 
                    treeCanonicalOutputType, TmDirection.OUT, false, 1, 1);
            invokeResourceNode.getSignature().add(treeOutputParam);
        } else {
            Procedure procedure = (Procedure) tcontext.getRepositoryConnection().getResource(srcResourcePath, 
                    srcResourceType, 4);
            RecordDataType procNativeSignatureType = procedure.getSignatureDataType();
            List<TmParameter> procParams = TmSignatureUtil.recordDataType2TmParameters(
                invokeResourceNode, procNativeSignatureType, (short) 3);
            for (TmParameter parameter : procParams) {
                if (parameter.getName().getNamespace() != null && !"".equals(parameter.getName().getNamespace()))
                    newModel.getPrefixMap().getOrCreatePrefix(parameter.getName().getNamespace());
            }
            invokeResourceNode.getSignature().addAll(procParams);
        }
        // The node's own signature list, filled in the branch above, is passed back as the
        // resource signature.
        invokeResourceNode.setResource(srcResourcePath, srcResourceType, invokeResourceNode.getSignature());

        // generate assignlink between global input and invoke resource input
        // some elements may be in global input but not in invoke resource
        for (TmParameter globalInputParam : newModel.getInputs()) {
            Name globalInputParamName = globalInputParam.getName();
            Iterator<TmParameter> invokeResourceInputParamIter = 
                    invokeResourceNode.getSignature().iterator();
            while (invokeResourceInputParamIter.hasNext()) {
                TmParameter invokeResourceInputParam = invokeResourceInputParamIter.next();
                if (globalInputParamName.equals(invokeResourceInputParam.getName())) {
                    TransformModelFactory.addLink(newModel, TmAssignLink.class, globalInputParam.getPath(), 
                            invokeResourceInputParam.getPath());
                    break;
                }
            }
        }

        // get the build in procedure ExecuteBasicTransform
        Procedure buildInProc = (Procedure) tcontext.getRepositoryConnection().getResource(
                new Path(BUILD_IN_EXECUTE_BASIC_TRANSFORMER_PATH), (short) 3);
        // The built-in procedure becomes a second invoke node, and its converted signature is
        // added before setResource in the same way as the source node.
        TmInvokeResourceNode buildInProcInvokeResourceNode = (TmInvokeResourceNode) 
                TransformModelFactory.addNode(newModel, TmInvokeResourceNode.class);
        List<TmParameter> buildInProcParams = TmSignatureUtil.recordDataType2TmParameters(
            buildInProcInvokeResourceNode, buildInProc.getProcDataType(), (short) 3);
        buildInProcInvokeResourceNode.getSignature().addAll(buildInProcParams);
        buildInProcInvokeResourceNode.setResource(new Path(BUILD_IN_EXECUTE_BASIC_TRANSFORMER_PATH), 
                (short) 3, buildInProcInvokeResourceNode.getSignature());

        // generate AssignLink between two procedures to build-in procedure and the global output
        TransformModelFactory.addLink(newModel, TmAssignLink.class, 
                invokeResourceNode.getOutputs().get(0).getPath(), 
                buildInProcInvokeResourceNode.getInputs().get(0).getPath());
        TransformModelFactory.addLink(newModel, TmAssignLink.class, 
                buildInProcInvokeResourceNode.getOutputs().get(0).getPath(), 
                newModel.getOutputs().get(0).getPath());

        // update resource once, includes model and signature of the resource.
        UpdateResourceApi.updateTransform(tcontext, 
                newProcedure.getPath(),
                TransformModelCoder.marshall(newModel), 
                "upgrade from stream transform procedure:" + basicProcedure.getPath(),
                null);
    }

    /**
     * Builds a new basic transform procedure. Same logic as
     * above. Just for invoking build-in procedure, it uses scalar expression to replace
     * procedure pointer.
     */
    private static void upgradeBasicTransform2(TransactionContext tcontext, TransformProcedure basicProcedure) 
            throws Exception {
        // This variant creates the new resource as the old name plus "Upgraded" and calls the
        // built-in logic through an expression string instead of an invoke node.
        RecordDataType basicInputType = basicProcedure.getProcDataType().getInputType();
        
        Path basicProcPath = basicProcedure.getPath();
        TransformProcedure newProcedure = (TransformProcedure) CreateResourceApi.createResource(tcontext, 
            basicProcedure.getParent().getPath(), (short) 3, (short) -126,
            basicProcedure.getName() + "Upgraded", "", true);
     
        TransformModel newModel = new TransformModel();
        
        // set model signature directly according to resource signature.
        BindableList<TmParameter> signature = newModel.getSignature();
        List<TmParameter> inputParams = null;
        // This method sets the thread-local connection itself, and only around the signature
        // conversion; it is cleared again before the model is assembled.
        try {
            ServerDefinitionSetProviderRepoConn.setThreadLocal(tcontext.getRepositoryConnection());
            inputParams = TmSignatureUtil.recordDataType2TmParameters(
                newModel, basicInputType, basicProcedure.getSourceType());
        } finally {
            ServerDefinitionSetProviderRepoConn.setThreadLocal(null);
        }
        signature.addAll(inputParams);
        
        // initialize expression node
        TmExpressionNode expressionNode = (TmExpressionNode) TransformModelFactory.addNode(newModel, TmExpressionNode.class);
        // The expression is built from the procedure path and one placeholder per input. With path
        // P and two inputs it reads executeBasicTransform('P',param0,param1), where P is
        // basicProcPath.toSqlString().
        StringBuilder expBuffer = new StringBuilder();
        expBuffer.append("executeBasicTransform");
        expBuffer.append("(");
        expBuffer.append("'");expBuffer.append(basicProcPath.toSqlString());expBuffer.append("'");
        String paramPrefix = "param";
        for (int i = 0; i < inputParams.size(); i++) {
            expBuffer.append(",");
            expBuffer.append(paramPrefix + i);
        }
        expBuffer.append(")");
        expressionNode.setExpressionString(expBuffer.toString());
        // generate assignlink between model input and expression node input
        List<TmParameter> modelInputs = newModel.getInputs();
        // Model input i is paired with expression input i by position, so the expression node must
        // expose an input at every index. addLinkAndUpdateTargetType lets a VoidType expression
        // input take the type of the model input feeding it.
        for (int i = 0; i < modelInputs.size(); i++) {
            TmParameter modelInput = modelInputs.get(i);
            TmParameter exprInput = expressionNode.getInputs().get(i);
            addLinkAndUpdateTargetType(newModel, TmAssignLink.class, modelInput.getPath(), exprInput.getPath());
        }
        
        // add outputs to model
        TmParameter expNodeOutParam = expressionNode.getOutputs().get(0);
        // The model output "output" gets the type of the expression node's first output, which is
        // why it is added only after the expression string is set.
        TmParameter outputParam = new TmParameter(newModel, new Name("output"), 
            expNodeOutParam.getDataType(), TmDirection.OUT, null, 1, 1);
        signature.add(outputParam);
        // generate assignlink between expression node output and model output node
        List<TmParameter> modelOutputs = newModel.getOutputs();
        // Every model output, including the "output" parameter just added, is fed from the
        // expression node's first output.
        for (TmParameter modelOutput : modelOutputs) {
            TmParameter exprOutput = expressionNode.getOutputs().get(0);
            addLink(newModel, TmAssignLink.class, exprOutput.getPath(), modelOutput.getPath());
        }

        // update resource once, includes model and signature of the resource.
        UpdateResourceApi.updateTransform(tcontext, 
                newProcedure.getPath(),
                TransformModelCoder.marshall(newModel), 
                "upgrade from stream transform procedure:" + basicProcedure.getPath(),
                null);
    }

    
    /**
     * Basic add link
     * @param model MVV
     * @param linkType Link type
     * @param sourceExpression Source expression
     * @param targetPath Target path
     */
    private static void addLink(
        TransformModel model, 
        Class<? extends TmLink> linkType, 
        Expression sourceExpression,
        PathIdentifier targetPath)
    {
        // Plain link creation with no retyping of the target, unlike addLinkAndUpdateTargetType.
        TransformModelFactory.addLink(model, linkType, sourceExpression, targetPath);
    }

    
    /**
     * Add link and update type of assign link target.
     * @param model MVV
     * @param linkType Link type
     * @param sourceExpression Source expression
     * @param targetPath Target path
     */
    private static void addLinkAndUpdateTargetType(
            TransformModel model, 
            Class<? extends TmLink> linkType, 
            Expression sourceExpression,
            PathIdentifier targetPath)
    {
        // The target is retyped before the link is added, so the link is created against the
        // updated type.
        updateTargetDataType(model, sourceExpression, targetPath);
        TransformModelFactory.addLink(model, linkType, sourceExpression, targetPath);
    }
    
    /**
     * Appropriate change target type for nodes of VoidType value. 
     * Examine only node with target path and which type is VoidType.
     * @param model MVV
     * @param sourceExpression Source expression
     * @param targetPath Target path
     */
    private static void updateTargetDataType(
            TransformModel model, 
            Expression sourceExpression,
            PathIdentifier targetPath) 
    {

        // A target path that resolves to no element leaves the model unchanged.
        ElementWrapper target = model.getElementWrapper(targetPath);
        if (target == null) {
            return;
        }
        
        // determine type of target
        if (VoidType.INSTANCE.equals(target.getDataType()) && sourceExpression != null) {
            ValueType sourceType = TmExpressionUtil.getExpressionType(model, sourceExpression, false);
            if (sourceType != null) {
                target.setDataType(sourceType);
            }
        }
    }
    
    /**
     * Build basic transform from old stream one
     */
    private static void upgradeStreamTransform(TransactionContext tcontext, TransformProcedure procedure) 
            throws Exception {
        // The old model is decoded first. Each old link's source path, with its first segment
        // dropped by subpath(1), is kept as a string for isUsefulLoopLink to match against.
        OldTransformModel oldModel = OldTransformModelCoder.decode(procedure.getEncodedTransformModel());
        ArrayList<String> sourcePaths = new ArrayList<String>();
        for (OldTransformModel.Link link : oldModel.getLinks()) {
            sourcePaths.add(link.getSourcePath().subpath(1).toString());
        }
        // The new resource is created next to the old one under the old name plus "Upgraded".
        TransformProcedure newProcedure = (TransformProcedure) CreateResourceApi.createResource(tcontext, 
            procedure.getParent().getPath(), (short) 3, (short) -126,
            procedure.getName() + "Upgraded", "", true);
        TransformModel newModel = new TransformModel();
        // The invoke node is built first because the output node and the loop node both read its
        // signature; the loop links must exist before the deepest one is searched for below.
        TmInvokeResourceNode invokeResourceNode = createInvokeResourceNode(newModel, procedure);
        TmOutputNode outputNode = createOutputNode(newModel, oldModel, invokeResourceNode);
        TmLoopControlNode loopNode = createLoopNode(newModel, invokeResourceNode.getSignature(), sourcePaths);
        if (loopNode != null) {
            TmLoopControlLink deepestLink = null;
            // Picks the loop-control link whose source path has the most elements, and the >=
            // hands ties to the later link. For example, between sources of 3 and 5 elements, the
            // 5-element one wins.
            for(TmLink link: newModel.getLinks()) {
                if(link instanceof TmLoopControlLink) {
                    if(deepestLink == null)
                        deepestLink = (TmLoopControlLink)link;
                    else if(link.getSourcePath().getPathElements().size() >= deepestLink.getSourcePath().getPathElements().size()) 
                        deepestLink = (TmLoopControlLink)link;
                }
            }
            if (deepestLink != null) {
                // The loop result entry for the deepest iterator, named by that link's target
                // tail, drives the output node's first parameter, the "outputs" cursor.
                PathIdentifier pi = new PathIdentifier(loopNode.getPath(), TmLoopControlNode.NAME_RESULT);
                pi.append(deepestLink.getTargetPath().getTailName());
                TransformModelFactory.addLink(newModel, TmLoopControlLink.class,
                        pi, outputNode.getSignature().get(0).getPath());
            }
        }
        NamespacePrefixMapper prefixMap = newModel.getPrefixMap();
        int i = 0;
        // Each old link becomes one assign link, and the source path is rebuilt the same way as in
        // createOutputNode.
        for (OldTransformModel.Link link : oldModel.getLinks()) {
            Path sPath = link.getSourcePath().subpath(1);
            Path tPath = link.getTargetPath().subpath(1);
            
            // For example, an old source /in/order/id becomes order/id after subpath(1). It is
            // then placed under the invoke node's result as result/order/id, or result/order/@id
            // when isAttribute reports an attribute.
            PathIdentifier tmpPi = new PathIdentifier(invokeResourceNode.getPath(), TmInvokeResourceNode.NAME_RESULT);
            tmpPi.append(new PathIdentifier(sPath.getParent(), prefixMap));
           
            String name = sPath.getName();
            if(isAttribute(oldModel.getInputSignature(), sPath))
                tmpPi.append(new PathIdentifier("@" + name, prefixMap)); 
            else
                tmpPi.append(new PathIdentifier(name, prefixMap));

            PathIdentifier spi = null;
            // If the source path or one of its ancestors is the source of a loop link, the source
            // is rewritten relative to that iterator's current item: loop node, result, iterator
            // tail name, "item", then the remainder of the path.
            TmLoopControlLink loopLink = loopNode != null ? getBestMatchedLoopLink(newModel, tmpPi) : null;
            if(loopLink != null) {
                spi = new PathIdentifier(loopNode.getPath(), new Name[0]);
                spi.append(TmLoopControlNode.NAME_RESULT);
                spi.append(loopLink.getTargetPath().getTailName());
                spi.append(new Name("item")); //loop iterator name "item"
                //assert tmpPi starts with loopLink.getSourcePath()
                PathIdentifier col = tmpPi.subPath(loopLink.getSourcePath().size());
                spi.append(new PathIdentifier(col.toString(), prefixMap));
            } else {
                spi = tmpPi;
            }

            // The target is the output node's path followed by the old target path without its
            // first segment.
            PathIdentifier tpi = new PathIdentifier(outputNode.getPath(), new Name[0]);
            tpi.append(new PathIdentifier(tPath.toString(), prefixMap));
            // The link object is built directly and then added to the model.
            TmAssignLink tlink = new TmAssignLink(newModel, spi, tpi);
            TransformModelFactory.addLink(newModel, tlink);
        }
        UpdateResourceApi.updateTransform(tcontext, 
            newProcedure.getPath(),
            TransformModelCoder.marshall(newModel), 
            "upgrade from stream transform procedure:" + procedure.getPath(),
            null);
    }

    private static void upgradeXsltTransform(TransactionContext tcontext, TransformProcedure procedure)
            throws Exception {
        // Throws an Exception on every call; no conversion is done.
        throw new Exception("Hadn't implemented!");
    }

    private static void upgradeXQueryTransform(TransactionContext tcontext, TransformProcedure procedure)
            throws Exception {
        // Throws an Exception on every call; no conversion is done.
        throw new Exception("Hadn't implemented!");
    }
    

    /**
     * Returns a record type directly. When the base type code is 269, the type is cast to
     * XmlDataType and its schema type is used if that is a record. Anything else falls back to
     * DataTypeFactory.DATA_TYPE_TREE.
     */
    private static RecordDataType getSignature(DataType dataType) {
        if (dataType instanceof RecordDataType) {
            return (RecordDataType) dataType;
        }
        if (dataType.getBaseType() == 269) {
            XmlDataType xmlDataType = (XmlDataType) dataType;
            DataType schemaType = xmlDataType.getSchemaDataType();
            if (schemaType instanceof RecordDataType) {
                return (RecordDataType) schemaType;
            }
        }
        return DataTypeFactory.DATA_TYPE_TREE;
    }

    private static TmLoopControlNode createLoopNode(TransformModel newModel,
            List<TmParameter> signature, List<String> sourcePaths) {
        // The loop node is added to the model even when no repeating element yields an iterator.
        // Each top-level parameter then starts a recursive walk of its element tree.
        TmLoopControlNode loopControlNode = 
            (TmLoopControlNode) TransformModelFactory.addNode(newModel, TmLoopControlNode.class);
        for(TmParameter param: signature) {
            createLoopLinks(newModel, loopControlNode, param, sourcePaths);
        }
        return loopControlNode;
    }

    private static void createLoopLinks(
            TransformModel newModel,
            TmLoopControlNode loopControlNode,
            ElementWrapper wrapper,
            List<String> sourcePaths) {
                
        // An element counts as repeating when either its wrapper maxOccurs or its type's
        // occurs-maximum qualification exceeds 1. Children are still visited after a repeating
        // element is handled, so nested repeating elements get their own iterators.
        if(wrapper.getMaxOccurs() > 1 || QualificationUtil.getOccursMax(wrapper.getDataType()) > 1) {
            PathIdentifier pi = wrapper.getPath();
            // only repeating elements that some old link reads from get a loop iterator
            if(!isUsefulLoopLink(pi.subPath(2), sourcePaths))
                return;
            // The iterator is named after the element's tail name. The loop parameter found under
            // that name is the target of the loop-control link from the element's path.
            NameIdentifier ni = new NameIdentifier(pi.getTailName());
            TmLoopIterator iterator = new TmLoopIterator(loopControlNode, ni);
            loopControlNode.getLoopIterators().add(iterator);
            TmParameter loopTarget = loopControlNode.getParameter(ni);
            PathIdentifier loopTargetPath = loopTarget.getPath();
            TransformModelFactory.addLink(newModel, TmLoopControlLink.class, pi, loopTargetPath);
        }
        for(ElementWrapper ew: wrapper.getChildElements()) {
            createLoopLinks(newModel, loopControlNode, ew, sourcePaths);
        }
    }

    private static TmLoopControlLink getBestMatchedLoopLink(
            TransformModel newModel,
            PathIdentifier sourcePathIdentifier) {
        // Walks from the full path up through each parent and returns the first loop link whose
        // source equals it. The nearest enclosing repeating element therefore wins, and the result
        // is null when no ancestor is a loop source.
        for(PathIdentifier tmpPathIdentifier = sourcePathIdentifier; 
            tmpPathIdentifier != null;
            tmpPathIdentifier = tmpPathIdentifier.getParentPath()) {
            for(TmLink link : newModel.getLinks()) {
                if(link instanceof TmLoopControlLink && link.getSourcePath().equals(tmpPathIdentifier)) {
                    return (TmLoopControlLink)link;
                }
            }
        }
        return null;
    }

    private static boolean isUsefulLoopLink(PathIdentifier pi, List<String> sourcePaths) {
        for(String sourcePath: sourcePaths) {
            // Matching is by substring anywhere in the source path string. For example,
            // "order/items" matches "order/items/sku"; an empty sourcePaths list returns false.
            if(sourcePath.indexOf(pi.toString()) >= 0) {
                return true;
            }
        }
        return false;
    }

    private static TmOutputNode createOutputNode(
            TransformModel newModel,
            OldTransformModel oldModel,
            TmInvokeResourceNode invokeResourceNode) {
        // The output node gets one OUT parameter, "outputs", typed as a struct that may repeat
        // from 0 up to Integer.MAX_VALUE times and carries the CURSOR native type from
        // /lib/types/extendedSql.
        TmOutputNode outputNode = newModel.getOutputNode();
        StructType st = new StructType();
        st.addQualifications(new CountMaximum(Integer.MAX_VALUE));
        st.addQualifications(new CountMinimum(0));
        st.addQualifications(new NativeType(new TypeName("/lib/types/extendedSql", "CURSOR", TypeFamily.CIS).toString()));
        TmParameter cursor = new TmParameter(outputNode, new Name("outputs"), 
                st, TmDirection.OUT, null, 1, 1);
        outputNode.getSignature().add(cursor);
        
        NamespacePrefixMapper prefixMap = newModel.getPrefixMap();
        int i = 0;
        // Adds one cursor column per old link, in link order. Each column is named after the last
        // segment of the old target path and typed from the invoke-node element at the rebuilt
        // source path.
        for (OldTransformModel.Link link : oldModel.getLinks()) {
            Path sPath = link.getSourcePath().subpath(1);
            Path tPath = link.getTargetPath().subpath(1);

            
            PathIdentifier tmpPi = new PathIdentifier(invokeResourceNode.getPath(), TmInvokeResourceNode.NAME_RESULT);
            tmpPi.append(new PathIdentifier(sPath.getParent(), prefixMap));
           
            String name = sPath.getName();
            if(isAttribute(oldModel.getInputSignature(), sPath))
                tmpPi.append(new PathIdentifier("@" + name, prefixMap)); 
            else
                tmpPi.append(new PathIdentifier(name, prefixMap));

            ElementWrapper ew = invokeResourceNode.getElementWrapper(tmpPi);
            // i gives each column its position, so column order follows the order of the old
            // links.
            cursor.addChildElement(i++, tPath.getName(), ew.getDataType());
        }
        return outputNode;
    }

    private static TmInvokeResourceNode createInvokeResourceNode(
            TransformModel newModel,
            TransformProcedure procedure) {
        
        TmInvokeResourceNode invokeResourceNode = 
            (TmInvokeResourceNode) TransformModelFactory.addNode(newModel, TmInvokeResourceNode.class);

        // The procedure's source is cast to Tree, and its data type is narrowed to a record by
        // getSignature before being converted into invoke-node parameters.
        Tree source = (Tree) procedure.getSource();
        RecordDataType rdt = getSignature(source.getDataType());
        List<TmParameter> signature = TmSignatureUtil.recordDataType2TmParameters(
            newModel, rdt, procedure.getSourceType());
        // The converted parameters are handed to setResource together with the source path and
        // type, rather than being added to the node's signature list first.
        invokeResourceNode.setResource(procedure.getSourcePath(), procedure.getSourceType(), signature);
        return invokeResourceNode;
    }

    private static boolean isAttribute(RecordDataType rdt, Path path) {
        // The path is resolved against the old input signature. A null result returns false. Only
        // the last resolved element is checked: category 1 is the case the callers prefix with
        // "@".
        RecordElement[] re = rdt.getPathElements(path);
        if(re != null && re[re.length - 1].getCategory() == 1) {
            return true;
        }
        return false;
    }
}
