package com.telrator.server.api.core;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.api.WSPipelineStep;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.common.ws.ImportUtils;
import com.telrator.common.ws.SchemaModelReader;
import com.telrator.common.ws.WSDLModelReader;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.XmlDataType;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Model;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Policy;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.WsDefinitions;
import com.telrator.server.repository.listener.ImpactApiListenerNew;
import com.telrator.server.ws.boot.CompositeContainer;
import com.telrator.server.ws.policy.PolicyManager;
import com.telrator.server.wsapi.util.WsdlDefinitionSetBuilder;
import com.telrator.server.wsapi.util.WsdlDefinitionSetBuilderFactory;
import com.sun.xml.stream.buffer.XMLStreamBuffer;
import com.sun.xml.ws.api.server.SDDocumentSource;
import com.sun.xml.ws.api.wsdl.parser.WSDLParserExtension;
import com.sun.xml.ws.api.wsdl.parser.XMLEntityResolver;
import com.sun.xml.ws.util.ServiceFinder;
import com.sun.xml.ws.wsdl.parser.RuntimeWSDLParser;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.xerces.xs.XSModel;

/**
 * Static impact tests for repository resources. The boolean variants return whether the resource's
 * impact level, message or dependencies were changed. The _NEW variants return a Boolean, where
 * null means testing should continue.
 */
public class ImpactApi implements AuthorizationConstants
{
    /**
     * Global switch. When set, most boolean tests return false at once and leave the resource
     * untouched. testPolicyImpact checks one subtype before this flag, and testLinkImpact still
     * marks the link dirty.
     */
    public static boolean IS_DISABLE = false;

    static Logger logger = Logger.getLogger(ImpactApi.class.getName());

    public static boolean testSqlDefinitionSetImpact(RepositoryConnection repoConn, DefinitionSet lib)
    {
        if (IS_DISABLE) return false;

        Set oldDeps = new HashSet(lib.getDependencies());
        Set dependencies = new HashSet();

        Iterator i = lib.getDefinitions((short) -3907).iterator();
        while (i.hasNext()) {
            Definition def = (Definition) i.next();
            DataType dt = def.getDataType();
            getReferenceTypes(dt, dependencies);
        }

        Iterator i1 = lib.getDefinitions((short) -3909).iterator();
        while (i1.hasNext()) {
            Definition def = (Definition) i1.next();
            DataType dt = def.getDataType();
            getReferenceTypes(dt, dependencies);
        }

        String oldImpactMessage = lib.getImpactMessage();
        // When the reference check returns false, dependencies and impact level are left as they
        // are. The result then only reports whether the impact message moved. A message that was
        // null before the check always counts as a change.
        if (!ImpactApi.checkReferenceImpact(repoConn, lib, dependencies)) {
            if (oldImpactMessage == null) {
                return true;
            } else if (!oldImpactMessage.equals(lib.getImpactMessage())) {
                return false;
            } else {
                return true;
            }
        }
        // Equal size plus containsAll means the two sets are the same. For example, old {A,B} and
        // new {A,C} have equal sizes but fail containsAll, so the dependencies are replaced.
        boolean changeDependencies = (oldDeps.size() != dependencies.size()) ? true : !oldDeps.containsAll(dependencies);
        if (changeDependencies) {
            lib.removeDependencies();
            Iterator i2 = dependencies.iterator();
            while (i2.hasNext()) {
                lib.addDependency((Dependency) i2.next());
            }
        }
        // Reached only after the reference check passed, so any earlier impact is cleared here.
        if (lib.getImpactLevel() != 0) {
            lib.setImpactLevel(0);
            lib.setImpactMessage(null);
            return true;
        }

        return false;
    }

