package com.telrator.server.api.core;

import com.telrator.cdms.function.FunctionEngine;
import com.telrator.client.data.admin.resource.CaDefinition;
import com.telrator.client.data.admin.resource.CaForeignKey;
import com.telrator.client.data.admin.resource.CaForeignKeyColumn;
import com.telrator.client.data.admin.resource.CaIndex;
import com.telrator.client.data.admin.resource.CaNameDirectionPair;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.StringUtil;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.api.Schedule;
import com.telrator.common.data.ServerDefinitionSetProviderRepoConn;
import com.telrator.common.logging.Logger;
import com.telrator.common.oldtransform.OldTransformModel;
import com.telrator.common.oldtransform.OldTransformModelCoder;
import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.RelationshipCardinality;
import com.telrator.common.repository.RelationshipStatus;
import com.telrator.common.repository.RelationshipType;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.security.EncryptionManager;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.transform.expr.Name;
import com.telrator.common.transform.expr.types.canonical.ProjectedValueType;
import com.telrator.common.transform.expr.types.canonical.ValueType;
import com.telrator.common.transform.expr.types.loaders.CanonicalDefinitionSet;
import com.telrator.common.transform.expr.types.qualifications.NativeProjection;
import com.telrator.common.transform.jaxb.TransformModelCoder;
import com.telrator.common.transform.model.TmParameter;
import com.telrator.common.transform.model.TransformModel;
import com.telrator.common.ws.ImportUtils;
import com.telrator.common.ws.SchemaResolver;
import com.telrator.common.ws.WSDLModel;
import com.telrator.common.ws.WSDLModelReader;
import com.telrator.common.xquery.XQueryModel;
import com.telrator.common.xquery.XQueryModelCoder;
import com.telrator.data.ArrayDataType;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.data.wrapper.ElementWrapper;
import com.telrator.server.api.ws.resource.ResourceCoder;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Connector;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.ForeignKey;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLProcedure;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.repository.SQLTable;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.repository.Tree;
import com.telrator.server.repository.Trigger;
import com.telrator.server.repository.WsDataServicePort;
import com.telrator.server.repository.WsDataSourcePort;
import com.telrator.server.repository.WsImplementation;
import com.telrator.server.repository.WsOperation;
import com.telrator.server.repository.XQueryScriptProcedure;
import com.telrator.server.repository.XSLTScriptProcedure;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.transform.TransformManager;
import com.telrator.xml.SqlXmlUtil;
import com.telrator.xml.XmlEntityResolver;
import com.telrator.xml.soap.SoapConstants;
import com.telrator.xml.xsd.XsdTypeConverter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObject;
import org.xml.sax.InputSource;

/**
 * Internal API for updating resources of various types.
 */
public final class UpdateResourceApi {

    /**
     * Shared authorization manager, fetched once when the class loads. The update entry points
     * call verifyEffectiveRight on it with right 1 before fetching anything, and updateConnector
     * also checks right 64. The port updaters also query the provider directly for right 12.
     */
    static AuthorizationManager azm = AuthorizationManager.Provider.getInstance();

    /**
     * Receives the mapping warnings written by updateOperationSignature.
     */
    private static Logger logger = Logger.getLogger(UpdateResourceApi.class);

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private UpdateResourceApi() {
    }

    /**
     * Dispatches on the metadata type: type 4 is tested as a Tree and type 3 as a Procedure, and
     * any other type yields false. The casts rely on type 4 and type 3 metadata being Tree and
     * Procedure instances. The basic and XSLT transform updaters call this to vet a source
     * resource that exists.
     */
    public static boolean isTransformable(Metadata meta) {
        if(meta.getType() == 4)
            return isTreeTransformable((Tree)meta);
        if(meta.getType() == 3)
            return isProcedureTransformable((Procedure)meta);
        return false;
    }

    /**
     * A tree qualifies only when the base type of its data type is exactly 269.
     */
    private static boolean isTreeTransformable(Tree tree) {
        return (tree.getDataType().getBaseType() == 269);
    }

    private static boolean isProcedureTransformable(Procedure proc) {
        // Accept a single tree output, optionally followed by a second tree output named 'fault'.
        // Any other combination of outputs is not transformable.
        Parameter output1 = null;
        Parameter output2 = null;

        // Parameters with direction 4 or 2 are collected in order: the first becomes output1 and
        // the second output2. A third such parameter returns false at once, without looking
        // further. Example: (in, out, out named fault) fills both slots, while (out, out, out)
        // fails on the third.
        for(int i = 0; i < proc.getNumParameters(); i++) {
            final Parameter param = proc.getParameter(i);
            final byte d = param.getDirection();
            if(d == 4 || d == 2) {
                if(output1 == null) {
                    output1 = param;
                } else {
                    if(output2 != null)
                        return false;
                    output2 = param;
                }
            }
        }
        // With no collected parameter at all there is nothing to transform.
        if(output1 == null)
            return false;
        if(output1.getDataType().getBaseType() != 269)
            return false;
        // A single collected parameter of base type 269 is enough.
        if(output2 == null)
            return true;
        if(output2.getDataType().getBaseType() != 269)
            return false;
        // The second parameter must also have base type 269 and be named exactly "fault"; the
        // comparison is case-sensitive, so "Fault" is rejected.
        return "fault".equals(output2.getName());
    }

    /**
     * Update the abstract WSDL definition set.
     */
    public static DefinitionSet updateAbstractWsdlDefinitionSet(final TransactionContext tcontext, final Path path,
        final String annotation, final String schemaLocation, final String uri, final String schema,
        final String namespace, final AttributeList attrList) {
        // The session check comes first, and the writable connection taken next is the one used
        // for every later lookup and change in this call.
        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update definition set
        azm.verifyEffectiveRight(repoConn, 1);

        // Looks up the type 10 resource at path with access 2; the cast assumes that type 10
        // resources are DefinitionSets. A set of any subtype other than -129 is reported as
        // NotFound, so this method edits only that subtype.
        final DefinitionSet defSet = (DefinitionSet)ResourceApi.getResource(repoConn, path, (short)10, 2, true);
        if(defSet.getSubType() != -129)
            throw new ApiException("NotFound", 9901502, new Object[] {path});
        // The lock check runs after the subtype check, so a wrong-subtype set is reported as
        // NotFound even when it is locked.
        ResourceApi.checkMayUpdateIfLocked(repoConn, defSet, path);
        // A null annotation keeps the stored one, but the schema text is written unconditionally.
        if(annotation != null) {
            defSet.setAnnotation(annotation);
        }
        defSet.setText(schema);

        // The new schema becomes the only source, named after the set's own path; whatever sources
        // an earlier update stored are replaced rather than merged.
        DefinitionSetSource defSetSource = ImportUtils.makeRootDefinitionSetSource(schema, defSet.getPath().toString());
        defSet.setDefinitionSetSources(Arrays.asList(new DefinitionSetSource[] {defSetSource}));
        defSet.setExternalUrl(uri);
        // The external URL and schema location are written even when null.
        defSet.setSchemaLocation(schemaLocation);
        // Must run after setDefinitionSetSources, because populateDefinitions reads the sources
        // back from defSet. On a parse failure it records impact level 2 and returns without
        // touching the child definitions.
        populateDefinitions(defSet);
        // Attributes are merged last, after the definitions are rebuilt.
        if(attrList != null) {
            ResourceCoder.mergeAttributes(defSet, attrList);
        }
        return defSet;
    }

    /**
     * Update the SCDL definition set.
     */
    public static DefinitionSet updateScdlDefinitionSet(final TransactionContext tcontext, final Path path,
        final String annotation, final String schemaLocation, final String uri, final String schema,
        final String namespace, final AttributeList attrList) {
        // Same flow as the -129 updater, but it accepts only subtype -128.
        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update definition set
        azm.verifyEffectiveRight(repoConn, 1);

        final DefinitionSet defSet = (DefinitionSet)ResourceApi.getResource(repoConn, path, (short)10, 2, true);
        if(defSet.getSubType() != -128)
            throw new ApiException("NotFound", 9901501, new Object[] {path});
        ResourceApi.checkMayUpdateIfLocked(repoConn, defSet, path);
        if(annotation != null) {
            defSet.setAnnotation(annotation);
        }
        defSet.setText(schema);

        // Unlike the other set updaters, this builds the source directly from schema and uri
        // instead of through ImportUtils. It does not rebuild definitions, so the existing child
        // definitions stay as they are.
        DefinitionSetSource defSetSource = new DefinitionSetSource(schema, uri);
        defSet.setDefinitionSetSources(Arrays.asList(new DefinitionSetSource[] {defSetSource}));
        defSet.setExternalUrl(uri);
        defSet.setSchemaLocation(schemaLocation);

        // Attributes are merged even though no definitions were refreshed.
        if(attrList != null) {
            ResourceCoder.mergeAttributes(defSet, attrList);
        }
        return defSet;
    }

    /**
     * Update a WSDL definition set.
     */
    public static DefinitionSet updateWsdlDefinitionSet(TransactionContext tcontext, Path path, String annotation,
        String schema, AttributeList attrList, List<CaDefinition> definitions) {
        // Unlike the other set updaters, this one writes no external URL or schema location, and
        // it takes an explicit definition list.
        ServerApi.verifySession(tcontext);
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update definition set
        azm.verifyEffectiveRight(repoConn, 1);

        // Only subtype -124 is accepted; other subtypes are reported as NotFound with message
        // 9901499.
        DefinitionSet defSet = (DefinitionSet)ResourceApi.getResource(repoConn, path, (short)10, 2, true);
        if(defSet.getSubType() != -124)
            throw new ApiException("NotFound", 9901499, new Object[] {path});
        ResourceApi.checkMayUpdateIfLocked(repoConn, defSet, path);

        if(annotation != null) {
            defSet.setAnnotation(annotation);
        }
        // The schema text and its single root source are replaced before the definitions are
        // rebuilt, so populateDefinitions below parses the new text.
        defSet.setText(schema);

        DefinitionSetSource defSetSource = ImportUtils.makeRootDefinitionSetSource(schema, defSet.getPath().toString());
        defSet.setDefinitionSetSources(Arrays.asList(new DefinitionSetSource[] {defSetSource}));

        // definitions must not be null, since its size is read. A non-empty list is trusted as
        // given: each entry becomes a new definition, existing children are not deleted, and the
        // schema is not parsed.
        if(definitions.size() > 0) {
            for(CaDefinition caDef : definitions) {
                DataType dataType = ResourceCoder.convertCaDataType(caDef.getDataType());
                // The definition name is the data type's XML qualified name converted to SQL form
                // by SqlXmlUtil. The subtype comes from the client's type string through
                // ConvertApi.
                Definition def = defSet.createDefinition(SqlXmlUtil.xmlNameToSqlName(dataType.getQualifiedNameString()),
                    ConvertApi.convertSubtypeStringToMetadataSubtype(caDef.getType().getXmlString()));
                def.setDataType(dataType);
            }
        } else {
            // With an empty list, the definitions are derived from the schema just stored.
            populateDefinitions(defSet);
        }

        return defSet;
    }

    /**
     * Populate the definitions of a definition set from the element and type declarations of its parsed schema.
     */
    private static void populateDefinitions(DefinitionSet defSet) {
        // Rebuilds a set's child definitions from its parsed sources. Each non-built-in element
        // declaration and type definition is matched to an existing definition or created, and
        // children the schema no longer declares are deleted. Existing ids survive a re-parse of
        // the same schema.
        XSModel model = null;
        // Children are read before any definition is created. After both loops, every entry whose
        // id is not in visited is deleted.
        List existing = defSet.getChildren();
        // Ids of the definitions found or created in this pass.
        Set<Integer> visited = new HashSet<Integer>();

        try {
            // Parses all of the set's sources into one schema model. Any exception, whether from
            // reading or from building the schema, marks the set with impact level 2 and the
            // exception text, and leaves its children unchanged.
            WSDLModel<XSModel> wsdlModel = WSDLModelReader.read(defSet.getDefinitionSetSources(), XSModel.class);
            model = wsdlModel.getSchema();
        } catch(Exception e) {
            defSet.setImpactLevel(2);
            defSet.setImpactMessage(e.toString());
            return;
        }

        // element declarations
        XSNamedMap elementMap = model.getComponents((short)2);
        // Items in a built-in namespace are skipped, so they never become definitions.
        for(int i = 0; i < elementMap.getLength(); i++) {
            XSObject element = elementMap.item(i);
            if(SchemaResolver.isBuiltInNamespace(element.getNamespace()))
                continue;

            // The definition key is the QName string, "{namespace}local"; for example namespace
            // urn:a and name Order give "{urn:a}Order". An empty namespace gives just the local
            // name.
            QName elementName = new QName(element.getNamespace(), element.getName());
            // A matching subtype -3908 definition is reused, and only a missing one is created, so
            // its id is kept across updates.
            Definition elementDef = defSet.getDefinition(elementName.toString(), (short)-3908);
            if(elementDef == null) {
                elementDef = defSet.createDefinition(elementName.toString(), (short)-3908);
            }
            visited.add(elementDef.getId());
        }

        // type definitions
        XSNamedMap typeMap = model.getComponents((short)3);
        // Type definitions use the same lookup-or-create with subtype -3907. An element and a type
        // that share a QName therefore stay as two separate definitions.
        for(int i = 0; i < typeMap.getLength(); i++) {
            XSObject type = typeMap.item(i);
            if(SchemaResolver.isBuiltInNamespace(type.getNamespace()))
                continue;
            QName typeName = new QName(type.getNamespace(), type.getName());
            Definition typeDef = defSet.getDefinition(typeName.toString(), (short)-3907);
            if(typeDef == null) {
                typeDef = defSet.createDefinition(typeName.toString(), (short)-3907);
            }
            visited.add(typeDef.getId());
        }

        // Removes definitions the new schema no longer declares. Example: a set holding
        // {urn:a}Order and {urn:a}Item, updated with a schema that declares only Order, leaves
        // Item's id out of visited, so Item is deleted.
        for(Iterator iter = existing.iterator(); iter.hasNext();) {
            Metadata def = (Metadata)iter.next();
            if(!visited.contains(new Integer(def.getId()))) {
                def.delete();
            }
        }
    }

    /**
     * @param path
     * @param annotation
     * @param schema
     * @param attrList
     * @return DefinitionSet
     */
    public static DefinitionSet updateDefinitionSet(TransactionContext tcontext, Path path, String annotation,
        String schemaLocation, String uri, String schema, String namespace, AttributeList attrList) {
        // Routes a generic definition-set update to the updater for the set's stored subtype.
        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update definition set
        azm.verifyEffectiveRight(repoConn, 1);

        // The set is fetched here only to read its subtype. Each branch calls a public updater
        // that verifies the session, checks the right and fetches the set again.
        final DefinitionSet defSet = (DefinitionSet)ResourceApi.getResource(repoConn, path, (short)10, 2, true);
        switch(defSet.getSubType()) {
            case -129:
                return updateAbstractWsdlDefinitionSet(tcontext, path, annotation, schemaLocation, uri, schema,
                    namespace, attrList);
            case -128:
                return updateScdlDefinitionSet(tcontext, path, annotation, schemaLocation, uri, schema, namespace,
                    attrList);
            case -123:
                return updateXsdDefinitionSet(tcontext, path, annotation, schemaLocation, uri, schema, namespace,
                    attrList);
            // Subtypes other than -129, -128 and -123 are rejected as NotFound with 9901054; -124
            // and -122 sets have their own updaters.
            default:
                throw new ApiException("NotFound", 9901054, new Object[] {path});
        }
    }

    /**
     * Update an XSD definition set.
     */
    public static DefinitionSet updateXsdDefinitionSet(TransactionContext tcontext, Path path, String annotation,
        String schemaLocation, String uri, String schema, String namespace, AttributeList attrList) {
        // Replaces the schema of an XSD-style set and rebuilds its definitions through
        // XsdTypeConverter rather than the WSDL model reader.
        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update definition set
        azm.verifyEffectiveRight(repoConn, 1);

        final DefinitionSet defSet = (DefinitionSet)ResourceApi.getResource(repoConn, path, (short)10, 2, true);
        // Accepts subtypes -128 and -129 as well as -123, so this can be called directly for those
        // sets too.
        if(defSet.getSubType() != -123
            && defSet.getSubType() != -128
            && defSet.getSubType() != -129)
            throw new ApiException("NotFound", 9901054, new Object[] {path});
        ResourceApi.checkMayUpdateIfLocked(repoConn, defSet, path);
        if(annotation != null) {
            defSet.setAnnotation(annotation);
        }
        // The text and source are replaced before loading. A failed load therefore still leaves
        // the new text on the set.
        defSet.setText(schema);

        DefinitionSetSource defSetSource = ImportUtils.makeRootDefinitionSetSource(schema, defSet.getPath().toString());
        defSet.setDefinitionSetSources(Arrays.asList(new DefinitionSetSource[] {defSetSource}));
        defSet.setExternalUrl(uri);
        defSet.setSchemaLocation(schemaLocation);

        // Children are read before the loops; ids not reached by either loop are deleted at the
        // end.
        List existing = defSet.getChildren();
        Collection<Integer> visited = new HashSet<Integer>();
        List types = null;
        List elements = null;
        try {
            // The schema is loaded from its UTF-8 bytes, with uri passed alongside and
            // schemaLocation set on the loader. Named types and elements are then converted to
            // DataTypes. A null schema fails in getBytes and lands in the catch below.
            XsdTypeConverter schemaLoader = new XsdTypeConverter();
            schemaLoader.setSchemaLocation(schemaLocation);
            schemaLoader.loadSchema(uri, new InputSource(new ByteArrayInputStream(schema.getBytes("utf-8"))),
                new XmlEntityResolver());
            types = schemaLoader.convertTypes();
            elements = schemaLoader.convertElements();
        } catch(Exception e) {
            // On any failure the set keeps its new text and source but gets impact level 2 with
            // the exception text. Attributes are still merged, and existing definitions are left
            // untouched.
            defSet.setImpactLevel(2);
            defSet.setImpactMessage(e.toString());
            if(attrList != null) {
                ResourceCoder.mergeAttributes(defSet, attrList);
            }
            return defSet;
        }

        // Each converted type is matched by qualified name with subtype -3907 or created. Its data
        // type is then replaced, so an existing definition keeps its id while its type is
        // refreshed.
        for(Iterator iter = types.iterator(); iter.hasNext();) {
            DataType type = (DataType)iter.next();
            Definition def = defSet.getDefinition(type.getQualifiedNameString(), (short)-3907);
            if(def == null) {
                def = defSet.createDefinition(type.getQualifiedNameString(), (short)-3907);
            }
            def.setDataType(type);
            visited.add(new Integer(def.getId()));
        }

        // Elements take the same path with subtype -3908.
        for(Iterator iter = elements.iterator(); iter.hasNext();) {
            DataType type = (DataType)iter.next();
            Definition def = defSet.getDefinition(type.getQualifiedNameString(), (short)-3908);
            if(def == null) {
                def = defSet.createDefinition(type.getQualifiedNameString(), (short)-3908);
            }
            def.setDataType(type);
            visited.add(new Integer(def.getId()));
        }

        // Deletes every prior child that neither loop matched.
        for(Iterator iter = existing.iterator(); iter.hasNext();) {
            Metadata def = (Metadata)iter.next();
            if(!visited.contains(new Integer(def.getId()))) {
                def.delete();
            }
        }

        if(attrList != null) {
            ResourceCoder.mergeAttributes(defSet, attrList);
        }
        return defSet;
    }

