/*
 * Creates repository resources of many kinds, along with links, relationships and connectors, each
 * under permission, naming and placement rules. The two createResource methods run the same fixed
 * sequence. They check rights, test the type and subtype pair with validTypeCombinations, reject
 * duplicates and forbidden service paths, fetch the parent for write and test it with
 * validContainerForResourceCreation. Then they dispatch to one private builder that calls
 * createMetadata and seeds defaults. A shared tail sets the annotation, runs impact checks, and
 * records a history entry and a server event. Links are made by createLinkInternal, which
 * createInnerLinks also calls when createRecursiveLinks mirrors a relational tree into link
 * containers.
 */
package com.telrator.server.api.core;

import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.oldtransform.OldTransformModel;
import com.telrator.common.oldtransform.OldTransformModelCoder;
import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.RelationshipCardinality;
import com.telrator.common.repository.RelationshipStatus;
import com.telrator.common.repository.RelationshipType;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.transform.jaxb.TransformModelCoder;
import com.telrator.common.transform.model.TransformModel;
import com.telrator.common.ws.ImportUtils;
import com.telrator.common.xquery.XQueryModel;
import com.telrator.common.xquery.XQueryModelCoder;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.server.api.ws.resource.ResourceCoder;
import com.telrator.server.repository.Catalog;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Policy;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Relational;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLProcedure;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.repository.SQLTable;
import com.telrator.server.repository.Schema;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.repository.Tree;
import com.telrator.server.repository.Trigger;
import com.telrator.server.repository.WsImplementation;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.WsService;
import com.telrator.server.repository.XQueryScriptProcedure;
import com.telrator.server.repository.XSLTScriptProcedure;
import com.telrator.server.repository.internal.MetadataImpl;
import com.telrator.server.repository.internal.RelationshipImpl;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.server.transform.TransformException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The CreateResourceApi class is used to create resources.
 */
public final class CreateResourceApi {
    /**
     * Shared authorization manager, fetched once when the class loads. The session-checked entry
     * points call verifyEffectiveRight on it with right 1 before they write anything, and
     * createConnector also demands right 128.
     */
    static AuthorizationManager azm = AuthorizationManager.Provider.getInstance();

    /**
     * Private so the class is used only through its static methods.
     */
    private CreateResourceApi() {}

    /**
     * Casts the parent to Relational and lets it build the catalog. createResource reaches this
     * only after validContainerForCatalog has admitted a parent of subtype -100, which is what the
     * cast depends on.
     */
    private static Catalog createCatalog(final RepositoryConnection repoConn, final Container container, final String newName) {
        final Relational relational = (Relational)container;
        return relational.createCatalog(newName);
    }

    /**
     * Builds a port under a service. createResource sends subtype -302 here only when the parent
     * has subtype -301, which is why the cast to WsService holds. The new port gets auth-method
     * value 9 and is set not to require all of its auth methods.
     */
    private static Container createPort(final RepositoryConnection repoConn, final Container container, final String newName) {
        checkResourceName(container, newName);
        final WsPort p = ((WsService)container).createPort(newName);
        p.setAuthMethods(9);
        p.setRequireAllAuthMethods(false);

        return p;
    }

    /**
     * Creates a subtype -301 service under a -300 parent. Only when the new service's own path
     * falls under PATH_WEBSERVICES does it also get an "operations" child of subtype -304. That is
     * the subtype createLinkInternal later casts to WsImplementation when a link is placed inside
     * it.
     */
    private static Container createService(final RepositoryConnection repoConn, final Container container, final String newName) {
        checkResourceName(container, newName);
        final Container c = (Container) container.createMetadata(newName, (short) 1, (short) -301);
        if (c.getPath().startsWith(NamespaceConstants.PATH_WEBSERVICES))
            c.createMetadata("operations", (short) 1, (short) -304);
        return c;
    }

    /**
     * Plain folder of subtype -10. For -10, validContainerForResourceCreation defers to
     * validContainerForXSDef. So the parent is either a -10 folder whose datasource id is 0, or a
     * type 8 container whose type attribute is Rest.
     */
    private static Container createFolder(final RepositoryConnection repoConn, final Container container, final String newName) {
        return (Container) container.createMetadata(newName, (short) 1, (short) -10);
    }
    /**
     * Refuses with code 9901701 any parent outside PATH_POLICY_CACHE. The container check in
     * createResource only demanded a -10 folder with datasource id 0, so this path test is the
     * extra rule for cache policies. The new policy starts configured, disabled and with
     * expiration 0.
     */
    private static Policy createCachePolicy(final RepositoryConnection repoConn, final Container container, final String newName) {
        if(!container.getPath().startsWith(NamespaceConstants.PATH_POLICY_CACHE)) {
            throw new ApiException("NotAllowed", 9901701, new Object[]{newName, container.getPath()});
        }
        final Policy newFolder = (Policy) container.createMetadata(newName, (short) 20, (short) -200);
        CacheApi.setCacheConfigured(newFolder, true);
        CacheApi.setCacheEnabled(newFolder, false);
        CacheApi.setCacheExpiration(newFolder, 0L);
        return newFolder;
    }

    /**
     * Type 20 policy with subtype 0. createResource routes here from the default branch of type
     * 20, and the only other subtype validTypeCombinations lets through is -200. The container
     * check has already required the parent path to equal /policy/security/user exactly.
     */
    private static Policy createSecurityPolicy(final RepositoryConnection repoConn, final Container container, final String newName) {
        return (Policy) container.createMetadata(newName, (short) 20, (short) 0);
    }

    /**
     * Subtype -3901 container. The parent must have subtype -3905, -3906 or -3901, so directories
     * may nest inside one another.
     */
    private static Container createDirectory(final RepositoryConnection repoConn, final Container container, final String newName) {
        return (Container) container.createMetadata(newName, (short) 1, (short) -3901);
    }

    /**
     * Picks the creator by the parent's subtype. A -101 parent delegates to the Catalog and a -100
     * parent to the Relational. Any other parent must be a vista container or have a vista driver
     * name, and then gets a generic -102 metadata. Anything else ends in IllegalArgumentException,
     * though validContainerForSchema normally refuses such parents before this point.
     */
    private static Schema createSchema(final RepositoryConnection repoConn, final Container container, final String newName) {
        Schema s = null;
        switch (container.getSubType()) {
            case -101:
                final Catalog catalog = (Catalog) container;
                s = catalog.createSchema(newName);
                break;
            case -100:
                final Relational relational = (Relational) container;
                s = relational.createSchema(newName);
                break;
            default:
                if(ConvertApi.isVistaContainer(container.getSubType()) || isVistaDatasource(container)) {
                    s = (Schema) container.createMetadata(newName, (short) 1, (short) -102);
                } else {
                    throw new IllegalArgumentException();
                }
        }
        return s;
    }

    /**
     * Reached from the default branch of type 1. validTypeCombinations has already confirmed
     * ConvertApi.isVistaContainer for this subtype, so it is stored exactly as the caller gave it.
     */
    private static Container createVistaContainer(final RepositoryConnection repoConn, final Container container, final short subtype, final String newName) {
        return (Container) container.createMetadata(newName, (short) 1, subtype);
    }

    /**
     * Seeds an SQL script procedure with no model, zero parameters, impact level 0 and a skeleton
     * body. The header uses the name as returned by ParserUtil.convert. For example, a name that
     * converts to X yields "PROCEDURE X()", then BEGIN, a placeholder comment line and END, each
     * on its own line.
     */
    private static SQLScriptProcedure createScript(final RepositoryConnection repoConn, final Container container, final String newName) {
        final SQLScriptProcedure proc = (SQLScriptProcedure) container.createMetadata(newName, (short) 3, (short) -115);
        proc.setModel(null);
        proc.setNumParameters(0);
        proc.setImpactLevel(0);
        proc.setScript("PROCEDURE " + ParserUtil.convert(newName) + "()\n" +
                "BEGIN\n" +
                "  -- Add your code here\n" +
                "END");
        return proc;
    }