    public static boolean testWsdlDefinitionSetImpact(RepositoryConnection repoConn, DefinitionSet defSet)
    {
        if (IS_DISABLE) return false;

        Resource parent = defSet.getParent();
        String type = (String) parent.getAttribute("type");
        if ("VirtualWsdl".equals(type)) {
            WsDefinitions wsdlDef = (WsDefinitions) defSet.getParent();
            if (wsdlDef == null) {
                defSet.setImpactLevel(8);
                defSet.setImpactMessage("Cannot find data service resource.");
                return true;
            } else {
                WsdlDefinitionSetBuilder builder = WsdlDefinitionSetBuilderFactory.newInstance();
                builder.setMdDefinition(wsdlDef);
                try {
                    builder.buildDefinitionSet();
                } catch (Exception e) {
                    logger.log("", e);
                    // Only a clean definition set gets this error, so an impact recorded earlier
                    // is not overwritten. The method still returns true in both cases.
                    if (defSet.getImpactLevel() == 0) {
                        defSet.setImpactLevel(2);
                        String msg = e.getMessage();
                        if (msg == null) msg = "Internal error. Check server log.";
                        defSet.setImpactMessage("Error generating WSDL definition set: " + msg);
                    }
                    return true;
                }
            }
        }
        List<DefinitionSetSource> sources = defSet.getDefinitionSetSources();
        // With no sources, one root source is built from the stored text, or from the default WSDL
        // when there is no text. That change alone makes the method return true.
        if (sources == null || sources.size() == 0) {
            String text = defSet.getText();
            DefinitionSetSource source = null;
            if (text == null) {
                text = ImportUtils.getDefaultWSDLDefinition();
                source = ImportUtils.makeRootDefinitionSetSource(text, defSet.getPath().toString());
            } else {
                source = ImportUtils.makeRootDefinitionSetSource(text, defSet.getPath().toString());
            }
            defSet.setDefinitionSetSources(Arrays.asList(source));
            return true;
        }
        return false;
    }

    public static Boolean testSqlDefinitionSetImpact_NEW(DefinitionSet lib)
    {
        Set dependencies = new HashSet();

        Iterator i = lib.getDefinitions((short) -3907).iterator();
        while (i.hasNext()) {
            Definition def = (Definition) i.next();
            DataType dt = def.getDataType();
            getReferenceTypes(dt, dependencies);
        }

        Iterator i1 = lib.getDefinitions((short) -3909).iterator();
        while (i1.hasNext()) {
            Definition def = (Definition) i1.next();
            DataType dt = def.getDataType();
            getReferenceTypes(dt, dependencies);
        }

        return ImpactApi.checkReferenceImpact_NEW(lib, dependencies);
    }

    public static Boolean testWsdlDefinitionSetImpact_NEW(DefinitionSet defSet)
    {
        Resource parent = defSet.getParent();
        String type = (String) parent.getAttribute("type");
        if ("VirtualWsdl".equals(type)) {
            WsDefinitions wsdlDef = (WsDefinitions) parent;
            WsdlDefinitionSetBuilder builder = WsdlDefinitionSetBuilderFactory.newInstance();
            builder.setMdDefinition(wsdlDef);
            try {
                builder.buildDefinitionSet();
            } catch (Exception e) {
                logger.log("", e);
                String msg = "Error generating WSDL definition set: " + e.getMessage();
                return impactError(defSet, 2, msg);
            }
        } else {
            try {
                List<DefinitionSetSource> sources = defSet.getDefinitionSetSources();
                WSDLModelReader.read(sources, XmlSchemaCollection.class);
            } catch (Exception e) {
                String msg = "Invalid WSDL definition set: " + e.getMessage();
                return impactError(defSet, 2, msg);
            }
        }

        // Set to null to continue with impact testing
        return null;
    }

    public static Boolean testXmlSchemaDefinitionSetImpact_NEW(DefinitionSet defSet)
    {
        List<DefinitionSetSource> sources = defSet.getDefinitionSetSources();
        try {
            SchemaModelReader reader = new SchemaModelReader();
            reader.read(sources, XSModel.class);
        } catch (Exception e) {
            String msg = "Error parsing definition set text: " + e.getMessage();
            return impactError(defSet, 2, msg);
        }

        // Set to null to continue with impact testing
        return null;
    }

