package com.telrator.server.api.core;
import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.common.format.FormatPrimitives;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.common.ws.binding.WSBindingModel;
import com.telrator.common.ws.binding.WSParameterDirection;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.common.ws.binding.rest.RestfulPortBinding;
import com.telrator.common.ws.binding.soap.SOAPOperationBinding;
import com.telrator.common.ws.binding.soap.SOAPParameterBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.internal.RecordDataTypeImpl;
import com.telrator.data.types.XsDataTypes;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Policy;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.repository.listener.ImpactApiListenerNew;
import com.telrator.server.ws.RestfulImplFirstBindingFactory;
import com.telrator.server.ws.SOAPContractFirstBindingFactory;
import com.telrator.server.ws.SOAPImplFirstBindingFactory;
import com.telrator.server.ws.WSFactory;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ImpactApi implements AuthorizationConstants {
    static Logger logger = Logger.getLogger(ImpactApi.class.getName());
    /**
     * While set, testCompositeWebServiceImpact returns false at once and blockDependency starts
     * filtering.
     */
    public static boolean IS_DISABLE;


    /**
     * Recomputes the impact state and binding model of a web service. Level 0 means no impact, 8 a
     * missing security policy, and 32 an impacted contract or a failed check. Returns true when
     * the stored state or model must be rewritten, and always false while IS_DISABLE is set.
     */
    public static boolean testCompositeWebServiceImpact(RepositoryConnection conn, CompositeWebService webService) {
        if (IS_DISABLE)
            return false;

        int impactLevel = 0;
        String impactMessage = null;
        WSBindingModel bindingModel = null;
        String bindingModelBefore = null;
        String bindingModelAfter = null;

        boolean impactChanged = false;

        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(webService);

        try {
            bindingModel = webService.getBindingModel();
            bindingModelBefore = WSBindingModel.marshall(bindingModel);

            if (bindingModel == null) {
                // createNewBindingModel already sets the new model on the web service.
                bindingModel = createNewBindingModel(webService);
            }
            else {
                Iterator<WSPortBinding> portBindingIter = bindingModel.getPortBindings().iterator();
                while (portBindingIter.hasNext()) {
                    WSPortBinding portBinding = (WSPortBinding)portBindingIter.next();

                    if (portBinding instanceof SOAPPortBinding) {
                        if (recomputeDependencies) {
                            // Note that this removes all dependencies (associations)
                            webService.removeDependencies();
                        }

                        SOAPPortBinding soapPortBinding = (SOAPPortBinding)portBinding;

                        if (soapPortBinding.isContractFirst()) {
                            SOAPContractFirstBindingFactory bindingFactory = (SOAPContractFirstBindingFactory)WSFactory.getContractFirstBindingFactory(soapPortBinding.getContractStyle());
                            bindingFactory.configurePortBinding(webService, soapPortBinding);

                            DefinitionSet definitionSet = (DefinitionSet)conn.getResource(soapPortBinding.getContract(), (short) 10);
                            if (recomputeDependencies) {
                                webService.addDependency(Dependency.create(definitionSet));
                            }

                            // A non-zero contract impact gives level 32. A later missing policy
                            // overwrites both level and message, so only the last recorded impact
                            // is kept.
                            if (definitionSet.getImpactLevel() != 0) {
                                impactLevel = 32;
                                impactMessage = "Contract definition set '" + definitionSet.getPath().toString() + "' is impacted: " + definitionSet.getImpactMessage();
                            }

                            enforceContractLinks(conn, webService, soapPortBinding);
                        }
                        else {
                            new SOAPImplFirstBindingFactory().configurePortBinding(webService, soapPortBinding);
                        }

                        // Dependent security Policy
                        Set<String> policyNames = soapPortBinding.getDependentPolicyNames();
                        for (String policyName : policyNames) {
                            Policy policy = (Policy)conn.getResource(new Path(policyName), (short) 20);
                            if (policy == null) {
                                if (webService.getImpactLevel() != 8) {
                                    impactLevel = 8;
                                    impactMessage = "The security policy '" + policyName + "' cannot be found!";
                                }
                            }
                            else if (recomputeDependencies) {
                                webService.addDependency(Dependency.create(policy));
                            }
                        }
                    }
                    else if (portBinding instanceof RestfulPortBinding) {
                        RestfulPortBinding restfulPortBinding = (RestfulPortBinding)portBinding;

                        new RestfulImplFirstBindingFactory().configurePortBinding(webService, restfulPortBinding);
                    }
                }

                // Operation links are added only after the port binding loop, so the
                // removeDependencies call made for a SOAP binding cannot drop them.
                if (recomputeDependencies) {
                    List<Link> operations = webService.getOperations();
                    for (Link link : operations) {
                        webService.addDependency(Dependency.create(link));
                    }
                }
            }

            bindingModelAfter = WSBindingModel.marshall(bindingModel);
            // Change is judged on the marshalled text of the model, so only differences that show
            // up in the marshalled form count.
            impactChanged = !bindingModelAfter.equals(bindingModelBefore);
        }
        catch (Exception e) {
            // Any exception in the checks ends as level 32 with the exception's message, which may
            // itself be null.
            impactLevel = 32;
            impactMessage = e.getMessage();
        }

        // Force an update depending on the previous impact level and message
        if (impactLevel == webService.getImpactLevel() && impactMessage != null
                ? !impactMessage.equals(webService.getImpactMessage()) : webService.getImpactMessage() != null) {
            // The condition parses as (same level && message != null) ? messages differ : stored
            // message != null. With equal levels and a new message, a different stored message
            // forces an update. Otherwise an update is forced whenever a stored message exists,
            // even if the level changed and the new message is null.
            impactChanged = true;
        }

        webService.setImpactLevel(impactLevel);
        webService.setImpactMessage(impactMessage);

        if (impactChanged) {
            // Clear the binding model by setting null first, then set the desired binding model.
            webService.setBindingModel(null);
            webService.setBindingModel(bindingModel);
        }

        return impactChanged;
    }

    /**
     * Returns null when every check passes. Otherwise it returns impactError for the first
     * failure. That early return skips the remaining port bindings, the link dependencies and
     * setBindingModelAsStringInternal.
     */
    public static Boolean testCompositeWebServiceImpact_NEW(CompositeWebService webService) {

        RepositoryConnection conn = webService.getConnection();

        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(webService);

        // Stays null unless an impact error is returned
        Boolean impactChanged = null;

        WSBindingModel bindingModelBefore = webService.getBindingModel();
        boolean isContractFirst = webService.isContractFirst();

        Iterator<WSPortBinding> portBindingIter;

        // ---- Port bindings and dependent policies ---- //

        portBindingIter = bindingModelBefore.getPortBindings().iterator();
        while (portBindingIter.hasNext()) {
            WSPortBinding portBinding = (WSPortBinding)portBindingIter.next();

            // RESTful bindings are reconfigured only for implementation-first services.
            if (portBinding instanceof RestfulPortBinding && !isContractFirst) {
                RestfulPortBinding restfulPortBinding = (RestfulPortBinding)portBinding;

                new RestfulImplFirstBindingFactory().configurePortBinding(webService, restfulPortBinding);
            }
            else if (portBinding instanceof SOAPPortBinding) {
                SOAPPortBinding soapPortBinding = (SOAPPortBinding)portBinding;

                if (soapPortBinding.isContractFirst()) {
                    Path contractPath = soapPortBinding.getContract();

                    // The contract dependency is recorded by path before the contract is looked
                    // up. A missing contract therefore still leaves a dependency behind.
                    if (recomputeDependencies && contractPath != null)
                        webService.addDependency(new Dependency((short) 10, contractPath));

                    String resourceInferrenceFailure = (String)webService.getAttribute("resourceInferrenceFailure");
                    if (logger.isDebug())
                        logger.debug("resourceInferrenceFailure value on web service " + webService.getPath() + ": " + resourceInferrenceFailure);

                    if (resourceInferrenceFailure != null) {
                        // The attribute is cleared before returning, so a stored inference failure
                        // is reported once and not on the next run.
                        webService.clearAttribute("resourceInferrenceFailure");
                        return impactError(webService, 32, resourceInferrenceFailure);
                    }

                    DefinitionSet definitionSet = (DefinitionSet)conn.getResource(contractPath, (short) 10);
                    if (definitionSet == null) {
                        return impactError(webService, 8, "The contract definition set '" + contractPath + "' does not exist.");
                    }

                    if (recomputeDependencies) {
                        List<Link> contractOpLinks = webService.getOperations();

                        // Update each contract based operation
                        for (Link link : contractOpLinks) {
                            Resource contractOperation = link.getTarget();
                            // Each operation link keeps exactly one dependency, on its target. The
                            // target in turn depends on the contract definition set.
                            link.removeDependencies();
                            link.addDependency(Dependency.create(contractOperation));
                            contractOperation.addDependency(Dependency.create(definitionSet));
                        }
                    }
                }
                else { // Implementation first...
                    new SOAPImplFirstBindingFactory().configurePortBinding(webService, soapPortBinding);
                }

                // Dependent security policies
                Set<String> policyNames = soapPortBinding.getDependentPolicyNames();
                for (String policyName : policyNames) {
                    if (recomputeDependencies) {
                        // The policy dependency is added by path before the existence check. A
                        // missing policy still ends up as a dependency.
                        webService.addDependency(new Dependency((short) 20, new Path(policyName)));
                    }

                    Policy policy = (Policy)conn.getResource(new Path(policyName), (short) 20);
                    if (policy == null)
                        return impactError(webService, 8, "The security policy '" + policyName + "' cannot be found!");
                }
            }

        }

        // ---- Link dependencies ---- //

        if (recomputeDependencies) {
            List<Link> links = webService.getOperations();
            for (Link link : links)
                webService.addDependency(Dependency.create(link));
        }

        // --- Finally ---

        if (!isContractFirst)
            webService.setBindingModelAsStringInternal();

        return impactChanged;
    }

    /**
     * Creates a binding model with a SOAP and a RESTful port binding, adds the
     * policy dependency of the SOAP port binding and sets the model on the web service.
     */
    public static WSBindingModel createNewBindingModel(CompositeWebService webService) {
        WSBindingModel bindingModel = new WSBindingModel();

        SOAPPortBinding soapPortBinding = new SOAPPortBinding();
        bindingModel.getPortBindings().add(soapPortBinding);
        new SOAPImplFirstBindingFactory().configurePortBinding(webService, soapPortBinding);

        // The policy name is read only after configurePortBinding has run on this binding.
        webService.addDependency(new Dependency((short) 20, new Path(soapPortBinding.getPolicyName())));

        RestfulPortBinding restfulPortBinding = new RestfulPortBinding();
        bindingModel.getPortBindings().add(restfulPortBinding);
        new RestfulImplFirstBindingFactory().configurePortBinding(webService, restfulPortBinding);

        webService.setBindingModel(bindingModel);

        return bindingModel;
    }

    /**
     * Brings the operation links of the web service in line with the operation bindings of the
     * contract, creating implementation procedures where needed and deleting unused links.
     */
    private static void enforceContractLinks(RepositoryConnection conn, CompositeWebService webService, SOAPPortBinding contractFirstBinding) {
        // Collect the ids of the existing links
        List<Link> links = webService.getChildren((short) 9);
        // Every existing link id starts as a delete candidate. Each id matched by an operation
        // binding is removed below, and the ids left over are deleted at the end.
        Set<Integer> linksToDelete = new HashSet<Integer>();
        for (Link link : links)
            linksToDelete.add(link.getId());

        Iterator<SOAPOperationBinding> operationBindingsIter = contractFirstBinding.getOperationBindings().iterator();
        while (operationBindingsIter.hasNext()) {
            SOAPOperationBinding procedureBinding = (SOAPOperationBinding)operationBindingsIter.next();

            // Operation bindings with the same resource name share one link, and their parameters
            // merge into one signature.
            Link link = (Link)webService.getChild(procedureBinding.getResourceName(), (short) 9);
            if (link == null) {
                // A new link is created with target type 3, the same type the procedure lookup
                // below uses.
                link = (Link)webService.createMetadata(procedureBinding.getResourceName(), (short) 9, (short) 0);
                link.setAttribute("targetType", (short)3);
            }

            // create the "real" signature information...
            DefinitionSet definitionSet = (DefinitionSet)conn.getResource(contractFirstBinding.getContract(), (short) 10);
            RecordDataType newSignature = DataTypeFactory.createProcedureDataType(link.getName());
            Iterator<SOAPParameterBinding> parameterBindingsIter = procedureBinding.getParameterBindings().iterator();
            while (parameterBindingsIter.hasNext()) {
                SOAPParameterBinding parameterBinding = parameterBindingsIter.next();
                // A parameter whose element has no definition in the contract falls back to
                // XSANYTYPE.
                Definition definition = definitionSet.getDefinition(parameterBinding.getElementName().toString(), (short) -3908);

                DataType dataType = XsDataTypes.XSANYTYPE;
                if (definition != null)
                    dataType = definition.getDataType();

                // Direction codes: INPUT maps to 1 and anything else to 4. A parameter name seen
                // again with the other direction becomes 2. For example, "x" bound as INPUT (1)
                // and then as OUTPUT (4) ends up as 2, which writeScriptParameter writes as INOUT.
                int newDirection = parameterBinding.getDirection() == WSParameterDirection.INPUT ? 1 : 4;

                RecordElement element = newSignature.getElement(parameterBinding.getName());
                if (element != null) {
                    if (element.getDirection() != newDirection)
                        element.setDirection(2);
                }
                else {
                    element = newSignature.addElement(parameterBinding.getName(), dataType, (byte)0);
                    element.setDirection(parameterBinding.getDirection() == WSParameterDirection.INPUT ? 1 : 4);
                }
            }

            // Create the initial "dummy" procedure that holds the link target...
            SQLScriptProcedure scriptProcedure = null;
            // A procedure is only found or created, and its signature and script only updated,
            // when the link has no target yet. Links that already have a target keep their
            // procedure as it is.
            if (link.getTarget() == null) {
                Container container = CreateResourceApi.getOrCreateContainer(conn, contractFirstBinding.getImplementationFolder());
                if (container != null) {
                    Procedure procedure = (Procedure)container.getChild(procedureBinding.getResourceName(), (short)3);
                    if (procedure == null) {
                        // The procedure is created with an empty script. If it is not an
                        // SQLScriptProcedure, the link target stays unset.
                        procedure = (Procedure)CreateResourceApi.createResource(conn, contractFirstBinding.getImplementationFolder(), (short)3, (short)-115, procedureBinding.getResourceName(), "", true);
                    }

                    procedure.addDependency(Dependency.create(definitionSet));
                    if (procedure instanceof SQLScriptProcedure)
                        scriptProcedure = (SQLScriptProcedure)procedure;
                }
            }

            // update the link target procedure
            if (scriptProcedure != null) {
                ImpactApi.updateContractFirstImplementationProcedure(scriptProcedure, newSignature);
                link.setTarget(scriptProcedure);
            }

            // Also called for a newly created link, whose id was never in the set.
            linksToDelete.remove(link.getId());

            // Reuse the first dependency of the link, otherwise create a new one...
            Dependency dependency = null;
            // Only the first dependency is reused. Any others are dropped if the signature is
            // replaced below.
            if (link.getDependencies().size() > 0)
                dependency = (Dependency)link.getDependencies().get(0);

            if (dependency == null) {
                Path path = new Path(contractFirstBinding.getImplementationFolder(), procedureBinding.getResourceName());
                dependency = new Dependency((short) 3, path);
            }

            // Replace the dependency when the signature does not match
            DataType currentSignature = dependency.getSignature();
            // The reused dependency is changed in place before the link's dependencies are
            // cleared. It is then added back as the link's only dependency, and only when the
            // signature changed.
            if (!DataTypeComparator.equals(currentSignature, newSignature)) {
                dependency.setSignature(newSignature);
                //add it to the link...
                link.removeDependencies();
                link.addDependency(dependency);
            }
        }

        // Delete the unused links
        Iterator<Integer> linksToDeleteIter = linksToDelete.iterator();
        while(linksToDeleteIter.hasNext()) {
            int id = linksToDeleteIter.next().intValue();
            // Links are looked up by id again, since only the ids were kept.
            Link link = (Link)conn.getResource(id);
            link.delete();
        }
    }

    public static void updateContractFirstImplementationProcedure(SQLScriptProcedure scriptProc, RecordDataType procDataType) {

        // Set on every update, whether or not a script is generated below.
        scriptProc.setAttribute("explicitly.designed", Boolean.TRUE);

        StringBuffer srciptProcTypeBuffer = new StringBuffer();
        ((RecordDataTypeImpl)scriptProc.getSignatureDataType()).appendTypeString(srciptProcTypeBuffer, 0);

        StringBuffer procDataTypeBuffer = new StringBuffer();
        ((RecordDataTypeImpl)procDataType).appendTypeString(procDataTypeBuffer, 0);

        if (logger.isDebug())
            logger.debug("Updating contract first implementation procedure " + scriptProc.getPath() + FormatPrimitives.LS +
                         "  Procedure data type: " + srciptProcTypeBuffer + FormatPrimitives.LS +
                         "  New data type: " + procDataTypeBuffer
            );

        // The parameter count is set before the loop reads getParameter(i) for each index in that
        // range.
        scriptProc.setNumParameters(procDataType.getNumElements());
        for (int i = 0; i < procDataType.getNumElements(); i++) {
            RecordElement paramElement = procDataType.getElement(i);

            Parameter parameter = scriptProc.getParameter(i);
            parameter.setName(paramElement.getName());
            parameter.setDataType(paramElement.getDataType());
            // Direction values 1, 2 and 4 all fit in the byte cast.
            parameter.setDirection((byte)paramElement.getDirection());
        }

        // Generate the default script when the procedure's cid is 0
        if (scriptProc.getCid() == 0) {
            String procName = scriptProc.getName();
            String script = generateContractFirstImplementationProcedureScript(procName, procDataType);
            scriptProc.setScript(script);
        }
    }

    /** Generate a script with a "no-op" block */
    public static String generateContractFirstImplementationProcedureScript(String procName, RecordDataType procDataType)
    {
        StringBuilder sb = new StringBuilder("PROCEDURE ");
        // SQL keywords are quoted so the generated header still parses.
        if (ParserUtil.isSqlKeyWord(procName))
            sb.append("\"");
        sb.append(procName);
        if (ParserUtil.isSqlKeyWord(procName))
            sb.append("\"");
        sb.append(" (\n");

        int numElements = procDataType.getNumElements();
        // With no elements lastElement is -1 and the loop never runs, so the header is "PROCEDURE
        // p (\n)". With a and b it is "PROCEDURE p (\n    IN a <type>,\n    OUT b <type>\n)".
        // BEGIN follows ")" with no line break.
        int lastElement = numElements - 1;
        for (int i = 0; i < numElements; i++) {
            RecordElement paramElement = procDataType.getElement(i);
            writeScriptParameter(sb, paramElement);
            sb.append(i == lastElement ? "\n" : ",\n");
        }
        sb.append(")");

        sb.append("BEGIN\n\n\n-- Add your code here\nEND");
        return sb.toString();
    }

    private static void writeScriptParameter(StringBuilder sb, RecordElement paramElement) {
        DataType dt = paramElement.getDataType();

        String paramName = paramElement.getName();

        // 1 is written as IN and 4 as OUT. Every other value, including the merged 2, is written
        // as INOUT.
        String direction = paramElement.getDirection() == 1 ? "IN" : (paramElement.getDirection() == 4 ? "OUT" : "INOUT");

        sb.append("    ").append(direction).append(" ")
        .append(ParserUtil.isSqlKeyWord(paramName) ? "\"" + paramName + "\"" : paramName)
        .append(" ");

        String refDS = dt.getReferenceDefinitionSet();

        // Types from a definition set are written as the encoded set path followed by the quoted
        // type name. Other types use their plain name.
        if (refDS != null) {
            sb.append(encodePathString(refDS)).append(".")
            .append("\"").append(dt.getReferenceType()).append("\"");
        }
        else
            sb.append(dt.getName());
    }

    private static String encodePathString(String pathStr) {
        Path path = new Path(pathStr);
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < path.getParts().size(); i++) {
            buf.append("/");

            String part = path.getPart(i);
            String encodedPart = Path.escapeInput(part);
            // A part is quoted only when escaping leaves it unchanged and it is still not a valid
            // identifier. Parts changed by escaping are written escaped and unquoted. An empty
            // path gives an empty string.
            if (encodedPart.equals(part) && !ParserUtil.isValidIdentifier(part))
                buf.append("\"" + part + "\"");
            else
                buf.append(encodedPart);
        }

        return buf.toString();
    }

    /** Tells whether a dependency is to be skipped; only active while IS_DISABLE is set. */
    private static boolean blockDependency(RepositoryConnection conn, Dependent dependent) {
        // Nothing is blocked unless IS_DISABLE is set. A dependent whose resource no longer exists
        // is never blocked.
        if (!IS_DISABLE)
            return false;

        Resource dependentResource = conn.getResource(dependent.getId());
        if (dependentResource == null)
            return false;

        switch (dependentResource.getType()) {
            case 8:
                switch (dependentResource.getSubType()) {
                    // For this dependent, dependencies on type 9, and on types 10 and 20 with
                    // subtype 0, are blocked.
                    case -4000: {
                        Metadata dependency = conn.getResource(new Path(dependent.getPath()), dependent.getType());
                        if (dependency == null) {
                            return false;
                        }

                        switch (dependency.getType()) {
                            case 9:
                                return true;
                            case 10:
                                if (0 == dependency.getSubType())
                                    return true;
                                break;
                            case 20:
                                if (0 == dependency.getSubType())
                                    return true;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                break;
            case 10:
                switch (dependentResource.getSubType()) {
                    // For this dependent, type 9 dependencies and type 1 dependencies with the
                    // three listed subtypes are blocked.
                    case -124: {
                        Metadata depMeta = conn.getResource(new Path(dependent.getPath()), dependent.getType());
                        if (depMeta == null)
                            return false;

                        switch (depMeta.getType()) {
                            case 1:
                                switch (depMeta.getSubType()) {
                                    case -304:
                                    case -302:
                                    case -301:
                                        return true;
                                    default:
                                        break;
                                }
                                break;
                            case 9:
                                return true;
                            default:
                                break;
                        }
                    }
                }
                break;
        }

        return false;
    }

}