    /**
     * Seeds a sample XQuery and one parameter named output, with direction 4 and nullable flag 1.
     * The XML type is built from the procedure's path, which exists only after createMetadata, so
     * the type is tied to the new procedure's own location.
     */
    private static XQueryScriptProcedure createXQuery(final RepositoryConnection repoConn, final Container container, final String newName) {
        final XQueryScriptProcedure proc = (XQueryScriptProcedure) container.createMetadata(newName, (short) 3, (short) -131);
        proc.setXQuery("declare namespace xs = \"http://www.w3.org/2001/XMLSchema\"; \n\r\n" +
                "<example>Hello World!</example> ");
        proc.setNumParameters(1);
        final Parameter param = proc.getParameter(0);
        param.setName("output");
        final DataType xmlType = DataTypeFactory.createXmlType("output",proc.getPath().toString(),1,null);
        param.setDataType(xmlType);
        param.setDirection((byte) 4);
        param.setNullable((byte) 1);
        proc.setImpactLevel(0);
        return proc;
    }

    /**
     * Sets up two parameters, each nullable and with an XML type scoped to the procedure's path.
     * Index 0 is named input with direction 1, and index 1 is named output with direction 4, the
     * same direction createXQuery gives its output. setNumParameters(2) comes before the two
     * getParameter calls that fill the slots.
     */
    private static XSLTScriptProcedure createXSLT(final RepositoryConnection repoConn, final Container container, final String newName) {
        final XSLTScriptProcedure proc = (XSLTScriptProcedure) container.createMetadata(newName, (short) 3, (short) -132);
        proc.setNumParameters(2);
        Parameter param = proc.getParameter(0);
        param.setName("input");
        DataType xmlType = DataTypeFactory.createXmlType("input",proc.getPath().toString(),1,null);
        param.setDataType(xmlType);
        param.setDirection((byte) 1);
        param.setNullable((byte) 1);
        param = proc.getParameter(1);
        param.setName("output");
        xmlType = DataTypeFactory.createXmlType("output",proc.getPath().toString(),1,null);
        param.setDataType(xmlType);
        param.setDirection((byte) 4);
        param.setNullable((byte) 1);
        proc.setImpactLevel(0);
        return proc;
    }

    /**
     * Starts the external procedure at impact level 1 with a message saying it is new and unsaved.
     * It therefore carries that warning from the moment it exists.
     */
    private static SQLProcedure createExternalProcedure(final RepositoryConnection repoConn, final Container container, final String newName) {
        final SQLProcedure sp = (SQLProcedure) container.createMetadata(newName, (short) 3, (short) -111);
        sp.setImpactLevel(1);
        sp.setImpactMessage("Procedure is newly created and has not been saved.");
        return sp;
    }

    /**
     * Bare type 3 metadata with subtype -303. The container check limits its parent to subtype
     * -3915 or -302, the latter being the port subtype built by createPort.
     */
    private static Procedure createWsdlOperation(final RepositoryConnection repoConn, final Container container, final String newName) {
        return (Procedure) container.createMetadata(newName, (short) 3, (short) -303);
    }

    /**
     * Subtype -114 procedure with no seeded defaults. Only a type 8 container whose type attribute
     * is CustomProc may hold it, and the session-checked createResource calls verifyFullLicense
     * before reaching here.
     */
    private static Procedure createCustomProcedure(final RepositoryConnection repoConn, final Container container, final String newName) {
        return (Procedure) container.createMetadata(newName, (short) 3, (short) -114);
    }

    /**
     * Type 4 resource with the XML data type. It may sit directly under a -3906 container, or
     * under a -3901 directory whose datasource resource has subtype -3906.
     */
    private static Tree createTree(final RepositoryConnection repoConn, final Container container, final String newName) {
        final Tree tree = (Tree) container.createMetadata(newName, (short) 4, (short) -3904);
        tree.setDataType(DataTypeFactory.DATA_TYPE_XML);
        return tree;
    }

    /**
     * Stores an initial encoded model chosen by subtype. -126 marshals an empty TransformModel.
     * -117 and -118 encode an OldTransformModel with input and output signatures and mark the
     * procedure unsaved. -127 encodes an empty XQueryModel, adds one output parameter and runs an
     * impact test. Subtype -116 matches no branch and keeps only the bare metadata. Every encoding
     * failure is rethrown as TransformException.
     */
    private static TransformProcedure createTransformation(final RepositoryConnection repoConn, final Container container,
            final String newName, final short subtype) {
        final TransformProcedure tp = (TransformProcedure) container.createMetadata(newName, (short) 3, subtype);
        if (subtype == -126) {
            try {
                final TransformModel model = new TransformModel();
                tp.setEncodedTransformModel(TransformModelCoder.marshall(model));
            } catch (Throwable e) {
                throw new TransformException(e);
            }
        } else if (subtype == -117 || subtype == -118) {
            final OldTransformModel model = new OldTransformModel();
            RecordDataType inputsType = DataTypeFactory.createTreeDataType("inputs");
            final RecordDataType inputSig = DataTypeFactory.createTreeDataType("inputs");
            inputSig.addElement("inputs", inputsType, 0);
            model.setInputSignature(inputsType);

            // The output side wraps a table type named outputs inside a tree type. That wrapper is
            // made read-only before it becomes the model's output signature.
            RecordDataType outputsType = DataTypeFactory.createTableDataType("outputs");
            final RecordDataType outputSig = DataTypeFactory.createTreeDataType("outputs");
            outputSig.addElement("outputs", outputsType, 0);
            outputSig.setReadOnly();
            model.setOutputSignature(outputSig);
            // Like new views and external procedures, these two older transform subtypes start at
            // impact level 1 with the unsaved-procedure message.
            tp.setImpactLevel(1);
            tp.setImpactMessage("Procedure is newly created and has not been saved.");
            try {
                tp.setEncodedTransformModel(OldTransformModelCoder.encode(model));
            } catch (Exception e) {
                throw new TransformException(e);
            }
        } else if (subtype == -127) {
            final XQueryModel model = new XQueryModel();
            try {
                tp.setEncodedXQueryModel(XQueryModelCoder.encode(model));
                // The single parameter slot is created after the encoded XQuery model is stored.
                // It is then named outputs and given direction 4 with an XML type.
                tp.setNumParameters(1);
                final Parameter outParam = tp.getParameter(0);
                outParam.setDirection((byte) 4);
                outParam.setName("outputs");
                final PrimitiveDataType outputsType = DataTypeFactory.createXmlType("outputs");
                outParam.setDataType(outputsType);
                // testImpact runs only after the output parameter is in place, so it sees the
                // procedure in its final shape. Any exception it throws is wrapped like the
                // encoding failures.
                ImpactApi.testImpact(repoConn, tp);
            } catch(Exception e) {
                throw new TransformException(e);
            }
        }

        return tp;
    }

    /**
     * Creates a view as a type 2, subtype -121 table with table type 1, zero columns, no SQL and
     * no model. Impact level 1 and its message mark it as newly created and unsaved.
     */
    private static SQLTable createView(final RepositoryConnection repoConn, final Container container, final String newName) {
        final SQLTable table = (SQLTable) container.createMetadata(newName, (short) 2, (short) -121);
        table.setTableType((byte) 1);
        table.setNumColumns(0);
        table.setImpactLevel(1);
        table.setImpactMessage("View is newly created and has not been saved.");

        table.setSQL(null);
        table.setModel(null);
        return table;
    }