    protected static boolean testXmlSchemaDefinitionSetReferences(DefinitionSet lib, DataType dataType, RepositoryConnection repoConn, Map importedLibraries)
    {
        // Recursive walk. A type with base type 269 that names a reference definition set is
        // resolved and followed. A record (bit 0x1000 set) is walked element by element. The first
        // element that records an impact stops the walk.
        if (dataType.getBaseType() == 269) {
            PrimitiveDataType xmlType = (PrimitiveDataType) dataType;
            if (xmlType.getReferenceDefinitionSet() != null) {
                DefinitionSet defset = (DefinitionSet) repoConn.getResource(new Path(xmlType.getReferenceDefinitionSet()), (short) 10);
                if (defset == null) {
                    lib.setImpactLevel(8);
                    lib.setImpactMessage("DefinitionSet '" + xmlType.getReferenceDefinitionSet() + "' not found.");
                    return true;
                } else {
                    Definition def = defset.getDefinition(xmlType.getReferenceType(), (short) -3907);
                    // Falls back from definition kind -3907 to -3908 before treating the type as
                    // missing.
                    if (def == null) def = defset.getDefinition(xmlType.getReferenceType(), (short) -3908);
                    if (def == null) {
                        lib.setImpactLevel(8);
                        lib.setImpactMessage("Type or element '" + xmlType.getReferenceType() + "' was not found in defset '" + xmlType.getReferenceDefinitionSet() + "'.");
                        return true;
                    } else {
                        // Keyed by definition set id, so a set reached twice is stored once.
                        importedLibraries.put(new Integer(defset.getId()), defset);
                        return testXmlSchemaDefinitionSetReferences(lib, ((XmlDataType) xmlType).getSchemaDataType(), repoConn, importedLibraries);
                    }
                }
            }
        } else if ((dataType.getBaseType() & 0x1000) > 0) {
            RecordDataType recordType = (RecordDataType) dataType;
            for (int i = 0; i < recordType.getNumElements(); i++) {
                boolean result = testXmlSchemaDefinitionSetReferences(lib, recordType.getElementType(i), repoConn, importedLibraries);
                if (result) return result;
            }
        }
        return false;
    }

    public static boolean testLinkImpact(RepositoryConnection repoConn, Link link) throws Exception
    {
        // Marked dirty even when impact testing is disabled.
        if (IS_DISABLE) {
            link.setDirty();
            return false;
        }

        int oldImpact = link.getImpactLevel();
        boolean changed = false;

        Path p = link.getTargetPath();
        short t = link.getTargetType();
        Resource meta;
        try {
            meta = repoConn.getResource(p, t, 0);
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg == null) msg = "Internal error: " + ex.getClass().getName();

            // a security exception of some sort
            if (oldImpact == 4 && msg.equals(link.getImpactMessage())) {
                return false;
            }

            link.setImpactLevel(4);
            link.setImpactMessage(msg);
            if (logger.isDebug()) {
                logger.debug("Security error testing link impact");
                logger.debug(msg);
            }
            return true;
        }

        if (meta == null) {
            String msg = "The link target '" + p + "' does not exist.";
            if (t == 3) {
                msg = "The procedure '" + p + "' that the link refers to does not exist.";
            } else if (t == 2) {
                msg = "The table '" + p + "' that the link refers to does not exist.";
            }
            // Same rule as above: an unchanged missing-target error reports no change.
            if (oldImpact == 8 && msg.equals(link.getImpactMessage())) {
                return false;
            } else {
                link.setImpactLevel(8);
                link.setImpactMessage(msg);
                if (logger.isDebug()) logger.debug(msg);
                return true;
            }
        }

        // After this block the list holds exactly one dependency, which the deps.get(0) call below
        // relies on.
        List deps = link.getDependencies();
        if (deps.size() != 1) {
            changed = true;
            link.removeDependencies();
            link.addDependency(Dependency.create(meta));
            deps = link.getDependencies();
        }

        // When the target now has a different type, the link is re-pointed at the same path with
        // the new type, and its dependency is rebuilt.
        if (meta.getType() != t) {
            changed = true;
            // the link target type has changed
            link.setTarget(p, meta.getType());

            link.removeDependencies();
            link.addDependency(Dependency.create(meta));
        } else {
            DataType dt = ((Dependency) deps.get(0)).getSignature();
            // A null stored signature, or one that differs from the target's current signature,
            // forces the dependency to be rebuilt.
            if (dt == null || !DataTypeComparator.exactlyEquals(Dependency.getResourceSignature(meta), dt)) {
                changed = true;
                // the link target signature has changed
                link.removeDependencies();
                link.addDependency(Dependency.create(meta));
            }
        }

        int targetImpact = meta.getImpactLevel();
        String targetMsg = meta.getImpactMessage();