    /**
     * @param tcontext
     * @param path
     * @param encodedTransformModel
     * @param annotation
     * @param attrList
     * @return TransformProcedure
     */
    public static Resource updateTransform(TransactionContext tcontext, Path path, String encodedTransformModel,
        String annotation, AttributeList attrList) {
        // Updates a subtype -126 transform from an encoded transform model. It rewrites the
        // procedure's parameters from the model signature, then tests impact.
        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update transform
        azm.verifyEffectiveRight(repoConn, 1);

        // The resource at path must be type 3 and subtype -126. The NotFound message names the
        // expected subtype string and the path.
        final Metadata meta = ResourceApi.getResource(repoConn, path, (short)3, 2, true);
        if(meta.getSubType() != -126)
            throw new ApiException("NotFound", 9901038,
                new Object[] {ConvertApi.convertMetadataSubtypeToSubtypeString((short)-126), path});
        ResourceApi.checkMayUpdateIfLocked(tcontext.getRepositoryConnection(), (Resource)meta, path);
        final TransformProcedure tp = (TransformProcedure)meta;

        TransformModel model = null;
        // The model is decoded before anything changes. Malformed input, meaning any Throwable
        // from the coder, fails with IllegalArgument 9901557 and leaves the procedure untouched. A
        // null encoded model skips both decoding and the signature rewrite.
        if(encodedTransformModel != null) {
            try {
                model = TransformModelCoder.unmarshall(encodedTransformModel);
            } catch(Throwable e) {
                throw new ApiException(e, "IllegalArgument", 9901557, new Object[] {path});
            }
        }

        if(annotation != null) {
            tp.setAnnotation(annotation);
        }

        if(model != null) {
            try {
                // The repository connection is published through
                // ServerDefinitionSetProviderRepoConn's thread-local only while the model and
                // parameters are written. The finally block resets it to null even if a step
                // throws.
                ServerDefinitionSetProviderRepoConn.setThreadLocal(repoConn);
                tp.setEncodedTransformModel(encodedTransformModel);
                final List<TmParameter> signature = model.getSignature();
                final int numParameters = signature.size();
                // The parameter count is set to the signature size, and then parameter i is
                // overwritten from signature entry i, so the order matches the model.
                tp.setNumParameters(numParameters);
                for(int i = 0; i < numParameters; i++) {
                    final Parameter param = tp.getParameter(i);
                    final TmParameter tParam = signature.get(i);
                    param.setName(tParam.getId().getName());
                    // TmParameter is passed as an ElementWrapper, and the stored type reflects
                    // repetition as decided by getCardinalityAdjustedDataType.
                    param.setDataType(getCardinalityAdjustedDataType(tParam));
                    param.setNullable(tParam.getNullableAsByte());
                    // The model's direction is converted with getCisDirection before it is stored.
                    param.setDirection(tParam.getDirection().getCisDirection());
                }
            } finally {
                ServerDefinitionSetProviderRepoConn.setThreadLocal(null);
            }
        }

        boolean impactChanged = false;
        // Impact is tested after the parameters are written, so it sees the new signature. Its
        // exceptions surface as ServerError 9901201 carrying the exception text.
        try {
            impactChanged = ImpactApi.testTransformImpact(repoConn, tp);
        } catch(Exception e) {
            throw new ApiException(e, "ServerError", 9901201, new Object[] {e.toString()});
        }

        // Dependents are rechecked only when the impact test reports a change.
        if(impactChanged)
            ImpactApi.checkDependents(repoConn, tp);
        if(attrList != null) {
            ResourceCoder.mergeAttributes(tp, attrList);
        }
        return tp;
    }

    /**
     * Chooses the stored data type for one transform signature element. A native projection
     * qualification wins outright, and the projected type is mapped directly. Otherwise the item
     * type is mapped: singletons keep it, base type 4097 is renamed after the element, and
     * anything else is wrapped in an array named after the element, with min and max lengths taken
     * from minOccurs and maxOccurs. Example: a repeated element items with minOccurs 0 and
     * maxOccurs 5 becomes an array items of length 0 to 5.
     */
    private static DataType getCardinalityAdjustedDataType(ElementWrapper elementWrapper) {
        final ProjectedValueType pvt = elementWrapper.getAsProjectedValueType();
        final NativeProjection nativeProjection = (NativeProjection)pvt.getQualification(NativeProjection.class);
        DataType dataType = null;
        // A null result means the element carries no NativeProjection qualification.
        if(nativeProjection != null) {
            dataType = CanonicalDefinitionSet.getBestCisType(pvt);
            return dataType;
        }
        final ValueType itemType = elementWrapper.getDataType();
        dataType = CanonicalDefinitionSet.getBestCisType(itemType);
        // A singleton element needs no wrapping.
        if(elementWrapper.isSingleton())
            return dataType;

        Name elementName = elementWrapper.getName();
        if(dataType.getBaseType() == 4097) {
            // a repeated tree keeps its own type and just takes the element's name
            dataType.setName(elementName.getName());
            dataType.setNamespace(elementName.getNamespace());
            return dataType;
        }
        // createArrayType takes only the local name, so the namespace is set separately on the
        // array.
        final ArrayDataType adt = DataTypeFactory.createArrayType(elementName.getName(), dataType);
        adt.setNamespace(elementName.getNamespace());
        adt.setMinLength(elementWrapper.getMinOccurs());
        adt.setMaxLength(elementWrapper.getMaxOccurs());
        return adt;
    }

    /**
     * Replaces the definitions of a subtype -122 set with the client list. Each entry is matched
     * by name and type or created, then given its data type and annotation, and every definition
     * missing from the list is deleted afterwards. The list's elements must be ApiSqlDefinition
     * objects, since each one is cast.
     */
    public static DefinitionSet updateSqlDefinitionSet(TransactionContext tcontext, Path path, String annotation,
        List definitions, AttributeList attrList) {
        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update definition set
        azm.verifyEffectiveRight(repoConn, 1);

        final DefinitionSet defSet = (DefinitionSet)ResourceApi.getResource(repoConn, path, (short)10, 2, true);
        if(defSet.getSubType() != -122)
            throw new ApiException("NotFound", 9901053, new Object[] {path});
        ResourceApi.checkMayUpdateIfLocked(repoConn, defSet, path);

        if(annotation != null) {
            defSet.setAnnotation(annotation);
        }

        // Children are read before the loop, and ids not visited in it are deleted afterwards.
        List existing = defSet.getChildren();
        Collection<Integer> visited = new HashSet<Integer>();

        for(Iterator iter = definitions.iterator(); iter.hasNext();) {
            ApiSqlDefinition api = (ApiSqlDefinition)iter.next();
            // The lookup key is the pair of name and type, so the same name under two types gives
            // two definitions.
            Definition def = defSet.getDefinition(api.getName(), api.getType());
            if(def == null) {
                def = defSet.createDefinition(api.getName(), api.getType());
            }
            def.setDataType(api.getDatatype());
            // check if we have a reference definition set...
            if(api.getDatatype() != null && api.getDatatype().getReferenceDefinitionSet() != null
                && api.getDatatype().getReferenceDefinitionSet().trim().length() != 0) {
                // A data type that names a non-blank reference definition set makes the whole set
                // depend on that path as a type 10 resource.
                Path p = new Path(api.getDatatype().getReferenceDefinitionSet());
                defSet.addDependency(new Dependency((short)10, p));
            }
            // A null annotation keeps the definition's existing one.
            if(api.getAnnotation() != null) {
                def.setAnnotation(api.getAnnotation());
            }
            visited.add(new Integer(def.getId()));
        }

        // An empty client list deletes every existing definition.
        for(Iterator iter = existing.iterator(); iter.hasNext();) {
            Metadata def = (Metadata)iter.next();
            if(!visited.contains(new Integer(def.getId()))) {
                def.delete();
            }
        }

        if(attrList != null) {
            ResourceCoder.mergeAttributes(defSet, attrList);
        }
        return defSet;
    }

    /*
     * The following are old style transforms implemented using the Transform API.
     */

    public static Resource updateBasicTransform(TransactionContext tcontext, Path path, Path sourcePath,
        short sourceType, String annotation, AttributeList attrList) {
        // Repoints a subtype -116 basic transform at a source resource. It replaces the dependency
        // and rebuilds the parameters as one output plus the source's inputs.
        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update transform
        azm.verifyEffectiveRight(repoConn, 1);

        final Metadata meta = ResourceApi
            .getResource(repoConn, path, (short)3, 2, true);
        // Only subtype -116 is accepted. The NotFound message is built from sourceType and
        // sourcePath.
        if(meta.getSubType() != -116)
            throw new ApiException("NotFound", 9901038,
                new Object[] {ConvertApi.convertMetadataTypeToTypeString(sourceType), sourcePath});
        ResourceApi.checkMayUpdateIfLocked(tcontext.getRepositoryConnection(), (Resource)meta, path);
        final TransformProcedure tp = (TransformProcedure)meta;

        if(annotation != null) {
            tp.setAnnotation(annotation);
        }

        // The source is fetched with access 1 and false and may be null. A missing source is
        // allowed and is recorded only as a dependency by path.
        final Resource source = (Resource)ResourceApi
            .getResource(repoConn, sourcePath, sourceType, 1, false);
        // A source that exists must pass isTransformable, or the update fails with NotAllowed
        // 9901039.
        if(source != null) {
            if(!isTransformable(source)) {
                throw new ApiException("NotAllowed", 9901039,
                    new Object[] {ConvertApi.convertMetadataTypeToTypeString(sourceType), sourcePath});
            }
        }
        // All prior dependencies are removed so the transform depends only on the current source.
        tp.removeDependencies();
        if(source != null) {
            tp.addDependency(Dependency.create(source));
        } else {
            tp.addDependency(new Dependency(sourceType, sourcePath));
        }
        // The source path and type are stored even when the source is missing.
        tp.setSourcePath(sourcePath);
        tp.setSourceType(sourceType);
        // Marks the parameter list as derived from the source rather than designed by a user.
        tp.setAttribute("explicitly.designed", Boolean.FALSE);

        if(source != null) {
            // Set the parameter list to empty then add the tree parameter
            final Resource sourceResource = source;
            // The output parameter "outputs" is always slot 0, with the basic-transform output
            // type, nullable value 2 and direction 4, ahead of any copied inputs.
            tp.setNumParameters(0);
            tp.setNumParameters(1);
            final Parameter p = tp.getParameter(tp.getNumParameters() - 1);
            p.setName("outputs");
            p.setDataType(TransformManager.createBasicTransformOutputType());
            p.setNullable((byte)2);
            p.setDirection((byte)4);

            // For a procedure source (type 3), every parameter with direction 1 or 2 is appended
            // after the output, keeping its name, direction, type and nullability. Example: source
            // parameters (a dir 1, b dir 4, c dir 2) give outputs, a, c.
            if(sourceType == 3) {
                final Procedure proc = (Procedure)sourceResource;
                for(int i = 0; i < proc.getNumParameters(); i++) {
                    final Parameter pp = proc.getParameter(i);
                    if(pp.getDirection() == 1 || pp.getDirection() == 2) {
                        tp.setNumParameters(tp.getNumParameters() + 1);
                        final Parameter tpp = tp.getParameter(tp.getNumParameters() - 1);
                        tpp.setName(pp.getName());
                        tpp.setDirection(pp.getDirection());
                        tpp.setDataType(pp.getDataType());
                        tpp.setNullable(pp.getNullable());
                    }
                }
            }
        }

        boolean impactChanged = false;
        try {
            // Old-style transforms use testOldTransformImpact; its exceptions become ServerError
            // 9901201.
            impactChanged = ImpactApi.testOldTransformImpact(repoConn, tp);
        } catch(Exception e) {
            throw new ApiException(e, "ServerError", 9901201, new Object[] {e.toString()});
        }

        if(impactChanged)
            ImpactApi.checkDependents(repoConn, tp);
        if(attrList != null) {
            ResourceCoder.mergeAttributes(tp, attrList);
        }
        return tp;
    }

    /**
     * Thin wrapper: it delegates to updateXsltTransform with no XSLT text and procedure type -118,
     * so the subtype check there requires -118.
     */
    public static TransformProcedure updateStreamTransform(TransactionContext tcontext, Path path, Path sourcePath,
        short sourceType, String transformModel, List<ApiParameter> clientParameters, Boolean explicitDesignBool,
        String annotation, AttributeList attrList) {
        return updateXsltTransform(tcontext, path, sourcePath, sourceType, transformModel, clientParameters,
            explicitDesignBool, annotation, attrList, null, (short)-118);
    }

    /**
     * Update an xquery transform.
     * 
     * @param tcontext the transaction context
     * @param path path of the xquery transform
     * @param xqueryModel the xquery model
     * @param clientParameters new transform parameters
     * @param explicitDesignBool explicit design flag (null means use existing flag)
     * @param annotation new annotation (null means use existing)
     * @param attrList
     * @param xqueryText the xquery text (used only if model is null)
     * @return the updated transform.
     */
    public static Resource updateXQueryTransform(final TransactionContext tcontext, final Path path,
        String xqueryModel, List<ApiParameter> clientParameters, final Boolean explicitDesignBool,
        final String annotation, AttributeList attrList, String xqueryText, final short procedureType) {

        // With impact analysis disabled, the whole update goes to updateXQueryTransform_NEW. That
        // variant skips the input validation and impact testing done below.
        if(ImpactApi.IS_DISABLE) {
            return UpdateResourceApi.updateXQueryTransform_NEW(tcontext, path, xqueryModel, clientParameters,
                explicitDesignBool, annotation, attrList, xqueryText, procedureType);
        }

        ServerApi.verifySession(tcontext);

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update transform
        azm.verifyEffectiveRight(repoConn, 1);

        // The subtype is checked only when procedureType is -127. For any other value, every type
        // 3 resource at path is accepted and then cast to TransformProcedure.
        final Metadata meta = ResourceApi.getResource(repoConn, path, (short)3, 2, true);
        if(procedureType == -127
            && meta.getSubType() != -127)
            throw new ApiException("NotFound", 9901038,
                new Object[] {ConvertApi.convertMetadataTypeToTypeString(procedureType), path});

        ResourceApi.checkMayUpdateIfLocked(tcontext.getRepositoryConnection(), (Resource)meta, path);
        final TransformProcedure tp = (TransformProcedure)meta;

        boolean explicitDesign;
        // With no flag, the stored attribute decides, and a missing attribute counts as false. A
        // supplied flag is also written back to the resource.
        if(explicitDesignBool == null) {
            final Boolean b = (Boolean)tp.getAttribute("explicitly.designed");
            explicitDesign = (b == null ? false : b.booleanValue());
        } else {
            explicitDesign = explicitDesignBool.booleanValue();
            // This is an insert from the API, so we are explicitly expressing a preference.
            tp.setAttribute("explicitly.designed", explicitDesignBool);
        }

        if(annotation != null) {
            tp.setAnnotation(annotation);
        }

        if(clientParameters != null && !clientParameters.isEmpty()) {
            // client parameters imply an explicit design
            explicitDesign = true;
        }
        String impactMessage = null;

        // Inputs from the client that are validated vs the XQuery model.
        final List<ApiParameter> clientInputParameters = new ArrayList<ApiParameter>();

        // Filter out the client parameters to drop the outputs
        // and thereby leave us with only the (validated) inputs to the procedure.
        if(!explicitDesign) {
            if(clientParameters != null && !clientParameters.isEmpty()) {
                throw new IllegalArgumentException();
            }
        } else {
            // Without client parameters, the stored design is checked and kept as the design.
            if(clientParameters == null) {
                clientParameters = lookupParameters(tp);
            }
            if(clientParameters != null) {
                // Runs over either the caller's list or the looked-up list. Outputs (direction 4)
                // are removed in place, so a caller's list loses its outputs. Any other direction
                // than 1 fails with 9901134, and a non-simple input type fails with 9901133.
                for(Iterator it = clientParameters.iterator(); it.hasNext();) {
                    final ApiParameter api = (ApiParameter)it.next();
                    if(api.getDirection() == 4) {
                        // Outputs from the client are ignored.
                        it.remove();
                        continue;
                    }
                    if(api.getDirection() != 1)
                        throw new ApiException("NotAllowed", 9901134);
                    if(! api.getDatatype().isSimple())
                        throw new ApiException("NotAllowed", 9901133);
                    // Validated inputs keep their client order, which the positional checks below
                    // rely on.
                    clientInputParameters.add(api);
                }
            }
        }

        final List<ApiParameter> actualInputParameters = new ArrayList<ApiParameter>();

        // Get the actual validated input parameters
        INPUT_CHECK: if(xqueryModel != null)
        {
            // Decoding errors become ServerError 9901211. With a null model this whole block is
            // skipped and actualInputParameters stays empty.
            XQueryModel model = null;
            try {
                model = XQueryModelCoder.decode(xqueryModel);
            } catch(Exception e) {
                throw new ApiException(e, "ServerError", 9901211);
            }

            // Parse inputs (if any) from the XQueryModel
            final RecordDataType rdt = model.getInputSignature();

            // Each element of the model's input record becomes a direction 1 parameter, in element
            // order, with the element's name, type and nullability.
            if(rdt != null) {
                for(int j = 0; j < rdt.getNumElements(); j++) {
                    final RecordElement element = rdt.getElement(j);

                    // put the parameter in the procedure signature
                    final ApiParameter inputApi = new ApiParameter();
                    inputApi.setName(element.getName());
                    inputApi.setDirection((byte)1);
                    inputApi.setDatatype(element.getDataType());
                    inputApi.setNullable(element.isNullable());
                    actualInputParameters.add(inputApi);
                }
            }

            // Client inputs are compared with the actual inputs by position and type only; names
            // are not compared. A count mismatch, or the first type mismatch, sets impactMessage
            // and leaves the labeled block. Example: client (x:int, y:string) against model
            // (x:int, y:int) stops at y.
            if(!clientInputParameters.isEmpty()) {
                if(clientInputParameters.size() == actualInputParameters.size()) {
                    // Only cIter is tested, which is enough because the sizes were just found
                    // equal.
                    for(Iterator cIter = clientInputParameters.iterator(), aIter = actualInputParameters.iterator(); cIter
                        .hasNext();) {
                        final ApiParameter cParam = (ApiParameter)cIter.next();
                        final ApiParameter aParam = (ApiParameter)aIter.next();
                        final DataType cType = cParam.getDatatype();
                        final DataType aType = aParam.getDatatype();

                        if(!DataTypeComparator.equals(aType, cType)) {
                            impactMessage = "Data type for input '" + cParam.getName()
                                + "' does not match the actual input.";
                            break INPUT_CHECK;
                        }
                    }
                } else {
                    impactMessage = "Transformation expected " + actualInputParameters.size()
                        + " input parameter(s), but the user designed " + clientInputParameters.size()
                        + " input parameter(s).";
                    break INPUT_CHECK;
                }
            }
        }

        // Parse actual output from the server...
        ApiParameter actualOutputParameter = null;
        // The first direction 4 parameter on the procedure is copied as the output. This reads the
        // parameters stored before this call, since saveParameters runs later. With no such
        // parameter, actualOutputParameter stays null.
        for(int i = 0; i < tp.getNumParameters(); i++) {
            final Parameter param = tp.getParameter(i);
            if(param.getDirection() != 4) {
                continue;
            }
            actualOutputParameter = new ApiParameter();
            actualOutputParameter.setName(param.getName());
            actualOutputParameter.setDatatype(param.getDataType());
            actualOutputParameter.setDirection((byte)4);
            actualOutputParameter.setNullable(param.getNullable());
            break;
        }

        // With an explicit design, verify the client inputs against the actual inputs.
        // Otherwise the actual inputs replace the client parameters.
        CLIENT_CHECK: if(explicitDesign) {
            if(impactMessage != null) {

            } else {
                // Repeats the positional type check while both lists have entries, and only when
                // no earlier message was set.
                for(Iterator actualIt = actualInputParameters.iterator(), clientIt = clientInputParameters.iterator(); clientIt
                    .hasNext() && actualIt.hasNext();) {
                    final ApiParameter actual = (ApiParameter)actualIt.next();
                    final ApiParameter client = (ApiParameter)clientIt.next();

                    if(!DataTypeComparator.equals(actual.getDatatype(), client.getDatatype())) {
                        impactMessage = "Datatype for input " + client.getName()
                            + " does not match the actual input datatype.";
                        break CLIENT_CHECK;
                    }
                }
            }
        } else {
            // A copy of the actual inputs replaces clientParameters, so the caller's list is not
            // touched in this branch.
            final List<ApiParameter> actualParameters = new ArrayList<ApiParameter>();
            actualParameters.addAll(actualInputParameters);
            clientParameters = actualParameters;
        }

        // The output is always taken from the server.
        if(actualOutputParameter != null) {
            // clientParameters is never null here: the explicit branch filled a null list through
            // lookupParameters, and the other branch replaced it. The output is appended last, so
            // the saved signature ends with it.
            clientParameters.add(actualOutputParameter);
        }

        // An explicit model wins. Otherwise new xqueryText is wrapped into a fresh XQueryModel and
        // encoded, and with neither supplied the stored encoded model is kept.
        if(xqueryModel == null) {
            if(xqueryText == null) { // keep the existing model
                xqueryModel = tp.getEncodedXQueryModel();
            } else { // Replace the text in the transform procedure
                final XQueryModel model = new XQueryModel();
                model.setXQuery(xqueryText);
                try {
                    xqueryModel = XQueryModelCoder.encode(model);
                } catch(Exception e) {
                    throw new ApiException(e, "ServerError", 9901211);
                }
            }
        }
        tp.setEncodedXQueryModel(xqueryModel);

        // Parameters are saved before the impact test so the test sees them. The returned flag
        // reports a count, name, type or direction change.
        final boolean paramsChanged = saveParameters(tp, clientParameters);

        boolean impactChanged = false;
        try {
            impactChanged = ImpactApi.testImpact(repoConn, tp);
        } catch(Exception e) {
            throw new ApiException(e, "ServerError", 9901201, new Object[] {e.toString()});
        }

        // Dependents are rechecked if either the impact test or the parameter comparison reports a
        // change.
        if(impactChanged || paramsChanged) {
            ImpactApi.checkDependents(repoConn, tp);
        }

        // The validation message is stored at impact level 64 only when the stored flag is TRUE. A
        // design made explicit only by client parameters, with no flag passed, leaves the
        // attribute as it was and gets no message.
        if(impactMessage != null && Boolean.TRUE.equals(tp.getAttribute("explicitly.designed"))) {
            tp.setImpactLevel(64);
            tp.setImpactMessage(impactMessage);
        }

        if(attrList != null) {
            ResourceCoder.mergeAttributes(tp, attrList);
        }

        return tp;
    }