    /**
     * Type 2, subtype -3903 table with table type 2. Parents are limited to containers of subtype
     * -3905 or -3901.
     */
    private static Table createDelimitedFile(final RepositoryConnection repoConn, final Container container, final String newName) {
        final Table meta = (Table) container.createMetadata(newName, (short) 2, (short) -3903);
        meta.setTableType((byte) 2);
        return meta;
    }

    /**
     * Database table with the same table type 2 as delimited files. The parent must be subtype
     * -100 or -102, a vista container, or a container with a vista driver name.
     */
    private static Table createDatabaseTable(final RepositoryConnection repoConn, final Container container, final String newName) {
        final Table meta = (Table) container.createMetadata(newName, (short) 2, (short) -120);
        meta.setTableType((byte) 2);
        return meta;
    }

    /**
     * Unlike the other two table builders, this one sets table type 0. It is reached from the
     * default branch of type 2 once ConvertApi.isVistaTable accepted the subtype, and the parent
     * must be -102 or a vista container.
     */
    private static Table createVistaTable(final RepositoryConnection repoConn, final Container container, short subtype, final String newName) {
        final Table meta = (Table) container.createMetadata(newName, (short) 2, subtype);
        meta.setTableType((byte) 0);
        return meta;
    }

    /**
     * Subtype -110 procedure with no seeded defaults. It shares the parent rule of -120 tables: a
     * -100 or -102 parent, a vista container, or a container with a vista driver name.
     */
    private static Procedure createDatabaseProcedure(final RepositoryConnection repoConn, final Container container, final String newName) {
        return (Procedure) container.createMetadata(newName, (short) 3, (short) -110);
    }

    /**
     * Flags the set with explicitly.designed and gives it exactly one source chosen by subtype.
     * -124 starts from the default WSDL definition and -123 from the default schema definition.
     * -122 passes an empty definition through makeRootDefinitionSetSource. The remaining valid
     * subtypes, -128 and -129, get a plain DefinitionSetSource named after the set. The
     * root-source cases need the set's path, so they run after createMetadata.
     */
    private static DefinitionSet createDefinitionSet(final RepositoryConnection repoConn, final Container container, final String newName,
            final short subtype) {
        final DefinitionSet definitionSet = (DefinitionSet) container.createMetadata(newName, (short) 10, subtype);
        definitionSet.setAttribute("explicitly.designed", Boolean.TRUE);
        DefinitionSetSource source = null;
        if (definitionSet.getSubType() == -124) {
            source = ImportUtils.makeRootDefinitionSetSource(
                    ImportUtils.getDefaultWSDLDefinition(), definitionSet.getPath().toString());
        } else if (definitionSet.getSubType() == -123) {
            source = ImportUtils.makeRootDefinitionSetSource(
                    ImportUtils.getDefaultSchemaDefinition(), definitionSet.getPath().toString());
        } else if (definitionSet.getSubType() == -122) {
            source = ImportUtils.makeRootDefinitionSetSource("", definitionSet.getPath().toString());
        } else {
            source = new DefinitionSetSource("", newName);
        }
        definitionSet.setDefinitionSetSources(Collections.singletonList(source));
        return definitionSet;
    }

    /**
     * Type 12 metadata with the given subtype. createResource always passes 0, the only subtype
     * validTypeCombinations accepts for type 12.
     */
    private static Trigger createTrigger(final RepositoryConnection repoConn, final Container container, final String newName,
            final short type) {
        return (Trigger) container.createMetadata(newName, (short) 12, type);
    }

    /**
     * First gate in createResource: a fixed table of allowed subtypes per type. Types 1 and 2 also
     * accept vista subtypes through ConvertApi. Any type other than 1, 2, 3, 4, 9, 10, 12, 18, 19
     * and 20 falls out of the switch and returns false. For example, type 2 with -121 passes,
     * while type 3 with -121 is false and createResource throws code 9901029.
     */
    private static boolean validTypeCombinations(final short type, final short subtype) {
        switch(type) {
            case 1:
                switch(subtype) {
                    case -3901:
                    case -304:
                    case -302:
                    case -301:
                    case -102:
                    case -101:
                    case -10:
                        return true;
                    default:
                        return ConvertApi.isVistaContainer(subtype);
                }
            case 2:
                switch(subtype) {
                    case -3903:
                    case -121:
                    case -120:
                        return true;
                    default:
                        return ConvertApi.isVistaTable(subtype);
                }
            case 3:
                switch(subtype) {
                    case -303:
                    case -132:
                    case -131:
                    case -127:
                    case -126:
                    case -118:
                    case -117:
                    case -116:
                    case -115:
                    case -114:
                    case -111:
                    case -110:
                        return true;
                    default:
                        return false;
                }
            case 4:
                return subtype == -3904;
            case 9:
                return subtype == 0;
            case 10:
                switch(subtype) {
                    case -129:
                    case -128:
                    case -124:
                    case -123:
                    case -122:
                        return true;
                    default:
                        return false;
                }
            case 12:
                switch(subtype) {
                    case 0:
                        return true;
                    default:
                        return false;
                }
            case 18:
                return subtype == 0;
            case 19:
                return subtype == 0;
            case 20:
                switch(subtype) {
                    case -200:
                    case 0:
                        return true;
                    default:
                        return false;
                }
        }
        return false;
    }

    /**
     * Second gate: decides whether the fetched parent may hold the new resource, mostly by the new
     * subtype alone. Subtype 0 is shared by several types, so that case branches on type instead.
     * Types 18 and 19 reach its default and are refused. Any subtype not listed here that is
     * neither a vista container nor a vista table subtype is refused too.
     */
    private static boolean validContainerForResourceCreation(final Container container,
            final short type, final short subtype) {
        switch(subtype) {
            case -3904:
                // && binds tighter than ||, so the datasource test applies only to the -3901
                // alternative. The getResource lookup runs only when the id is nonzero. Example: a
                // tree under a -3901 directory with datasource id 5 passes only if resource 5 has
                // subtype -3906.
                return container.getSubType() == -3906 ||
                        container.getSubType() == -3901 && container.getDatasourceId() != 0
                                && container.getConnection().getResource(container.getDatasourceId()).getSubType() == -3906;
            case -3903:
                return container.getSubType() == -3905 ||
                        container.getSubType() == -3901;
            case -3901:
                return container.getSubType() == -3905 ||
                        container.getSubType() == -3906 ||
                        container.getSubType() == -3901;
            case -304:
                switch(container.getSubType()) {
                    case -10:
                        return true;
                }
                return false;
            case -303:
                switch(container.getSubType()) {
                    case -3915:
                    case -302:
                        return true;
                }
                return false;
            case -302:
                return container.getSubType() == -301;
            case -301:
                return container.getSubType() == -300;
            // A -200 cache policy only needs a -10 folder with datasource id 0 here.
            // createCachePolicy then adds its own PATH_POLICY_CACHE test.
            case -200:
                return validContainerForFolder(container);
            case -132:
            case -131:
            case -127:
            case -126:
            case -121:
            case -118:
            case -117:
            case -116:
            case -115:
                // These procedure and view subtypes share one rule: a -10 folder whose datasource
                // id is 0.
                return validContainerForView(container);
            case -129:
            case -128:
                // Definition sets of subtype -128 or -129 go into any -10 folder, with no
                // datasource test. They may also go into a type 8 container whose type attribute
                // is VirtualWsdl.
                return container.getSubType() == -10
                        || container.getType() == 8 && "VirtualWsdl".equals(container.getAttribute("type"));
            case -124:
            case -122:
                return validContainerForFolder(container);
            case -123:
            case -111:
            case -10:
                return validContainerForXSDef(container);
            case -120:
            case -110:
                return container.getSubType() == -100
                        || container.getSubType() == -102
                        || ConvertApi.isVistaContainer(container.getSubType())
                        || isVistaDatasource(container);
            case -114:
                return container.getType() == 8 && "CustomProc".equals(container.getAttribute("type"));
            case -102:
                return validContainerForSchema(container);
            case -101:
                return validContainerForCatalog(container);
            // Subtype 0 dispatches on type. Type 2 needs a -102 parent or a vista datasource. Type
            // 9 links reuse isValidContainerForLink. Type 12 triggers accept a datasource-free
            // folder or any type 8 container. Type 20 requires the exact path
            // /policy/security/user.
            case 0:
                switch(type) {
                    case 2:
                        return container.getSubType() == -102 || isVistaDatasource(container);
                    case 9:
                        return isValidContainerForLink(container.getSubType(), container.getPath());
                    case 12:
                        return validContainerForView(container) || container.getType() == 8;
                    case 20:
                        return "/policy/security/user".equals(container.getPath().toString());
                    default:
                        return false;
                }
            default:
                // Vista container subtypes may sit under a -102 parent, a type 8 container of
                // subtype 0, or another vista container. Vista table subtypes are limited to a
                // -102 parent or a vista container.
                if (ConvertApi.isVistaContainer(subtype))
                    return container.getSubType() == -102 ||
                            container.getType() == 8 && container.getSubType() == 0 ||
                            ConvertApi.isVistaContainer(container.getSubType());
                else if (ConvertApi.isVistaTable(subtype))
                    return container.getSubType() == -102 ||
                            ConvertApi.isVistaContainer(container.getSubType());
                else
                    return false;

        }
    }