        // Copies the target's impact level and message onto the link. The message comparison
        // handles null on either side.
        if (oldImpact != targetImpact ||
            (targetMsg != null && !targetMsg.equals(link.getImpactMessage())) ||
            (targetMsg == null && link.getImpactMessage() != null))
        {
            changed = true;
            link.setImpactLevel(targetImpact);
            link.setImpactMessage(targetMsg);
        }

        // Only runs when the link is otherwise clean. The first array-typed parameter sets level
        // 32 and ends the loop.
        if (link.getImpactLevel() == 0) {
            if (t == 3) {
                Procedure proc = (Procedure) meta;
                for (int j = 0; j < proc.getNumParameters(); j++) {
                    Parameter param = proc.getParameter(j);
                    DataType dt = param.getDataType();

                    if (hasArray(dt)) {
                        changed = true;
                        link.setImpactLevel(32);
                        String msg = "Procedures that contain parameters with vector data types may not be linked.";
                        link.setImpactMessage(msg);
                        break;
                    }
                }
            }
        }

        Boolean usePortPipelines = (Boolean) link.getAttribute("usePortPipelines");
        if (usePortPipelines != null && usePortPipelines) {
            // The pipeline test is written first in the || so it always runs, even when changed is
            // already true.
            changed = testWSPipelineImpact(repoConn, link,
                WSPipelineStep.decodeFromXmlString((String) link.getAttribute("inputPipeline")),
                WSPipelineStep.decodeFromXmlString((String) link.getAttribute("outputPipeline"))) || changed;
        }