    /**
     * Variant used when impact analysis is disabled. It resolves the design flag and always stores
     * it. It then builds the parameter list from the client list, the decoded model, or the stored
     * parameters, in that order of preference, and saves the model and parameters. No impact test
     * or dependent check runs, and client inputs are not compared with the model's inputs.
     */
    public static Resource updateXQueryTransform_NEW(final TransactionContext tcontext, final Path path,
        String xqueryModel, List<ApiParameter> clientParameters, final Boolean explicitDesignBool,
        final String annotation, AttributeList attrList, String xqueryText, final short procedureType) {

        ServerApi.verifySession(tcontext);

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update transform
        azm.verifyEffectiveRight(repoConn, 1);

        final Metadata meta = ResourceApi.getResource(repoConn, path, (short)3, 2, true);
        // Unlike the other path, a missing resource is reported explicitly with NotFound 9901034.
        if(meta == null) {
            throw new ApiException("NotFound", 9901034,
                new Object[] {ConvertApi.convertMetadataTypeToTypeString(procedureType), path});
        }

        if(procedureType == -127
            && meta.getSubType() != -127)
            throw new ApiException("NotFound", 9901038,
                new Object[] {ConvertApi.convertMetadataTypeToTypeString(procedureType), path});

        ResourceApi.checkMayUpdateIfLocked(tcontext.getRepositoryConnection(), (Resource)meta, path);
        final TransformProcedure tp = (TransformProcedure)meta;

        if(annotation != null) {
            tp.setAnnotation(annotation);
        }

        boolean explicitDesign;
        final Boolean b = (Boolean)tp.getAttribute("explicitly.designed");
        explicitDesign = (b == null ? false : b.booleanValue());

        // An explicitly provided flag wins; otherwise client parameters imply an explicit design.
        if(explicitDesignBool != null) {
            // An explicit false together with a non-empty client list is rejected as an illegal
            // combination.
            if(!explicitDesignBool.booleanValue()) {
                if(clientParameters != null && !clientParameters.isEmpty()) {
                    throw new IllegalArgumentException();
                }
            }

            explicitDesign = explicitDesignBool.booleanValue();
        } else if(clientParameters != null && !clientParameters.isEmpty()) {
            explicitDesign = true;
        }

        // The resolved flag is always written back, even when it was only inherited from the
        // stored attribute.
        tp.setAttribute("explicitly.designed", new Boolean(explicitDesign));

        // Parse actual output from the server...
        ApiParameter actualOutputParameter = null;
        // Takes the first direction 4 parameter stored on the procedure; it is appended after the
        // inputs in both of the first two branches below.
        for(int i = 0; i < tp.getNumParameters(); i++) {
            final Parameter param = tp.getParameter(i);
            if(param.getDirection() != 4) {
                continue;
            }
            actualOutputParameter = new ApiParameter();
            actualOutputParameter.setName(param.getName());
            actualOutputParameter.setDatatype(param.getDataType());
            actualOutputParameter.setDirection((byte)4);
            actualOutputParameter.setNullable(param.getNullable());
            break;
        }

        // Take the parameters that were passed in
        List<ApiParameter> parameters = new ArrayList<ApiParameter>();
        // Client entries pass the same checks as in the other path, and outputs are removed from
        // the caller's list in place.
        if(clientParameters != null) {
            for(Iterator it = clientParameters.iterator(); it.hasNext();) {
                final ApiParameter api = (ApiParameter)it.next();
                if(api.getDirection() == 4) {
                    // Outputs from the client are ignored.
                    it.remove();
                    continue;
                }
                if(api.getDirection() != 1)
                    throw new ApiException("NotAllowed", 9901134);
                if(! api.getDatatype().isSimple())
                    throw new ApiException("NotAllowed", 9901133);
                parameters.add(api);
            }
            if(actualOutputParameter != null) {
                parameters.add(actualOutputParameter);
            }
        } else if(xqueryModel != null) {
            // Without client parameters but with a model, the inputs come from the decoded model's
            // input signature in element order.
            XQueryModel model = null;
            try {
                model = XQueryModelCoder.decode(xqueryModel);
            } catch(Exception e) {
                throw new ApiException(e, "ServerError", 9901211);
            }

            // Parse inputs (if any) from the XQueryModel
            final RecordDataType rdt = model.getInputSignature();

            if(rdt != null) {
                for(int j = 0; j < rdt.getNumElements(); j++) {
                    final RecordElement element = rdt.getElement(j);

                    // put the parameter in the procedure signature
                    final ApiParameter inputApi = new ApiParameter();
                    inputApi.setName(element.getName());
                    inputApi.setDirection((byte)1);
                    inputApi.setDatatype(element.getDataType());
                    inputApi.setNullable(element.isNullable());
                    parameters.add(inputApi);
                }
            }
            if(actualOutputParameter != null) {
                parameters.add(actualOutputParameter);
            }
        } else {
            // With neither, the stored parameters are read back and saved again as they are.
            parameters = lookupParameters(tp);
        }

        if(xqueryModel == null) {
            if(xqueryText == null) { // keep the existing model
                xqueryModel = tp.getEncodedXQueryModel();
            } else { // Replace the text in the transform procedure
                final XQueryModel model = new XQueryModel();
                model.setXQuery(xqueryText);
                try {
                    xqueryModel = XQueryModelCoder.encode(model);
                } catch(Exception e) {
                    throw new ApiException(e, "ServerError", 9901211);
                }
            }
        }

        tp.setEncodedXQueryModel(xqueryModel);
        // The change flag is ignored because this path checks no dependents.
        saveParameters(tp, parameters);

        if(attrList != null) {
            ResourceCoder.mergeAttributes(tp, attrList);
        }

        return tp;
    }

    public static TransformProcedure updateXsltTransform(TransactionContext tcontext, Path path, Path sourcePath,
        short sourceType, String transformModel, List<ApiParameter> clientParameters, Boolean explicitDesignBool,
        String annotation, AttributeList attrList, String xsltText, short procedureType) {
        // With impact analysis disabled, the update goes to updateXsltTransform_NEW, which skips
        // the comparisons and impact testing below.
        if(ImpactApi.IS_DISABLE) {
            return updateXsltTransform_NEW(tcontext, path, sourcePath, sourceType, transformModel, clientParameters,
                explicitDesignBool, annotation, attrList, xsltText, procedureType);
        }

        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update transform
        azm.verifyEffectiveRight(repoConn, 1);

        final Metadata meta = ResourceApi.getResource(repoConn, path, (short)3, 2, true);
        // Subtype checks apply only for procedureType -117 or -118. The NotFound message is built
        // from sourceType and sourcePath.
        if(procedureType == -117
            && meta.getSubType() != -117)
            throw new ApiException("NotFound", 9901038,
                new Object[] {ConvertApi.convertMetadataTypeToTypeString(sourceType), sourcePath});
        if(procedureType == -118
            && meta.getSubType() != -118)
            throw new ApiException("NotFound", 9901038,
                new Object[] {ConvertApi.convertMetadataTypeToTypeString(sourceType), sourcePath});
        ResourceApi.checkMayUpdateIfLocked(tcontext.getRepositoryConnection(), (Resource)meta, path);
        final TransformProcedure tp = (TransformProcedure)meta;

        // get source. It is allowed to be null.
        final Resource source = (Resource)ResourceApi.getResource(repoConn, sourcePath, sourceType,
            1, false);

        // A missing source adds a dependency by path. A source that exists must pass
        // isTransformable or the update fails with 9901039.
        if(source == null) {
            tp.addDependency(new Dependency(sourceType, sourcePath));
        } else if(!isTransformable(source))
            throw new ApiException("NotAllowed", 9901039, new Object[] {sourcePath});
        tp.setSourcePath(sourcePath);
        tp.setSourceType(sourceType);

        boolean explicitDesign;
        // With no flag, the stored attribute decides, and a supplied flag is written back.
        if(explicitDesignBool == null) {
            final Boolean b = (Boolean)tp.getAttribute("explicitly.designed");
            explicitDesign = (b == null ? false : b.booleanValue());
        } else {
            explicitDesign = explicitDesignBool.booleanValue();
            // This is an insert from the API, so we are explicitly expressing a preference.
            tp.setAttribute("explicitly.designed", explicitDesignBool);
        }

        if(annotation != null) {
            tp.setAnnotation(annotation);
        }

        // Any non-empty client list forces an explicit design for this call.
        if(clientParameters != null && !clientParameters.isEmpty()) {
            // client parameters imply an explicit design
            explicitDesign = true;
        }

        // impactMessage collects the first validation problem; it is stored at impact level 64 at
        // the end.
        String impactMessage = null; // User message in the Xslt creator
        final List<ApiParameter> clientInputParameters = new ArrayList<ApiParameter>(); // Client inputs
        ApiParameter clientOutputParameter = null; // Client output

        // Validate the client parameters, separating the single output cursor from the inputs.
        if(explicitDesign) {
            boolean foundOutputCursor = false;
            // Without client parameters, the stored design is checked and kept as the design.
            if(clientParameters == null) {
                clientParameters = lookupParameters(tp);
            }
            if(clientParameters != null) {
                // The single output must have direction 4 and appear once (9901043). It must be a
                // table (9901044) named "outputs" (9901045), and every element must have a simple
                // type (9901049). Other entries need direction 1 (9901047) and a simple type
                // (9901046), and they become clientInputParameters in order.
                for(Iterator it = clientParameters.iterator(); it.hasNext();) {
                    final ApiParameter api = (ApiParameter)it.next();
                    if(api.getDirection() == 4) {
                        if(foundOutputCursor) {
                            throw new ApiException("NotAllowed", 9901043);
                        }
                        final DataType dt = api.getDatatype();
                        if(!dt.isTable()) {
                            throw new ApiException("NotAllowed", 9901044);
                        }
                        if(!"outputs".equals(dt.getName())) {
                            throw new ApiException("NotAllowed", 9901045);
                        }
                        final RecordDataType rdt = (RecordDataType)dt;
                        final RecordElement[] elements = rdt.getElements();
                        for(int j = 0; j < elements.length; j++) {
                            if(! elements[j].getDataType().isSimple())
                                throw new ApiException("NotAllowed", 9901049);
                        }
                        clientOutputParameter = api; // Keep track of the client output data type
                        foundOutputCursor = true;
                        continue; /* from for */
                    }
                    if(api.getDirection() != 1)
                        throw new ApiException("NotAllowed", 9901047);
                    if(! api.getDatatype().isSimple())
                        throw new ApiException("NotAllowed", 9901046);
                    clientInputParameters.add(api);
                }
            }
            // With no client output, a default empty "outputs" table is appended to
            // clientParameters and the required-cursor message is set. clientParameters is
            // non-null here, because a null list was replaced by lookupParameters.
            if(!foundOutputCursor) {
                // Create the output parameter, set the client parameter to it...
                final RecordDataType rdt = DataTypeFactory.createTableDataType("outputs");
                final ApiParameter api = new ApiParameter();
                api.setName("outputs");
                api.setDatatype(rdt);
                api.setDirection((byte)4);
                api.setNullable((byte)2);
                clientOutputParameter = api;
                clientParameters.add(api);
                impactMessage = "Transformations require one output cursor with one or more fields.";
            }
        }

        // Construct the server parameter list
        final List<ApiParameter> actualParameters = new ArrayList<ApiParameter>();
        // With a model, the server-side output is a single "outputs" table built from the model's
        // output signature. Each element keeps its name, type, nullability and direction.
        if(transformModel != null)
        {
            OldTransformModel model = null;
            try {
                // Decoding failures become ServerError 9901211 before anything is compared.
                model = OldTransformModelCoder.decode(transformModel);
            } catch(Exception e) {
                throw new ApiException(e, "ServerError", 9901211);
            }

            // Parse the output from the model...
            final RecordDataType rdt = model.getOutputSignature();
            final RecordElement[] array = rdt.getElements();

            // Build a single "outputs" cursor from the model's output elements.
            final RecordDataType outputsType = DataTypeFactory.createTableDataType("outputs");
            for(int j = 0; j < array.length; j++) {
                outputsType.addElement(array[j].getName(), array[j].getDataType(), array[j].isNullable())
                    .setDirection(array[j].getDirection());
            }

            final ApiParameter outputApi = new ApiParameter();
            outputApi.setName("outputs");
            outputApi.setDirection((byte)4);
            outputApi.setDatatype(outputsType);
            outputApi.setNullable((byte)2);
            actualParameters.add(outputApi);

            // Compares the client output's columns by position with the record type of the first
            // element of the output signature. The signature needs at least one element here,
            // since array[0] is read. This check overwrites any message set by the default-output
            // branch above.
            if(clientOutputParameter != null) {
                final RecordDataType clientRdt = (RecordDataType)clientOutputParameter.getDatatype();
                final RecordDataType actualRdt = (RecordDataType)array[0].getDataType(); // get Inner table
                // so we compare
                if(clientRdt.getNumElements() == actualRdt.getNumElements()) {
                    // The first incompatible column sets the message and ends the loop. Example:
                    // client (id:int, name:string) against actual (id:int, name:int) reports name.
                    for(int j = 0; j < clientRdt.getNumElements(); j++) {
                        final DataType actual = actualRdt.getElementType(j);
                        final DataType client = clientRdt.getElement(j).getDataType();
                        if(!DataTypeComparator.equals(actual, client)) {
                            impactMessage = "Output datatype for element " + client.getName()
                                + " is not compatible for actual datatype: " + actual.getName();
                            break;
                        }
                    }
                } else {
                    // A column count mismatch sets a message without comparing any types.
                    impactMessage = "The number of parameters in the design does not match the number of parameters defined in the transform model";
                }
            }
        } else {
            // Without a model, an explicit false flag yields a default empty "outputs" parameter
            // and the required-cursor message. A null flag with no explicit design adds no output
            // to the actual list.
            if(!explicitDesign && explicitDesignBool != null) {
                final RecordDataType rdt = DataTypeFactory.createTableDataType("outputs");
                final ApiParameter api = new ApiParameter();
                api.setName("outputs");
                api.setDatatype(rdt);
                api.setDirection((byte)4);
                api.setNullable((byte)2);
                actualParameters.add(api);
                impactMessage = "Transformations require one output cursor with one or more fields.";
            }
        }

        // Parse input from the server
        final List<ApiParameter> actualInputParameters = new ArrayList<ApiParameter>();
        // Inputs come only from a procedure source (type 3). Each parameter with direction 1 or 2
        // becomes a direction 1 input in both actualParameters and actualInputParameters.
        if(source != null && source.getType() == 3) {
            final Procedure proc = (Procedure)source;
            for(int i = 0; i < proc.getNumParameters(); i++) {
                final Parameter pp = proc.getParameter(i);
                if(pp.getDirection() != 1 && pp.getDirection() != 2) {
                    continue;
                }
                // A source parameter named "outputs" is rejected with 9901048, since that name is
                // used by the output cursor.
                if(pp.getName().equals("outputs")) {
                    throw new ApiException("NotAllowed", 9901048);
                }
                final ApiParameter api = new ApiParameter();
                api.setName(pp.getName());
                api.setDirection((byte)1);
                api.setDatatype(pp.getDataType());
                api.setNullable(pp.getNullable());
                actualParameters.add(api);
                actualInputParameters.add(api);
            }
        }

        // Verify client/server parameters.
        ACTUAL_CHECK: if(explicitDesign) {
            // An earlier message takes precedence, so the input comparison is skipped once one is
            // set.
            if(impactMessage != null) {

            } else {
                // Inputs must match in count, then in type by position. Example: a source with 2
                // inputs and a design with 3 gives the "expecting 2 input(s)" message.
                if(clientInputParameters.size() == actualInputParameters.size()) {
                    for(Iterator actualIt = actualInputParameters.iterator(), clientIt = clientInputParameters
                        .iterator(); clientIt.hasNext();) {
                        final ApiParameter actual = (ApiParameter)actualIt.next();
                        final ApiParameter client = (ApiParameter)clientIt.next();

                        if(!DataTypeComparator.equals(actual.getDatatype(), client.getDatatype())) {
                            impactMessage = "Datatype for input " + client.getName()
                                + " does not match the actual input datatype " + actual.getName();
                            break ACTUAL_CHECK;
                        }
                    }
                } else {
                    impactMessage = "Transformation expecting " + actualInputParameters.size()
                        + " input(s), but user designed " + clientInputParameters.size() + " input(s).";
                    break ACTUAL_CHECK;
                }
            }
        } else {
            // Not explicitly designed: the actual parameters are stored.
            clientParameters = actualParameters;
        }

        // store the transform model on the server
        if(transformModel == null)
        {
            // New xsltText builds a fresh model. It gets an empty "inputs" tree signature and an
            // "outputs" tree holding the client output table when there is one; the output tree is
            // made read-only before encoding.
            if(xsltText == null) { // keep the existing model
                transformModel = tp.getEncodedTransformModel();
            } else { // Replace the text in the transform procedure
                OldTransformModel model = new OldTransformModel();
                model.setXslt(xsltText);
                RecordDataType inputsType = DataTypeFactory.createTreeDataType("inputs");
                model.setInputSignature(inputsType);
                RecordDataType outputSig = DataTypeFactory.createTreeDataType("outputs");
                if(clientOutputParameter != null) {
                    outputSig.addElement("outputs", clientOutputParameter.getDatatype(), (byte)1);
                }
                outputSig.setReadOnly();
                model.setOutputSignature(outputSig);
                try {
                    transformModel = OldTransformModelCoder.encode(model);
                } catch(Exception e) {
                    throw new ApiException(e, "ServerError", 9901211);
                }
            }
        }
        // The encoded model is written before the parameters and the impact test.
        tp.setEncodedTransformModel(transformModel);

        // The change flag reports count, name, type or direction differences against the stored
        // parameters.
        final boolean paramsChanged = saveParameters(tp, clientParameters);

        boolean impactChanged = false;
        try {
            // Exceptions from the old-style impact test become ServerError 9901201.
            impactChanged = ImpactApi.testOldTransformImpact(repoConn, tp);
        } catch(Exception e) {
            throw new ApiException(e, "ServerError", 9901201, new Object[] {e.toString()});
        }

        if(impactChanged || paramsChanged) {
            ImpactApi.checkDependents(repoConn, tp);
        }

        // Unlike the XQuery path, the message is recorded at level 64 whatever the stored flag
        // says.
        if(impactMessage != null) {
            tp.setImpactLevel(64);
            tp.setImpactMessage(impactMessage);
        }

        if(attrList != null) {
            ResourceCoder.mergeAttributes(tp, attrList);
        }

        return tp;
    }