    /**
     * Accepts only a -10 folder whose datasource id is 0, the same test as
     * validContainerForFolder.
     */
    private static boolean validContainerForView(final Container container) {
        final short subtype = container.getSubType();
        switch(subtype) {
            case -10:
                final int id = container.getDatasourceId();
                return id == 0;
        }
        return false;
    }

    /**
     * A type 8 container whose type attribute equals Rest qualifies outright. Any other container
     * falls back to the folder rule.
     */
    private static boolean validContainerForXSDef(final Container container) {
        final short subtype = container.getSubType();
        if(container.getType()==8 && "Rest".equals(container.getAttribute("type")))
            return true;
        return validContainerForFolder(container);
    }

    /**
     * -101 and -100 parents always qualify. A type 8 container of subtype 0 qualifies only if its
     * driver name marks it a vista datasource. Any other parent must itself have a vista container
     * subtype.
     */
    private static boolean validContainerForSchema(final Container container) {
        final short subtype = container.getSubType();
        switch(subtype) {
            case -101:
            case -100:
                return true;
            default:
                if(container.getType() == 8 && subtype == 0) {
                    return isVistaDatasource(container);
                }
                return ConvertApi.isVistaContainer(subtype);
        }
    }

    /**
     * True only when the driverName attribute equals one of seven fixed names. The comparison is
     * exact and case-sensitive, as String.equals is, and a missing attribute gives false.
     */
    private static boolean isVistaDatasource(final Container container) {
        final String driverName =  (String)container.getAttribute("driverName");
        return driverName != null && ("Siebel".equals(driverName) || "SAP".equals(driverName)
                || "PeopleSoft".equals(driverName) || "Salesforce.com".equals(driverName)
                || "Oracle E-Business Suite on 8i".equals(driverName)
                || "Oracle E-Business Suite on 9i".equals(driverName)
                || "Oracle E-Business Suite on 10G".equals(driverName));
    }

    /**
     * Catalogs can be created only directly under a -100 parent.
     */
    private static boolean validContainerForCatalog(final Container container) {
        final short subtype = container.getSubType();
        switch(subtype) {
            case -100:
                return true;
        }
        return false;
    }

    /**
     * Accepts only a -10 folder whose datasource id is 0. The id is read before the switch even
     * though only that one case uses it.
     */
    private static boolean validContainerForFolder(final Container container) {
        final short subtype = container.getSubType();
        final int id = container.getDatasourceId();
        switch(subtype) {
            case -10:
                return id == 0;
        }
        return false;
    }

    /**
     * Session-checked entry point. The type pair, the duplicate path and the services-path rule
     * are all checked before the parent is fetched for write. The parent is validated before any
     * builder calls createMetadata, so a refused request creates nothing. Subtypes -115 and -114
     * and type 12 triggers also call verifyFullLicense just before they are built.
     */
    public static Resource createResource(final TransactionContext tcontext, final Path p,
            final short type, final short subtype, final String nameString, final String annotation,
            final boolean checkDependents) {
        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);
        // path names the new resource, while p keeps naming the parent. Both are needed below:
        // path for the duplicate test and the services error, p for the parent fetch and the other
        // errors.
        final Path path = new Path(p);
        path.append(nameString);

        // check for valid type/subtype combination
        if(!validTypeCombinations(type, subtype)) {
            throw new ApiException("IllegalArgument", 9901029,
                    new Object[]{ConvertApi.convertMetadataSubtypeToSubtypeString(subtype),
                    ConvertApi.convertMetadataTypeToTypeString(type)});
        }

        // Looks up the full new path, passing the requested type as well. A hit ends the call
        // through throwDuplicateResourceException, using the plain name and parent path for the
        // message.
        final boolean exists = ResourceApi.resourceExists(repoConn, path, type);
        if (exists) {
            ResourceApi.throwDuplicateResourceException(nameString, p.toString());
        }

        // Under PATH_SERVICES, only the databases subtree is open to every subtype. Under
        // webservices, a parent path with fewer than three parts accepts only -10 folders. For
        // example, creating a -301 service with a two-part webservices parent path throws code
        // 9901027, while a -10 folder there is allowed.
        if(p.startsWith(ApiConstants.PATH_SERVICES) &&
                !p.startsWith(ApiConstants.PATH_SERVICES_DATABASES) &&
                !(p.startsWith(ApiConstants.PATH_SERVICES_WEBSERVICES) && (subtype == -10 || p.getNumParts()>=3)))
            throw new ApiException("NotAllowed", 9901027, new Object[]{path});

        final int WRITE = 2;
        // Fetches the parent with WRITE access (2) and casts it to Container. Every builder below
        // receives this same object.
        final Container container = (Container) ResourceApi.getResource(repoConn, p,
                (short) 32001, WRITE, true);
        if(!validContainerForResourceCreation(container, type, subtype)) {
            throw new ApiException("NotAllowed", 9901028,
                    new Object[]{ConvertApi.convertMetadataSubtypeToSubtypeString(subtype), p});
        }
        Resource apiResource = null;