        return changed;
    }

    public static Boolean testLinkImpact_NEW(Link link)
    {
        RepositoryConnection repoConn = link.getConnection();

        // When dependencies are recomputed, the target dependency is added before the existence
        // check. A link to a missing target therefore still records what it depends on.
        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(link);

        Boolean result = null;

        Path targetPath = link.getTargetPath();
        short targetType = link.getTargetType();

        if (recomputeDependencies) {
            link.addDependency(new Dependency(targetType, targetPath));
        }

        Resource meta = repoConn.getResource(targetPath, targetType, 0);
        if (meta == null) {
            String msg = "The link target '" + targetPath + "' does not exist.";
            return impactError(link, 8, msg);
        } else if (meta.getImpactLevel() != 0) {
            String msg = meta.getImpactMessage();
            return impactError(link, 32, msg);
        }

        if (link.getImpactLevel() == 0) {
            if (targetType == 3) {
                Procedure proc = (Procedure) meta;
                for (int j = 0; j < proc.getNumParameters(); j++) {
                    Parameter param = proc.getParameter(j);
                    DataType dt = param.getDataType();

                    if (hasArray(dt)) {
                        String msg = "Procedures that contain parameters with vector data types may not be linked.";
                        return impactError(link, 32, msg);
                    }
                }
            }
        }

        Boolean usePortPipelines = (Boolean) link.getAttribute("usePortPipelines");
        if (usePortPipelines != null && usePortPipelines) {
            result = testWSPipelineImpact_NEW(link,
                    WSPipelineStep.decodeFromXmlString((String) link.getAttribute("inputPipeline")),
                    WSPipelineStep.decodeFromXmlString((String) link.getAttribute("outputPipeline")));
            if (result != null) return result;
        }

        return null;
    }

    private static boolean testEquals(PathType pathType, Dependency dependency)
    {
        return (pathType.path == null ? dependency.getPath() == null : pathType.path.equals(dependency.getPath()))
                && pathType.type == dependency.getType();
    }

    public static boolean testModelImpact(RepositoryConnection repoConn, Model model) throws Exception
    {
        if (IS_DISABLE) return false;

        HashSet<Dependency> dependencies = new HashSet<Dependency>();

        List<PathType> resourceList = new ArrayList<PathType>();

        if (model.getMemberResourceRefs() != null) {
            for (PathType pathType : model.getMemberResourceRefs()) {
                dependencies.add(new Dependency(pathType.type, pathType.path));
                resourceList.add(pathType);
            }
        }

        if (model.getDescendentResourceRefs() != null) {
            for (PathType pathType : model.getDescendentResourceRefs()) {
                dependencies.add(new Dependency(pathType.type, pathType.path));
                resourceList.add(pathType);
            }
        }

        if (model.getRelatedResourceRefs() != null) {
            for (PathType pathType : model.getRelatedResourceRefs()) {
                dependencies.add(new Dependency(pathType.type, pathType.path));
                resourceList.add(pathType);
            }
        }

        // setDependencies reports whether the set differed. That result starts the change flag.
        boolean changed = model.setDependencies(dependencies);

        String msg = null;
        // Only the first missing resource is reported. Member refs are checked first, then
        // descendent refs, then related refs.
        for (PathType pathType : resourceList) {
            if (repoConn.getResource(pathType.path, pathType.type) == null) {
                // Turns the type string into readable words, e.g. "SOME_TYPE" becomes "some type".
                String type = ConvertApi.convertMetadataTypeToTypeString(pathType.type).toLowerCase().replace("_", " ");
                msg = "The model includes a " + type + " at '" + pathType.path.toSqlString() + "' that does not exist.  To resolve this issue you can create or import a data source with the same name, or " +
                        "you can use the Add/Remove Resources panel to edit the contents of the model.";
                break;
            }
        }

        String oldMsg = model.getImpactMessage();
        // Null-aware comparison. A change from no message to a message (or back) sets level 8 (or
        // 0). An identical message leaves the model as it is.
        if (msg == null ? oldMsg != null : !msg.equals(oldMsg)) {
            if (msg == null) {
                model.setImpactLevel(0);
            } else {
                model.setImpactLevel(8);
            }
            model.setImpactMessage(msg);
            changed = true;
        }

        return changed;
    }

    public static Boolean testModelImpact_NEW(Model model)
    {
        RepositoryConnection repoConn = model.getConnection();

        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(model);

        // In MessageFormat a single quote starts a quoted section. Any apostrophe added to this
        // pattern must be written as '' or {0} and {1} stop being substituted.
        String msg = "The model includes a {0} at {1} that does not exist." +
                " To resolve this issue you can create or import a data source with the same name," +
                " or you can use the Add/Remove Resources panel to edit the contents of the model.";

        // Each group returns on its first missing resource. Dependencies for later refs are then
        // not added on this pass.
        if (model.getMemberResourceRefs() != null) {
            for (PathType pathType : model.getMemberResourceRefs()) {
                if (recomputeDependencies) {
                    model.addDependency(new Dependency(pathType.type, pathType.path));
                }
                if (repoConn.getResource(pathType.path, pathType.type) == null) {
                    String type = ConvertApi.convertMetadataTypeToTypeString(pathType.type).toLowerCase().replace("_", " ");
                    return impactError(model, 8, MessageFormat.format(msg, type, pathType.path.toSqlString()));
                }
            }
        }

        if (model.getDescendentResourceRefs() != null) {
            for (PathType pathType : model.getDescendentResourceRefs()) {
                if (recomputeDependencies) {
                    model.addDependency(new Dependency(pathType.type, pathType.path));
                }
                if (repoConn.getResource(pathType.path, pathType.type) == null) {
                    String type = ConvertApi.convertMetadataTypeToTypeString(pathType.type).toLowerCase().replace("_", " ");
                    return impactError(model, 8, MessageFormat.format(msg, type, pathType.path.toSqlString()));
                }
            }
        }

        if (model.getRelatedResourceRefs() != null) {
            for (PathType pathType : model.getRelatedResourceRefs()) {
                if (recomputeDependencies) {
                    model.addDependency(new Dependency(pathType.type, pathType.path));
                }
                if (repoConn.getResource(pathType.path, pathType.type) == null) {
                    String type = ConvertApi.convertMetadataTypeToTypeString(pathType.type).toLowerCase().replace("_", " ");
                    return impactError(model, 8, MessageFormat.format(msg, type, pathType.path.toSqlString()));
                }
            }
        }

        return null;
    }

    public static boolean testPolicyImpact(RepositoryConnection repoConn, Policy policy)
    {
        // This check comes before IS_DISABLE, so this subtype reports a change even when impact
        // testing is disabled.
        if (policy.getSubType() == -200) {
            return true;
        }

        if (IS_DISABLE) return false;

        String msg = null;

        try {
            String wsdl = PolicyManager.getTestWsdl(policy);

            // Parsing throws an exception if the policy WSDL is not valid
            URL url = new URL("http://tempuri.org/");
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // External entities are not resolved, so the policy WSDL cannot pull in entity content
            // from outside its own text.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            SDDocumentSource primaryWsdl = SDDocumentSource.create(url,
                    XMLStreamBuffer.createNewBufferFromXMLStreamReader(
                            inputFactory.createXMLStreamReader(
                                    new ByteArrayInputStream(wsdl.getBytes()))));
            List<SDDocumentSource> metadata = new ArrayList<SDDocumentSource>();
            metadata.add(primaryWsdl);
            com.sun.xml.ws.api.server.Container container = new CompositeContainer();
            XMLEntityResolver xer = new PolicyManager.EntityResolverImpl(metadata);
            RuntimeWSDLParser.parse(new XMLEntityResolver.Parser(primaryWsdl),
                    xer, false, container,
                    (WSDLParserExtension[]) ServiceFinder.find(WSDLParserExtension.class).toArray());
        } catch (Exception e) {
            // An exception with a null message leaves msg null, and the policy is then recorded at
            // level 0.
            msg = e.getMessage();
        }

        String oldMsg = policy.getImpactMessage();
        // Level 2 is set when a parse error message appears or changes. Level 0 is set when a
        // previous message is cleared. An unchanged message reports no change.
        if (msg == null ? oldMsg != null : !msg.equals(oldMsg)) {
            if (msg == null) {
                policy.setImpactLevel(0);
            } else {
                policy.setImpactLevel(2);
            }
            policy.setImpactMessage(msg);
            return true;
        }
        return false;
    }

    public static Boolean testPolicyImpact_NEW(Policy policy)
    {
        try {
            String wsdl = PolicyManager.getTestWsdl(policy);

            // Parsing throws an exception if the policy WSDL is not valid
            URL url = new URL("http://tempuri.org/");
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // External entities are not resolved while the policy WSDL is read.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            SDDocumentSource primaryWsdl = SDDocumentSource.create(url,
                    XMLStreamBuffer.createNewBufferFromXMLStreamReader(
                            inputFactory.createXMLStreamReader(
                                    new ByteArrayInputStream(wsdl.getBytes()))));
            List<SDDocumentSource> metadata = new ArrayList<SDDocumentSource>();
            metadata.add(primaryWsdl);
            com.sun.xml.ws.api.server.Container container = new CompositeContainer();
            XMLEntityResolver xer = new PolicyManager.EntityResolverImpl(metadata);
            RuntimeWSDLParser.parse(new XMLEntityResolver.Parser(primaryWsdl),
                    xer, false, container,
                    (WSDLParserExtension[]) ServiceFinder.find(WSDLParserExtension.class).toArray());
        } catch (Exception e) {
            return impactError(policy, 2, e.getMessage());
        }

        // Set to null to continue with impact testing
        return null;
    }

    public static boolean testRelationshipImpact(RepositoryConnection repoConn, Relationship relationship) throws Exception
    {
        if (IS_DISABLE) return false;

        boolean changed = false;

        // The to-columns are checked only when the from-columns produced no message, so the first
        // message found wins.
        String msg = checkImpactOfColumnSet(repoConn, relationship, relationship.getFromColumns());
        if (msg == null) {
            msg = checkImpactOfColumnSet(repoConn, relationship, relationship.getToColumns());
        }

        // Dependencies are always the two column-set namespaces as type-2 resources. They are set
        // whether or not a message was found.
        List<Dependency> deps = Arrays.asList(
                    new Dependency((short) 2, new Path(relationship.getFromColumns().getNamespace())),
                    new Dependency((short) 2, new Path(relationship.getToColumns().getNamespace()))
                );

        changed = relationship.setDependencies(deps);

        String oldMsg = relationship.getImpactMessage();
        // Same null-aware comparison as for models. A message sets level 8, a cleared message sets
        // level 0.
        if (msg == null ? oldMsg != null : !msg.equals(oldMsg)) {
            if (msg == null) {
                relationship.setImpactLevel(0);
            } else {
                relationship.setImpactLevel(8);
            }
            relationship.setImpactMessage(msg);
            changed = true;
        }
        return changed;
    }

}