    /**
     * Variant used when impact analysis is disabled. It stores the source path and type and vets a
     * source that exists. It then resolves and always stores the design flag, builds parameters
     * either from validated client entries or from the model and source, and saves the model and
     * parameters. No dependency, comparison message or impact test is produced.
     */
    public static TransformProcedure updateXsltTransform_NEW(TransactionContext tcontext, Path path, Path sourcePath,
        short sourceType, String transformModel, List<ApiParameter> clientParameters, Boolean explicitDesignBool,
        String annotation, AttributeList attrList, String xsltText, short procedureType) {
        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update transform
        azm.verifyEffectiveRight(repoConn, 1);

        final Metadata meta = ResourceApi.getResource(repoConn, path, (short)3, 2, true);
        // A missing resource is reported as NotFound 9901034 before the subtype checks.
        if(meta == null) {
            throw new ApiException("NotFound", 9901034,
                new Object[] {ConvertApi.convertMetadataTypeToTypeString(procedureType), path});
        }
        if(procedureType == -117
            && meta.getSubType() != -117)
            throw new ApiException("NotFound", 9901038,
                new Object[] {ConvertApi.convertMetadataTypeToTypeString(sourceType), sourcePath});
        if(procedureType == -118
            && meta.getSubType() != -118)
            throw new ApiException("NotFound", 9901038,
                new Object[] {ConvertApi.convertMetadataTypeToTypeString(sourceType), sourcePath});
        ResourceApi.checkMayUpdateIfLocked(tcontext.getRepositoryConnection(), (Resource)meta, path);
        final TransformProcedure tp = (TransformProcedure)meta;

        // The source may be null; no dependency is recorded here.
        tp.setSourcePath(sourcePath);
        tp.setSourceType(sourceType);
        final Resource source = (Resource)ResourceApi.getResource(repoConn, sourcePath, sourceType,
            1, false);

        // Only a source that exists is vetted; a missing one is accepted without a dependency.
        if(source != null) {
            if(!isTransformable(source))
                throw new ApiException("NotAllowed", 9901039, new Object[] {sourcePath});
        }

        final Boolean b = (Boolean)tp.getAttribute("explicitly.designed");
        boolean explicitDesign = (b == null ? false : b.booleanValue());
        // An explicit flag wins over the stored attribute; with no flag, a non-empty client list
        // makes the design explicit.
        if(explicitDesignBool != null) {
            // An explicit "not designed" flag must not come with client parameters.
            if(!explicitDesignBool.booleanValue()) {
                if(clientParameters != null && !clientParameters.isEmpty()) {
                    throw new IllegalArgumentException();
                }
            }
            explicitDesign = explicitDesignBool.booleanValue();
        } else if(clientParameters != null && !clientParameters.isEmpty()) {
            explicitDesign = true;
        }
        // The resolved flag is always stored, even when inherited.
        tp.setAttribute("explicitly.designed", new Boolean(explicitDesign));

        if(annotation != null) {
            tp.setAnnotation(annotation);
        }
        List<ApiParameter> params = new ArrayList<ApiParameter>();

        ApiParameter clientOutputParameter = null; // Client output

        // Validate the client parameters, or build the parameters from the model and source.
        if(explicitDesign) {
            boolean foundOutputCursor = false;
            // Client entries pass the same output-cursor and input rules as the other path. They
            // are kept in their given order, output included, and are not reordered.
            if(clientParameters != null) {
                for(Iterator it = clientParameters.iterator(); it.hasNext();) {
                    final ApiParameter api = (ApiParameter)it.next();
                    if(api.getDirection() == 4) {
                        if(foundOutputCursor) {
                            throw new ApiException("NotAllowed", 9901043);
                        }
                        final DataType dt = api.getDatatype();
                        if(!dt.isTable()) {
                            throw new ApiException("NotAllowed", 9901044);
                        }
                        if(!"outputs".equals(dt.getName())) {
                            throw new ApiException("NotAllowed", 9901045);
                        }
                        final RecordDataType rdt = (RecordDataType)dt;
                        final RecordElement[] elements = rdt.getElements();
                        for(int j = 0; j < elements.length; j++) {
                            if(! elements[j].getDataType().isSimple())
                                throw new ApiException("NotAllowed", 9901049);
                        }
                        clientOutputParameter = api; // Keep track of the client output data type
                        params.add(api);
                        foundOutputCursor = true;
                        continue; /* from for */
                    }
                    if(api.getDirection() != 1)
                        throw new ApiException("NotAllowed", 9901047);
                    if(! api.getDatatype().isSimple())
                        throw new ApiException("NotAllowed", 9901046);
                    params.add(api);
                }
            } else {
                // An explicit design with no client list keeps the stored parameters.
                params = lookupParameters(tp);
            }
        } else {
            // Not explicit: the output comes first, built from the model's output signature or,
            // with no model, as an empty "outputs" table. The inputs copied from a procedure
            // source follow it.
            if(transformModel != null)
            {
                OldTransformModel model = null;
                try {
                    model = OldTransformModelCoder.decode(transformModel);
                } catch(Exception e) {
                    throw new ApiException(e, "ServerError", 9901211);
                }

                // Parse the output from the model...
                final RecordDataType rdt = model.getOutputSignature();
                final RecordElement[] array = rdt.getElements();

                final RecordDataType outputsType = DataTypeFactory.createTableDataType("outputs");
                for(int j = 0; j < array.length; j++) {
                    outputsType.addElement(array[j].getName(), array[j].getDataType(), array[j].isNullable())
                        .setDirection(array[j].getDirection());
                }

                final ApiParameter outputApi = new ApiParameter();
                outputApi.setName("outputs");
                outputApi.setDirection((byte)4);
                outputApi.setDatatype(outputsType);
                outputApi.setNullable((byte)2);
                params.add(outputApi);

                if(clientOutputParameter != null) {
                    final RecordDataType clientRdt = (RecordDataType)clientOutputParameter.getDatatype();
                }
            } else {
                final RecordDataType rdt = DataTypeFactory.createTableDataType("outputs");
                final ApiParameter api = new ApiParameter();
                api.setName("outputs");
                api.setDatatype(rdt);
                api.setDirection((byte)4);
                api.setNullable((byte)2);
                params.add(api);
            }

            // Parse input from the server
            if(source != null && source.getType() == 3) {
                // Each direction 1 or 2 source parameter becomes a direction 1 input; a parameter
                // named "outputs" is rejected with 9901048.
                final Procedure proc = (Procedure)source;
                for(int i = 0; i < proc.getNumParameters(); i++) {
                    final Parameter pp = proc.getParameter(i);
                    if(pp.getDirection() != 1 && pp.getDirection() != 2) {
                        continue;
                    }
                    if(pp.getName().equals("outputs")) {
                        throw new ApiException("NotAllowed", 9901048);
                    }
                    final ApiParameter api = new ApiParameter();
                    api.setName(pp.getName());
                    api.setDirection((byte)1);
                    api.setDatatype(pp.getDataType());
                    api.setNullable(pp.getNullable());
                    params.add(api);
                }
            }
        }

        // The model precedence is the same as in the other path: given model, then text wrapped
        // into a new model, then the stored model.
        if(transformModel == null)
        {
            if(xsltText == null) { // keep the existing model
                transformModel = tp.getEncodedTransformModel();
            } else { // Replace the text in the transform procedure
                OldTransformModel model = new OldTransformModel();
                model.setXslt(xsltText);
                RecordDataType inputsType = DataTypeFactory.createTreeDataType("inputs");
                model.setInputSignature(inputsType);
                RecordDataType outputSig = DataTypeFactory.createTreeDataType("outputs");
                if(clientOutputParameter != null) {
                    outputSig.addElement("outputs", clientOutputParameter.getDatatype(), (byte)1);
                }
                outputSig.setReadOnly();
                model.setOutputSignature(outputSig);
                try {
                    transformModel = OldTransformModelCoder.encode(model);
                } catch(Exception e) {
                    throw new ApiException(e, "ServerError", 9901211);
                }
            }
        }
        tp.setEncodedTransformModel(transformModel);
        // Parameters are saved without using the change flag, since no dependents are checked on
        // this path.
        saveParameters(tp, params);

        if(attrList != null) {
            ResourceCoder.mergeAttributes(tp, attrList);
        }

        return tp;
    }

    /**
     * Copies every JMS setting from the client object onto the connector; settings other than the
     * passwords are written even when null. The two passwords are written only when supplied and
     * are stored encrypted by EncryptionManager, so a null password keeps the stored one.
     */
    private static void updateJmsConnector(Connector connector, ApiJmsConnector jms) {
        connector.setUseJNDI(jms.isUseJndi());
        connector.setJMSConnectionUrl(jms.getJmsConnectionUrl());
        connector.setJMSUser(jms.getJmsUser());
        // An encryption failure is rethrown as an unchecked CompositeRuntimeException.
        if(jms.getJmsPassword() != null) {
            try {
                connector.setJMSPassword(EncryptionManager.encrypt(jms.getJmsPassword()));
            } catch(CompositeSecurityException e) {
                throw new CompositeRuntimeException(e);
            }
        }
        connector.setJMSClientid(jms.getJmsClientid());
        connector.setQueueConnectionFactory(jms.getQueueConnectionFactory());
        connector.setTopicConnectionFactory(jms.getTopicConnectionFactory());
        // Property lists are converted to maps, and a null list is passed on as null.
        connector.setJMSProperties(jms.getJmsProperties() == null ? null : jms.getJmsProperties()
            .convertToMap());
        connector.setJndiContextFactory(jms.getJndiContextFactory());
        connector.setJndiProviderUrl(jms.getJndiProviderUrl());
        connector.setJndiUser(jms.getJndiUser());
        if(jms.getJndiPassword() != null) {
            try {
                connector.setJndiPassword(EncryptionManager.encrypt(jms.getJndiPassword()));
            } catch(CompositeSecurityException e) {
                throw new CompositeRuntimeException(e);
            }
        }
        connector.setJndiProperties(jms.getJndiProperties() == null ? null : jms.getJndiProperties()
            .convertToMap());
        connector.setMinpool(jms.getMinpool());
        connector.setMaxpool(jms.getMaxpool());
        connector.setPoolTimeout(jms.getPooltimeout());
    }