        // Each branch covers the subtypes validTypeCombinations admits for that type. The default
        // branches of types 1 and 2 take the vista subtypes, and type 20's default takes subtype
        // 0.
        switch(type) {
            case 1:
                switch(subtype) {
                    case -3901:
                        apiResource = createDirectory(repoConn, container, nameString);
                        break;
                    case -302:
                        apiResource = createPort(repoConn, container, nameString);
                        break;
                    case -301:
                        apiResource = createService(repoConn, container, nameString);
                        break;
                    case -102:
                        apiResource = createSchema(repoConn, container, nameString);
                        break;
                    case -101:
                        apiResource = createCatalog(repoConn, container, nameString);
                        break;
                    case -10:
                        apiResource = createFolder(repoConn, container, nameString);
                        break;
                    default:
                        apiResource = createVistaContainer(repoConn, container, subtype, nameString);
                        break;
                }
                break;
            case 2:
                switch(subtype) {
                    case -3903:
                        apiResource = createDelimitedFile(repoConn, container, nameString);
                        break;
                    case -121:
                        apiResource = createView(repoConn, container, nameString);
                        break;
                    case -120:
                        apiResource = createDatabaseTable(repoConn, container, nameString);
                        break;
                    default:
                        apiResource = createVistaTable(repoConn, container, subtype, nameString);
                        break;
                }
                break;
            case 3:
                switch(subtype) {
                    case -303:
                        apiResource = createWsdlOperation(repoConn, container, nameString);
                        break;
                    case -132:
                        apiResource = createXSLT(repoConn, container, nameString);
                        break;
                    case -131:
                        apiResource = createXQuery(repoConn, container, nameString);
                        break;
                    case -127:
                    case -126:
                    case -118:
                    case -117:
                    case -116:
                        apiResource = createTransformation(repoConn, container, nameString, subtype );
                        break;
                    case -115:
                        ServerApi.verifyFullLicense(tcontext);
                        apiResource = createScript(repoConn, container, nameString);
                        break;
                    case -114:
                        ServerApi.verifyFullLicense(tcontext);
                        apiResource = createCustomProcedure(repoConn, container, nameString);
                        break;
                    case -111:
                        apiResource = createExternalProcedure(repoConn, container, nameString);
                        break;
                    case -110:
                        apiResource = createDatabaseProcedure(repoConn, container, nameString);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch(subtype) {
                    case -3904:
                        apiResource = createTree(repoConn, container, nameString);
                        break;
                }
                break;
            case 9:
                // Links are created empty here. createEmptyLink repeats the duplicate and
                // container checks and, when impact tracking is on, marks the link as lacking a
                // target.
                apiResource = createEmptyLink(tcontext, container, nameString);
                break;
            case 10:
                switch(subtype) {
                    case -129:
                    case -128:
                    case -124:
                    case -123:
                    case -122:
                        apiResource = createDefinitionSet(repoConn, container, nameString, subtype);
                    	break;
                    default:
                        break;
                }
                break;
            case 12:
                switch(subtype) {
                    case 0:
                        ServerApi.verifyFullLicense(tcontext);
                        apiResource = createTrigger(repoConn, container, nameString, subtype);
                        break;
                }
                break;
            case 20:
                switch(subtype) {
                    case -200:
                        apiResource = createCachePolicy(repoConn, container, nameString);
                        break;
                    default:
                        apiResource = createSecurityPolicy(repoConn, container, nameString);
                }
                break;
            default:
                break;
        }

        // Catches any type and subtype pair that no branch built, so the shared tail below never
        // works on a null resource.
        if (apiResource == null) {
            throw new IllegalArgumentException();
        }

        if(annotation != null) {
            apiResource.setAnnotation(annotation);
        }

        // Dependents are checked only when ImpactApi is enabled and the caller asks for it.
        // getOrCreateContainer passes false.
        if (!ImpactApi.IS_DISABLE && checkDependents) {
            ImpactApi.checkDependents(repoConn, apiResource);
        }

        // log metadata history logging
        try {
            // By this point the resource already exists on the connection. A history logging
            // failure is turned into ApiException 9901201 that carries the original exception
            // text.
            ResourceApi.logMetadataHistoryChangeEvent(apiResource, "created");
        } catch (Exception e) {
            throw new ApiException(e, "ServerError", 9901201, new Object[]{e.toString()});
        }

        // The event uses the created resource's own name, path, type and subtype rather than the
        // request arguments.
        ServerEvents.logResourceCreate(apiResource.getName(), apiResource.getPath().toString(),
                apiResource.getType(), apiResource.getSubType() );

        return apiResource;
    }

    /**
     * Same sequence as the session-checked overload, for callers that already hold a connection.
     * It skips verifySession and every verifyFullLicense call, and creates links through the
     * connection overload of createEmptyLink. A change to the checks or dispatch has to be made in
     * both overloads to keep them in step.
     */
    public static Resource createResource(@NotNull final RepositoryConnection repoConn, @NotNull final Path p,
            final short type, final short subtype, @NotNull final String nameString, final @Nullable String annotation,
            final boolean checkDependents) {
        azm.verifyEffectiveRight(repoConn, 1);
        final Path path = new Path(p);
        path.append(nameString);

        // check for valid type/subtype combination
        if(!validTypeCombinations(type, subtype)) {
            throw new ApiException("IllegalArgument", 9901029,
                    new Object[]{ConvertApi.convertMetadataSubtypeToSubtypeString(subtype),
                    ConvertApi.convertMetadataTypeToTypeString(type)});
        }

        final boolean exists = ResourceApi.resourceExists(repoConn, path, type);
        if (exists) {
            ResourceApi.throwDuplicateResourceException(nameString, p.toString());
        }

        if(p.startsWith(ApiConstants.PATH_SERVICES) &&
                !p.startsWith(ApiConstants.PATH_SERVICES_DATABASES) &&
                !(p.startsWith(ApiConstants.PATH_SERVICES_WEBSERVICES) && (subtype == -10 || p.getNumParts()>=3)))
            throw new ApiException("NotAllowed", 9901027, new Object[]{path});

        final int WRITE = 2;
        final Container container = (Container) ResourceApi.getResource(repoConn, p,
                (short) 32001, WRITE, true);
        if(!validContainerForResourceCreation(container, type, subtype)) {
            throw new ApiException("NotAllowed", 9901028,
                    new Object[]{ConvertApi.convertMetadataSubtypeToSubtypeString(subtype), p});
        }
        Resource apiResource = null;

        switch(type) {
            case 1:
                switch(subtype) {
                    case -3901:
                        apiResource = createDirectory(repoConn, container, nameString);
                        break;
                    case -302:
                        apiResource = createPort(repoConn, container, nameString);
                        break;
                    case -301:
                        apiResource = createService(repoConn, container, nameString);
                        break;
                    case -102:
                        apiResource = createSchema(repoConn, container, nameString);
                        break;
                    case -101:
                        apiResource = createCatalog(repoConn, container, nameString);
                        break;
                    case -10:
                        apiResource = createFolder(repoConn, container, nameString);
                        break;
                    default:
                        apiResource = createVistaContainer(repoConn, container, subtype, nameString);
                        break;
                }
                break;
            case 2:
                switch(subtype) {
                    case -3903:
                        apiResource = createDelimitedFile(repoConn, container, nameString);
                        break;
                    case -121:
                        apiResource = createView(repoConn, container, nameString);
                        break;
                    case -120:
                        apiResource = createDatabaseTable(repoConn, container, nameString);
                        break;
                    default:
                        apiResource = createVistaTable(repoConn, container, subtype, nameString);
                        break;
                }
                break;
            case 3:
                switch(subtype) {
                    case -303:
                        apiResource = createWsdlOperation(repoConn, container, nameString);
                        break;
                    case -132:
                        apiResource = createXSLT(repoConn, container, nameString);
                        break;
                    case -131:
                        apiResource = createXQuery(repoConn, container, nameString);
                        break;
                    case -127:
                    case -126:
                    case -118:
                    case -117:
                    case -116:
                        apiResource = createTransformation(repoConn, container, nameString, subtype );
                        break;
                    case -115:
                        apiResource = createScript(repoConn, container, nameString);
                        break;
                    case -114:
                        apiResource = createCustomProcedure(repoConn, container, nameString);
                        break;
                    case -111:
                        apiResource = createExternalProcedure(repoConn, container, nameString);
                        break;
                    case -110:
                        apiResource = createDatabaseProcedure(repoConn, container, nameString);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch(subtype) {
                    case -3904:
                        apiResource = createTree(repoConn, container, nameString);
                        break;
                }
                break;
            case 9:
                // Uses the connection overload, which skips the session check and leaves the link
                // unmarked when IS_DISABLE is set.
                apiResource = createEmptyLink(repoConn, container, nameString);
                break;
            case 10:
                switch(subtype) {
                    case -129:
                    case -128:
                    case -124:
                    case -123:
                    case -122:
                        apiResource = createDefinitionSet(repoConn, container, nameString, subtype);
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch(subtype) {
                    case 0:
                        apiResource = createTrigger(repoConn, container, nameString, subtype);
                        break;
                }
                break;
            case 20:
                switch(subtype) {
                    case -200:
                        apiResource = createCachePolicy(repoConn, container, nameString);
                        break;
                    default:
                        apiResource = createSecurityPolicy(repoConn, container, nameString);
                }
                break;
            default:
                break;
        }

        if (apiResource == null) {
            throw new IllegalArgumentException();
        }

        if(annotation != null) {
            apiResource.setAnnotation(annotation);
        }

        if (!ImpactApi.IS_DISABLE && checkDependents) {
            ImpactApi.checkDependents(repoConn, apiResource);
        }

        // log metadata history logging
        try {
            ResourceApi.logMetadataHistoryChangeEvent(apiResource, "created");
        } catch (Exception e) {
            throw new ApiException(e, "ServerError", 9901201, new Object[]{e.toString()});
        }

        ServerEvents.logResourceCreate(apiResource.getName(), apiResource.getPath().toString(),
                apiResource.getType(), apiResource.getSubType() );

        return apiResource;
    }

    /**
     * Fetches the resource with access 2 and confirms through checkMayUpdateIfLocked that it may
     * be changed before replacing its annotation. The annotation may be any value the caller
     * supplies, including null. The method returns the same resource object it changed.
     */
    public static Resource updateAnnotation(final TransactionContext tcontext, final Path p, final short type, final String annotation) {
        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);

        final Resource meta = (Resource) ResourceApi.getResource(repoConn, p, type, 2, true);
        ResourceApi.checkMayUpdateIfLocked(repoConn, meta, p);
        meta.setAnnotation(annotation);
        return meta;
    }

    /**
     * Mirrors the children of one relational resource into a link container. Sub-containers are
     * recreated, and each type 2 or 3 child becomes a link that points back at the original. It
     * returns every container and link it created, and createmode decides how name clashes are
     * handled (see createInnerLinks).
     */
    public static Collection createRecursiveLinks(final TransactionContext tcontext, final Path linkContainerPath,
            final Path targetPath, final short targetType, final int createmode, final boolean copyAnnotation,
            final boolean includeRoot) {
        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);

        if(includeRoot) {
            throw new ApiException("NotAllowed", 9901076);
        }
        final List all = new ArrayList();
        final Metadata target = ResourceApi.getResource(repoConn, targetPath, targetType, 1, true);
        // The target must be a subtype -100 resource outside PATH_SERVICES. The link container
        // must be a type 8, subtype -100 resource under PATH_SERVICES_DATABASES, which is also
        // what isValidContainerForLink demands of a -100 container.
        if(target.getSubType() != -100 || targetPath.startsWith(ApiConstants.PATH_SERVICES)) {
            throw new ApiException("NotAllowed", 9901077, new Object[]{targetPath});
        }
        final Metadata linkContainer = ResourceApi.getResource(repoConn, linkContainerPath, (short) 8, 2, true);
        if(linkContainer.getSubType() != -100 ||
                !linkContainerPath.startsWith(ApiConstants.PATH_SERVICES_DATABASES)) {
            throw new ApiException("NotAllowed", 9901025, new Object[]{linkContainerPath});
        }

        final Relational relational = (Relational) target;
        // if a duplicate name would be an issue, throw an exception
        final String collision = hasConflictingNames(relational);
        if(collision != null)
            throw new ApiException("NotAllowed", 9901078, new Object[]{collision});

        // Walks only the target's children, so nothing is created for the target itself. Every new
        // container and link is appended to all.
        createInnerLinks(repoConn, all, target.getChildren().iterator(),
                (Container) linkContainer, createmode, copyAnnotation);

        return all;
    }



    /**
     * Depth-first search: sub-containers of type 1 are checked before this container. Returns the
     * path of the first type 3 child whose name equals a type 2 child's name in the same
     * container, or null if none do. For example, a table ORDERS beside a procedure ORDERS returns
     * the procedure's path.
     */
    private static String hasConflictingNames(final Container c) {
        for(Iterator it=c.getChildren((short) 1).iterator(); it.hasNext(); ) {
            final String s = hasConflictingNames((Container) it.next());
            if(s != null)
                return s;
        }
        final List tables = c.getChildren((short) 2);
        final List procs = c.getChildren((short) 3);
        // If either list is empty there can be no clash in this container, so the name set is
        // never built.
        if(tables.isEmpty() || procs.isEmpty())
            return null;
        final Set names = new HashSet();
        for(Iterator it=tables.iterator();it.hasNext(); ) {
            final Metadata m = (Metadata) it.next();
            names.add(m.getName());
        }
        for(Iterator it=procs.iterator();it.hasNext(); ) {
            final Metadata m = (Metadata) it.next();
            if(names.contains(m.getName()))
                return m.getPath().toString();
        }
        return null;
    }