    /**
     * Updates a connector looked up by name rather than path. It needs both right 1 and right 64,
     * and runs the changes inside the context returned by beginContext.
     */
    public static Metadata updateConnector(TransactionContext tcontext, ApiConnector apiConnector) {
        ServerApi.verifySession(tcontext);

        // user must have write priv and connector creation priv to update connector
        azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 1);
        azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 64);

        // Holds the context returned by beginContext. If beginContext itself throws, this stays
        // null and the finally block does nothing.
        SecurityContext securityContext = null;
        try {

            // Run the operations below in the administrator's security context.
            securityContext = IdentityService.Provider.getInstance()
                .beginContext(-1974);

            final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
            // The connector is fetched by name with true, through the writable connection taken
            // inside the new context.
            final Connector connector = ResourceApi.getConnector(repoConn, apiConnector.getName(), true);

            if(apiConnector.getAnnotation() != null) {
                connector.setAnnotation(apiConnector.getAnnotation());
            }

            // Attributes are merged before the type-specific settings are written.
            if(apiConnector.getAttributes() != null) {
                ResourceCoder.mergeAttributes(connector, apiConnector.getAttributes());
            }

            connector.setConnectorType(apiConnector.getConnectorType());
            connector.setGroupname(apiConnector.getGroupName());

            // Only "JMS" is handled, and the connector object is cast to ApiJmsConnector. Any
            // other type throws, but only after the annotation, attributes, type and group name
            // have already been set on the connector.
            if(apiConnector.getConnectorType().equals("JMS")) {
                updateJmsConnector(connector, (ApiJmsConnector)apiConnector);
            } else
                throw new IllegalArgumentException("unknown connector type: " + apiConnector.getConnectorType());

            ImpactApi.checkDependents(repoConn, connector);
            return connector;

        } finally {
            // The context from beginContext is passed to setContext whether the update returns or
            // throws.
            if(securityContext != null) {
                IdentityService.Provider.getInstance().setContext(securityContext);
            }
        }
    }

    /**
     * Updates a subtype -115 SQL script: script text, model, design flag, optional parameters and
     * function registration, followed by an impact test.
     */
    public static SQLScriptProcedure updateSqlScript(TransactionContext tcontext, Path path, String script,
        byte[] model, List clientParameters, Boolean explicitDesignBool, String annotation, AttributeList attrList,
        Boolean isFunction) {

        ServerApi.verifySession(tcontext);
        // SQL scripts require a full license as well as a valid session.
        ServerApi.verifyFullLicense(tcontext);

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update sql script
        azm.verifyEffectiveRight(repoConn, 1);

        final SQLScriptProcedure sp = (SQLScriptProcedure)ResourceApi.getResource(repoConn, path,
            (short)3, 2, true);
        if(sp.getSubType() != -115)
            throw new ApiException("NotFound", 9901033, new Object[] {path});
        ResourceApi.checkMayUpdateIfLocked(tcontext.getRepositoryConnection(), sp, path);

        // With no flag, the stored attribute decides, and a missing attribute counts as false.
        boolean explicitDesign;
        if(explicitDesignBool == null) {
            final Boolean b = (Boolean)sp.getAttribute("explicitly.designed");
            explicitDesign = (b == null ? false : b.booleanValue());
        } else {
            explicitDesign = explicitDesignBool.booleanValue();
        }

        sp.setScript(script);
        sp.setModel(model);
        // The resolved flag is always stored back on the script.
        sp.setAttribute("explicitly.designed", new Boolean(explicitDesign));

        if(annotation != null) {
            sp.setAnnotation(annotation);
        }

        boolean paramsChanged = false;
        // Parameters are saved when the design is explicit or a non-empty list arrives. With an
        // explicit design and a null list, saveParameters treats the list as empty and the script
        // ends up with zero parameters.
        if(explicitDesign || (clientParameters != null && !clientParameters.isEmpty())) {
            paramsChanged = saveParameters(sp, clientParameters);
        }

        // A null isFunction leaves function registration as it is. True adds the script's custom
        // functions and false deletes them.
        if(isFunction != null) {
            if(isFunction.booleanValue()) {
                FunctionEngine.getInstance().addCustomFunctions(repoConn, sp);
            } else {
                FunctionEngine.getInstance().deleteCustomFunctions(repoConn, sp);
            }
        }

        // Impact exceptions are wrapped in a plain RuntimeException here, not an ApiException.
        boolean impactChanged = false;
        try {
            impactChanged = ImpactApi.testScriptImpact(repoConn, sp);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }

        if(impactChanged || paramsChanged) {
            ImpactApi.checkDependents(repoConn, sp);
        }

        if(attrList != null) {
            ResourceCoder.mergeAttributes(sp, attrList);
        }

        return sp;
    }

    /**
     * Updates a subtype -131 XQuery script. It follows the SQL script flow, and before saving it
     * also fills in the schema types of XML parameters that reference a definition set.
     */
    public static Resource updateXQuery(TransactionContext tcontext, Path path, String xquery,
        List clientParameters, Boolean explicitlyDesignedBool, String annotation, AttributeList attrList,
        Boolean isFunction) {

        ServerApi.verifySession(tcontext);
        ServerApi.verifyFullLicense(tcontext);

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update xquery script
        azm.verifyEffectiveRight(repoConn, 1);

        final XQueryScriptProcedure xp = (XQueryScriptProcedure)ResourceApi.getResource(repoConn, path,
            (short)3, 2, true);
        // Only subtype -131 is accepted; others are reported with NotFound 9902135.
        if(xp.getSubType() != -131)
            throw new ApiException("NotFound", 9902135, new Object[] {path});

        ResourceApi.checkMayUpdateIfLocked(tcontext.getRepositoryConnection(), xp, path);

        boolean explicitDesign;
        if(explicitlyDesignedBool == null) {
            final Boolean b = (Boolean)xp.getAttribute("explicitly.designed");
            explicitDesign = (b == null ? false : b.booleanValue());
        } else {
            explicitDesign = explicitlyDesignedBool.booleanValue();
        }

        // The new text and the resolved design flag are written before any parameters are
        // processed.
        xp.setXQuery(xquery);
        xp.setAttribute("explicitly.designed", new Boolean(explicitDesign));

        if(annotation != null) {
            xp.setAnnotation(annotation);
        }

        // Resolve the schema data type of XML parameters that reference a definition set.
        if(clientParameters != null && !clientParameters.isEmpty()) {
            // Each parameter's data type is updated in place. Only base type 269 parameters with a
            // non-blank reference definition set are affected.
            for(int i = 0; i < clientParameters.size(); i++) {
                final ApiParameter wParam = (ApiParameter)clientParameters.get(i);
                final DataType dt = wParam.getDatatype();
                if(dt.getBaseType() == 269) {
                    final XmlDataType xdt = (XmlDataType)dt;
                    // The referenced set is fetched as type 10 with access 1, so a reference needs
                    // read access to that set.
                    if(!StringUtil.isBlank(xdt.getReferenceDefinitionSet())) {
                        final String dfs = xdt.getReferenceDefinitionSet();
                        final DefinitionSet ds = (DefinitionSet)ResourceApi.getResource(repoConn, new Path(
                            dfs), (short)10, 1, true);
                        Definition def = null;
                        // Component type 1 looks the name up among subtype -3907 definitions; any
                        // other component type uses -3908.
                        if(xdt.getComponentType() == 1) {
                            def = ds.getDefinition(xdt.getReferenceType(), (short)-3907);
                        } else {
                            def = ds.getDefinition(xdt.getReferenceType(), (short)-3908);
                        }
                        // A missing definition leaves the parameter's schema type unchanged. A
                        // found one has its schema type copied onto the parameter's type, which
                        // must be an XmlDataType.
                        if(def != null) {
                            xdt.setSchemaDataType(((XmlDataType)def.getDataType()).getSchemaDataType());
                        }
                    }
                }
            }
        }

        // Parameters are saved under the same condition as for SQL scripts.
        boolean paramsChanged = false;
        if(explicitDesign || (clientParameters != null && !clientParameters.isEmpty())) {
            paramsChanged = saveParameters(xp, clientParameters);
        }

        if(isFunction != null) {
            if(isFunction.booleanValue()) {
                FunctionEngine.getInstance().addCustomFunctions(repoConn, xp);
            } else {
                FunctionEngine.getInstance().deleteCustomFunctions(repoConn, xp);
            }
        }

        boolean impactChanged = false;
        try {
            // Impact exceptions are wrapped in a plain RuntimeException.
            impactChanged = ImpactApi.testXQueryImpact(repoConn, xp);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }

        if(impactChanged || paramsChanged) {
            ImpactApi.checkDependents(repoConn, xp);
        }

        if(attrList != null) {
            ResourceCoder.mergeAttributes(xp, attrList);
        }

        return xp;
    }

    /**
     * Updates a subtype -132 XSLT script. It mirrors updateXQuery step for step, with the XSLT
     * text and testXSLTImpact.
     */
    public static Resource updateXSLT(TransactionContext tcontext, Path path, String xslt, List clientParameters,
        Boolean explicitlyDesignedBool, String annotation, AttributeList attrList, Boolean isFunction) {

        ServerApi.verifySession(tcontext);
        ServerApi.verifyFullLicense(tcontext);

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update xslt script
        azm.verifyEffectiveRight(repoConn, 1);

        final XSLTScriptProcedure xp = (XSLTScriptProcedure)ResourceApi.getResource(repoConn, path,
            (short)3, 2, true);
        // Only subtype -132 is accepted; others are reported with NotFound 9902136.
        if(xp.getSubType() != -132)
            throw new ApiException("NotFound", 9902136, new Object[] {path});

        ResourceApi.checkMayUpdateIfLocked(tcontext.getRepositoryConnection(), xp, path);

        boolean explicitDesign;
        if(explicitlyDesignedBool == null) {
            final Boolean b = (Boolean)xp.getAttribute("explicitly.designed");
            explicitDesign = (b == null ? false : b.booleanValue());
        } else {
            explicitDesign = explicitlyDesignedBool.booleanValue();
        }

        xp.setXSLT(xslt);
        xp.setAttribute("explicitly.designed", new Boolean(explicitDesign));

        if(annotation != null) {
            xp.setAnnotation(annotation);
        }

        // Resolve the schema data type of XML parameters that reference a definition set.
        if(clientParameters != null && !clientParameters.isEmpty()) {
            // The same schema-type resolution as for XQuery: component type 1 uses -3907 and
            // anything else uses -3908.
            for(int i = 0; i < clientParameters.size(); i++) {
                final ApiParameter wParam = (ApiParameter)clientParameters.get(i);
                final DataType dt = wParam.getDatatype();
                if(dt.getBaseType() == 269) {
                    final XmlDataType xdt = (XmlDataType)dt;
                    if(!StringUtil.isBlank(xdt.getReferenceDefinitionSet())) {
                        final String dfs = xdt.getReferenceDefinitionSet();
                        final DefinitionSet ds = (DefinitionSet)ResourceApi.getResource(repoConn, new Path(
                            dfs), (short)10, 1, true);
                        Definition def = null;
                        if(xdt.getComponentType() == 1) {
                            def = ds.getDefinition(xdt.getReferenceType(), (short)-3907);
                        } else {
                            def = ds.getDefinition(xdt.getReferenceType(), (short)-3908);
                        }
                        if(def != null) {
                            xdt.setSchemaDataType(((XmlDataType)def.getDataType()).getSchemaDataType());
                        }
                    }
                }
            }
        }

        // Explicit designs or non-empty client lists replace the stored parameters.
        boolean paramsChanged = false;
        if(explicitDesign || (clientParameters != null && !clientParameters.isEmpty())) {
            paramsChanged = saveParameters(xp, clientParameters);
        }

        if(isFunction != null) {
            if(isFunction.booleanValue()) {
                FunctionEngine.getInstance().addCustomFunctions(repoConn, xp);
            } else {
                FunctionEngine.getInstance().deleteCustomFunctions(repoConn, xp);
            }
        }

        boolean impactChanged = false;
        try {
            // Impact exceptions are wrapped in a plain RuntimeException.
            impactChanged = ImpactApi.testXSLTImpact(repoConn, xp);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }

        if(impactChanged || paramsChanged) {
            ImpactApi.checkDependents(repoConn, xp);
        }

        if(attrList != null) {
            ResourceCoder.mergeAttributes(xp, attrList);
        }
        return xp;
    }

    /**
     * Updates a subtype -111 SQL procedure. It can repoint the procedure at a data source, replace
     * its SQL and parameters, and toggle its function registration before impact testing.
     */
    public static Procedure updateExternalSqlProcedure(final TransactionContext tcontext, final Path path,
        Path datasourcePath, final String sql, final String annotationString, final List parameters,
        final AttributeList attrList, final Boolean isFunction) {
        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update sql procedure
        azm.verifyEffectiveRight(repoConn, 1);

        final SQLProcedure proc = (SQLProcedure)ResourceApi.getResource(repoConn, path, (short)3,
            2, true);
        if(proc.getSubType() != -111)
            throw new ApiException("NotFound", 9901031, new Object[] {path});
        ResourceApi.checkMayUpdateIfLocked(tcontext.getRepositoryConnection(), proc, path);

        // The procedure depends on its pass-through data source.
        if(datasourcePath != null) {
            // The pass-through data source path is stored as a string. A null datasourcePath
            // leaves both it and the dependencies unchanged.
            proc.setPassThroughDataSource(datasourcePath.toString());
            // All prior dependencies are removed, so the procedure depends only on this data
            // source afterwards.
            proc.removeDependencies();
            final Resource ds = (Resource)ResourceApi.getResource(repoConn, datasourcePath,
                (short)8, 1, false);
            // A data source that exists becomes a direct dependency. A missing one is recorded by
            // path as type 8, along with impact level 8 and a message naming the path.
            if(ds != null) {
                proc.addDependency(Dependency.create(ds));
            } else {
                proc.addDependency(new Dependency((short)8, datasourcePath));
                proc.setImpactLevel(8);
                proc.setImpactMessage("There is no data source named " + datasourcePath);
            }
        }
        // The SQL is written unconditionally, even when null.
        proc.setSQL(sql);
        if(annotationString != null) {
            proc.setAnnotation(annotationString);
        }

        boolean paramsChanged = false;
        // A null list leaves the parameters alone, while an empty list clears them.
        if(parameters != null) {
            paramsChanged = saveParameters(proc, parameters);
        }
        if(isFunction != null) {
            if(isFunction.booleanValue() == true) {
                FunctionEngine.getInstance().addCustomFunctions(repoConn, proc);
            } else {
                FunctionEngine.getInstance().deleteCustomFunctions(repoConn, proc);
            }
        }

        // This impact test runs outside any try/catch, so its exceptions propagate unchanged.
        boolean impactChanged = ImpactApi.testPackagedQueryImpact(repoConn, proc);

        if(impactChanged || paramsChanged) {
            ImpactApi.checkDependents(repoConn, proc);
        }

        if(attrList != null) {
            ResourceCoder.mergeAttributes(proc, attrList);
        }
        return proc;
    }

    /**
     * Replaces a tree's data type unconditionally. File path, URL, schema location, charset and
     * no-namespace schema location are stored as attributes only when non-null, so a null keeps
     * the stored value. Dependents are always rechecked afterwards.
     */
    public static Tree updateXmlFileTree(final TransactionContext tcontext, final Path path,
        final DataType datatype, final String charset, final String xmlFilePath, final String xmlFileUrl,
        final String schemaLocation, final String noNamespaceSchemaLocation, final String annotationString,
        final AttributeList attrList) {
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update the xml file tree
        azm.verifyEffectiveRight(repoConn, 1);

        // Fetches a type 4 resource with access 2 and casts it to Tree; its subtype is not
        // checked.
        final Tree tree = (Tree)ResourceApi.getResource(repoConn, path, (short)4, 2, true);

        tree.setDataType(datatype);

        if(xmlFilePath != null) {
            tree.setAttribute("path", xmlFilePath);
        }

        if(xmlFileUrl != null) {
            tree.setAttribute("url", xmlFileUrl);
        }

        if(schemaLocation != null) {
            tree.setAttribute("schemaLocation", schemaLocation);
        }

        if(charset != null) {
            tree.setAttribute("charset", charset);
        }

        if(noNamespaceSchemaLocation != null) {
            tree.setAttribute("noNamespaceSchemaLocation", noNamespaceSchemaLocation);
        }

        if(annotationString != null) {
            tree.setAnnotation(annotationString);
        }

        if(attrList != null) {
            ResourceCoder.mergeAttributes(tree, attrList);
        }

        ImpactApi.checkDependents(repoConn, tree);
        return tree;
    }

    /**
     * Finalize the creation of a custom procedure.
     * 
     * @param path
     * @param parameters
     * @param annotation
     * @param attrList
     */
    public static Procedure updateCustomProcedure(TransactionContext tcontext, Path path, List<ApiParameter> parameters,
        String annotation, AttributeList attrList, String javaClassName, Boolean isFunction) {
        // Rewrites a subtype -114 procedure's parameters straight from the client list, without
        // the change tracking of saveParameters. It then sets the class name attribute, merges
        // attributes, toggles function registration and always rechecks dependents.
        ServerApi.verifySession(tcontext);

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to complete custom procedure
        azm.verifyEffectiveRight(repoConn, 1);

        // Check definition exists
        final Metadata meta = ResourceApi.getResource(repoConn, path, (short)3, 2, true);
        // A wrong subtype is reported with NotFound 9901012.
        if(meta.getSubType() != -114)
            throw new ApiException("NotFound", 9901012, new Object[] {path});

        final Procedure proc = (Procedure)meta;
        // parameters must not be null. The count is set to the list size and slot i is filled from
        // entry i, so the list order becomes the parameter order.
        proc.setNumParameters(parameters.size());
        int i = 0;
        for(Iterator iter = parameters.iterator(); iter.hasNext();) {
            final ApiParameter temp = (ApiParameter)iter.next();
            final Parameter p = proc.getParameter(i++);
            p.setName(temp.getName());
            p.setDataType(temp.getDatatype());
            p.setDirection(temp.getDirection());
            p.setNullable(temp.getNullable());
        }
        // A null class name keeps the stored "className" attribute.
        if(javaClassName != null) {
            proc.setAttribute("className", javaClassName);
        }
        if(attrList != null) {
            ResourceCoder.mergeAttributes(proc, attrList);
        }

        // A null isFunction leaves registration unchanged.
        if(isFunction != null) {
            if(isFunction.booleanValue()) {
                FunctionEngine.getInstance().addCustomFunctions(repoConn, proc);
            } else {
                FunctionEngine.getInstance().deleteCustomFunctions(repoConn, proc);
            }
        }

        ImpactApi.checkDependents(repoConn, proc);
        return proc;
    }

    /**
     * Same as the custom procedure flow, but for subtype -110 and without a class name.
     */
    public static Procedure updateDatasourceProcedure(final TransactionContext tcontext, final Path path,
        List<ApiParameter> parameters, String annotation, final AttributeList attrList, final Boolean isFunction) {
        ServerApi.verifySession(tcontext);

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update data source procedure
        azm.verifyEffectiveRight(repoConn, 1);

        // Check definition exists in the repository
        final Metadata meta = ResourceApi.getResource(repoConn, path, (short)3, 2, true);
        // A wrong subtype is reported with NotFound 9901012.
        if(meta.getSubType() != -110)
            throw new ApiException("NotFound", 9901012, new Object[] {path});

        final Procedure proc = (Procedure)meta;
        // Slot i takes entry i's name, type, direction and nullability; parameters must not be
        // null.
        proc.setNumParameters(parameters.size());
        int i = 0;
        for(Iterator iter = parameters.iterator(); iter.hasNext();) {
            final ApiParameter temp = (ApiParameter)iter.next();
            final Parameter p = proc.getParameter(i++);
            p.setName(temp.getName());
            p.setDataType(temp.getDatatype());
            p.setDirection(temp.getDirection());
            p.setNullable(temp.getNullable());
        }
        if(attrList != null) {
            ResourceCoder.mergeAttributes(proc, attrList);
        }

        if(isFunction != null) {
            if(isFunction.booleanValue()) {
                FunctionEngine.getInstance().addCustomFunctions(repoConn, proc);
            } else {
                FunctionEngine.getInstance().deleteCustomFunctions(repoConn, proc);
            }
        }

        ImpactApi.checkDependents(repoConn, proc);
        return proc;
    }

    /**
     * Updates a subtype -3903 file table. It rewrites the columns by position and stores each
     * file-format setting as an attribute only when that setting is supplied.
     */
    public static Table updateDelimitedFileTable(final TransactionContext tcontext, final Path path,
        final List columns, final String annotation, final AttributeList attrList, String delimiter, Boolean header,
        String qualifier, String charset, String eol, String fileUrl, String filePath) {
        ServerApi.verifySession(tcontext);

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update table
        azm.verifyEffectiveRight(repoConn, 1);

        final Metadata meta = ResourceApi.getResource(repoConn, path, (short)2, 2, true);

        // A wrong subtype is reported with NotFound 9901012.
        if(meta.getSubType() != -3903)
            throw new ApiException("NotFound", 9901012, new Object[] {path});

        final Table table = (Table)meta;

        if(attrList != null) {
            ResourceCoder.mergeAttributes(table, attrList);
        }

        // The column count is set to the list size and column i is overwritten from entry i;
        // columns must hold ApiColumn objects.
        table.setNumColumns(columns.size());
        int index = 0;
        for(Iterator iter = columns.iterator(); iter.hasNext();) {
            final ApiColumn clientColumn = (ApiColumn)iter.next();
            final Column c = table.getColumn(index);
            final DataType dt = clientColumn.getDataType();
            c.setName(clientColumn.getName());
            c.setDataType(dt);
            c.setNullable(clientColumn.getNullable());
            c.setAnnotation(clientColumn.getAnnotation());
            index++;
        }

        // Each setting is written only when non-null, so an omitted one keeps its stored value.
        if(delimiter != null) {
            table.setAttribute("delimiter", delimiter);
        }

        if(header != null) {
            table.setAttribute("hasHeaders", header);
        }

        if(qualifier != null) {
            table.setAttribute("qualifier", qualifier);
        }

        if(charset != null) {
            table.setAttribute("charset", charset);
        }

        if(eol != null) {
            table.setAttribute("eol", eol);
        }

        if(filePath != null) {
            table.setAttribute("path", filePath);
        }

        if(fileUrl != null) {
            table.setAttribute("url", fileUrl);
        }

        if(annotation != null) {
            table.setAnnotation(annotation);
        }

        // Dependents are rechecked on every call, whether or not anything changed.
        ImpactApi.checkDependents(repoConn, table);
        return table;
    }

    /**
     * Syncs a table's indexes and foreign keys with the client lists by name. A null list leaves
     * that kind untouched. A non-null list, even an empty one, becomes the complete set: each
     * entry is matched or created by name and overwritten, then every existing name not in the
     * list is deleted. Example: existing indexes {a, b} with client [b, c] update b, create c and
     * delete a.
     */
    private static void updateIndexes(final Table table, final List<CaIndex> indexes,
        final List<CaForeignKey> foreignKeys) {
        // Names kept in the current pass; the set is reused for foreign keys after being cleared.
        Set<String> set = new HashSet<String>();
        if(indexes != null) {
            if(!indexes.isEmpty()) {
                for(CaIndex ca : indexes) {
                    set.add(ca.getName());
                    // An index is looked up by name and created only when absent, so one that
                    // survives keeps its identity.
                    Index i = table.getIndex(ca.getName());
                    if(i == null) {
                        i = table.createIndex(ca.getName());
                    }
                    i.setUnique(ca.isUnique());
                    // Column j of the index takes the name and sort order of pair j, so the client
                    // order defines the key order.
                    i.setNumColumns(ca.getColumns().size());
                    i.setIndexType(ConvertApi.convertIndexTypeStringToByte(ca.getType().getXmlString()));
                    int j = 0;
                    for(CaNameDirectionPair pair : ca.getColumns()) {
                        i.setColumnName(j, pair.getName());
                        i.setColumnSortSequence(j, ConvertApi.convertSortOrderToByte(pair.getOrder().getXmlString()));
                        j++;
                    }
                    if(ca.getAttributes() != null) {
                        ResourceCoder.mergeAttributes(i, ResourceCoder.convertCaAttributes(ca.getAttributes()));
                    }
                }
            }
            // drop the indexes that were not passed in
            for(Iterator<String> i = table.getIndexNames(); i.hasNext();) {
                // An empty client list leaves the set empty, so every index is deleted.
                final String name = i.next();
                if(!set.contains(name)) {
                    table.getIndex(name).delete();
                }
            }
            // Cleared so that index names cannot protect foreign keys of the same name from
            // deletion.
            set.clear();
        }

        if(foreignKeys != null) {
            if(!foreignKeys.isEmpty()) {
                for(CaForeignKey ca : foreignKeys) {
                    // Each foreign key is matched or created by name, and its columns are
                    // rewritten by position.
                    set.add(ca.getName());
                    ForeignKey f = table.getForeignKey(ca.getName());
                    if(f == null) {
                        f = table.createForeignKey(ca.getName());
                    }
                    f.setPrimaryKeyName(ca.getPrimaryKeyName());
                    f.setPrimaryKeyTableName(ca.getPrimaryKeyTable());
                    f.setNumColumns(ca.getColumns().size());
                    int j = 0;
                    for(CaForeignKeyColumn foreignColumn : ca.getColumns()) {
                        f.setForeignKeyColumnName(j, foreignColumn.getForeignKeyColumnName());
                        f.setPrimaryKeyColumnName(j, foreignColumn.getPrimaryKeyColumnName());
                        j++;
                    }

                    if(ca.getAttributes() != null) {
                        ResourceCoder.mergeAttributes(f, ResourceCoder.convertCaAttributes(ca.getAttributes()));
                    }
                }
            }
            // drop the foreign keys that were not passed in
            for(Iterator<String> i = table.getForeignKeyNames(); i.hasNext();) {
                // Foreign keys missing from the client list are deleted, including all of them
                // when the list is empty.
                final String name = i.next();
                if(!set.contains(name)) {
                    table.getForeignKey(name).delete();
                }
            }
        }
    }

    /**
     * Generic table updater: the subtype to accept is passed in. It sets the table type, merges
     * attributes, rewrites columns by position and syncs indexes and foreign keys, then always
     * rechecks dependents.
     */
    public static Table updateTable(final TransactionContext tcontext, final Path path, final List columns,
        final String annotation, final AttributeList attrList, final List<CaIndex> indexes,
        final List<CaForeignKey> foreignKeys, byte tableType, short subtype) {
        ServerApi.verifySession(tcontext);

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update table
        azm.verifyEffectiveRight(repoConn, 1);

        final Metadata meta = ResourceApi.getResource(repoConn, path, (short)2, 2, true);

        // The subtype must equal the caller's expected subtype, or the update fails with NotFound
        // 9901012.
        if(meta.getSubType() != subtype)
            throw new ApiException("NotFound", 9901012, new Object[] {path});

        final Table table = (Table)meta;
        table.setTableType(tableType);

        if(attrList != null) {
            ResourceCoder.mergeAttributes(table, attrList);
        }

        // columns must not be null; column i takes entry i's name, type, nullability and
        // annotation.
        table.setNumColumns(columns.size());
        int index = 0;
        for(Iterator iter = columns.iterator(); iter.hasNext();) {
            final ApiColumn clientColumn = (ApiColumn)iter.next();
            final Column c = table.getColumn(index);
            final DataType dt = clientColumn.getDataType();
            c.setName(clientColumn.getName());
            c.setDataType(dt);
            c.setNullable(clientColumn.getNullable());
            c.setAnnotation(clientColumn.getAnnotation());
            index++;
        }

        // Runs after the columns are written, so index and key definitions are applied to the new
        // columns.
        updateIndexes(table, indexes, foreignKeys);

        if(annotation != null) {
            table.setAnnotation(annotation);
        }

        ImpactApi.checkDependents(repoConn, table);
        return table;
    }

    public static Table updateDatasourceTable(final TransactionContext tcontext, final Path path, final List columns,
        final String annotation, final AttributeList attrList, final List<CaIndex> indexes,
        final List<CaForeignKey> foreignKeys, byte tableType) {
        // Fixes the expected subtype at -120 and otherwise delegates to updateTable.
        return updateTable(tcontext, path, columns, annotation, attrList, indexes, foreignKeys, tableType,
            (short)-120);
    }

    /**
     * Update a SQL query.
     * 
     * @param tcontext the transaction context
     * @param path the view path
     * @param queryString the new SQL query
     * @param queryModel the new query model
     * @param columns the new view column definitions
     * @param explicitDesignBool explicit design flag (null means use existing flag)
     * @param annotation
     * @param attrList
     */
    public static Table updateQuery(TransactionContext tcontext, Path path, String queryString, byte[] queryModel,
        List columns, Boolean explicitDesignBool, String annotation, AttributeList attrList, List<CaIndex> indexes,
        List<CaForeignKey> foreignKeys) {
        // Updates a subtype -121 SQL view: saveView writes the query, model and columns and
        // handles impact; then attributes are merged and indexes synced.
        ServerApi.verifySession(tcontext);

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update query table
        azm.verifyEffectiveRight(repoConn, 1);

        final Metadata meta = ResourceApi.getResource(repoConn, path, (short)2, 2, true);

        // A wrong subtype is reported with NotFound 9901030.
        if(meta.getSubType() != -121)
            throw new ApiException("NotFound", 9901030, new Object[] {path});
        ResourceApi.checkMayUpdateIfLocked(tcontext.getRepositoryConnection(), (Resource)meta, path);

        final SQLTable sqltable = (SQLTable)meta;

        // With no flag, the stored attribute decides, and a missing attribute counts as false.
        boolean explicitDesign;
        if(explicitDesignBool == null) {
            final Boolean b = (Boolean)sqltable.getAttribute("explicitly.designed");
            explicitDesign = (b == null ? false : b.booleanValue());
        } else {
            explicitDesign = explicitDesignBool.booleanValue();
        }

        saveView(repoConn, sqltable, queryString, queryModel, columns, explicitDesign, annotation);

        if(attrList != null) {
            ResourceCoder.mergeAttributes(sqltable, attrList);
        }
        // Indexes and foreign keys are synced after saveView, so its impact check runs before they
        // change.
        updateIndexes(sqltable, indexes, foreignKeys);

        return sqltable;
    }

    /**
     * Writes the SQL, model, annotation and design flag. When the design is explicit or client
     * columns arrive, it replaces the columns by position and detects changes. When impact
     * analysis is on, the view is impact-tested and dependents rechecked if either the impact or
     * the columns changed. Column nullability is not written here.
     */
    private static void saveView(RepositoryConnection repoConn, SQLTable view, String query, byte[] model,
        List clientColumns, boolean isExplicitlyDesigned, String annotation) {
        view.setSQL(query);
        view.setModel(model);
        if(annotation != null) {
            view.setAnnotation(annotation);
        }

        // The resolved flag is always stored.
        view.setAttribute("explicitly.designed", isExplicitlyDesigned);

        boolean columnsChanged = false;
        // Neither an explicit design nor a non-empty client list means the stored columns stay as
        // they are.
        if(isExplicitlyDesigned || (clientColumns != null && !clientColumns.isEmpty())) {
            final List<ApiColumn> existingClientColumns = new ArrayList<ApiColumn>();
            if(clientColumns != null) {
                for(Iterator iter = clientColumns.iterator(); iter.hasNext();) {
                    ApiColumn wColumn = (ApiColumn)iter.next();
                    existingClientColumns.add(wColumn);
                }
            }
            // A count difference alone marks the columns as changed.
            if(view.getNumColumns() != existingClientColumns.size()) {
                columnsChanged = true;
            }
            view.setNumColumns(existingClientColumns.size());

            int index = 0;
            for(Iterator iter = existingClientColumns.iterator(); iter.hasNext();) {
                final ApiColumn clientColumn = (ApiColumn)iter.next();
                final Column c = view.getColumn(index);
                final DataType dt = clientColumn.getDataType();
                // Names and types are compared with the old column before it is overwritten, and
                // comparison stops once a change is found. Example: renaming column 1 from qty to
                // quantity sets columnsChanged; an annotation-only edit does not.
                if(!columnsChanged) {
                    if(!c.getName().equals(clientColumn.getName())
                        || ! DataTypeComparator.equals(c.getDataType(), dt)) {
                        columnsChanged = true;
                    }
                }
                c.setName(clientColumn.getName());
                c.setDataType(dt);
                c.setAnnotation(clientColumn.getAnnotation());
                index++;
            }
        }

        // With impact analysis disabled, no impact test or dependent check runs at all.
        if(!ImpactApi.IS_DISABLE) {
            boolean impactChanged = ImpactApi.testSQLTableImpact(repoConn, view);
            if(impactChanged || columnsChanged) {
                ImpactApi.checkDependents(repoConn, view);
            }
        }
    }

    /**
     * Overwrites every scoring and column-mapping field of a relationship found by id. An unknown
     * id returns null without error, and returnUpdated false also returns null after the update.
     * No lock check, attribute merge or dependent check is done.
     */
    public static Relationship
        updateRelationship(TransactionContext tcontext, int relationshipId, RelationshipCardinality cardinality,
            RelationshipStatus status, RelationshipType type, RecordDataType fromColumns, RecordDataType toColumns,
            long numMatches, float keyFactor, float nameFactor, float matchPercentageFactor, float localityFactor,
            float score, int scanId, boolean returnUpdated) {
        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update relationship
        azm.verifyEffectiveRight(repoConn, 1);

        // A null result is the signal for an unknown id.
        final Relationship relationship = ResourceApi.getRelationship(repoConn, relationshipId);
        if(relationship == null) {
            return null;
        }
        relationship.setRelationshipCardinality(cardinality);
        relationship.setRelationshipStatus(status);
        relationship.setRelationshipType(type);
        relationship.setFromColumns(fromColumns);
        relationship.setToColumns(toColumns);
        relationship.setNumMatches(numMatches);
        relationship.setKeyFactor(keyFactor);
        relationship.setNameFactor(nameFactor);
        relationship.setMatchPercentageFactor(matchPercentageFactor);
        relationship.setLocalityFactor(localityFactor);
        relationship.setScore(score);
        relationship.setScanId(scanId);
        // With returnUpdated false the caller gets null even though the fields were changed.
        return (returnUpdated ? relationship : null);
    }

    /**
     * Repoints a link at a target and updates its pipelines, attributes and annotation. With
     * impact analysis on, it also resets the link's dependency and impact state from the target.
     */
    public static Link updateLink(TransactionContext tcontext, Path linkPath, Path targetPath, short targetType,
        String annotationString, Boolean usePortPipelines, boolean hasInputPipelineXml, String inputPipelineXml,
        boolean hasOutputPipelineXml, String outputPipelineXml, AttributeList attrList) {
        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update link
        azm.verifyEffectiveRight(repoConn, 1);
        // Local access levels passed to getResource: READ for the target and WRITE for the link.
        final int READ = 1;
        final int WRITE = 2;

        final Link link = (Link)ResourceApi.getResource(repoConn, linkPath, (short)9, WRITE, true);

        // A targetType of 0 or a null targetPath keeps the link's current value, so a call that
        // only changes attributes re-resolves the existing target.
        if(targetType == 0) {
            // default to the link's current target
            targetType = link.getTargetType();
        }
        if(targetPath == null) {
            targetPath = link.getTargetPath();
        }
        // The lock is checked after the target is defaulted but before anything is written.
        ResourceApi.checkMayUpdateIfLocked(repoConn, link, linkPath);

        final Resource target = (Resource)ResourceApi.getResource(repoConn, targetPath, targetType, READ,
            false);

        // A missing target is stored by path and type. With impact analysis on, the dependencies
        // are reset to that path and impact level 8 is set, with a message worded for a procedure
        // (type 3), a table (type 2) or any other type.
        if(target == null) {
            link.setTarget(targetPath, targetType);
            if(!ImpactApi.IS_DISABLE) {
                Dependency d = new Dependency(targetType, targetPath);
                link.removeDependencies();
                link.addDependency(d);
                String msg = "The link target '" + targetPath + "' does not exist.";
                if(targetType == 3) {
                    msg = "The procedure '" + targetPath + "' that the link refers to does not exist.";
                } else if(targetType == 2)
                    msg = "The table '" + targetPath + "' that the link refers to does not exist.";
                link.setImpactLevel(8);
                link.setImpactMessage(msg);
            }
        } else {
            // A target that exists must be linkable from the link's parent container, which is
            // cast to Container.
            final Container container = (Container)link.getParent();
            CreateResourceApi.checkTargetLinkable(container, target);
            link.setTarget(target);
            if(!ImpactApi.IS_DISABLE) {
                link.removeDependencies();
                final Dependency dep = Dependency.create(target);
                link.addDependency(dep);
                // The link inherits the target's impact level and message.
                link.setImpactLevel(target.getImpactLevel());
                link.setImpactMessage(target.getImpactMessage());
            }
        }

        if(attrList != null) {
            ResourceCoder.mergeAttributes(link, attrList);
        }

        // Only a changed value is written, so repeating the current setting leaves the attribute
        // untouched.
        if(usePortPipelines != null
            && !usePortPipelines.equals(link.getAttribute("usePortPipelines"))) {
            link.setAttribute("usePortPipelines", usePortPipelines.booleanValue());
        }

        String pipeline = (String)link.getAttribute("inputPipeline");
        // A pipeline is written only when its has-flag is set and the value differs, with null
        // equal to null. Only an actual change requires a full license. Example:
        // hasInputPipelineXml true with null while a pipeline is stored clears it after the
        // license check.
        if(hasInputPipelineXml
            && (inputPipelineXml == null ? pipeline != null : !inputPipelineXml.equals(pipeline))) {
            ServerApi.verifyFullLicense(tcontext);
            link.setAttribute("inputPipeline", inputPipelineXml);
        }

        pipeline = (String)link.getAttribute("outputPipeline");
        if(hasOutputPipelineXml
            && (outputPipelineXml == null ? pipeline != null : !outputPipelineXml.equals(pipeline))) {
            ServerApi.verifyFullLicense(tcontext);
            link.setAttribute("outputPipeline", outputPipelineXml);
        }

        if(annotationString != null) {
            link.setAnnotation(annotationString);
        }

        // Dependents are rechecked only when impact analysis is on.
        if(!ImpactApi.IS_DISABLE) {
            ImpactApi.checkDependents(repoConn, link);
        }
        return link;
    }

    /**
     * Overloaded variant that changes only the column mappings, attributes and annotation of a
     * relationship fetched straight from the connection by id (with 3 as the second argument),
     * then rechecks dependents.
     */
    public static Relationship updateRelationship(final TransactionContext tcontext, final int relationshipId,
        final RecordDataType fromColumns, final RecordDataType toColumns, final AttributeList attrList,
        final String annotationString) {
        ServerApi.verifySession(tcontext);

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update relationship
        azm.verifyEffectiveRight(repoConn, 1);

        final Relationship relationship = (Relationship)repoConn.getResource(relationshipId, 3);

        // Both column mappings are written unconditionally, even when null.
        relationship.setFromColumns(fromColumns);
        relationship.setToColumns(toColumns);

        if(attrList != null) {
            ResourceCoder.mergeAttributes(relationship, attrList);
        }

        if(annotationString != null) {
            relationship.setAnnotation(annotationString);
        }

        ImpactApi.checkDependents(repoConn, relationship);
        return relationship;
    }

    /**
     * Updates a trigger's enabled state, condition, action, queue limit, annotation and
     * attributes. Each is applied only when supplied; the impact test and dependent check are
     * skipped when impact analysis is disabled.
     */
    public static Trigger updateTrigger(TransactionContext tcontext, Path triggerPath, Boolean enabled,
        String conditionType, Schedule conditionSchedule, AttributeList conditionAttrList, String actionType,
        AttributeList actionAttrList, Integer maxQueue, String annotationString, AttributeList attrList) {
        ServerApi.verifySession(tcontext);
        ServerApi.verifyFullLicense(tcontext);
        // user must have write priv to update trigger
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        azm.verifyEffectiveRight(repoConn, 1);
        final int WRITE = 2;

        // Fetches a type 12 resource with WRITE access and casts it to Trigger.
        final Trigger trigger = (Trigger)ResourceApi.getResource(repoConn, triggerPath, (short)12, WRITE,
            true);

        ResourceApi.checkMayUpdateIfLocked(tcontext.getRepositoryConnection(), trigger, triggerPath);

        if(enabled != null) {
            trigger.setEnabled(enabled.booleanValue());
        }

        // The schedule and condition definition apply only together with a conditionType, so
        // passing them alone has no effect.
        if(conditionType != null) {
            trigger.setConditionType(conditionType);
            if(conditionSchedule != null) {
                trigger.setConditionSchedule(conditionSchedule);
            }
            if(conditionAttrList != null) {
                trigger.setConditionDefinition(conditionAttrList.convertToMap());
            }
        }

        // An actionType needs a non-null actionAttrList, whose map replaces the action definition.
        if(actionType != null) {
            trigger.setActionType(actionType);
            trigger.setActionDefinition(actionAttrList.convertToMap());
        }

        // maxQueue is unboxed only when supplied; null keeps the stored limit.
        if(maxQueue != null) {
            trigger.setMaxEventsQueued(maxQueue.intValue());
        }

        if(annotationString != null) {
            trigger.setAnnotation(annotationString);
        }

        if(attrList != null) {
            ResourceCoder.mergeAttributes(trigger, attrList);
        }

        if(ImpactApi.IS_DISABLE) {
            return trigger;
        }

        try {

            // The impact test's result is not used; dependents are always rechecked afterwards.
            // Its exceptions are wrapped in a plain RuntimeException.
            ImpactApi.testTriggerImpact(repoConn, trigger);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }

        ImpactApi.checkDependents(repoConn, trigger);
        return trigger;
    }

    /**
     * Copies the procedure's current parameters, in slot order, into new ApiParameter objects
     * carrying name, type, nullability and direction. A procedure with zero parameters yields an
     * empty list.
     */
    private static List<ApiParameter> lookupParameters(Procedure sp) {
        List<ApiParameter> retval = new ArrayList<ApiParameter>();
        int s = sp.getNumParameters();
        for(int i = 0; i < s; i++) {
            final Parameter p = sp.getParameter(i);
            ApiParameter c = new ApiParameter();
            c.setName(p.getName());
            c.setDatatype(p.getDataType());
            c.setNullable(p.getNullable());
            c.setDirection(p.getDirection());
            retval.add(c);
        }
        return retval;
    }

    /*
     * Unconditionally save the list of design-time parameters to the procedure object.
     */
    private static boolean saveParameters(final Procedure sp, final List clientParameters) {
        // Copying into a typed list lets a raw client list be read as ApiParameters. A null list
        // is treated as empty, which leaves the procedure with zero parameters.
        final List<ApiParameter> existingClientParameters = new ArrayList<ApiParameter>();
        if(clientParameters != null) {
            for(final Iterator iter = clientParameters.iterator(); iter.hasNext();) {
                final ApiParameter wParam = (ApiParameter)iter.next();
                existingClientParameters.add(wParam);
            }
        }

        // Returns true when the count differs, or when any slot's old name, type (by
        // DataTypeComparator) or direction differs from the client entry. Nullability and
        // annotation changes alone return false.
        boolean paramsChanged = false;
        if(sp.getNumParameters() != existingClientParameters.size()) {
            paramsChanged = true;
        }
        // The resize happens before the loop, so slot i exists for every client entry i.
        sp.setNumParameters(existingClientParameters.size());

        int index = 0;
        for(final Iterator iter = existingClientParameters.iterator(); iter.hasNext();) {
            final ApiParameter clientParameter = (ApiParameter)iter.next();
            final Parameter param = sp.getParameter(index);
            final DataType dt = clientParameter.getDatatype();

            // Comparison uses the slot's values before they are overwritten, and stops once a
            // change is found.
            if(!paramsChanged) {
                if(!param.getName().equals(clientParameter.getName())
                    || ! DataTypeComparator.equals(param.getDataType(), dt)
                    || param.getDirection() != clientParameter.getDirection()) {
                    paramsChanged = true;
                }
            }

            // Record the customizations made to the parameter
            if(param.getName() == null) {
                // A slot without a name is treated as newly added and marked "metadata.added"
                // unless it already has a Customized value. Otherwise a name change that is more
                // than a case change appends "name.changed" to the semicolon-separated Customized
                // list. Example: id to ID records nothing, while id to key records name.changed.
                String attr = (String)param.getAttribute("Customized");
                if(attr == null) {
                    param.setAttribute("Customized",
                        "metadata.added");
                }
            } else if(!param.getName().equalsIgnoreCase(clientParameter.getName())) {
                // ignore case changes to parameter names
                String attr = (String)param.getAttribute("Customized");
                if(attr == null) {
                    param.setAttribute("Customized",
                        "name.changed");
                } else {
                    attr = attr + ";" + "name.changed";
                    param.setAttribute("Customized", attr);
                }
            }
            param.setName(clientParameter.getName());
            // Type customization is detected with plain equals, a different test from the
            // DataTypeComparator check above, and a null old type counts as changed. Example: a
            // new slot with no name and no type ends with "metadata.added;datatype.changed".
            if(param.getDataType() == null || !param.getDataType().equals(dt)) {
                String attr = (String)param.getAttribute("Customized");
                if(attr == null) {
                    param.setAttribute("Customized",
                        "datatype.changed");
                } else {
                    attr = attr + ";" + "datatype.changed";
                    param.setAttribute("Customized", attr);
                }
            }
            param.setDataType(dt);
            // Add the dependency on the referenced definition set
            if(dt.getReferenceDefinitionSet() != null && dt.getReferenceDefinitionSet().trim().length() != 0) {
                // Every parameter whose type names a non-blank reference definition set adds a
                // type 10 dependency on that path.
                sp.addDependency(new Dependency((short)10, new Path(dt.getReferenceDefinitionSet())));
            }
            // A direction change appends "direction.changed" in the same way.
            if(param.getDirection() != clientParameter.getDirection()) {
                String attr = (String)param.getAttribute("Customized");
                if(attr == null) {
                    param.setAttribute("Customized",
                        "direction.changed");
                } else {
                    attr = attr + ";" + "direction.changed";
                    param.setAttribute("Customized", attr);
                }
            }
            param.setDirection(clientParameter.getDirection());
            // Nullability and annotation are copied without being recorded as customizations.
            param.setNullable(clientParameter.getNullable());
            param.setAnnotation(clientParameter.getAnnotation());
            index++;
        }
        return paramsChanged;
    }

    /**
     * @param path
     * @param attrList
     * @return WsDataServicePort
     */
    public static Resource updateDataServicePort(TransactionContext tcontext, Path path, AttributeList attrList,
        boolean hasAnnotation, String annotation, Integer authMethods, Boolean requireAllAuthMethods,
        Integer transportSecurity, Short bindingType, String bindingProfileType, Map bindingProperty,
        String correlationType, Boolean isConnectorGroup, String connector, String implementation,
        String alternateURL) {
        // Updates a subtype -302 port under the web-services path. Callers with right 12 read the
        // port without the write check, which is repeated only before an annotation change.
        // Several settings are written on every call, and dependents are checked after impact
        // testing when impact analysis is on.
        ServerApi.verifySession(tcontext);
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update WebService/WSDL
        azm.verifyEffectiveRight(repoConn, 1);

        Metadata meta = null;
        // with right 12 the resource is read without the write check; the check is made before a change
        boolean canWrite = AuthorizationManager.Provider.getInstance()
            .hasEffectiveRight(repoConn, 12);
        // Right 12 means a plain read through the connection; otherwise the fetch itself requires
        // write access 2.
        if(canWrite) {
            meta = repoConn.getResource(path, (short)1);
        } else {
            meta = ResourceApi.getResource(repoConn, path, (short)1, 2, true);
        }
        // only data service ports are updated here
        if(meta == null || meta.getSubType() != -302)
            throw new ApiException("NotFound", 9901184, new Object[] {path});

        // The lock check runs before the path check below, so a locked port outside the
        // web-services path is refused by the lock check first.
        ResourceApi.checkMayUpdateIfLocked(tcontext.getRepositoryConnection(), (Resource)meta, path);
        final WsDataServicePort port = (WsDataServicePort)meta;
        // Set by auth or transport changes when impact analysis is on, and later by the port
        // impact test.
        boolean needToCheckDependents = false;
        // the port must live under the web services path
        if(!path.startsWith(ApiConstants.PATH_SERVICES_WEBSERVICES)) {
            throw new IllegalArgumentException();
        }
        // annotation
        if(hasAnnotation && annotation != null && !annotation.equals(port.getAnnotation())) {
            // Repeats the write-checked fetch for callers who skipped it, and only when the
            // annotation actually changes.
            if(canWrite) {
                ResourceApi.getResource(repoConn, path, (short)1, 2,
                    true);
            }
            port.setAnnotation(annotation);
        }

        if(attrList != null) {
            ResourceCoder.mergeAttributes(port, attrList);
        }

        // Auth and transport-security changes request a dependent check only when impact analysis
        // is on.
        if(authMethods != null) {
            if(!ImpactApi.IS_DISABLE) {
                needToCheckDependents = true;
            }
            port.setAuthMethods(authMethods.intValue());
        }

        if(requireAllAuthMethods != null) {
            port.setRequireAllAuthMethods(requireAllAuthMethods.booleanValue());
        }

        if(transportSecurity != null) {
            if(!ImpactApi.IS_DISABLE) {
                needToCheckDependents = true;
            }
            port.setTransportSecurity(transportSecurity.intValue());
        }

        if(bindingType != null) {
            port.setBindingType(bindingType.shortValue());
        }

        // Implementation, binding profile, correlation type, alternate URL and connector are set
        // on every call, null included. The connector-group flag is set only when supplied.
        port.setImplementation(implementation);

        // WSDL vendor extensions
        port.setBindingProfileType(bindingProfileType);
        port.setCorrelationType(correlationType);
        port.setAlternateURL(alternateURL);
        if(isConnectorGroup != null) {
            port.setConnectorGroup(isConnectorGroup);
        }
        port.setConnector(connector);

        // A null binding map keeps the current one, or falls back to a new empty map, so
        // setBindingProperty never receives null.
        if(bindingProperty == null) {
            bindingProperty = port.getBindingProperty();
            if(bindingProperty == null) {
                bindingProperty = new HashMap();
            }
        }
        port.setBindingProperty(bindingProperty);

        // With impact analysis disabled, the port is returned without any impact test.
        if(ImpactApi.IS_DISABLE) {
            return port;
        }

        // The negated result means a false from testPortImpact also requests the check. The check
        // then runs only if isDirty reports true.
        needToCheckDependents |= !ImpactApi.testPortImpact(repoConn, port);
        if(port.isDirty() && needToCheckDependents) {
            ImpactApi.checkDependents(repoConn, port);
        }

        return port;
    }

    /**
     * Update a web service datasource port.
     * 
     * @param path
     * @param attrList
     * @return WsDataSourcePort
     */
    public static Resource updateDataSourcePort(TransactionContext tcontext, Path path, AttributeList attrList,
        boolean hasAnnotation, String annotation, Integer authMethods, Boolean requireAllAuthMethods,
        Integer transportSecurity, Short bindingType, String bindingProfileType, Map bindingProperty,
        String correlationType, Boolean isConnectorGroup, String connector, Long timeout,
        Integer inputMappingType, Integer inputMappingOptions, Integer outputMappingType,
        Integer outputMappingOptions, boolean hasInputPipelineXml, String inputPipelineXml,
        boolean hasOutputPipelineXml, String outputPipelineXml) {
        // Updates a port that must also be subtype -302, cast to WsDataSourcePort. Mapping and
        // pipeline changes are allowed only on SOAP-bound ports, and a mapping change re-derives
        // the signature of each child operation.
        ServerApi.verifySession(tcontext);

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update WebService/WSDL
        azm.verifyEffectiveRight(repoConn, 1);

        Metadata meta = null;
        // with right 12 the resource is read without the write check; the check is made before a change
        boolean canWrite = AuthorizationManager.Provider.getInstance()
            .hasEffectiveRight(repoConn, 12);
        if(canWrite) {
            meta = repoConn.getResource(path, (short)1);
        } else {
            meta = ResourceApi.getResource(repoConn, path, (short)1, 2, true);
        }
        if(meta == null || meta.getSubType() != -302)
            throw new ApiException("NotFound", 9901184, new Object[] {path});

        // Unlike the data service port updater, this method does not check the lock or the
        // web-services path.
        final WsDataSourcePort port = (WsDataSourcePort)meta;

        // needToCheckDependents covers the port itself; needToCheckOpSignatures covers its
        // operations.
        boolean needToCheckDependents = false;
        boolean needToCheckOpSignatures = false;

        // annotation
        if(hasAnnotation && annotation != null && !annotation.equals(port.getAnnotation())) {
            // Repeats the write-checked fetch for callers who skipped it, only when the annotation
            // changes.
            if(canWrite) {
                ResourceApi.getResource(repoConn, path, (short)1, 2,
                    true);
            }
            port.setAnnotation(annotation);
        }

        if(attrList != null) {
            ResourceCoder.mergeAttributes(port, attrList);
        }

        // Here auth and transport changes request a dependent check whatever the impact switch
        // says.
        if(authMethods != null) {
            needToCheckDependents = true;
            port.setAuthMethods(authMethods.intValue());
        }

        if(requireAllAuthMethods != null) {
            port.setRequireAllAuthMethods(requireAllAuthMethods.booleanValue());
        }

        if(transportSecurity != null) {
            needToCheckDependents = true;
            port.setTransportSecurity(transportSecurity.intValue());
        }

        // The timeout is unboxed and written only when supplied.
        if(timeout != null) {
            port.setTimeout(timeout.longValue());
        }

        // For ports without a SOAP binding, a mapping type or pipeline XML is rejected in the else
        // branch; mapping options alone are silently ignored.
        if(port.isSoapBinding()) {
            // Each mapping setting is written only when it differs from the current one. A change
            // repeats the write-checked fetch for callers who skipped it and flags both the port's
            // dependents and every operation's signature for rechecking.
            if(inputMappingType != null && !inputMappingType.equals(port.getInputMappingType())) {
                if(canWrite) {
                    ResourceApi.getResource(repoConn, path, (short)1, 2, true);
                }
                needToCheckDependents = true;
                needToCheckOpSignatures = true;
                port.setInputMappingType(inputMappingType.intValue());
            }
            if(inputMappingOptions != null && !inputMappingOptions.equals(port.getInputMappingOptions())) {
                if(canWrite) {
                    ResourceApi.getResource(repoConn, path, (short)1, 2, true);
                }
                needToCheckDependents = true;
                needToCheckOpSignatures = true;
                port.setInputMappingOptions(inputMappingOptions.intValue());
            }
            if(outputMappingType != null && !outputMappingType.equals(port.getOutputMappingType())) {
                if(canWrite) {
                    ResourceApi.getResource(repoConn, path, (short)1, 2, true);
                }
                needToCheckDependents = true;
                needToCheckOpSignatures = true;
                port.setOutputMappingType(outputMappingType.intValue());
            }
            if(outputMappingOptions != null && !outputMappingOptions.equals(port.getOutputMappingOptions())) {
                if(canWrite) {
                    ResourceApi.getResource(repoConn, path, (short)1, 2, true);
                }
                needToCheckDependents = true;
                needToCheckOpSignatures = true;
                port.setOutputMappingOptions(outputMappingOptions.intValue());
            }
            // Pipelines follow the same changed-only rule as for links, and a change needs a full
            // license.
            if(hasInputPipelineXml
                && (inputPipelineXml == null ? port.getInputPipelineXml() != null : !inputPipelineXml.equals(port
                    .getInputPipelineXml()))) {
                ServerApi.verifyFullLicense(tcontext);
                if(canWrite) {
                    ResourceApi.getResource(repoConn, path, (short)1, 2, true);
                }
                port.setInputPipelineXml(inputPipelineXml);
            }
            if(hasOutputPipelineXml
                && (outputPipelineXml == null ? port.getOutputPipelineXml() != null : !outputPipelineXml
                    .equals(port.getOutputPipelineXml()))) {
                ServerApi.verifyFullLicense(tcontext);
                if(canWrite) {
                    ResourceApi.getResource(repoConn, path, (short)1, 2, true);
                }
                port.setOutputPipelineXml(outputPipelineXml);
            }
            // a mapping change alters the signature of every operation of the port
            if(needToCheckOpSignatures) {
                // Each child of type 3 and subtype -303 is a WsOperation. An operation whose
                // signature changes under the new mapping is impact-tested, and its dependents are
                // rechecked when its impact changed.
                final Iterator it = port.getChildren((short)3, (short)-303).iterator();
                while(it.hasNext()) {
                    final WsOperation op = (WsOperation)it.next();
                    // Recreate the parameters from the input/output messages using the port settings
                    if(port.isSoapBinding() && updateOperationSignature(op)) {
                        // Impact errors on any operation become ServerError 9901201 and stop the
                        // loop.
                        try {
                            if(ImpactApi.testImpact(repoConn, op)) {
                                ImpactApi.checkDependents(repoConn, op);
                            }
                        } catch(Exception e) {
                            throw new ApiException(e, "ServerError", 9901201,
                                new Object[] {e.toString()});
                        }
                    }
                }
            }
        } else {
            // Non-SOAP ports accept neither mapping types (9906327) nor pipeline XML (9906328).
            if(inputMappingType != null || outputMappingType != null)
                throw new ApiException("NotAllowed", 9906327);
            if(inputPipelineXml != null || outputPipelineXml != null)
                throw new ApiException("NotAllowed", 9906328);
        }

        // Dependents of the port are checked only if something requested it and isDirty reports
        // true.
        if(port.isDirty() && needToCheckDependents)
            ImpactApi.checkDependents(repoConn, port);
        return port;
    }

    /**
     * Updates the annotation and pipeline XML of a subtype -304 implementation, using the same
     * read-then-recheck pattern for callers with right 12. There is no impact test or dependent
     * check.
     */
    public static Resource updateImplementation(TransactionContext tcontext, Path path, boolean hasAnnotation,
        String annotation, boolean hasInputPipelineXml, String inputPipelineXml, boolean hasOutputPipelineXml,
        String outputPipelineXml) {
        ServerApi.verifySession(tcontext);

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update WebService/WSDL
        azm.verifyEffectiveRight(repoConn, 1);

        Metadata meta = null;
        boolean canWrite = AuthorizationManager.Provider.getInstance()
            .hasEffectiveRight(repoConn, 12);
        if(canWrite) {
            meta = repoConn.getResource(path, (short)1);
        } else {
            meta = ResourceApi.getResource(repoConn, path, (short)1, 2, true);
        }

        // A missing resource or a wrong subtype is reported with NotFound 9901493.
        if(meta == null || meta.getSubType() != -304)
            throw new ApiException("NotFound", 9901493, new Object[] {path});
        final WsImplementation port = (WsImplementation)meta;

        // Only a real annotation change repeats the write-checked fetch and writes the annotation.
        if(hasAnnotation && annotation != null && !annotation.equals(port.getAnnotation())) {
            if(canWrite) {
                ResourceApi.getResource(repoConn, path, (short)1, 2, true);
            }
            port.setAnnotation(annotation);
        }

        // Pipelines are written only on a real change, after a full-license check.
        if(hasInputPipelineXml
            && (inputPipelineXml == null ? port.getInputPipelineXml() != null : !inputPipelineXml.equals(port
                .getInputPipelineXml()))) {
            ServerApi.verifyFullLicense(tcontext);
            if(canWrite) {
                ResourceApi.getResource(repoConn, path, (short)1, 2, true);
            }
            port.setInputPipelineXml(inputPipelineXml);
        }
        if(hasOutputPipelineXml
            && (outputPipelineXml == null ? port.getOutputPipelineXml() != null : !outputPipelineXml.equals(port
                .getOutputPipelineXml()))) {
            ServerApi.verifyFullLicense(tcontext);
            if(canWrite) {
                ResourceApi.getResource(repoConn, path, (short)1, 2, true);
            }
            port.setOutputPipelineXml(outputPipelineXml);
        }

        return port;
    }

    /**
     * Updates a subtype -303 web-service operation: parameters, mapping and pipeline settings,
     * SOAP action and style, and annotation. The signature is rebuilt and impact tested only when
     * a mapping or pipeline-usage setting changed.
     */
    public static Resource updateOperation(TransactionContext tcontext, Path path,
        List<ApiParameter> clientParameters, boolean hasAnnotation, String annotationString,
        Boolean usePortMappings, Integer inputMappingType, Integer inputMappingOptions,
        Integer outputMappingType, Integer outputMappingOptions, Boolean usePortPipelines,
        boolean hasInputPipelineXml, String inputPipelineXml, boolean hasOutputPipelineXml,
        String outputPipelineXml, AttributeList attrList, String soapAction, String soapStyle) {
        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // user must have write priv to update operation
        azm.verifyEffectiveRight(repoConn, 1);

        final Metadata meta = ResourceApi.getResource(repoConn, path, (short)3, 2, true);
        // A wrong subtype is reported with NotFound 9901192.
        if(meta.getSubType() != -303)
            throw new ApiException("NotFound", 9901192, new Object[] {path});
        ResourceApi.checkMayUpdateIfLocked(tcontext.getRepositoryConnection(), (Resource)meta, path);
        final WsOperation op = (WsOperation)meta;

        if(attrList != null) {
            ResourceCoder.mergeAttributes(op, attrList);
        }

        boolean needToTestImpact = false;

        // Client parameters are saved first. If a signature rebuild below finds the derived
        // signature differs, it resets the parameters again.
        if(clientParameters != null) {
            saveParameters(op, clientParameters);
        }

        // Operations under a non-SOAP port (parent subtype -302) may set neither mapping types nor
        // pipeline XML.
        if(op.getParent().getSubType() == -302 && !op.getPort().isSoapBinding()) {
            if(inputMappingType != null || outputMappingType != null)
                throw new ApiException("NotAllowed", 9906327);
            if(inputPipelineXml != null || outputPipelineXml != null)
                throw new ApiException("NotAllowed", 9906328);
        }

        // Each setting is written only when it differs from the stored one, and any such change
        // requests a signature rebuild and impact test.
        if(usePortMappings != null && !usePortMappings.equals(op.getUsePortMappings())) {
            needToTestImpact = true;
            op.setUsePortMappings(usePortMappings);
        }
        // inMapType and inMapOptions hold the resulting values, so the combination check sees what
        // this call produces. Mapping type 0 with option bit 1 set is rejected with 9901194.
        // Example: stored type 1 with options 1 and a request for type 0 is rejected, while type 0
        // with options 0 passes.
        int inMapType = op.getInputMappingType();
        if(inputMappingType != null && !inputMappingType.equals(inMapType)) {
            needToTestImpact = true;
            inMapType = inputMappingType.intValue();
            op.setInputMappingType(inMapType);
        }
        int inMapOptions = op.getInputMappingOptions();
        if(inputMappingOptions != null && !inputMappingOptions.equals(inMapOptions)) {
            needToTestImpact = true;
            inMapOptions = inputMappingOptions.intValue();
            op.setInputMappingOptions(inMapOptions);
        }
        if(inMapType == 0
            && (inMapOptions & 1) > 0) {
            throw new ApiException("NotAllowed", 9901194,
                new Object[] {ConvertApi.convertMessageMappingOptionIntToString(1),
                    ConvertApi.convertMessageMappingTypeIntToString(inMapType)});
        }
        // The output side follows the same rule: mapping type 0 may not carry option bit 1.
        int outMapType = op.getOutputMappingType();
        if(outputMappingType != null && !outputMappingType.equals(outMapType)) {
            needToTestImpact = true;
            outMapType = outputMappingType.intValue();
            op.setOutputMappingType(outMapType);
        }
        int outMapOptions = op.getOutputMappingOptions();
        if(outputMappingOptions != null && !outputMappingOptions.equals(outMapOptions)) {
            needToTestImpact = true;
            outMapOptions = outputMappingOptions.intValue();
            op.setOutputMappingOptions(outMapOptions);
        }
        if(outMapType == 0
            && (outMapOptions & 1) > 0) {
            throw new ApiException("NotAllowed", 9901194,
                new Object[] {ConvertApi.convertMessageMappingOptionIntToString(1),
                    ConvertApi.convertMessageMappingTypeIntToString(outMapType)});
        }

        if(usePortPipelines != null && !usePortPipelines.equals(op.getUsePortPipelines())) {
            needToTestImpact = true;
            op.setUsePortPipelines(usePortPipelines);
        }
        // Pipelines are written only on a real change, after a full-license check; they do not
        // request an impact test.
        if(hasInputPipelineXml
            && (inputPipelineXml == null ? op.getInputPipelineXml() != null : !inputPipelineXml.equals(op
                .getInputPipelineXml()))) {
            ServerApi.verifyFullLicense(tcontext);
            op.setInputPipelineXml(inputPipelineXml);
        }
        if(hasOutputPipelineXml
            && (outputPipelineXml == null ? op.getOutputPipelineXml() != null : !outputPipelineXml.equals(op
                .getOutputPipelineXml()))) {
            ServerApi.verifyFullLicense(tcontext);
            op.setOutputPipelineXml(outputPipelineXml);
        }
        // A null SOAP action or style keeps the stored value.
        if(soapAction != null) {
            op.setSoapAction(soapAction);
        }
        if(soapStyle != null) {
            op.setSoapStyle(soapStyle);
        }
        // hasAnnotation true writes annotationString even when it is null.
        if(hasAnnotation) {
            op.setAnnotation(annotationString);
        }
        boolean impactChanged = false;
        // Parameter, SOAP action or annotation edits alone trigger no rebuild or impact test.
        if(needToTestImpact) {
            try {
                updateOperationSignature(op);
                impactChanged = ImpactApi.testImpact(repoConn, op);
            } catch(Exception e) {
                throw new ApiException(e, "ServerError", 9901201, new Object[] {e.toString()});
            }
        }

        if(impactChanged) {
            ImpactApi.checkDependents(repoConn, op);
        }

        return op;
    }

    /**
     * Rebuilds an operation's signature from its input and output messages using the effective
     * mapping settings. Input parameters come first, then outputs, in one procedure record type
     * whose names stay unique across both through paramNames. paramPaths collects, in the same
     * order, the message path each parameter reads from. Returns true if the signature or its
     * impact message changed.
     */
    public static boolean updateOperationSignature(WsOperation op) {
        boolean updated = false;
        final Set<String> paramNames = new HashSet<String>();
        final RecordDataType signature = DataTypeFactory.createProcedureDataType(op.getName());
        final List<Path> paramPaths = new ArrayList<Path>();
        // definitionPath is the data source's path plus "Definitions"; XML parameters built from
        // schema elements reference definitions there.
        final String definitionPath = (op.getConnection().getResource(op.getDatasourceId())).getPath()
            .append("Definitions").toString();

        // Input parameter
        final XmlDataType inputMessage = op.getInputMessage();
        final int inputMappingType = op.getEffectiveInputMappingType();
        final int inputMappingOptions = op.getEffectiveInputMappingOptions();
        final String[] inputMessagePartPaths = op.getInputMessagePartPaths();
        String inputImpact = null;
        // A missing input message adds no input parameters and no input impact message.
        if(inputMessage != null) {
            inputImpact = UpdateResourceApi.createOperationParameters(1, signature, inputMessage,
                inputMappingType, inputMappingOptions, "inputMessage", "inputHeaders", definitionPath,
                paramNames, paramPaths, inputMessagePartPaths);
        }
        // Output parameter
        final XmlDataType outputMessage = op.getOutputMessage();
        final int outputMappingType = op.getEffectiveOutputMappingType();
        final int outputMappingOptions = op.getEffectiveOutputMappingOptions();
        final String[] outputMessagePartPaths = op.getOutputMessagePartPaths();
        String outputImpact = null;
        // A missing output message likewise adds no output parameters.
        if(op.getOutputMessage() != null) {
            outputImpact = UpdateResourceApi.createOperationParameters(4, signature, outputMessage,
                outputMappingType, outputMappingOptions, "outputMessage", "outputHeaders", definitionPath,
                paramNames, paramPaths, outputMessagePartPaths);
        }

        // Both sides at mapping type 1 log a warning only when a header or fault option is set;
        // any other combination always logs one.
        if(inputMappingType == 1 && outputMappingType == 1) {
            if((inputMappingOptions & 1) > 0
                || (outputMappingOptions & 1) > 0
                || (outputMappingOptions & 2) > 0) {
                logger
                    .warn("No definition set specified for transformation if the option is 'Including SOAP header or fault message as separate parameter' of '"
                        + op.getPath() + "'.");
            }
        } else {
            logger
                .warn("Parameter mapping is not 'One parameter for each message part' of '"
                    + op.getPath() + "' and no definition set specified for transformation.");
        }

        final DataType existingSignature = op.getSignatureDataType();
        // The stored signature is replaced, and the parameters reset to zero, only when it is not
        // exactly equal to the rebuilt one.
        if(!DataTypeComparator.exactlyEquals(existingSignature, signature)) {
            updated = true;
            op.setNumParameters(0);
            op.setProcDataType(signature);
        }
        // The parameter paths are written on every call, even when the signature is unchanged.
        op.setParamPaths((Path[])paramPaths.toArray(new Path[paramPaths.size()]));
        // An input-side impact message takes precedence over an output-side one.
        final String impact = (inputImpact != null ? inputImpact : outputImpact);
        final String existingImpact = op.getSignatureImpact();
        // The impact message is compared null-safely, and any difference counts as an update.
        if(impact == null ? existingImpact != null : !impact.equals(existingImpact)) {
            updated = true;
            op.setSignatureImpact(impact);
        }
        return updated;
    }

    /**
     * Appends the parameters for one message to signature and their source paths to paramPaths.
     * Returns the first impact message raised by a repeating part or child (maxOccurs above 1), or
     * null.
     */
    private static String createOperationParameters(int direction, RecordDataType signature,
        XmlDataType messageType, int mappingType, int mappingOptions, String messageName,
        String headerParamName, String definitionPath, Set<String> paramNames, List<Path> paramPaths,
        String[] partPaths) {
        String impact = null;

        // Paths to the SOAP envelope and body, used as the source paths of the header and fault
        // parameters.
        final Path PATH_ENVELOPE = new Path(Path.ROOT, SoapConstants.Q_E_ENVELOPE.toString());
        final Path PATH_BODY = new Path(PATH_ENVELOPE, SoapConstants.Q_E_BODY.toString());

        // reserve the names of the header and fault parameters
        if((mappingOptions & 1) > 0) {
            // Header and fault names are reserved first, so a message-derived parameter with the
            // same name gets a numeric suffix. Example: with the header option on, a part named
            // inputHeaders becomes inputHeaders2.
            paramNames.add(headerParamName);
        }
        if((mappingOptions & 2) > 0) {
            paramNames.add("fault");
        }

        // The message's schema type is cast to RecordDataType before the mapping type is examined,
        // but it is read only for mapping types 1 and 2.
        final RecordDataType messageSchemaType = (RecordDataType)messageType.getSchemaDataType();

        if(mappingType == 0) {
            // one parameter for the whole message
            addOperationParameter(signature, messageName, direction, messageType, paramNames, null,
                definitionPath, 0, true);
            // The whole-message parameter reads from the root path.
            paramPaths.add(Path.ROOT);
        } else if(mappingType == 1) {
            // one parameter per message part
            for(String pathString : partPaths) {
                // Each part path is resolved against the message schema, and the last element of
                // the resolved path is the part. A path that resolves to nothing is skipped.
                final Path path = new Path(pathString);
                final RecordElement[] pathElements = messageSchemaType.getPathElements(path);
                if(pathElements.length > 0) {
                    final RecordElement partEl = pathElements[pathElements.length - 1];
                    // Only the first repeating item produces a message; later ones keep it.
                    if(partEl.getMaxOccurs() > 1 && impact == null) {
                        impact = ApiResources.getMessage(ApiResources.getBundle(), 9906326,
                            new Object[] {"MESSAGE_PARTS", partEl.getName()});
                    }
                    addOperationParameter(signature, partEl.getName(), direction, partEl.getDataType(),
                        paramNames, partEl.getQualifiedName(), definitionPath, partEl.getCategory(), true);
                    paramPaths.add(path);
                }
            }
        } else if(mappingType == 2) {
            // one parameter per child of each message part
            for(String pathString : partPaths) {
                final Path path = new Path(pathString);
                final RecordElement[] pathElements = messageSchemaType.getPathElements(path);
                if(pathElements.length > 0) {
                    final RecordElement partEl = pathElements[pathElements.length - 1];
                    // XML part types are unwrapped to their schema type. A record part expands to
                    // one parameter per child, read from the part path plus the child's qualified
                    // name, while any other part falls back to a single parameter.
                    DataType partType = partEl.getDataType();
                    if(partType instanceof XmlDataType) {
                        partType = ((XmlDataType)partType).getSchemaDataType();
                    }
                    if(partType instanceof RecordDataType) {
                        final RecordDataType recordPartType = (RecordDataType)partType;
                        final int len = recordPartType.getNumElements();
                        for(int i = 0; i < len; i++) {
                            final RecordElement childEl = recordPartType.getElement(i);
                            if(childEl.getMaxOccurs() > 1 && impact == null) {
                                impact = ApiResources.getMessage(ApiResources.getBundle(), 9906326,
                                    new Object[] {"CHILDREN_OF_MESSAGE_PARTS", childEl.getName(), partEl.getName()});
                            }
                            addOperationParameter(signature, childEl.getName(), direction, childEl.getDataType(),
                                paramNames, childEl.getQualifiedName(), definitionPath, childEl.getCategory(),
                                true);
                            final Path childPath = new Path(path, childEl.getQualifiedName());
                            paramPaths.add(childPath);
                        }
                    } else {
                        if(partEl.getMaxOccurs() > 1 && impact == null) {
                            impact = ApiResources.getMessage(ApiResources.getBundle(), 9906326,
                                new Object[] {"CHILDREN_OF_MESSAGE_PARTS", partEl.getName(), partEl.getName()});
                        }
                        addOperationParameter(signature, partEl.getName(), direction, partEl.getDataType(),
                            paramNames, partEl.getQualifiedName(), definitionPath, partEl.getCategory(), true);
                        paramPaths.add(path);
                    }
                }
            }
        }

        // The header and fault parameters use plain XML types with no definition reference and
        // keep their reserved names without a uniqueness step. They read from the envelope and
        // body paths respectively.
        if((mappingOptions & 1) > 0) {
            final XmlDataType headerType = DataTypeFactory.createXmlType(headerParamName);
            addOperationParameter(signature, headerParamName, direction, headerType, paramNames, null,
                definitionPath, 0, false);
            paramPaths.add(PATH_ENVELOPE);
        }
        if((mappingOptions & 2) > 0) {
            final XmlDataType headerType = DataTypeFactory.createXmlType("fault");
            addOperationParameter(signature, "fault", direction, headerType, paramNames, null, definitionPath,
                0, false);
            paramPaths.add(PATH_BODY);
        }
        return impact;
    }

    /**
     * Adds one element to signature, optionally renamed to be unique. A base type 4098 data type
     * is wrapped in an XML type of the same name that keeps the namespace. When an element name is
     * known, the wrapper also references that element in definitionPath and carries the original
     * subtype. The element is added with nullable value 2 and the given direction and category.
     */
    private static void addOperationParameter(RecordDataType signature, String name, int direction,
        DataType dataType, Set<String> paramNames, String elementName, String definitionPath, int category,
        boolean makeNameUnique) {
        String paramName = name;
        if(makeNameUnique) {
            paramName = getUniqueParamName(name, paramNames);
        }
        if(dataType.getBaseType() == 4098) {
            // wrap the type in an XML type that references the element definition
            final String nameSpace = dataType.getNamespace();
            // Namespace and subtype are read before wrapping, because dataType is reassigned to
            // the wrapper on the next line.
            final int subType = dataType.getSubType();
            dataType = DataTypeFactory.createXmlType(dataType.getName(), dataType);
            dataType.setNamespace(nameSpace);
            if(elementName != null) {
                dataType.setReferenceDefinitionSet(definitionPath);
                dataType.setReferenceType(elementName);
                dataType.setSubType(subType);
            }
        }
        // The type is added with a null second argument, and direction and category are set on the
        // returned element.
        final RecordElement element = signature.addElement(paramName, null, dataType, (byte)2);
        element.setDirection(direction);
        element.setCategory(category);
    }

    /**
     * Returns baseName if unused, otherwise the first of baseName2, baseName3 and so on not in the
     * set. The result is recorded so later calls avoid it. Example: with amount and amount2 taken,
     * amount yields amount3.
     */
    private static String getUniqueParamName(String baseName, Set<String> paramNames) {
        String paramName = baseName;
        int i = 2;
        while(paramNames.contains(paramName)) {
            paramName = baseName + i;
            i++;
        }
        // Recording the chosen name here is what keeps input and output parameters distinct across
        // calls that share the set.
        paramNames.add(paramName);
        return paramName;
    }

}