    /**
     * Recreates, under currentContainer, the structure the iterator yields. Only -102 and -101
     * containers and type 2 or 3 resources are accepted; anything else throws
     * IllegalArgumentException. Clashes follow creationMode: 0 appends a numeric suffix, 1 throws
     * DuplicateName, and 3 deletes and recreates a container. For links, any mode other than 0 and
     * 1 deletes the existing link. Each created item is added to c.
     */
    private static void createInnerLinks(final RepositoryConnection repoConn, final Collection c,
            final Iterator it, final Container currentContainer, final int creationMode, final boolean copyAnnotation) {
        while(it.hasNext()) {
            final Metadata m = (Metadata) it.next();
            switch(m.getType()) {
                case 1:
                    switch(m.getSubType()) {
                        case -102:
                        case -101:
                            Container container = (Container) currentContainer.getChild(m.getName(), (short) 1);
                            if(container == null) {
                                container = (Container) currentContainer.createMetadata(
                                        m.getName(), m.getType(), m.getSubType());
                                if(copyAnnotation) {
                                    container.setAnnotation(m.getAnnotation());
                                }
                                c.add(container);
                            } else if(creationMode == 0) {
                                String name = null;
                                // Tries suffixes from 1 upward until a name is free. For example,
                                // if sales and sales1 already exist, the new container is named
                                // sales2.
                                for(int j=1; true; j++) {
                                    name = m.getName() + j;
                                    container = (Container) currentContainer.getChild(name, (short) 1);
                                    if(container == null)
                                        break;
                                }
                                container = (Container) currentContainer.createMetadata(
                                        name, m.getType(), m.getSubType());
                                if(copyAnnotation) {
                                    container.setAnnotation(m.getAnnotation());
                                }
                                c.add(container);
                            } else if(creationMode == 1) {
                                throw new ApiException("DuplicateName", 9901003,
                                        new Object[]{container.getName(), currentContainer.getPath()});
                            } else if(creationMode == 3) {
                                container.delete();
                                container = (Container) currentContainer.createMetadata(
                                        m.getName(), m.getType(), m.getSubType());
                                if(copyAnnotation) {
                                    container.setAnnotation(m.getAnnotation());
                                }
                                c.add(container);
                            }
                            // Recurses into the source's children with whichever container this
                            // step settled on. For a mode outside 0, 1 and 3, that is the existing
                            // container, which is reused without being added to c.
                            createInnerLinks(repoConn, c, m.getChildren().iterator(), container,
                                    creationMode, copyAnnotation);
                            break;
                        default:
                            throw new IllegalArgumentException();
                    }
                    break;
                case 2:
                case 3:
                    String name = m.getName();
                    // Clashes for tables and procedures are looked up among type 9 children,
                    // because what gets created is a link and not a copy.
                    Metadata link = currentContainer.getChild(m.getName(), (short) 9);
                    if(link != null) {
                        if(creationMode == 1) {
                            throw new ApiException("DuplicateName", 9901003,
                                    new Object[]{m.getName(), currentContainer.getPath()});
                        } else if(creationMode == 0) {
                            for(int j=1; true; j++) {
                                name = m.getName() + j;
                                link = currentContainer.getChild(name, (short) 9);
                                if(link == null)
                                    break;
                            }
                        } else {
                            link.delete();
                        }
                    }
                    // The link is made with a null annotation. When copyAnnotation is set, the
                    // source's annotation is copied afterwards.
                    link = createLinkInternal(repoConn, currentContainer.getPath(), name, m.getPath(), m.getType(), null);
                    if(copyAnnotation)
                        link.setAnnotation(m.getAnnotation());
                    c.add(link);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Requires rights 1 and 128. It first creates the bare connector with its attributes, then
     * hands the full description to UpdateResourceApi.updateConnector and returns its result. The
     * identity context current on entry is saved and put back in finally, even if either step
     * throws.
     */
    public static Metadata createConnector(final TransactionContext tcontext, final ApiConnector connector) {
        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);
        azm.verifyEffectiveRight(repoConn, 128);

        SecurityContext priorContext = null;
        try {
            final IdentityService is = IdentityService.Provider.getInstance();
            priorContext = is.getCurrentContext();

            createConnectorInternal(repoConn, connector.getName(), connector.getAttributes(), connector.getAnnotation());
            return UpdateResourceApi.updateConnector(tcontext, connector);
        } finally {
            if(priorContext != null) {
                final IdentityService is = IdentityService.Provider.getInstance();
                is.setContext(priorContext);
            }
        }

    }

    /**
     * Connectors always live under PATH_SYSTEM_CONNECTOR, fetched with write access. The duplicate
     * test looks for a type 1 child with the same name. The new subtype -305 metadata then gets
     * the annotation and, when attrList is not null, has those attributes merged in.
     */
    private static Metadata createConnectorInternal(final RepositoryConnection repoConn, final String nameString,
            final AttributeList attrList, final String annotationString) {
        final int WRITE = 2;
        final Container container = (Container) ResourceApi.getResource(repoConn, ApiConstants.PATH_SYSTEM_CONNECTOR,
                (short) 1, WRITE, true);

        final Metadata m = container.getChild(nameString, (short) 1);
        if (m != null) {
            ResourceApi.throwDuplicateResourceException(nameString, container.toString());
        }

        final Metadata connector = container.createMetadata(nameString, (short) 1, (short) -305);
        connector.setAnnotation(annotationString);
        if(attrList != null) {
            ResourceCoder.mergeAttributes(connector, attrList);
        }
        return connector;
    }

    /**
     * When IS_DISABLE is set, it hands off to the connection overload before checking the session.
     * Otherwise it checks the session and right 1, rejects a duplicate type 9 name and an
     * unsuitable container, then creates the link. Impact level 8 and its message flag that the
     * link has no target yet.
     */
    private static Link createEmptyLink(final TransactionContext tcontext, final Container container, final String linkName) {
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        if(ImpactApi.IS_DISABLE) {
            return createEmptyLink(repoConn, container, linkName);
        }
        ServerApi.verifySession(tcontext);
        azm.verifyEffectiveRight(repoConn, 1);
        final Path linkContainerPath = container.getPath();
        final Path linkPath = new Path(linkContainerPath, linkName);
        Metadata m = repoConn.getResource(linkPath, (short) 9, 0);
        if (m != null) {
            ResourceApi.throwDuplicateResourceException(linkName, linkContainerPath.toString());
        }
        if(!isValidContainerForLink(container.getSubType(), linkContainerPath)) {
            throw new ApiException("NotAllowed", 9901025, new Object[]{linkContainerPath});
        }

        final Link link = (Link) container.createMetadata(linkName, (short) 9, (short) 0);
        link.setImpactLevel(8);
        link.setImpactMessage("Please specify a target resource for this link.");
        return link;
    }

    /**
     * Looks up a table's ancestors that match the type and subtype pairs at the same indexes: type
     * 1 with -102, type 1 with -101, and type 8 with 32100. The caller's arrays are first filled
     * with 0 and null, so no value from an earlier use remains in a slot the lookup leaves alone.
     */
    public static void fillSchemaCatalogDataSourceInfoForTable(final RepositoryConnection repoConn, int tableId, final int [] ancestorIds, final String [] ancestorNames) {
        final int [] ancestorTypes = {1, 1, 8};
        final int [] ancestorSubtypes = {-102, -101, 32100};
        Arrays.fill(ancestorIds, 0);
        Arrays.fill(ancestorNames, null);
        final MetadataImpl table = (MetadataImpl)repoConn.getResource(tableId);
        table.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
    }

    /**
     * Session-checked wrapper: verifies the session and right 1 on a writable connection, then
     * passes every argument unchanged to createRelationshipInternal.
     */
    public static Relationship createRelationship(final TransactionContext tcontext, final RelationshipCardinality cardinality, final RelationshipStatus status,
            final RelationshipType type, final RecordDataType fromColumns, final RecordDataType toColumns,
            final long numMatches, final float keyFactor, final float nameFactor, final float matchPercentageFactor,
            final float localityFactor, final float score, final int scanId, final String annotationString) {

        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);

        return createRelationshipInternal(repoConn,cardinality,status,type,fromColumns,toColumns,numMatches,
                keyFactor,nameFactor,matchPercentageFactor,localityFactor,score,scanId,annotationString);

    }

    /**
     * Builds a relationship from the connection and copies in every score and factor. It adds one
     * dependency each on the relationship's from and to tables, then sets the annotation, logs
     * history and an event, and finally checks dependents when impact tracking is on. The READ and
     * WRITE locals are not used.
     */
    private static Relationship createRelationshipInternal(final RepositoryConnection repoConn,
            final RelationshipCardinality cardinality,
            final RelationshipStatus status,
            final RelationshipType type,
            final RecordDataType fromColumns, final RecordDataType toColumns,
            final long numMatches, final float keyFactor, final float nameFactor, final float matchPercentageFactor,
            final float localityFactor, final float score, final int scanId, final String annotationString) {

        final int READ = 1;
        final int WRITE = 2;

        final RelationshipImpl relationship = (RelationshipImpl)repoConn.createRelationship();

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

        // Both dependencies are created only after the from and to columns have been set on the
        // relationship.
        Dependency dep = Dependency.create(relationship.getFromTable());
        relationship.addDependency(dep);
        dep = Dependency.create(relationship.getToTable());
        relationship.addDependency(dep);
        relationship.setAnnotation(annotationString);

        // log metadata history logging
        try {
            ResourceApi.logMetadataHistoryChangeEvent(relationship, "created");
        } catch (Exception e) {
            throw new ApiException(e, "ServerError", 9901201, new Object[]{e.toString()});
        }

        ServerEvents.logResourceCreate(relationship.getName(), relationship.getPath().toString(),
                relationship.getType(), relationship.getSubType() );

        // Unlike createResource, the dependent check here runs after the history entry and event
        // are logged, and it does not depend on a caller flag.
        if (!ImpactApi.IS_DISABLE) {
            ImpactApi.checkDependents(repoConn, relationship);
        }

        return relationship;

    }

    /**
     * Session-checked wrapper around createLinkInternal, which does all validation and logging.
     */
    public static Link createLink(final TransactionContext tcontext, final Path linkContainerPath, final String linkName,
            final Path targetPath, final short targetType, final String annotationString) {

        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);

        return createLinkInternal(repoConn, linkContainerPath, linkName, targetPath, targetType, annotationString);
    }

    /**
     * Connection overload: checks right 1, duplicates and the container, like the session
     * overload. When IS_DISABLE is set, it returns the link without the missing-target impact
     * marking.
     */
    private static Link createEmptyLink(final RepositoryConnection repoConn, final Container container, final String linkName) {
        azm.verifyEffectiveRight(repoConn, 1);
        final Path linkContainerPath = container.getPath();
        final Path linkPath = new Path(linkContainerPath, linkName);
        Metadata m = repoConn.getResource(linkPath, (short) 9, 0);
        if (m != null) {
            ResourceApi.throwDuplicateResourceException(linkName, linkContainerPath.toString());
        }
        if(!isValidContainerForLink(container.getSubType(), linkContainerPath)) {
            throw new ApiException("NotAllowed", 9901025, new Object[]{linkContainerPath});
        }

        final Link link = (Link) container.createMetadata(linkName, (short) 9, (short) 0);
        if(ImpactApi.IS_DISABLE) {
            return link;
        }
        link.setImpactLevel(8);
        link.setImpactMessage("Please specify a target resource for this link.");
        return link;
    }

    /**
     * Creates a link that points at an existing resource. It rejects a duplicate type 9 name,
     * fetches the container for write and the target for read, and requires both to pass the link
     * rules. A procedure target must have no parameter whose data type contains an array. When
     * impact tracking is on, dependencies and impact state are copied from the target. History and
     * an event are logged, then dependents are checked.
     */
    public static Link createLinkInternal(final RepositoryConnection repoConn, final Path linkContainerPath,
            final String linkName, final Path targetPath, final short targetType,
            final String annotationString) {

        final int READ = 1;
        final int WRITE = 2;

        final Path linkPath = new Path(linkContainerPath, linkName);
        Metadata m = repoConn.getResource(linkPath, (short) 9, 0);
        if (m != null) {
            ResourceApi.throwDuplicateResourceException(linkName, linkContainerPath.toString());
        }

        Container container = null;
        try {
            container = (Container) ResourceApi.getResourceInternal(repoConn, linkContainerPath,
                    (short) 32001, WRITE, true);
        } catch (ApiException apiex) {
            final int code = apiex.getCode();
            if (code==9901012)
                throw new ApiException(apiex, "NotFound", 9901508, new Object[]{linkContainerPath});
            else
                throw apiex;
        }
        if(!isValidContainerForLink(container.getSubType(), linkContainerPath)) {
            throw new ApiException("NotAllowed", 9901025, new Object[]{linkContainerPath});
        }

        Resource target = null;
        try {
            target = (Resource) ResourceApi.getResourceInternal(repoConn, targetPath, targetType,
                    READ, true);
        } catch (ApiException apiex) {
            final int code = apiex.getCode();
            // The same remapping for the target uses 9901509, keeping the two not-found cases
            // apart.
            if (code==9901012)
                throw new ApiException(apiex, "NotFound", 9901509, new Object[]{targetPath});
            else
                throw apiex;
        }

        checkResourceName(container, linkName);
        checkTargetLinkable(container, target);
        // Each parameter of a procedure target is checked with ImpactApi.hasArray. The first match
        // aborts with 9901127 before any link is created.
        if(targetType == 3) {
            Procedure p = (Procedure) target;
            for(int j=0; j<p.getNumParameters(); j++) {
                Parameter param = p.getParameter(j);
                DataType dt = param.getDataType();
                if (ImpactApi.hasArray(dt))
                    throw new ApiException("IllegalState", 9901127, new Object[]{targetPath});
            }
        }
        final Link link = (Link) container.createMetadata(linkName, (short) 9, (short) 0);
        link.setTarget(target);
        if(!ImpactApi.IS_DISABLE) {
            Dependency dep = Dependency.create(target);
            link.addDependency(dep);
            // Links inside a -304 container also make the service's "Definitions" definition set
            // depend on the new link. This is the structure createService builds under
            // PATH_WEBSERVICES.
            if (container.getSubType() == -304) {
                final WsImplementation implementation = (WsImplementation) container;
                DefinitionSet defSet = (DefinitionSet) implementation.getService().getDefinition().getMetadata("Definitions", (short) 10);
                defSet.addDependency(Dependency.create(link));
            }
            // The link starts with the target's impact level and message, so a target that is
            // already flagged passes its state to the link.
            link.setImpactLevel(target.getImpactLevel());
            link.setImpactMessage(target.getImpactMessage());
        }
        link.setAnnotation(annotationString);

        // log metadata history logging
        try {
            ResourceApi.logMetadataHistoryChangeEvent(link, "created");
        } catch (Exception e) {
            throw new ApiException(e, "ServerError", 9901201, new Object[]{e.toString()});
        }

        ServerEvents.logResourceCreate(link.getName(), link.getPath().toString(),
                link.getType(), link.getSubType() );

        if (!ImpactApi.IS_DISABLE) {
            ImpactApi.checkDependents(repoConn, link);
        }

        return link;

    }

    /**
     * Links may sit in -4000 or -304 containers under PATH_SERVICES_WEBSERVICES, or in -102 or
     * -100 containers under PATH_SERVICES_DATABASES. The subtype and the path must both match; for
     * example, a -100 container outside the databases path is refused.
     */
    public static boolean isValidContainerForLink(final short subtype, final Path p) {
        switch(subtype) {
            case -4000:
            case -304:
                return p.startsWith(ApiConstants.PATH_SERVICES_WEBSERVICES);
            case -102:
            case -100:
                return p.startsWith(ApiConstants.PATH_SERVICES_DATABASES);
            default:
                return false;
        }
    }

    /**
     * Only type 2 and type 3 targets can be linked; any other type throws 9901026 with the target
     * path. The container argument is not consulted.
     */
    public static void checkTargetLinkable(final Container container, final Resource target) {
        if(target.getType() != 2 && target.getType() != 3) {
            throw new ApiException("IllegalState", 9901026, new Object[]{target.getPath()});
        }
    }

    /**
     * The body is empty, so the calls from createPort, createService and createLinkInternal accept
     * every name.
     */
    public static void checkResourceName(final Container parent, final String name) {
    }

    /**
     * Ensure all containers specified in the container path exist.  Create container if it does not exist.  Each new
     * container will only have the name as specified in the path.
     *
     * @param repoConn  connection with write access to the repository
     * @param path  path segments that need to be found in the repository
     * @return  container - the last container in the path, or null if a container could not be created
     */
    public static Container getOrCreateContainer(final RepositoryConnection repoConn, final Path path) {
        // Starts at the root path and descends one part at a time through type 1 children. Each
        // missing part is created as a -10 folder through the connection overload of
        // createResource, with no annotation and no dependent check. For example, for a/b where a
        // exists and b does not, it finds a, creates folder b under a and returns b.
        final Path parentPath = new Path("/");
        Container container = (Container) repoConn.getResource(parentPath, (short) 1, 1);
        for (final String part : path.getParts()) {
            Container childContainer = (Container)container.getChild(part, (short) 1);
            if (childContainer == null) {
                childContainer = (Container)createResource(repoConn, container.getPath(), (short) 1, (short) -10, part, null, false);
                if(childContainer == null) {
                    return null;
                }
            }
            container = childContainer;
        }
        return container;   // attach to last container from path
    }
}
