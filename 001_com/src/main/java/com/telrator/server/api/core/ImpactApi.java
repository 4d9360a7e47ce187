/*
 * Recomputes the impact state of repository resources (an integer level plus a message), and the
 * dependency lists stored on them, after something they rely on has changed; it then carries that
 * recomputation on to their dependents. The entry points gather dirty, deleted or child ids and
 * ask the repository connection for the dependents of those ids. Each dependent goes through
 * testImpact, which dispatches on type and subtype to a per-kind test; every resource whose test
 * reports a change has its own dependents checked in turn, and a shared visited-id set stops
 * cycles. The methods ending in _NEW take only the resource and read the connection from it; they
 * add dependencies only when ImpactApiListenerNew.Util.recomputeDependencies allows it, and they
 * return a Boolean from impactError at the first problem, or null to let testing go on. The static
 * IS_DISABLE flag is set at class load when the disableImpactApi system property exists, and it
 * turns the older boolean tests that check it into no-ops.
 */
package com.telrator.server.api.core;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.PathType;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Model;
import com.telrator.server.repository.Policy;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLProcedure;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.repository.SQLTable;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.repository.Trigger;
import com.telrator.server.repository.WsImplementation;
import com.telrator.server.repository.WsOperation;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.XQueryScriptProcedure;
import com.telrator.server.repository.XSLTScriptProcedure;
import com.telrator.server.request.ServerProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import com.telrator.cdms.function.CustomFunctionMetaData;
import com.telrator.cdms.function.FunctionEngine;
import com.telrator.cdms.function.FunctionMetaData;
import com.telrator.cdms.services.parser.CollectTableRefCommonQueryExpressionVisitor;
import com.telrator.cdms.services.parser.Command;
import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.Resolver;
import com.telrator.cdms.services.parser.ResolverImpl;
import com.telrator.cdms.services.parser.StoredProcedure;
import com.telrator.cdms.services.parser.TableInfo;
import com.telrator.cdms.services.parser.TableRef;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.listener.ImpactApiListenerNew;
import com.telrator.server.security.api.rbs.RowBasedSecurityApi;
import java.io.PrintWriter;
import java.io.StringWriter;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.Value;
import com.telrator.server.repository.Parameter;
import com.telrator.server.script.ScriptEngine;
import com.telrator.server.script.ScriptProcedure;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import com.telrator.common.message.Message;
import com.telrator.common.transform.jaxb.TransformModelCoder;
import com.telrator.common.transform.model.TransformModel;
import com.telrator.common.transform.validate.TmValidationState;
import com.telrator.server.transform.TransformManager;
import com.telrator.server.xquery.XQueryEngine;
import com.telrator.server.xquery.XQueryProcedure;
import com.telrator.server.xslt.XSLTEngine;
import com.telrator.server.xslt.XSLTProcedure;
import com.telrator.common.data.ServerDefinitionSetProviderRepoConn;
import com.telrator.common.oldtransform.OldTransformModel;
import com.telrator.common.oldtransform.OldTransformModelCoder;
import com.telrator.common.transform.model.TmParameter;
import com.telrator.common.transform.model.node.TmInvokeResourceNode;
import com.telrator.common.transform.util.TmSignatureUtil;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.XmlDataType;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Tree;
import com.telrator.server.request.FakeParameter;
import com.telrator.common.repository.ResourceRef;
import com.telrator.common.xquery.XQueryModel;
import com.telrator.common.xquery.XQueryModelCoder;
import com.telrator.server.repository.Definition;
import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.common.ws.ImportUtils;
import com.telrator.common.ws.SchemaModelReader;
import com.telrator.data.RecordElement;
import com.telrator.server.repository.RepositoryDefinitionsResolver;
import com.telrator.xml.XmlReporter;
import com.telrator.xml.util.DefinitionsResolver;
import com.telrator.xml.xs.XsReader;
import com.telrator.xml.xs.XsReaderFactory;
import com.telrator.xml.xs.XsReference;
import com.telrator.xml.xs.XsSchema;
import java.net.URI;
import java.net.URISyntaxException;
import org.apache.xerces.xs.XSModel;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.api.WSPipelineStep;
import com.telrator.common.ws.WSDLModelReader;
import com.telrator.server.repository.WsDefinitions;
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
import javax.xml.stream.XMLInputFactory;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.common.api.Schedule;
import com.telrator.common.cache.CacheUtil;
import com.telrator.common.primitives.StringPrimitives;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.TimerEntry;
import com.telrator.server.repository.WsDataSourcePort;
import com.telrator.server.trigger.TriggerManager;
import java.util.Date;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.primitives.ComparisonPrimitives;
import com.telrator.server.repository.Connector;
import com.telrator.server.repository.RepositoryAuthException;
import java.util.Collections;
import com.telrator.common.api.ApiResources;
import com.telrator.server.repository.ForeignKey;
import com.telrator.server.repository.Index;
import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.common.format.FormatPrimitives;
import com.telrator.common.ws.binding.WSBindingModel;
import com.telrator.common.ws.binding.WSParameterDirection;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.common.ws.binding.rest.RestfulPortBinding;
import com.telrator.common.ws.binding.soap.SOAPOperationBinding;
import com.telrator.common.ws.binding.soap.SOAPParameterBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.data.internal.RecordDataTypeImpl;
import com.telrator.data.types.XsDataTypes;
import com.telrator.server.ws.RestfulImplFirstBindingFactory;
import com.telrator.server.ws.SOAPContractFirstBindingFactory;
import com.telrator.server.ws.SOAPImplFirstBindingFactory;
import com.telrator.server.ws.WSFactory;

// Works out how changes to repository objects affect their dependents: finds the dependents of
// changed items, collects dirty and deleted ids, and dispatches an impact test by type and subtype.
public class ImpactApi implements AuthorizationConstants
{
    /**
     * Public and mutable, and written only by the static block below. When it is true,
     * checkDependents and testImpact return at once, and every test that checks it reports no
     * change; testLinkImpact also marks the link dirty in that case.
     */
    public static boolean IS_DISABLE = false;
    static Logger logger = Logger.getLogger( ImpactApi.class.getName() );

    /**
     * Runs once when the class loads. Only the presence of the disableImpactApi system property
     * matters, not its value, so setting the property to any value switches the flag on for the
     * life of the class.
     */
    static 
    {
    	if(System.getProperty("disableImpactApi") != null)
    	{
    		logger.info("Using New Impact Api Mechanism");
    		IS_DISABLE = true;
    	}
    }
    
    /**
     * Collects the ids of the descendants reached through getChildren with the code 32002, but
     * only when meta's type is 1 or 8, and then checks the dependents of those ids as one batch.
     * For any other type, or for a node with no children, the list stays empty and no dependents
     * are looked up.
     */
    public static void checkDependentsOfChildren(RepositoryConnection repoConn, Metadata meta) 
    {
        List ids = new ArrayList();

        // Only these two type codes are descended; every other type leaves the id list empty, so
        // the size check below skips the repository query.
        if(meta.getType() == 1 || meta.getType() == 8)
        {
            getIdsOfChildren(repoConn, meta, ids);
        }
        // ids was created just above and cannot be null here; the size test is what skips
        // checkDependentsOfIds when no children were found.
        if (ids != null && ids.size() > 0)
        {
            checkDependentsOfIds(repoConn, ids);
        }
    }

    /**
     * Depth-first walk that appends each child's id before recursing into that child, so a
     * parent's id always comes before its own children's ids. The ids build up in the list the
     * caller passes in, so calling twice with the same list adds duplicates instead of replacing
     * entries. The type test at the recursion step reads the node whose children are being listed.
     */
    public static void getIdsOfChildren(RepositoryConnection repoConn, Metadata meta, List ids)
    {
        List children = meta.getChildren((short) 32002);
        Iterator ii = children.iterator();
        while(ii.hasNext())
        {
            Metadata child = (Metadata)ii.next();
            // Integer objects are stored so that the list can go straight to checkDependentsOfIds,
            // which takes a List<Integer>.
            ids.add(new Integer(child.getId()));

            if(meta.getType() == 1 || meta.getType() == 8)
            {
                getIdsOfChildren(repoConn, child, ids);
            }
        }
    }

    /**
     * Works in two passes. First every dirty resource is retested, so its own level and
     * dependencies are current. Then checkDependentsOfDirty carries the change to the dependents
     * of both dirty and deleted ids. An exception from testImpact in the first pass escapes to the
     * caller and stops the loop; in the second pass checkDependents logs each failure and goes on.
     */
    public static void testImpactOfDirty(RepositoryConnection repoConn) throws Exception
    {
        // First test all dirty resources.
        Iterator it = repoConn.getDirtyResources((short) 32002).iterator();
        while(it.hasNext())
        {
            Resource resource = (Resource)it.next();
            // The return value is ignored here. Dependents of every dirty id are followed in the
            // next step whether or not this test reported a change.
            testImpact(repoConn, resource);
        }
        // Check dependents of all dirty resources.
        checkDependentsOfDirty(repoConn);
    }

    /**
     * Retests only the ids in limitedIds that also appear among the dirty or deleted ids. Unlike
     * the one-argument form, dependents are followed only for the resources whose own test
     * reported a change, and each such follow-up starts its own visited set.
     */
    public static void testImpactOfDirty(RepositoryConnection repoConn, List limitedIds) throws Exception
    {
        // The set makes each membership test constant-time. Because getDirtyIds also includes
        // deleted ids and the parents of some dirty children, a limited id can match through
        // either of those.
        Set idSet = new HashSet(getDirtyIds(repoConn));
        for(int i = 0; i < limitedIds.size(); ++i)
        {
            Integer id = (Integer)limitedIds.get(i);
            if(idSet.contains(id)) /* Check only if the id is dirty. */
            {
                // Returns null for an id that no longer resolves, for example a deleted one; the
                // null check skips such ids, since there is nothing left to test.
                Resource resource = repoConn.getResource(id.intValue());
                if(resource != null && testImpact(repoConn, resource))
                {
                    checkDependents(repoConn, resource);
                }
            }
        }
    }

    /**
     * Skips the repository query entirely when nothing is dirty or deleted, because getDirtyIds
     * then returns an empty list.
     */
    public static void checkDependentsOfDirty(RepositoryConnection repoConn)
    {
        List idList = getDirtyIds(repoConn);
        if(idList.size() > 0)
        {
            checkDependentsOfIds(repoConn, idList);
        }
    }


    /**
     * Builds one list: the deleted ids come first, followed by the distinct ids of dirty resources
     * and, for dirty items of types 3, 10, 9 and 2, the ids of their parents. Example: deleted [7]
     * and a dirty child 12 of type 3 under parent 5 give [7] followed by 12 and 5 in hash-set
     * order. Deleted ids are not deduplicated against dirty ones, and the dirty ids are appended
     * to the list object the connection returned.
     */
    public static List getDirtyIds(RepositoryConnection repoConn) 
    {
        List idList = repoConn.getDeletedResourceIds( (short) 32002 );

        // Get all the resources that are marked as dirty.
        List dirtyList = repoConn.getDirtyResources( (short) 32002 );
        // With nothing dirty the deleted-id list is returned unchanged, so the dedup set is not
        // needed.
        if ( dirtyList.isEmpty() )
            return idList;

        // Take out duplicates.
        Set set = new HashSet();

        Iterator it = dirtyList.iterator();
        while(it.hasNext())
        {
            Metadata meta = (Metadata)it.next();
            set.add(new Integer(meta.getId()));

            // A change to an item of one of these four types also counts as a change to its
            // parent, so whatever depends on the parent gets rechecked too. A parent id that is
            // already in the set, because the parent is dirty itself, is not added twice.
            if (meta.getType() == 3 || meta.getType() == 10 ||
                meta.getType() == 9 || meta.getType() == 2) {
                Metadata parent = meta.getParent();
                if (parent != null) {
                    Integer id = new Integer(parent.getId());
                    set.add(id);
                }
            }
        }
        idList.addAll(set); // add the dirty ids to the deleted ones
        return idList;
    }

    /**
     * Public entry point that starts an empty visited set, so each outside call begins a new
     * propagation run in which every dependent is tested at most once.
     */
    public static void checkDependentsOfIds(RepositoryConnection repoConn, List<Integer> idList) {
    	checkDependentsOfIds(repoConn, idList, new HashSet<Integer>());
    }
    
    /**
     * Recursive step of the propagation. It looks up the dependents of all ids in a single
     * repository call and hands them, with the shared visited set, to checkDependents, which calls
     * back here with the ids that changed. The recursion ends when no dependent changes or when
     * every dependent found has already been visited.
     */
    private static void checkDependentsOfIds(RepositoryConnection repoConn, List<Integer> idList, HashSet<Integer> checkedIds)
    {
        // The empty list is the base case that ends the mutual recursion with checkDependents.
        if(idList.isEmpty())
            return;

        Set<Integer> idSet = new HashSet<Integer>(idList);

        Collection<Dependent> deps = repoConn.getDependents(idList);
        checkDependents(repoConn, deps, checkedIds);
    }

    /**
     * Single-id form. It runs one propagation with a fresh visited set through the two-argument
     * checkDependents.
     */
    public static void checkDependents(RepositoryConnection repoConn, int metaId)
    {
        Collection deps = repoConn.getDependents(metaId);
        checkDependents(repoConn, deps);
    }

    /**
     * Finds dependents by path-and-type pairs instead of by ids, then runs the same propagation
     * with a fresh visited set.
     */
    public static void checkDependentsByPathType(RepositoryConnection repoConn, Set<PathType> pathTypes)
    {
        Collection deps = repoConn.getDependents(pathTypes);
        checkDependents(repoConn, deps);
    }
    
    /**
     * Always includes the parent's id next to the resource's own, so a change to any resource,
     * whatever its type, also rechecks everything that depends on its parent.
     */
    public static void checkDependents(RepositoryConnection repoConn, Metadata meta)
    {
        List idList = new ArrayList(2);
        idList.add(new Integer(meta.getId()));
        if(meta.getParent() != null)
            idList.add(new Integer(meta.getParent().getId()));

        Collection deps = repoConn.getDependents(idList);
        checkDependents(repoConn, deps);
    }

    /**
     * Convenience form that starts a new visited set for a single propagation run.
     */
    public static void checkDependents(RepositoryConnection repoConn, Collection<Dependent> deps)
    {
    	checkDependents(repoConn, deps, new HashSet<Integer>());
    }
    
    /**
     * Level-by-level propagation. Each unvisited dependent is marked visited before it is tested,
     * tested once, and collected if its impact changed; the collected ids then seed the next level
     * through checkDependentsOfIds. Because the mark comes first, a dependent reached again
     * through a cycle is not retested in the same run. Example: A changes, B depends on A and C
     * depends on B. B tests as changed, so C is looked up and tested next, while a second path
     * back to B is ignored.
     */
    public static void checkDependents(RepositoryConnection repoConn, Collection<Dependent> deps, HashSet<Integer> checkedIds)
    {
    	// With the flag set, no dependent is tested and nothing is propagated.
    	if(IS_DISABLE)return;
    	List changedIds = new ArrayList();
        for(Dependent d : deps)
        {
            Integer id = d.getId();

            if (!checkedIds.contains(id))
            {
            	checkedIds.add(id);
                // The id is already in checkedIds at this point, so a dependent that is blocked or
                // no longer resolves is not looked at again in this run.
                Resource depResource = repoConn.getResource(id.intValue());

                if (blockDependency(repoConn, d))
                {
                	continue;
                }

                // A failing test is logged and treated as no change. One broken dependent
                // therefore neither stops the rest of this level nor puts its own dependents into
                // the next one.
                try
                {
                    if (depResource != null && testImpact(repoConn, depResource))
                    {
                        changedIds.add(id);
                    }
                }
                catch (Exception e)
                {
                    logger.log(e);
                }
            }
        }

        // Follow the dependents of everything that changed.
        checkDependentsOfIds(repoConn, changedIds, checkedIds);
    }
    
    /**
     * Dispatches first on type and then on subtype to the matching per-kind test, and returns that
     * test's change flag. Each branch casts to the class the repository uses for that type and
     * subtype. For types 2 and 3, and for type 8 except subtype -4000, the resource's child
     * trigger is also retested, but that result is not folded into the return value. Unknown
     * negative subtypes of types 2 and 3 throw IllegalStateException, while an unknown type or an
     * unlisted type-1 subtype returns false.
     */
    public static boolean testImpact(RepositoryConnection repoConn, Metadata depMeta) throws Exception
    {
    	if(IS_DISABLE)return false;
    	
    	// Start time for the optional profiling entry written just before returning.
    	long startTest = System.currentTimeMillis();
        boolean result = false;
        switch(depMeta.getType())
        {
            case 1:
                switch(depMeta.getSubType())
                {
                    case -304:
                        result = testImplementationImpact(repoConn, (WsImplementation)depMeta);
                        break;

                    case -302:
                        result = testPortImpact(repoConn, (WsPort)depMeta);
                        break;
                }
                break;

            case 2:
                switch(depMeta.getSubType())
                {
                    case -3916:
                        /// FALLTHROUGH, these tables are handled like generic tables.
                    case -3903:
                    {
                        result = testGenericTableOrProcImpact(repoConn, (Resource)depMeta);
                        break;
                    }

                    case -121:
                        result = testSQLTableImpact(repoConn, (SQLTable)depMeta);
                        break;

                    case -120:
                        result = testDatabaseTableImpact(repoConn, (Table)depMeta);
                        break;

                    // Subtype -125 is not tested at all, but it still reaches the child trigger
                    // check after the switch.
                    case -125:
                        break;

                    default:
                        // Should be a regular table.
                        if(depMeta.getSubType() >= 0)
                        {
                            result = testGenericTableOrProcImpact(repoConn, (Resource)depMeta);
                        }
                        else
                        {
                            throw new IllegalStateException("Unknown table subtype " + depMeta.getSubType());
                        }
                        break;
                }

                // The child trigger's result is discarded; result keeps the value of the table
                // test.
                testChildTrigger(repoConn, depMeta);
                break;

            case 3:
                switch(depMeta.getSubType())
                {
                    case -303:
                        result = testOperationImpact(repoConn, (WsOperation)depMeta);
                        break;

                    case -130:
                    case -119:
                    case -114:
                        /// FALLTHROUGH, these procedures are handled like generic tables.
                    case -110:
                    {
                        result = testGenericTableOrProcImpact(repoConn, (Resource)depMeta);
                        break;
                    }

                    case -111:
                        result = testPackagedQueryImpact(repoConn, (SQLProcedure)depMeta);
                        break;
                       
                    case -115:
                        result = testScriptImpact(repoConn, (SQLScriptProcedure)depMeta);
                        break;

                    // These three subtypes share testOldTransformImpact, which branches inside on
                    // -116 and -117 and treats -118 through its general path.
                    case -118:
                    case -117:
                    case -116:
                        result = testOldTransformImpact(repoConn, (TransformProcedure)depMeta);
                        break;

                    // Subtype -126 goes to testTransformImpactByDependencyChange, which resyncs
                    // the model with its resources, instead of testTransformImpact.
                    case -126:
                        result = testTransformImpactByDependencyChange(repoConn, (TransformProcedure)depMeta);
                        break;

                    case -127:
                        result = testXQueryTransformImpact(repoConn, (TransformProcedure)depMeta);
                        break;

                    case -131:
                        result = testXQueryImpact(repoConn, (XQueryScriptProcedure)depMeta);
                        break;

                    case -132:
                        result = testXSLTImpact(repoConn, (XSLTScriptProcedure)depMeta);
                        break;

                    default:
                        // Should be a regular procedure.
                        if(depMeta.getSubType() >= 0)
                        {
                            result = testGenericTableOrProcImpact(repoConn, (Resource)depMeta);
                        }
                        else
                        {
                            throw new IllegalStateException("Unknown procedure subtype "+depMeta.getSubType());
                        }
                        break;
                }

                testChildTrigger(repoConn, depMeta);
                break;

            case 10:
                result = testDefinitionSetImpact(repoConn, (DefinitionSet)depMeta);
                break;

            case 8:
                // Subtype -4000 is tested as a composite web service and leaves the switch without
                // the trigger check that other type-8 containers get.
                if(depMeta.getSubType() == -4000)
                {
                    result = testCompositeWebServiceImpact(repoConn, (CompositeWebService)depMeta);
                    break;
                }

                result = testDataSourceImpact(repoConn, (Container)depMeta);
                testChildTrigger(repoConn, depMeta);
                break;

            case 12:
                result = testTriggerImpact(repoConn, (Trigger)depMeta);
                break;

            case 18:
                result = testRelationshipImpact(repoConn, (Relationship)depMeta);
                break;

            case 19:
                result = testModelImpact(repoConn, (Model)depMeta);
                break;

            case 20:
                result = testPolicyImpact(repoConn, (Policy)depMeta);
                break;

            case 9:
                result = testLinkImpact(repoConn, (Link)depMeta);
                break;
        }

        // The elapsed time is recorded only when detailed profiling is on; the start time is taken
        // on every call regardless.
        if ( ServerProfile.isDetailedProfilingOn() ) {
            ServerProfile.setTime("internal.repository.impact", System.currentTimeMillis() - startTest);
        }

        return result;
    }

    /**
     * Full recheck of a SQL-defined view. It parses the SQL, derives the output column metadata,
     * rebuilds dependencies when needed, compares or overwrites the columns, checks indexes, fully
     * resolves the query and finally applies the cache checks; the comment above lists the levels
     * it can set. Most error branches return false when the same level and message are already
     * stored, so rerunning on an unchanged broken view reports no change and stops propagation
     * there. A successful run that clears an earlier impact returns true.
     */
    public static boolean testSQLTableImpact(RepositoryConnection repoConn, SQLTable view)
    {
    if (IS_DISABLE) return false;
		//impact levels used here:
	    //  0=OK
        //  1=view newly created, not yet defined
        //  2=sql parsing error
        //  4=dependency - security filter policy procedure
        // 16=resolve error - single level
        // 32=resolve error - multi level
        // 64=explicit design mismatch

		int oldImpact = view.getImpactLevel();
		// Explicit design means the stored columns are authoritative: a mismatch with the SQL
		// becomes a level 64 error instead of being overwritten from the SQL.
		boolean isExplicitlyDesigned = false;
		Boolean b = (Boolean) view.getAttribute("explicitly.designed");
		if (b != null) isExplicitlyDesigned = b;

		String query = view.getSQL();
		// A view without SQL gets level 1 through setImpact, which returns false when that exact
		// level and message are already stored.
		if (query == null)
			return setImpact(1, "View is newly created and requires definition.", view);

		Command command;
		try
		{
			// parse
			command = ParserImpl.parseSql(query);
		}
		catch (Exception ex)
		{
			// An exception without a message gets one built from its class name, so the stored
			// impact message is never null on this path and the equality test below can run.
			String msg = ex.getMessage();
			if (msg == null)
				msg = "Internal error: " + ex.getClass().getName();

			// Same level and same message as before: nothing new to report, so dependents are not
			// rechecked because of this view.
			if (oldImpact == 2 && msg.equals(view.getImpactMessage()))
				return false;

			view.setImpactLevel(2);
			view.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Cannot parse view " + view.getPath().toString());

			return true;
		}

		// Any parsed command other than a query expression is rejected with the same level 2 that
		// parse errors use.
		if (!(command instanceof QueryExpression))
		{
			String msg = "Only SELECT statements are supported.  INSERT, UPDATE, and DELETE cannot be used to define a view.";
			if (oldImpact == 2 && msg.equals(view.getImpactMessage()))
				return false;

			view.setImpactLevel(2);
			view.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Cannot use INSERT, UPDATE, or DELETE to define a view " + view.getPath().toString());

			return true;
		}

		// TableInfo supplies the projected column names and types and the ids of the resources the
		// query resolved to; if it throws, the view is treated as a first-level resolve failure
		// below.
		TableInfo info;
		try
		{
			// get metadata about the output of the view
			info = TableInfo.getTableInfo(repoConn, command);
		}
		catch (Exception ex)
		{
			// Even though resolution failed, the referenced tables, procedures and functions are
			// still collected from the parse tree, so the view keeps dependencies on objects that
			// are missing or renamed. Any failure in this collection is only debug-logged, so the
			// level 16 error below is still recorded.
			try
            {
                // Non-query commands already returned above, so this test always passes here and
                // the cast below is safe.
                if (command instanceof QueryExpression)
                {
                    CollectTableRefCommonQueryExpressionVisitor v = new CollectTableRefCommonQueryExpressionVisitor();
                    ((QueryExpression)command).accept(v);

                    List oldDeps = view.getDependencies();
                    boolean depsChanged = false;
                    HashSet newDeps = new HashSet();
                    // Each referenced table or procedure whose name is written in slashed, path
                    // form becomes a candidate dependency, of type 2 for a table and type 3 for a
                    // procedure; a plain unslashed name gives no candidate.
                    Iterator i0 = v.getTables().iterator();
                    while (i0.hasNext())
                    {
                        TableRef tableRef = (TableRef)i0.next();
                        Path depPath = null;
                        Dependency dep = null;
                        if (tableRef instanceof com.telrator.cdms.services.parser.Table)
                        {
                            com.telrator.cdms.services.parser.Table table = (com.telrator.cdms.services.parser.Table)tableRef;
                            if (table.hasSlashedName())
                            {
                                depPath = new Path(Path.ROOT, table.getSlashedName());
                                dep = new Dependency((short) 2, depPath, null);
                            }
                        }
                        else if ((Object)tableRef instanceof StoredProcedure)
                        {
                            StoredProcedure sp = (StoredProcedure)(Object)tableRef;
                            if (sp.hasSlashedName())
                            {
                                depPath = new Path(Path.ROOT, sp.getSlashedName());
                                dep = new Dependency((short) 3, new Path(Path.ROOT, sp.getSlashedName()), null);
                            }
                        }
                        // An existing dependency is reused when it has the same path and either
                        // the same type or type 9. Reusing the stored Dependency object keeps
                        // whatever signature it already carried.
                        if (dep != null)
                        {
                            boolean found = false;
                            Iterator ii = oldDeps.iterator();
                            while( ii.hasNext() )
                            {
                                Dependency oldDep = (Dependency)ii.next();
                                if ( (dep.getType() == oldDep.getType() || oldDep.getType() == 9) &&
                                     dep.getPath().equals(oldDep.getPath()) )
                                {
                                    newDeps.add(oldDep);
                                    found = true;
                                    break;
                                }
                            }
                            // Exact path matching failed, so a second pass compares paths without
                            // regard to case before the candidate is treated as new.
                            if (!found)
                            {
                                // attempt case insensitive matching
                                ii = oldDeps.iterator();
                                while (ii.hasNext())
                                {
                                    Dependency oldDep = (Dependency)ii.next();
                                    if ( (dep.getType() == oldDep.getType() || oldDep.getType() == 9) &&
                                         dep.getPath().equalsIgnoreCase(oldDep.getPath()) )
                                    {
                                        newDeps.add(oldDep);
                                        found = true;
                                        break;
                                    }
                                }
                                // Continues the outer loop: a case-insensitive match was reused
                                // and is not a change.
                                if (found) continue;
                                // Targets under the databases namespace, except the system data
                                // service path, are recorded as a type 9 dependency on the same
                                // path instead of the candidate's own type. Either way depsChanged
                                // is set, since nothing stored matched.
                                if (depPath.startsWith(NamespaceConstants.PATH_DATABASES) && !depPath.equals(NamespaceConstants.PATH_SYSTEM_DATASERVICE))
                                {
                                    Dependency linkDep = new Dependency((short) 9, depPath, null);
                                    newDeps.add(linkDep);
                                }
                                else newDeps.add(dep);
                                depsChanged = true;
                            }
                        }
                    }
                    // Functions named in the SQL become type 3 dependencies under the
                    // custom-functions path when the function engine has no entry for the name, or
                    // when any entry for it is a CustomFunctionMetaData. Names that resolve only
                    // to non-custom functions are left out. Example: an unknown name MYFN gives a
                    // dependency on the custom-functions path with MYFN appended.
                    Iterator i1 = v.getFunctionNames().iterator();
                    while (i1.hasNext())
                    {
                        String name = (String)i1.next();
                        FunctionMetaData [] meta = FunctionEngine.getInstance().getFunction(name);
                        boolean include = false;
                        if (meta != null)
                        {
                            for (FunctionMetaData f : meta)
                            {
                                if (f instanceof CustomFunctionMetaData)
                                {
                                    include = true;
                                    break;
                                }
                            }
                        }
                        else include = true;
                        if (include)
                        {
                            Path p = new Path(NamespaceConstants.PATH_SYSTEM_CUSTOM_FUNCTIONS);
                            p.append(name);
                            Dependency d = new Dependency((short) 3, p, null);
                            newDeps.add(d);
                            // Relies on Dependency equality in the stored list, so a function
                            // dependency that is already stored does not count as a change.
                            if (!oldDeps.contains(d)) depsChanged = true;
                        }
                    }
                    // The collected dependencies are only added; stored ones that were not matched
                    // in this pass stay in place.
                    if (depsChanged)
                    {
                        Iterator it =newDeps.iterator();
                        while( it.hasNext() ) view.addDependency((Dependency)it.next());
                    }
                }
            }
            catch(Exception e)
            {
                if( logger.isDebug() ) logger.debug(e);
            }
			// The resolver's exception text becomes the level 16 message, again built from the
			// class name when the exception has no message.
			String msg = ex.getMessage();
			if (msg == null)
				msg = "Internal error: " + ex.getClass().getName();

			if (oldImpact == 16 && msg.equals(view.getImpactMessage()))
				return false;

			view.setImpactLevel(16);
			view.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Cannot first level resolve " + view.getPath().toString());

			return true;
		}

		// Captured before the checks below can overwrite it, so each of them can tell whether it
		// changed the stored message.
		String oldImpactMessage = view.getImpactMessage();

		// create new dependencies from the parsed SQL
		List<Dependency> infoDeps = new ArrayList<Dependency>(info.dependencies.length);
		// Each resolved id from TableInfo becomes a Dependency built from the live resource, which
		// carries the resource's current signature.
		for (int i : info.dependencies)
		{
			Dependency dep = Dependency.create(repoConn, i);
			infoDeps.add(dep);
		}

		// look for dependency changes or a dirty bit in metadata
		if (view.isDirty() || !view.getDependencies().containsAll(infoDeps))
		{
			// Dependencies are rebuilt when the view is dirty or when the stored list lacks one
			// the SQL now needs. The rebuild combines the foreign-key, design-reference, SQL,
			// cache and filter-procedure dependencies in that order, into a set.
			Set newDeps = new HashSet();

			//do a foreign key check
			if (checkForeignKeys(repoConn, view, newDeps))
			{
				if (oldImpactMessage == null || oldImpactMessage.equals(view.getImpactMessage()))
					return true;

				return false;
			}
			
			// compute new dependencies from new metadata plus existing design
			Set existingDeps = new HashSet(view.getDependencies());
			if (isExplicitlyDesigned)
			{
				// In an explicitly designed view, the column types that name a definition set are
				// collected. checkReferenceImpact then swaps each resolved entry for a dependency
				// on its definition set, so references can be merged straight into newDeps.
				Column[] columns = view.getColumns();
				List references = new ArrayList();
				for (int i = 0; i < columns.length; i++)
				{
					DataType dt = columns[i].getDataType();
	        		getReferenceTypes(dt, references);
				}
				if (!references.isEmpty())
				{
					// When the check fails it has already set level 16, and may have added a
					// dependency on the missing definition set path.
					if (!checkReferenceImpact(repoConn, view, references))
					{
						if (oldImpactMessage == null || oldImpactMessage.equals(view.getImpactMessage()))
							return true;

						return false;
					}
					else newDeps.addAll(references);
				}
			}
			// The SQL-derived dependencies are added after the foreign-key and reference ones; the
			// set removes duplicates among them.
			newDeps.addAll(infoDeps);
			// Dependencies on the cache storage source and storage targets, or null when the view
			// has no cache configured.
			List cachedDeps = getCacheDependencies(repoConn, view);
			if (cachedDeps != null)
				newDeps.addAll(cachedDeps);

			// Row-based security filter procedures attached to the view are always dependencies,
			// whatever else changed.
			String[] filterPolicyProcPaths = RowBasedSecurityApi.getTableFilterPolicyProcPaths(view);

            if(filterPolicyProcPaths.length > 0)
            {
                for(String path : filterPolicyProcPaths) {
                    newDeps.add(new Dependency((short) 3, new Path(path), null));
                }
            }

            // Each filter procedure must exist and be at level 0, otherwise the view gets level 4
            // and the remaining steps, including storing the new dependencies, are skipped.
            for(String filterProcPath : filterPolicyProcPaths)
            {
                // make sure filter policy exist in repository
                Metadata m = repoConn.getResource(new Path(filterProcPath), (short) 3);
                // if does not exist or is not healthy
                if (m == null || ((Resource) m).getImpactLevel() != 0) {
                    view.setImpactMessage("Security Filter Policy Procedure " + filterProcPath + " is missing or impacted.");
                    view.setImpactLevel(4);
                    return true;
                }
            }

			// Compares both size and containment, so added and dropped dependencies both count as
			// a change; on change the whole stored list is replaced.
			boolean depsChanged = (existingDeps.size() != newDeps.size() || !existingDeps.containsAll(newDeps));

			// apply new dependencies
			if (depsChanged)
			{
				view.removeDependencies();
				Iterator i = newDeps.iterator();
				while (i.hasNext())
					view.addDependency((Dependency)i.next());

				if (logger.isDebug())
					logger.debug("Dependencies updated");
			}
		}

		// Set when the column count, any column name or any column type differs from what the SQL
		// projects.
		boolean columnsChanged = false;

		// look for differences between columns and view projections
		if (info.colNames.length != view.getNumColumns())
		{
			columnsChanged = true;
			// Explicit design turns a count mismatch into a level 64 error; otherwise the columns
			// are overwritten further down and the per-column loop is skipped.
			if (isExplicitlyDesigned)
			{
				String msg = "The number of columns in the design does not match the number of projections in the SQL SELECT statement.";
				if (oldImpact == 64 && msg.equals(view.getImpactMessage()))
					return false;

				view.setImpactLevel(64);
				view.setImpactMessage(msg);
				if (logger.isDebug())
					logger.debug("Design mismatch for " + view.getPath().toString());

				return true;
			}
		}
		if (!columnsChanged)
		{
			// Columns are compared position by position, and a null stored name counts as a
			// mismatch. Example: stored [ID INTEGER, NAME VARCHAR] against projected [ID INTEGER,
			// NAME CHAR] mismatches at the second position, on the type.
			for (int i = 0; i < info.colNames.length; i++)
			{
				Column column = view.getColumn(i);
				String columnName = column.getName();
				boolean namesEqual = columnName != null && column.getName().equals(info.colNames[i]);
				if (!namesEqual || !DataTypeComparator.equals(column.getDataType(), info.colTypes[i]))
				{
					columnsChanged = true;
					if (isExplicitlyDesigned)
					{
						String msg;
                        // The message names the first check that failed at this position: the two
                        // names, otherwise the best JDBC type names of both sides.
                        msg = (!namesEqual ? " name mismatch:  '" + column.getName() + "', '" + info.colNames[i] + "'" :
                               " data type mismatch:  '" + JdbcDataTypes.getBestJdbcDataTypeName(column.getDataType()) + "', '" + JdbcDataTypes.getBestJdbcDataTypeName(info.colTypes[i]) + "'");
						// Columns are reported 1-based, so a mismatch at index 0 reads as column
						// 1.
						msg = "Explicit design error,  column " + (i + 1) + msg;
						if (oldImpact == 64 && msg.equals(view.getImpactMessage()))
							return false;

						view.setImpactLevel(64);
						view.setImpactMessage(msg);
						if (logger.isDebug())
							logger.debug("Design mismatch for " + view.getPath().toString());

						return true;
					}
				}
			}
		}

		// A view that is not explicitly designed takes the projected names and types, resizing its
		// column list to the projection count first.
		if (columnsChanged)
		{
			// apply changes to columns
			view.setNumColumns(info.colNames.length);
			for (int i = 0; i < info.colNames.length; i++)
			{
				Column c = view.getColumn(i);
				c.setName(info.colNames[i]);
				c.setDataType(info.colTypes[i]);
			}
			if (logger.isDebug())
				logger.debug("Columns updated");
		}

    // check index dependencies
    if (checkIndex(repoConn, view))
    {
      // checkIndex runs after the columns were updated, so it checks the indexes against the
      // current column names; a hit means it has set level 64 and the view stops here.
      if (oldImpactMessage == null || oldImpactMessage.equals(view.getImpactMessage()))
        return true;

      return false;
    }

		// fully resolve the view
		try
		{
			// The SQL is parsed again so that full resolution runs on a fresh tree rather than on
			// the one TableInfo already walked.
			command = ParserImpl.parseSql(query);
			Resolver r = new ResolverImpl(repoConn);
			command.resolve(r);
		}
		catch (Exception ex)
		{
			String msg = ex.getMessage();
			if (msg == null)
				msg = "Internal error: " + ex.getClass().getName();
			// When the cause is a NullPointerException, its stack trace is appended to the
			// message.
			if (ex.getCause() instanceof NullPointerException)
			{
				StringWriter sw = new StringWriter();
				PrintWriter ps = new PrintWriter(sw);
				ex.getCause().printStackTrace(ps);
				msg = (msg == null ? sw.toString() : msg + sw.toString());
			}

			// Same level 32 and message as before: only a column update made in this run still
			// counts as a change.
			if (oldImpact == 32 && msg.equals(view.getImpactMessage()))
				return columnsChanged;

			view.setImpactLevel(32);
			view.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Sub-view of " + view.getPath().toString() + " is impacted.");

			return true;
		}

		// check privs for cache views
		if (CacheApi.checkCachePrivs(repoConn, view))
			columnsChanged = true;

		// checkCacheConfig returns true when the view has an enabled cache whose configuration
		// check produced a message, having stored that message at level 64.
		if (checkCacheConfig(repoConn, view))
		{
			if (oldImpactMessage == null || oldImpactMessage.equals(view.getImpactMessage()))
				return true;

			return columnsChanged;
		}
		// All checks passed, so a previously impacted view is cleared to level 0 with no message,
		// and that always counts as a change.
		if (oldImpact != 0)
		{
			view.setImpactLevel(0);
			view.setImpactMessage(null);
			return true;
		}

		return columnsChanged;
    }

    /**
     * Variant of the view test driven by ImpactApiListenerNew. It runs the same parse, first-level
     * resolve, column comparison and full resolve, but every error goes through impactError and
     * returns its change flag. Dependencies are only ever added, never compared or replaced, and
     * only when recomputeDependencies is true. It runs no foreign-key or index check, and at the
     * end returns the cache-config result, which is null when nothing is wrong.
     */
    public static Boolean testSQLTableImpact_NEW(SQLTable view)
    {
        RepositoryConnection repoConn = view.getConnection();
        // Decides once per call whether dependencies may be added in this pass; every dependency
        // addition below is guarded by it.
        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(view);

        //impact levels used here:
        //  1=view newly created, not yet defined
        //  2=sql parsing error
        //  4=dependency - security filter policy procedure
        // 32=resolve error
        // 64=explicit design mismatch

		boolean isExplicitlyDesigned = false;
		Boolean b = (Boolean) view.getAttribute("explicitly.designed");
		if (b != null) isExplicitlyDesigned = b;

		String query = view.getSQL();
		// impactError returns false when level 1 with this message is already stored, so repeated
		// runs on an undefined view report no change.
		if (query == null)
			return impactError(view, 1, "View is newly created and requires definition.");

		Command command;
		try
		{
			// parse
			command = ParserImpl.parseSql(query);
		}
		catch (Exception ex)
		{
            if( logger.isDebug() ) logger.debug("Cannot parse view " + view.getPath().toString());
			String msg = ex.getMessage();
			if (msg == null)
				msg = "Internal error: " + ex.getClass().getName();
			return impactError(view, 2, msg);
		}

		if (!(command instanceof QueryExpression))
		{
            if( logger.isDebug() ) logger.debug("Cannot use INSERT, UPDATE, or DELETE to define a view " + view.getPath().toString());
			String msg = "Only SELECT statements are supported.  INSERT, UPDATE, and DELETE cannot be used to define a view.";
			return impactError(view, 2, msg);
		}

		TableInfo info;
		try
		{
			// get metadata about the output of the view
			info = TableInfo.getTableInfo(repoConn, command);
		}
		catch (Exception ex)
		{
            // Only on a recompute pass are the referenced tables, procedures and functions still
            // collected from the parse tree, so a view that fails to resolve keeps dependencies on
            // the missing objects. Unlike the older test, candidates are added directly, without
            // first matching them against stored dependencies.
            if( recomputeDependencies )
            {
                CollectTableRefCommonQueryExpressionVisitor v = new CollectTableRefCommonQueryExpressionVisitor();
                ((QueryExpression)command).accept(v);

                Iterator i0 = v.getTables().iterator();
                while (i0.hasNext())
                {
                    TableRef tableRef = (TableRef)i0.next();
                    Path depPath = null;
                    Dependency dep = null;
                    if (tableRef instanceof com.telrator.cdms.services.parser.Table)
                    {
                        com.telrator.cdms.services.parser.Table table = (com.telrator.cdms.services.parser.Table)tableRef;
                        if (table.hasSlashedName())
                        {
                            depPath = new Path(Path.ROOT, table.getSlashedName());
                            dep = new Dependency((short) 2, depPath, null);
                        }
                    }
                    else if ((Object)tableRef instanceof StoredProcedure)
                    {
                        StoredProcedure sp = (StoredProcedure)(Object)tableRef;
                        if (sp.hasSlashedName())
                        {
                            depPath = new Path(Path.ROOT, sp.getSlashedName());
                            dep = new Dependency((short) 3, new Path(Path.ROOT, sp.getSlashedName()), null);
                        }
                    }
                    if (dep != null)
                    {
                        // Same mapping as the older test: targets under the databases namespace,
                        // other than the system data service path, become type 9 dependencies.
                        if (depPath.startsWith(NamespaceConstants.PATH_DATABASES) && !depPath.equals(NamespaceConstants.PATH_SYSTEM_DATASERVICE))
                        {
                            Dependency linkDep = new Dependency((short) 9, depPath, null);
                            view.addDependency(linkDep);
                        }
                        else view.addDependency(dep);
                    }
                }
                Iterator i1 = v.getFunctionNames().iterator();
                while (i1.hasNext())
                {
                    String name = (String)i1.next();
                    FunctionMetaData [] meta = FunctionEngine.getInstance().getFunction(name);
                    boolean include = false;
                    if (meta != null)
                    {
                        for (FunctionMetaData f : meta)
                        {
                            if (f instanceof CustomFunctionMetaData)
                            {
                                include = true;
                                break;
                            }
                        }
                    }
                    else include = true;
                    if (include)
                    {
                        Path p = new Path(NamespaceConstants.PATH_SYSTEM_CUSTOM_FUNCTIONS);
                        p.append(name);
                        view.addDependency(new Dependency((short) 3, p, null));
                    }
                }
            }
			String msg = ex.getMessage();
			if (msg == null)
				msg = "Internal error: " + ex.getClass().getName();

			// This variant records a first-level resolve failure as level 32, where
			// testSQLTableImpact uses 16.
			return impactError(view, 32, msg);
		}

        // The resolved ids from TableInfo become dependencies only on a recompute pass.
        if( recomputeDependencies )
        {
		    // create new dependencies from the parsed SQL
		    for (int i : info.dependencies)
			    view.addDependency(Dependency.create(repoConn, i));
        }

        // Column types of an explicitly designed view that name a definition set must resolve;
        // checkReferenceImpact_NEW returns non-null only when it reports a missing set or
        // definition.
        if (isExplicitlyDesigned)
		{
			Column[] columns = view.getColumns();
			List references = new ArrayList();
			for (int i = 0; i < columns.length; i++)
			{
				DataType dt = columns[i].getDataType();
        		getReferenceTypes(dt, references);
			}
			if( !references.isEmpty() )
            {
                Boolean result = checkReferenceImpact_NEW(view, references);
                if( result != null ) return result;
            }
		}
        // Adds the cache storage source and targets as dependencies when recomputing and checks
        // that each exists; a non-null result is a level 8 error.
        Boolean result = addCacheDependencies_NEW(view);
        if( result != null ) return result;

		String[] filterPolicyProcPaths = RowBasedSecurityApi.getTableFilterPolicyProcPaths(view);
        // A filter procedure dependency is added only on a recompute pass, but existence and level
        // 0 are checked on every pass.
        for(String filterPolicyProcPath : filterPolicyProcPaths)
        {
            if( recomputeDependencies ) view.addDependency(new Dependency((short) 3, new Path(filterPolicyProcPath)));
            // make sure filter policy exist in repository
            Resource meta = repoConn.getResource(new Path(filterPolicyProcPath), (short) 3);
            // if does not exist or is not healthy
            if (meta == null || meta.getImpactLevel() != 0)
            {
                return impactError(view, 4, "Security Filter Policy Procedure " + filterPolicyProcPath + " is missing or impacted.");
            }
        }

		boolean columnsChanged = false;
		// look for differences between columns and view projections
		if (info.colNames.length != view.getNumColumns())
		{
			columnsChanged = true;
			// Explicit design makes a count mismatch a level 64 error, exactly as in the older
			// test.
			if (isExplicitlyDesigned)
			{
				String msg = "The number of columns in the design does not match the number of projections in the SQL SELECT statement.";
				return impactError(view, 64, msg);
			}
		}
		if (!columnsChanged)
		{
			for (int i = 0; i < info.colNames.length; i++)
			{
				Column column = view.getColumn(i);
				String columnName = column.getName();
				boolean namesEqual = columnName != null && column.getName().equals(info.colNames[i]);
				if (!namesEqual || !DataTypeComparator.equals(column.getDataType(), info.colTypes[i]))
				{
					columnsChanged = true;
					if (isExplicitlyDesigned)
					{
						String msg;
                        msg = (!namesEqual ? " name mismatch:  '" + column.getName() + "', '" + info.colNames[i] + "'" :
                               " data type mismatch:  '" + JdbcDataTypes.getBestJdbcDataTypeName(column.getDataType()) + "', '" + JdbcDataTypes.getBestJdbcDataTypeName(info.colTypes[i]) + "'");
						msg = "Explicit design error,  column " + (i + 1) + msg;
						return impactError(view, 64, msg);
					}
				}
			}
		}

		// A view that is not explicitly designed takes the projected columns. This update is not
		// itself returned as a change; the final result comes only from the cache checks.
		if (columnsChanged)
		{
			// apply changes to columns
			view.setNumColumns(info.colNames.length);
			for (int i = 0; i < info.colNames.length; i++)
			{
				Column c = view.getColumn(i);
				c.setName(info.colNames[i]);
				c.setDataType(info.colTypes[i]);
			}
            if( logger.isDebug() ) logger.debug("Columns updated");
		}

		// fully resolve the view
		try
		{
			// A fresh parse feeds the full resolve; a failure here is level 32, the same level
			// this variant uses for first-level failures.
			command = ParserImpl.parseSql(query);
			Resolver r = new ResolverImpl(repoConn);
			command.resolve(r);
		}
		catch (Exception ex)
		{
			String msg = ex.getMessage();
			if (msg == null)
				msg = "Internal error: " + ex.getClass().getName();
			if (ex.getCause() instanceof NullPointerException)
			{
				StringWriter sw = new StringWriter();
				PrintWriter ps = new PrintWriter(sw);
				ex.getCause().printStackTrace(ps);
				msg = (msg == null ? sw.toString() : msg + sw.toString());
			}
            if( logger.isDebug() ) logger.debug("Sub-view of " + view.getPath().toString() + " is impacted.");
			return impactError(view, 32, msg);
		}

		// check privs for cache views
		CacheApi.checkCachePrivs(repoConn, view);
        // The result of the cache privilege check above is not used in this variant; only the
        // cache configuration outcome is returned, null when there is no error.
        return checkCacheConfig_NEW(repoConn, view);
    }

	/**
	 * Compiles a SQL script procedure and copies what the compile found onto the resource:
	 * dependencies when recomputing, unqualified references, public constants, exceptions and user
	 * types, and parameters when the design is not explicit. On a compile failure the parameter
	 * list may still be rewritten from whatever compile collected, conflict and function
	 * dependencies are added, the published members are cleared and level 2 is set. Returns null
	 * when nothing is wrong, or a change flag when it reports an error.
	 */
	public static Boolean testScriptImpact_NEW( SQLScriptProcedure sp ) {
		final RepositoryConnection con = sp.getConnection();
		// The same flag is passed to compile and decides whether the conflict and function
		// dependency collections are handed in at all.
		final boolean areSortFactorDepsDirty = ImpactApiListenerNew.Util.recomputeDependencies( sp );
		// Compile procedure to see info
		ScriptProcedure proc = null;
		final List conflictDependencies = new ArrayList();
		final Map<Short, Set<Path>> deps = new HashMap<Short, Set<Path>>();
		final List<Parameter> parameters = new ArrayList<Parameter>();
		// Attempt to compile
		try {
			// The parameters list is read in the catch block, so whatever compile added to it
			// before failing is what the stored signature is compared with.
			proc = ScriptEngine.getInstance().compile( sp, con, sp.getScript(), areSortFactorDepsDirty, sp.getName(),
					areSortFactorDepsDirty ? conflictDependencies : null, areSortFactorDepsDirty ? deps : null, parameters );
		}
		catch ( Exception ex ) {
			boolean paramsChanged = false;
			// Don't modify signature for parse errors
			final boolean isSqlSyntax = ( ex instanceof ScriptException ) && ( ( (ScriptException) ex ).getCode() == 1910041 );
			if ( !isSqlSyntax ) {
				// Detect a changed parameter count or changed directions.
				paramsChanged = ( sp.getNumParameters() != parameters.size() );
				if ( !paramsChanged ) {
					int index = 0;
					for ( final Parameter compiledParameter : parameters ) {
						final Parameter param = sp.getParameter( index++ );
						if ( param.getDirection() != compiledParameter.getDirection() ) {
							paramsChanged = true;
							break;
						}
					}
				}
				if ( paramsChanged ) {
					sp.setNumParameters( parameters.size() );
					int index = 0;
					for ( final Parameter compiledParameter : parameters ) {
						final Parameter param = sp.getParameter( index++ );
						param.setName( compiledParameter.getName() );
						param.setDataType( compiledParameter.getDataType() );
						param.setDirection( compiledParameter.getDirection() );
					}
				}
			}
			// Process conflict dependencies
			for ( final Iterator it = conflictDependencies.iterator(); it.hasNext(); ) {
				// Conflict entries are either resource ids, which become dependencies on the live
				// resource, or arrays of path parts, which become type 1 dependencies with the
				// tree data type as their signature.
				Dependency parsedDep = null;
				final Object o = it.next();
				if ( o instanceof Integer ) {
					final Integer integer = (Integer) o;
					parsedDep = Dependency.create( con, integer.intValue() );
				}
				else {
					final String[] s = (String[]) o;
					final Path p = new Path( Path.ROOT, s );
					parsedDep = new Dependency( (short) 1, p, DataTypeFactory.DATA_TYPE_TREE );
				}
				sp.addDependency( parsedDep );
			}
			// Process dependencies created through referenced functions
			for ( final Iterator<Map.Entry<Short, Set<Path>>> i = deps.entrySet().iterator(); i.hasNext(); ) {
				// Dependencies found through referenced functions come as a map from dependency
				// type to a set of paths; each path becomes one dependency of that type.
				final Map.Entry<Short, Set<Path>> e = i.next();
				for ( final Path p : e.getValue() ) {
					sp.addDependency( new Dependency( e.getKey().shortValue(), p ) );
				}
			}
			// A failed compile leaves no usable published members, so references, constants,
			// exceptions and user types are all cleared.
			sp.setReferences( null );
			sp.setPublicConstants( null );
			sp.setPublicExceptions( null );
			sp.setPublicUserTypes( null );
			String message = ex.getMessage();
			if ( message == null ) {
				message = "Internal error: " + ex.getClass().getName();
			}
			final boolean result = impactError( sp, 2, message );
			// Reports a change if either the impact or the parameter list changed.
			return result || paramsChanged;
		}
		// Dependency ids from a successful compile are stored only on a recompute pass.
		if ( areSortFactorDepsDirty ) {
			final int[] compilationDerivedDependencies = proc.getDependencies();
			for ( int i = 0; i < compilationDerivedDependencies.length; i++ ) {
				sp.addDependency( Dependency.create( con, compilationDerivedDependencies[ i ] ) );
			}
			if ( logger.isDebug() ) {
				logger.debug( "Dependencies for " + sp.getPath() + " set to " + sp.getDependencies() );
			}
		}
		// Get references
		Map map = proc.getUnqualifiedReferences();
		// An empty reference map is stored as null, the same as having no references.
		if ( map != null && map.isEmpty() ) {
			map = null;
		}
		sp.setReferences( map );
		// Get public constants
		if ( proc.hasPublicConstants() ) {
			// Each constant's Value is replaced in place by its data type, so the stored map goes
			// from constant names to types, not to values.
			final Map m = proc.getPublicConstants();
			for ( final Iterator i = m.entrySet().iterator(); i.hasNext(); ) {
				final Map.Entry e = (Map.Entry) i.next();
				e.setValue( ( (Value) e.getValue() ).getDataType() );
			}
			sp.setPublicConstants( m );
		}
		else {
			sp.clearPublicConstants();
		}
		// Set public exceptions
		if ( proc.hasPublicExceptions() ) {
			sp.setPublicExceptions( proc.getPublicExceptions() );
		}
		else {
			sp.clearPublicExceptions();
		}
		// Set public user types
		if ( proc.hasPublicUDT() ) {
			sp.setPublicUserTypes( proc.getPublicUDT() );
		}
		else {
			sp.clearPublicUserTypes();
		}
		final int oldImpact = sp.getImpactLevel();

		boolean isExplicit = false;
		final Boolean b = (Boolean) sp.getAttribute( "explicitly.designed" );
		if ( b != null ) {
			isExplicit = b.booleanValue();
		}

		// With reportError true, compareParameters writes level 64 on a mismatch. For an explicit
		// design that error is the outcome, and the return says whether the level moved.
		final Parameter[] compiledParams = proc.getParameterInfo();
		if ( !compareParameters( sp, compiledParams, isExplicit, true ) ) {
			if ( isExplicit ) { // Just mark error in case of an explicitly defined script procedure
				return ( oldImpact != sp.getImpactLevel() );
			}
			// The script procedure has a new signature; take over the compiled parameters.
			sp.setNumParameters( compiledParams.length );
			for ( int index = 0; index < compiledParams.length; index++ ) {
				final Parameter param = sp.getParameter( index );
				param.setName( compiledParams[ index ].getName() );
				param.setDataType( compiledParams[ index ].getDataType() );
				param.setDirection( compiledParams[ index ].getDirection() );
			}
			logger.debug( "Parameters changed for " + sp.getPath() );
		}

		if ( areSortFactorDepsDirty ) {
			final List<Dependency> cachedDeps = getCacheDependencies( con, sp );
			if ( cachedDeps != null ) {
				sp.addDependencies( cachedDeps );
				if ( logger.isDebug() ) {
					logger.debug( "Dependencies for " + sp.getPath() + " updated with cache dependencies to " + sp.getDependencies() );
				}
			}
		}

		// The privilege check result is ignored here; only a cache configuration error is
		// reported.
		CacheApi.checkCachePrivs( con, sp );
		// Update impact for caching
		final String oldImpactMessage = sp.getImpactMessage();
		if ( checkCacheConfig( con, sp ) ) {
			// Reports a change if the cache check moved either the level or the message.
			return ( ( sp.getImpactLevel() != oldImpact ) || !sp.getImpactMessage().equals( oldImpactMessage ) );
		}

		// null means no error was found and the caller may go on with its own checks.
		return null;
	}

	/**
	 * Older script procedure test. It compiles with full dependency collection and, on success,
	 * updates references, dependencies (only when dirty), parameters, public constants, exceptions
	 * and user types, then runs the cache checks. paramsChanged gathers any change in the
	 * published signature, so dependents of the procedure are retested; clearing an earlier impact
	 * also counts. On a compile failure it keeps the signature for code 1910041, adds missing
	 * conflict dependencies, clears the published members and sets level 2.
	 */
	public static boolean testScriptImpact( final RepositoryConnection con, final SQLScriptProcedure sp ) {
		if ( IS_DISABLE ) {
			return false;
		}
		final String script = sp.getScript();
		final int oldImpact = sp.getImpactLevel();
		boolean isExplicit = false;
		final Boolean b = (Boolean) sp.getAttribute( "explicitly.designed" );
		if ( b != null ) {
			isExplicit = b.booleanValue();
		}
		// Compile procedure to see info
		ScriptProcedure proc = null;
		final List conflictDependencies = new ArrayList();
		final Map<Short, Set<Path>> deps = new HashMap<Short, Set<Path>>();
		final List<Parameter> parameters = new ArrayList<Parameter>();
		// Attempt to compile
		try {
			proc = ScriptEngine.getInstance().compile( sp, con, script, true, sp.getName(), conflictDependencies, deps, parameters );
		}
		catch ( Exception ex ) {
			boolean paramsChanged = false;
			// Don't modify signature for parse errors
			final boolean isSqlSyntax = ( ex instanceof ScriptException ) && ( ( (ScriptException) ex ).getCode() == 1910041 );
			if ( !isSqlSyntax ) {
				// Detect a changed parameter count, changed names or changed directions.
				paramsChanged = ( sp.getNumParameters() != parameters.size() );
				// Names are compared as well as directions in this variant, so a renamed parameter
				// also rewrites the signature.
				if ( !paramsChanged ) {
					int index = 0;
					for ( final Parameter compiledParameter : parameters ) {
						final Parameter param = sp.getParameter( index++ );
						if ( !param.getName().equals( compiledParameter.getName() ) || ( param.getDirection() != compiledParameter.getDirection() ) ) {
							paramsChanged = true;
							break;
						}
					}
				}
				if ( paramsChanged ) {
					sp.setNumParameters( parameters.size() );
					int index = 0;
					for ( final Parameter compiledParameter : parameters ) {
						final Parameter param = sp.getParameter( index++ );
						param.setName( compiledParameter.getName() );
						param.setDataType( compiledParameter.getDataType() );
						param.setDirection( compiledParameter.getDirection() );
					}
				}
			}
			// Add conflict dependencies that are not stored yet
			final List storedDeps = sp.getDependencies();
			for ( final Iterator it = conflictDependencies.iterator(); it.hasNext(); ) {
				Dependency parsedDep = null;
				final Object o = it.next();
				if ( o instanceof Integer ) {
					final Integer integer = (Integer) o;
					parsedDep = Dependency.create( con, integer.intValue() );
				}
				else {
					final String[] s = (String[]) o;
					final Path p = new Path( Path.ROOT, s );
					parsedDep = new Dependency( (short) 1, p, DataTypeFactory.DATA_TYPE_TREE );
				}
				boolean found = false;
				for ( int i = 0; i < storedDeps.size(); i++ ) {
					final Dependency stored = (Dependency) storedDeps.get( i );
					if ( stored.equals( parsedDep ) ) {
						found = true;
						break;
					}
				}
				if ( !found ) {
					sp.addDependency( parsedDep );
				}
			}
			// Process dependencies created through referenced functions
			for ( final Iterator<Map.Entry<Short, Set<Path>>> i = deps.entrySet().iterator(); i.hasNext(); ) {
				final Map.Entry<Short, Set<Path>> e = i.next();
				for ( final Path p : e.getValue() ) {
					// Function dependencies carry the tree data type as their signature here,
					// unlike the listener variant, which gives them none.
					sp.addDependency( new Dependency( e.getKey().shortValue(), p, DataTypeFactory.DATA_TYPE_TREE ) );
				}
			}
			sp.setReferences( null );
			sp.setPublicConstants( null );
			sp.setPublicExceptions( null );
			sp.setPublicUserTypes( null );
			String msg = ex.getMessage();
			if ( msg == null ) {
				msg = "Internal error: " + ex.getClass().getName();
			}
			// Level 2 is written only when the level or the message differs; otherwise only a
			// parameter change is reported.
			if ( ( oldImpact != 2 ) || !msg.equals( sp.getImpactMessage() ) ) {
				sp.setImpactLevel( 2 );
				sp.setImpactMessage( msg );
				if ( logger.isDebug() ) {
					logger.debug( "Compile error on script '" + sp.getPath() + "'" );
					logger.debug( msg );
				}
				return true;
			}
			return paramsChanged;
		}
		// Get references
		Map map = proc.getUnqualifiedReferences();
		if ( map != null && map.isEmpty() ) {
			map = null;
		}
		sp.setReferences( map );
		final boolean isDirty = sp.isDirty();
		// Set the new dependencies
		if ( isDirty ) {
			// Dependencies are recomputed only for a dirty procedure; a clean one keeps its stored
			// list.
			final int[] dependencies = proc.getDependencies();
			final Set newDeps = new HashSet();
			for ( int i = 0; i < dependencies.length; i++ ) {
				newDeps.add( Dependency.create( con, dependencies[ i ] ) );
			}
			final List<Dependency> cachedDeps = getCacheDependencies( con, sp );
			if ( cachedDeps != null ) {
				newDeps.addAll( cachedDeps );
			}
			final List currentDeps = sp.getDependencies();
			boolean depChanged = false;
			// Compare the newly found dependencies with the previous list
			if ( newDeps.size() != currentDeps.size() ) {
				depChanged = true;
			}
			// Equal size plus every new dependency being found in the stored list counts as
			// unchanged; any difference replaces the whole list rather than merging.
			if ( !depChanged ) {
				for ( final Iterator ii = newDeps.iterator(); ii.hasNext(); ) {
					boolean found = false;
					final Dependency parsedDep = (Dependency) ii.next();
					for ( int j = 0; j < currentDeps.size(); j++ ) {
						final Dependency dep = (Dependency) currentDeps.get( j );
						if ( dep.equals( parsedDep ) ) {
							found = true;
							break;
						}
					}
					if ( !found ) {
						depChanged = true;
						break;
					}
				}
			}
			if ( depChanged ) {
				sp.removeDependencies();
				for ( final Iterator ii = newDeps.iterator(); ii.hasNext(); ) {
					final Dependency dep = (Dependency) ii.next();
					sp.addDependency( dep );
				}
				logger.debug( "Dependencies changed" );
			}
		}
		boolean paramsChanged = false;
		final Parameter[] compiledParams = proc.getParameterInfo();
		// With reportError true a mismatch is written as level 64. An explicit design returns
		// there; any other design takes over the compiled signature.
		if ( !compareParameters( sp, compiledParams, isExplicit, true ) ) {
			if ( isExplicit ) { // Just mark error in case of an explicitly defined script procedure
				if ( logger.isDebug() ) {
					logger.debug( "Design mismatch for " + sp.getPath().toString() );
				}
				return ( oldImpact != sp.getImpactLevel() );
			}
			// The script procedure has a new signature; take over the compiled parameters.
			paramsChanged = true;
			sp.setNumParameters( compiledParams.length );
			for ( int index = 0; index < compiledParams.length; index++ ) {
				final Parameter param = sp.getParameter( index );
				param.setName( compiledParams[ index ].getName() );
				param.setDataType( compiledParams[ index ].getDataType() );
				param.setDirection( compiledParams[ index ].getDirection() );
			}
			logger.debug( "Parameters changed" );
		}
		// For an explicit design the names and directions stay as the user designed them, but the
		// data type objects are copied from the compiled parameters.
		if ( isExplicit ) {
			for ( int index = 0; index < compiledParams.length; index++ ) {
				final Parameter param = sp.getParameter( index );
				param.setDataType( compiledParams[ index ].getDataType() );
			}
		}
		// Public constants count as a signature change when they appear, disappear, change in
		// number, or when any name maps to a different exact type. Example: a stored {MAX:
		// INTEGER} against a compiled MAX holding a BIGINT value sets paramsChanged.
		if ( proc.hasPublicConstants() ) {
			if ( !paramsChanged ) {
				if ( !sp.hasPublicConstants() ) {
					paramsChanged = true;
				}
				else {
					final Map oldConstants = sp.getDecodedPublicConstants();
					final Map currentConstants = proc.getPublicConstants();
					if ( oldConstants.size() == currentConstants.size() ) {
						for ( final Iterator i = oldConstants.entrySet().iterator(); i.hasNext(); ) {
							final Map.Entry e = (Map.Entry) i.next();
							final Object key = e.getKey();
							final DataType value1 = (DataType) e.getValue();
							final Value v = (Value) currentConstants.get( key );
							paramsChanged = ( v == null ) || !DataTypeComparator.exactlyEquals( value1, v.getDataType() );
							if ( paramsChanged ) {
								break;
							}
						}
					}
					else {
						paramsChanged = true;
					}
				}
			}
			final Map m = proc.getPublicConstants();
			for ( final Iterator i = m.entrySet().iterator(); i.hasNext(); ) {
				final Map.Entry e = (Map.Entry) i.next();
				e.setValue( ( (Value) e.getValue() ).getDataType() );
			}
			sp.setPublicConstants( m );
		}
		else {
			if ( !paramsChanged && sp.hasPublicConstants() ) {
				paramsChanged = true;
			}
			sp.clearPublicConstants();
		}
		// Set public exceptions
		if ( proc.hasPublicExceptions() ) {
			if ( !paramsChanged ) {
				if ( !sp.hasPublicExceptions() ) {
					paramsChanged = true;
				}
				else {
					final String[] oldExceptions = sp.getPublicExceptions();
					final String[] currentExceptions = proc.getPublicExceptions();
					if ( oldExceptions.length != currentExceptions.length ) {
						paramsChanged = true;
					}
					else {
						// Sorting both arrays makes the comparison independent of declaration
						// order. Example: [B, A] and [A, B] compare equal.
						Arrays.sort( oldExceptions );
						Arrays.sort( currentExceptions );
						paramsChanged = !Arrays.equals( oldExceptions, currentExceptions );
					}
				}
			}
			sp.setPublicExceptions( proc.getPublicExceptions() );
		}
		else {
			if ( !paramsChanged && sp.hasPublicExceptions() ) {
				paramsChanged = true;
			}
			sp.clearPublicExceptions();
		}
		// Set public user types
		if ( proc.hasPublicUDT() ) {
			// User types follow the same rules as constants: appearing, disappearing, a different
			// count or a different exact type for any name is a change.
			if ( !paramsChanged ) {
				if ( !sp.hasPublicUserTypes() ) {
					paramsChanged = true;
				}
				else {
					final Map oldTypes = sp.getDecodedPublicUserTypes();
					final Map currentTypes = proc.getPublicUDT();
					if ( oldTypes.size() == currentTypes.size() ) {
						for ( final Iterator i = oldTypes.entrySet().iterator(); i.hasNext(); ) {
							final Map.Entry e = (Map.Entry) i.next();
							final Object key = e.getKey();
							final DataType value1 = (DataType) e.getValue();
							final DataType value2 = (DataType) currentTypes.get( key );
							paramsChanged = ( value2 == null ) || !DataTypeComparator.exactlyEquals( value1, value2 );
							if ( paramsChanged ) {
								break;
							}
						}
					}
					else {
						paramsChanged = true;
					}
				}
			}
			sp.setPublicUserTypes( proc.getPublicUDT() );
		}
		else {
			if ( !paramsChanged && sp.hasPublicUserTypes() ) {
				paramsChanged = true;
			}
			sp.clearPublicUserTypes();
		}
		// Check cache privileges
		final String oldImpactMessage = sp.getImpactMessage();

		// A change in cache privileges counts as a signature change, so dependents are retested.
		final boolean changedCachePrivs = CacheApi.checkCachePrivs( con, sp );

		if ( changedCachePrivs ) {
			paramsChanged = true;
		}

		// Caching - Update impact for caching
		if ( checkCacheConfig( con, sp ) ) {
			if ( ( oldImpactMessage != null ) && !oldImpactMessage.equals( sp.getImpactMessage() ) ) {
				return paramsChanged;
			}
			return true;
		}

		// Clear a previous impact after a successful compile
		if ( oldImpact != 0 ) {
			// A successful compile clears any earlier impact, and that is reported as a change.
			sp.setImpactLevel( 0 );
			sp.setImpactMessage( null );
			paramsChanged = true;
		}
		return paramsChanged;
	}

    /**
     * Compiles an XQuery script procedure through the engine, refreshes its dependencies when
     * dirty, reconciles the parameters with the compiled ones, and then enforces the parameter
     * shape: any number of inputs, a single output, no in-out. Output parameters after the first
     * are deleted. Compile errors are level 2 and shape errors level 64.
     */
    public static boolean testXQueryImpact(RepositoryConnection repoConn, XQueryScriptProcedure xsp) throws Exception {
        if (IS_DISABLE) return false;

        int oldImpact = xsp.getImpactLevel();

        boolean isExplicitlyDesigned = false;
        Boolean b = (Boolean)xsp.getAttribute("explicitly.designed");
        if (b != null) isExplicitlyDesigned = b.booleanValue();

        XQueryProcedure proc = null;
        try {
            proc = XQueryEngine.getInstance().getXQueryProcedure(xsp, repoConn);
        } catch (Exception ex) {
            logger.log(ex);
            String msg = ex.getMessage();
            if (msg == null) msg = "Internal error: " + ex.getClass().getName();
            if (oldImpact == 2 && msg.equals(xsp.getImpactMessage())) {
                return false;
            }
            xsp.setImpactLevel(2);
            xsp.setImpactMessage(msg);
            if (logger.isDebug()) {
                logger.debug("Compile error on xqury '" + xsp.getPath() + "'");
                logger.debug(msg);
            }
            return true;
        }

        if (xsp.isDirty()) {
            int[] dependencies = proc.getDependencies();
            Set newDeps = new HashSet();
            for (int i=0; dependencies != null && i < dependencies.length; i++) {
                if (dependencies[i] == xsp.getId()) continue;  // the script's own id is not a dependency
                newDeps.add(Dependency.create(repoConn, dependencies[i]));
            }

            // explicitly-designed resource, add its parameters' dependencies.
            if (isExplicitlyDesigned) {
                for (int i=0; i < xsp.getNumParameters(); i++) {
                    Parameter param = xsp.getParameter(i);
                    // Only a parameter whose base type is 269 and that names a non-blank
                    // definition set adds a dependency, and only if that set exists as a type 10
                    // resource.
                    if (param.getDataType().getBaseType() == 269 &&
                            param.getDataType().getReferenceDefinitionSet() != null &&
                            param.getDataType().getReferenceDefinitionSet().trim().length() != 0) {
                        Resource resource = repoConn.getResource(new Path(param.getDataType().getReferenceDefinitionSet()), (short) 10);

                        if (resource != null) {
                            newDeps.add(Dependency.create(repoConn, resource.getId()));
                        }
                    }
                }
            }

            // the cache config sp dependencies
            List cachedDeps = getCacheDependencies(repoConn, xsp);
            if (cachedDeps != null) newDeps.addAll(cachedDeps);

            List storedDeps = xsp.getDependencies();
            boolean depsChanged = false;
            // Same compare-then-replace rule as the script test: a different size, or any new
            // dependency missing from the stored list, replaces the list.
            if (newDeps.size() != storedDeps.size()) {
                depsChanged = true;
            }
            if (! depsChanged) {
                Iterator ii = newDeps.iterator();
                while (ii.hasNext()) {
                    boolean found = false;
                    Dependency parsedDep = (Dependency)ii.next();
                    for (int j = 0; j < storedDeps.size(); j++) {
                        Dependency dep = (Dependency)storedDeps.get(j);
                        if (dep.equals(parsedDep)) {
                            found = true;
                            break;
                        }
                    }
                    if (! found) {
                        depsChanged = true;
                        break;
                    }
                }
            }

            if (depsChanged) {
                xsp.removeDependencies();
                Iterator ii = newDeps.iterator();
                while (ii.hasNext()) {
                    Dependency dep = (Dependency)ii.next();
                    xsp.addDependency(dep);
                }
                logger.debug("Dependencies changed");
            }
        }

        boolean paramsChanged = false;
        List<Parameter> compiledParams = proc.getParameters();
        // compareXQueryParameters pairs parameters by name and requires exactly one stored output;
        // with reportError true a mismatch is written as level 64.
        if (! compareXQueryParameters(xsp, compiledParams.toArray(
                  new Parameter[compiledParams.size()]),
                  isExplicitlyDesigned, true)) {
            if (isExplicitlyDesigned) {
                if (logger.isDebug()) logger.debug("Design mismatch for " + xsp.getPath().toString());
                return oldImpact != xsp.getImpactLevel();
            }

            paramsChanged = true;
            xsp.setNumParameters(compiledParams.size());
            for (int index = 0; index < compiledParams.size(); index++) {
                Parameter param = xsp.getParameter(index);
                param.setName(compiledParams.get(index).getName());
                param.setDataType(compiledParams.get(index).getDataType());
                param.setDirection(compiledParams.get(index).getDirection());
            }
            logger.debug("Parameters changed");
        }

        Parameter outputParam = null;
        List<Parameter> inputParams = new ArrayList<Parameter>();
        List<Parameter> unexpectedParams = new ArrayList<Parameter>();
        // Directions 4, 1 and 2 sort each parameter into the output, the inputs or an immediate
        // in-out error; other direction codes are ignored.
        for (int i=0; i < xsp.getNumParameters(); i++) {
            Parameter param = xsp.getParameter(i);
            if (param.getDirection() == 4) {
                if (outputParam != null) {
                    unexpectedParams.add(param);
                } else {
                    outputParam = param;
                }
            } else if (param.getDirection() == 1) {
                inputParams.add(param);
            } else if (param.getDirection() == 2) {
                String msg = "The in-out parameter is not supported by XQuery procedure.";
                xsp.setImpactLevel(64);
                xsp.setImpactMessage(msg);
                return true;
            }
        }

        if (outputParam == null) {
            String msg = "There's no output parameter in the design.";
            xsp.setImpactLevel(64);
            xsp.setImpactMessage(msg);
            return true;
        }

        Iterator it = unexpectedParams.iterator();
        while (it.hasNext()) {
            Parameter param = (Parameter)it.next();
            // Extra outputs are deleted so the stored design keeps exactly one.
            param.delete();
        }


        String oldImpactMessage = xsp.getImpactMessage();
        if (CacheApi.checkCachePrivs(repoConn, xsp)) {
            paramsChanged = true;
        }
        if (checkCacheConfig(repoConn, xsp)) {
            return oldImpactMessage == null || oldImpactMessage.equals(xsp.getImpactMessage()) ? true : paramsChanged;
        }

        if (oldImpact != 0) {
            xsp.setImpactLevel(0);
            xsp.setImpactMessage(null);
            paramsChanged = true;
        }

        return paramsChanged;
    }

    /**
     * Listener variant of the XQuery test. Compile errors return level 2 through impactError, and
     * the compiled dependency ids are added on a recompute pass. For an explicit design the
     * parameter types must reference existing definition sets. Parameters are reconciled as in the
     * older test and cache dependencies are added when recomputing. Extra output parameters are
     * not deleted here.
     */
    public static Boolean testXQueryImpact_NEW(XQueryScriptProcedure xqueryScriptProcedure) {
        RepositoryConnection repositoryConnection = xqueryScriptProcedure.getConnection();
        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(xqueryScriptProcedure);
        XQueryProcedure proc = null;
        try {
            proc = XQueryEngine.getInstance().getXQueryProcedure(xqueryScriptProcedure, repositoryConnection);
        } catch (Exception ex) {
            String message = ex.getMessage();
            if (message == null) {
                message = "Internal error: " + ex.getClass().getName();
            }
            return impactError(xqueryScriptProcedure, 2, message);
        }
        if (recomputeDependencies) {
            int[] dependencies = proc.getDependencies();
            for (int i = 0; dependencies != null && i < dependencies.length; i++) {
                // A script that lists its own id is not made to depend on itself.
                if (dependencies[i] != xqueryScriptProcedure.getId()) {
                    xqueryScriptProcedure.addDependency(Dependency.create(repositoryConnection, dependencies[i]));
                }
            }
            if (logger.isDebug()) {
                logger.debug("Dependencies for " + xqueryScriptProcedure.getPath() + " set to " + xqueryScriptProcedure.getDependencies());
            }
        }
        int oldImpactLevel = xqueryScriptProcedure.getImpactLevel();
        boolean isExplicitlyDesigned = false;
        Boolean b = (Boolean)xqueryScriptProcedure.getAttribute("explicitly.designed");
        if (b != null) {
            isExplicitlyDesigned = b.booleanValue();
        }
        if (isExplicitlyDesigned) {
            List references = new ArrayList();
            for (int i = 0; i < xqueryScriptProcedure.getNumParameters(); i++) {
                Parameter param = xqueryScriptProcedure.getParameter(i);
                getReferenceTypes(param.getDataType(), references);
            }
            if (!references.isEmpty()) {
                Boolean result = checkReferenceImpact_NEW(xqueryScriptProcedure, references);
                if (result != null) {
                    return result;
                }
            }
        }
        List<Parameter> compiledParams = proc.getParameters();
        if (!compareXQueryParameters(xqueryScriptProcedure, compiledParams.toArray(new Parameter[compiledParams.size()]), isExplicitlyDesigned, true)) {
            if (isExplicitlyDesigned) {
                if (logger.isDebug()) {
                    logger.debug("Design mismatch for " + xqueryScriptProcedure.getPath().toString());
                }
                return (oldImpactLevel != xqueryScriptProcedure.getImpactLevel());
            }
            xqueryScriptProcedure.setNumParameters(compiledParams.size());
            for (int index = 0; index < compiledParams.size(); index++) {
                Parameter param = xqueryScriptProcedure.getParameter(index);
                param.setName(compiledParams.get(index).getName());
                param.setDataType(compiledParams.get(index).getDataType());
                param.setDirection(compiledParams.get(index).getDirection());
            }
            if (logger.isDebug()) {
                logger.debug("Parameters changed for " + xqueryScriptProcedure.getPath());
            }
        }
        if (recomputeDependencies) {
            List<Dependency> cachedDeps = getCacheDependencies(repositoryConnection, xqueryScriptProcedure);
            if (cachedDeps != null) {
                xqueryScriptProcedure.addDependencies(cachedDeps);
                if (logger.isDebug()) {
                    logger.debug("Dependencies for " + xqueryScriptProcedure.getPath() + " updated with cache dependencies to " + xqueryScriptProcedure.getDependencies());
                }
            }
        }
        CacheApi.checkCachePrivs(repositoryConnection, xqueryScriptProcedure);
        String oldImpactMessage = xqueryScriptProcedure.getImpactMessage();
        if (checkCacheConfig(repositoryConnection, xqueryScriptProcedure)) {
            return (xqueryScriptProcedure.getImpactLevel() !=
                 oldImpactLevel) || (!xqueryScriptProcedure.getImpactMessage().equals(oldImpactMessage));
        }
        return null;
    }

    /**
     * Older XSLT procedure test. Compile errors are level 2, and an explicit design whose
     * parameter count differs from the compiled one is level 64. Dependencies, recomputed only
     * when dirty, come from definition sets referenced by the parameters and from the cache, not
     * from the stylesheet compile. Parameters of a design that is not explicit are replaced with
     * the compiled ones, with each direction reduced to 1 or 4.
     */
    public static boolean testXSLTImpact(RepositoryConnection repoConn, XSLTScriptProcedure xsp) throws Exception {

        if (IS_DISABLE) return false;

        int oldImpact = xsp.getImpactLevel();

        boolean isExplicitlyDesigned = false;
        Boolean b = (Boolean)xsp.getAttribute("explicitly.designed");
        if (b != null) isExplicitlyDesigned = b.booleanValue();

        XSLTProcedure proc = null;
        try {
            proc = XSLTEngine.getInstance().getXSLTProcedure(xsp, repoConn);
        } catch (Exception ex) {
            logger.log(ex);
            String msg = ex.getMessage();
            if (msg == null) msg = "Internal error: " + ex.getClass().getName();
            if (oldImpact == 2 && msg.equals(xsp.getImpactMessage())) {
                return false;
            }
            xsp.setImpactLevel(2);
            xsp.setImpactMessage(msg);
            if (logger.isDebug()) {
                logger.debug("Compile error on xslt '" + xsp.getPath() + "'");
                logger.debug(msg);
            }
            return true;
        }

        // The count check comes before any dependency work, so an explicit mismatch leaves the
        // dependencies untouched.
        if (isExplicitlyDesigned && xsp.getNumParameters() != proc.getParameters().size()) {
            String msg = "The parameters number in the design is not same as the parameters number in xslt.";
            xsp.setImpactLevel(64);
            xsp.setImpactMessage(msg);
            return true;
        }

        if (xsp.isDirty()) {
            Set newDeps = new HashSet();

            if (isExplicitlyDesigned) {
                for (int i=0; i < xsp.getNumParameters(); i++) {
                    Parameter param = xsp.getParameter(i);
                    if (param.getDataType().getBaseType() == 269 &&
                            param.getDataType().getReferenceDefinitionSet() != null &&
                            param.getDataType().getReferenceDefinitionSet().trim().length() != 0) {
                        Resource resource = repoConn.getResource(new Path(param.getDataType().getReferenceDefinitionSet()), (short) 10);

                        if (resource != null) {
                            newDeps.add(Dependency.create(repoConn, resource.getId()));
                        }
                    }
                }
            }

            // the cache config sp dependencies
            List cachedDeps = getCacheDependencies(repoConn, xsp);
            if (cachedDeps != null) newDeps.addAll(cachedDeps);

            List storedDeps = xsp.getDependencies();
            boolean depsChanged = false;
            if (newDeps.size() != storedDeps.size()) {
                depsChanged = true;
            }
            if (! depsChanged) {
                Iterator ii = newDeps.iterator();
                while (ii.hasNext()) {
                    boolean found = false;
                    Dependency parsedDep = (Dependency)ii.next();
                    for (int j = 0; j < storedDeps.size(); j++) {
                        Dependency dep = (Dependency)storedDeps.get(j);
                        if (dep.equals(parsedDep)) {
                            found = true;
                            break;
                        }
                    }
                    if (! found) {
                        depsChanged = true;
                        break;
                    }
                }
            }

            if (depsChanged) {
                xsp.removeDependencies();
                Iterator ii = newDeps.iterator();
                while (ii.hasNext()) {
                    Dependency dep = (Dependency)ii.next();
                    xsp.addDependency(dep);
                }
                logger.debug("Dependencies changed");
            }
        }

        List<Parameter> compiledParams = proc.getParameters();

        // comparing compiledParams with the stored parameters
        boolean paramsChanged = !compareParameters(xsp, compiledParams.toArray(
                  new Parameter[compiledParams.size()]),
                  false, true);

        // reportError was false in the comparison, so a mismatch is not written as an impact. An
        // explicit design keeps its parameters; only the change flag is raised.
        if (paramsChanged && !isExplicitlyDesigned) {
            xsp.setNumParameters(compiledParams.size());
            for (int index = 0; index < compiledParams.size(); index++) {
                Parameter compiledParam = compiledParams.get(index);
                Parameter param = xsp.getParameter(index);

                param.setName(compiledParam.getName());
                param.setDataType(compiledParam.getDataType());
                // Direction bit 1 or 2 makes the stored parameter an input (1); any other
                // direction makes it an output (4). Example: a compiled direction of 2 gives 2 & 3
                // = 2, so it is stored as 1.
                if ((compiledParam.getDirection() & 3) > 0) {
                    param.setDirection((byte) 1);
                } else {
                    param.setDirection((byte) 4);
                }
            }
            if (logger.isDebug()) logger.debug("Parameters changed.");
        }

        String oldImpactMessage = xsp.getImpactMessage();
        if (CacheApi.checkCachePrivs(repoConn, xsp)) {
            paramsChanged = true;
        }
        if (checkCacheConfig(repoConn, xsp)) {
            return oldImpactMessage == null || oldImpactMessage.equals(xsp.getImpactMessage()) ? true : paramsChanged;
        }

        if (oldImpact != 0) {
            xsp.setImpactLevel(0);
            xsp.setImpactMessage(null);
            paramsChanged = true;
        }

        return paramsChanged;
    }

    /**
     * Listener variant of the XSLT test. Compile errors return level 2, explicit designs get a
     * reference check, parameters are compared with error reporting on for explicit designs and
     * copied with their directions otherwise, and cache dependencies are added when recomputing.
     * No dependencies come from the stylesheet compile.
     */
    public static Boolean testXSLTImpact_NEW(XSLTScriptProcedure xsp) {
        RepositoryConnection repositoryConnection = xsp.getConnection();
        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(xsp);
        XSLTProcedure proc = null;
        try {
            proc = XSLTEngine.getInstance().getXSLTProcedure(xsp, repositoryConnection);
        } catch (Exception ex) {
            String message = ex.getMessage();
            if (message == null) {
                message = "Internal error: " + ex.getClass().getName();
            }
            return impactError(xsp, 2, message);
        }
        int oldImpactLevel = xsp.getImpactLevel();
        boolean isExplicitlyDesigned = false;
        Boolean b = (Boolean)xsp.getAttribute("explicitly.designed");
        if (b != null) {
            isExplicitlyDesigned = b.booleanValue();
        }
        if (isExplicitlyDesigned) {
            List references = new ArrayList();
            for (int i = 0; i < xsp.getNumParameters(); i++) {
                Parameter param = xsp.getParameter(i);
                getReferenceTypes(param.getDataType(), references);
            }
            if (!references.isEmpty()) {
                Boolean result = checkReferenceImpact_NEW(xsp, references);
                if (result != null) {
                    return result;
                }
            }
        }
        List<Parameter> compiledParams = proc.getParameters();
        if (!compareParameters(xsp, compiledParams.toArray(new Parameter[compiledParams.size()]), isExplicitlyDesigned, true)) {
            if (isExplicitlyDesigned) {
                if (logger.isDebug()) {
                    logger.debug("Design mismatch for " + xsp.getPath().toString());
                }
                return (oldImpactLevel != xsp.getImpactLevel());
            }
            xsp.setNumParameters(compiledParams.size());
            for (int index = 0; index < compiledParams.size(); index++) {
                Parameter param = xsp.getParameter(index);
                param.setName(compiledParams.get(index).getName());
                param.setDataType(compiledParams.get(index).getDataType());
                param.setDirection(compiledParams.get(index).getDirection());
            }
            logger.debug("Parameters changed for " + xsp.getPath());
        }
        if (recomputeDependencies) {
            List<Dependency> cachedDeps = getCacheDependencies(repositoryConnection, xsp);
            if (cachedDeps != null) {
                xsp.addDependencies(cachedDeps);
                if (logger.isDebug()) {
                    logger.debug("Dependencies for " + xsp.getPath() + " updated with cache dependencies to " + xsp.getDependencies());
                }
            }
        }
        CacheApi.checkCachePrivs(repositoryConnection, xsp);
        String oldImpactMessage = xsp.getImpactMessage();
        if (checkCacheConfig(repositoryConnection, xsp)) {
            return (xsp.getImpactLevel() !=
                 oldImpactLevel) || (!xsp.getImpactMessage().equals(oldImpactMessage));
        }
        return null;
    }

    /**
     * Tests a model-based transform: it decodes the model, validates it, compiles the generated
     * source, recomputes dependencies from the model's resource references when dirty, and applies
     * the cache checks. An invalid model reports its first validation error at level 2. testImpact
     * sends subtype -126 to testTransformImpactByDependencyChange instead of here.
     */
    public static boolean testTransformImpact(RepositoryConnection repoConn, TransformProcedure sp) throws Exception {

        if (IS_DISABLE) {
            return false;
        }
        // Only subtype -126 is expected; the assert is checked only when assertions are enabled.
        assert (sp.getSubType() == -126);
        int oldImpact = sp.getImpactLevel();
        TransformModel model = TransformModelCoder.unmarshall(sp.getEncodedTransformModel());
        if (model == null) {
            String msg = "No model defined at this time";
            return impactError(sp, 2, "No model defined at this time.");
        }

        // validate the model
        TmValidationState validationState = model.validate();
        // A compile failure of the generated source is level 2; any other Throwable while reading
        // the source, errors included, is level 1.
        if (validationState.isValid()) {
            try {
                String sourceCode = model.getSourceCode();
                if (sourceCode != null) {
                    try {
                        TransformManager.compileSchemaAwareXQuery(sourceCode);
                    } catch (Exception ex) {
                        String msg = ex.getMessage();
                        if (msg == null) {
                            msg = "Internal error: " + ex.getClass().getName();
                        }
                        return impactError(sp, 2, msg);
                    }
                }
            } catch (Throwable ex) {
                String msg = ex.getMessage();
                if (msg == null) {
                    msg = "Internal error: " + ex.getClass().getName();
                }
                return impactError(sp, 1, msg);
            }
            if (sp.isDirty()) {
                Set<Dependency> newDeps = new HashSet<Dependency>();
                // A reference with a path becomes a dependency on the live resource when it
                // exists, or a dependency built from the path and type alone when it does not, so
                // the transform still records the missing reference.
                for (PathType pt : model.getResourceDependencies()) {
                    if (pt.path != null) {
                        Resource dependency = (Resource) ResourceApi.getResource(repoConn, pt.path, pt.type, 1, false);
                        Dependency dc = null;
                        if (dependency == null) {
                            dc = new Dependency(pt);
                        } else {
                            dc = Dependency.create(dependency);
                        }
                        newDeps.add(dc);
                    }
                }

                List cachedDeps = getCacheDependencies(repoConn, sp);
                if (cachedDeps != null) {
                    newDeps.addAll(cachedDeps);
                }

                List storedDeps = sp.getDependencies();
                boolean depsChanged = false;
                if (newDeps.size() != storedDeps.size()) {
                    depsChanged = true;
                }
                if (!depsChanged) {
                    Iterator ii = newDeps.iterator();
                    while (ii.hasNext()) {
                        boolean found = false;
                        Dependency parsedDep = (Dependency) ii.next();
                        for (int j = 0; j < storedDeps.size(); j++) {
                            Dependency dep = (Dependency) storedDeps.get(j);
                            if (dep.equals(parsedDep)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            depsChanged = true;
                            break;
                        }
                    }
                }

                if (depsChanged) {
                    sp.removeDependencies();
                    Iterator ii = newDeps.iterator();
                    while (ii.hasNext()) {
                        Dependency dep = (Dependency) ii.next();
                        sp.addDependency(dep);
                    }
                    if (logger.isDebug()) {
                        logger.debug("Dependencies changed");
                    }
                }
            }
            boolean result = false;
            String oldImpactMessage = sp.getImpactMessage();
            if (CacheApi.checkCachePrivs(repoConn, sp)) {
                result = true;
            }
            if (checkCacheConfig(repoConn, sp)) {
                return oldImpactMessage == null || oldImpactMessage.equals(sp.getImpactMessage()) ? true : result;
            }

            if (oldImpact != 0) {
                sp.setImpactLevel(0);
                sp.setImpactMessage(null);
                result = true;
            }

            return result;
        } else {
            // Only the first validation error becomes the stored message.
            List<Message> errors = validationState.getAllErrors();
            String msg = errors.get(0).getMessage();
            return impactError(sp, 2, msg);
        }
    }

    /**
     * Resyncs a transform model with the resources it uses. It matches stored dependencies against
     * the model's references, treats one leftover on each side with the same type as a rename,
     * refreshes each invoke node's signature from the current columns, parameters or tree type,
     * re-encodes the model and validates it. A missing referenced resource, or a failure while
     * building signatures, is level 8; a model that cannot be decoded or is missing is level 2; a
     * validation error is level 1.
     */
    public static boolean testTransformImpactByDependencyChange(RepositoryConnection repoConn, TransformProcedure sp) throws Exception
    {
        if(ImpactApi.IS_DISABLE)
            return false;

        assert sp.getSubType() == -126;

        int oldImpact = sp.getImpactLevel();

        try {
            // The connection sits in a thread-local while the model code runs; the finally block
            // clears it on every exit, the early returns included.
            ServerDefinitionSetProviderRepoConn.setThreadLocal(repoConn);

            TransformModel model = null;
            try {
                model = TransformModelCoder.unmarshall(sp.getEncodedTransformModel());
            } catch(Throwable ex) {
                return ImpactApi.impactError(sp, 2, "Model metadata is corrupted.");
            }

            if ( model == null )
                return impactError(sp, 2, "No model defined at this time.");

            List<PathType> modelDependencies = model.getResourceDependencies();

            List spDependencies = sp.getDependencies();

            List<Dependency> noMatchedDeps = new ArrayList<Dependency>();

            // Model references that match a stored dependency by path and type are removed from
            // modelDependencies as they are found, so what remains afterwards are references that
            // no stored dependency explains.
            for ( int i = 0; i < spDependencies.size(); i++ ) {
                Dependency dep = (Dependency) spDependencies.get(i);
                boolean found = false;
                for(PathType pt : modelDependencies) {
                    if ( dep.getPath().equals(pt.path) && dep.getType() == pt.type ) {
                        modelDependencies.remove(pt);
                        found = true;
                        break;
                    }
                }
                if(!found)
                    noMatchedDeps.add(dep);
            }

            // a single unmatched dependency of the same type is taken as a rename
            if(noMatchedDeps.size() == 1 && modelDependencies.size() == 1)
            {
                // Example: stored /a/T of type 2 is unmatched and the model's only leftover is
                // /b/T of type 2; the model is rebound from /b/T to /a/T, following the stored
                // dependency. Different types leave the model alone.
                Dependency dep = noMatchedDeps.get(0);
                PathType pt = modelDependencies.get(0);
                if(pt.type == dep.getType() )
                {
                    model.rebindPathType(pt, new PathType(dep.getPath(), dep.getType()), null);
                }
            }

            // Dependencies are rebuilt from the model after any rebind, plus the cache
            // dependencies. They are used only to check existence and refresh signatures here, not
            // stored on the procedure.
            Set<Dependency> modelDeps = new HashSet<Dependency>();

            for(PathType pt : model.getResourceDependencies()) {
                modelDeps.add( new Dependency(pt.type, pt.path) );
            }

            List cachedDeps = getCacheDependencies(repoConn, sp);

            if ( cachedDeps!=null )
                modelDeps.addAll(cachedDeps);

            try {

                for ( Dependency md : modelDeps ) {
                    Resource dependency = (Resource) ResourceApi.getResource(repoConn, md.getPath(), md.getType(), 1, false);

                    // Every model and cache dependency must resolve; the first missing one stops
                    // the test with level 8.
                    if ( dependency == null )
                        return impactError(sp, 8, "Invoke Resource \"" + md.getPath().toString() + "\" does not exist.");

                    //cached deps are not yet in the model!
                    if ( cachedDeps!=null && cachedDeps.contains(md) )
                        continue;

                    // Only resources used by an invoke node in the model get their signature
                    // refreshed; cache dependencies were skipped just above.
                    TmInvokeResourceNode irn = model.getInvokeResourceNode(dependency.getPath(), dependency.getType());

                    if ( irn != null ) {

                        List<TmParameter> resourceSignatures = null;

                        // Signatures are built per dependency type: the columns for type 2, the
                        // parameters with their directions for type 3, the tree's record type for
                        // type 4 (unwrapped from an XML type whose schema type is a record), and
                        // an empty list for anything else.
                        switch ( md.getType() ) {
                            case 2:
                                Table t = (Table) dependency;
                                RecordDataType tdt = DataTypeFactory.createTableDataType(t.getName());
                                for ( int i = 0; i < t.getNumColumns(); i++ )
                                    tdt.addElement(t.getColumn(i).getName(), t.getColumn(i).getDataType(), t
                                        .getColumn(i).getNullable());
                                resourceSignatures = TmSignatureUtil.recordDataType2TmParameters(model, tdt, md.getType());
                                break;
                            case 3:
                                Procedure p = (Procedure) dependency;
                                RecordDataType pdt = DataTypeFactory.createProcedureDataType(null);
                                for ( int i = 0; i < p.getNumParameters(); i++ ) {
                                    pdt.addElement(p.getParameter(i).getName(), p.getParameter(i).getDataType(), p
                                        .getParameter(i).getNullable());
                                    pdt.setElementDirection(i, p.getParameter(i).getDirection());
                                }
                                resourceSignatures = TmSignatureUtil.recordDataType2TmParameters(model, pdt, md.getType());
                                break;
                            case 4:
                                Tree tree = (Tree) dependency;

                                DataType dataType = tree.getDataType();

                                // There are several possible data types here:
                                // - RecordDataType - do the old thing.
                                // - XmlDataType w/ RecordDataType as the schema type - unwrap it.
                                RecordDataType tdt1 = (RecordDataType) DataTypeFactory.DATA_TYPE_TREE;
                                if ( dataType instanceof RecordDataType ) {
                                    tdt1 = (RecordDataType) dataType;
                                } else if ( dataType.getBaseType() == 269 ) {
                                    XmlDataType xmlDataType = (XmlDataType) dataType;
                                    DataType schemaType = xmlDataType.getSchemaDataType();
                                    if ( (schemaType instanceof RecordDataType) ) {
                                        tdt1 = (RecordDataType) schemaType;
                                    }
                                }

                                resourceSignatures = TmSignatureUtil.recordDataType2TmParameters(model, tdt1, md.getType());
                                break;
                            default:
                                resourceSignatures = new ArrayList<TmParameter>();
                                break;
                        }

                        irn.setResource(dependency.getPath(), dependency.getType(), resourceSignatures);

                    }
                }

            } catch(Throwable ex) {
                return impactError(sp, 8, "Parameter analysis failed.  " + ex.getMessage());
            }

            // The re-encoded model is stored before validation, so refreshed signatures and any
            // rename are kept even when validation then fails.
            sp.setEncodedTransformModel( TransformModelCoder.marshall(model) );

            TmValidationState validationState = model.validate();
            if ( !validationState.isValid() ) {
                List<Message> errors = validationState.getAllErrors();
                // A validation failure here is level 1, with the first error as the message.
                sp.setImpactLevel(1);
                sp.setImpactMessage(errors.get(0).getMessage());
                return true;
            }

            boolean result = false;

            if(oldImpact != 0){
                sp.setImpactLevel(0);
                sp.setImpactMessage(null);
                result = true;
            }

            return result;

        } finally {
            ServerDefinitionSetProviderRepoConn.setThreadLocal(null);
        }
    }

    /**
     * Listener variant of the transform test. It decodes the model, adds the model's references as
     * dependencies when recomputing, refreshes invoke-node signatures from the current resources,
     * stores the re-encoded model, validates it and compiles the source held in the
     * transformSource attribute, then adds cache dependencies and runs the cache checks. It does
     * no rename matching.
     */
    @SuppressWarnings("unchecked")
    public static Boolean testTransformImpact_NEW(TransformProcedure transformProcedure)
    {
        assert transformProcedure.getSubType() == -126;

        RepositoryConnection repositoryConnection = transformProcedure.getConnection();

        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(transformProcedure);

        int oldImpactLevel = transformProcedure.getImpactLevel();

        try {
            ServerDefinitionSetProviderRepoConn.setThreadLocal(repositoryConnection);

            TransformModel model = null;
            try
            {
                model = TransformModelCoder.unmarshall(transformProcedure.getEncodedTransformModel());
            }
            catch(Throwable ex)
            {
                return ImpactApi.impactError(transformProcedure, 2, "Model metadata is corrupted.");
            }

            if (model == null)
            {
                return impactError(transformProcedure, 2, "No model defined at this time.");
            }

            Set<Dependency> modelDeps = new HashSet<Dependency>();
            for (PathType pt : model.getResourceDependencies())
            {
                Dependency dependency = new Dependency(pt.type, pt.path);
                modelDeps.add(dependency);

                if (recomputeDependencies)
                {
                    transformProcedure.addDependency(dependency);
                }
            }
            try
            {
                for (Dependency md : modelDeps)
                {
                    Resource dependency = repositoryConnection.getResource(md.getPath(), md.getType());

                    if (dependency == null)
                    {
                        return impactError(transformProcedure, 8, "Invoke Resource \"" + md.getPath()
                                                                       + "\" does not exist.");
                    }

                    TmInvokeResourceNode irn = model.getInvokeResourceNode(dependency.getPath(), dependency.getType());

                    if (irn != null)
                    {
                        List<TmParameter> resourceSignatures = null;

                        switch (md.getType())
                        {
                            case 2:
                                Table t = (Table) dependency;
                                RecordDataType tdt = DataTypeFactory.createTableDataType(t.getName());
                                for (int i = 0; i < t.getNumColumns(); i++)
                                {
                                    tdt.addElement(t.getColumn(i).getName(), t.getColumn(i).getDataType(), t
                                                                                                                   .getColumn(i).getNullable());
                                }

                                resourceSignatures = TmSignatureUtil.recordDataType2TmParameters(model, tdt, md.getType());
                                break;
                            case 3:
                                Procedure p = (Procedure) dependency;
                                RecordDataType pdt = DataTypeFactory.createProcedureDataType(null);
                                for (int i = 0; i < p.getNumParameters(); i++)
                                {
                                    pdt.addElement(p.getParameter(i).getName(), p.getParameter(i).getDataType(), p
                                                                                                                         .getParameter(i).getNullable());
                                    pdt.setElementDirection(i, p.getParameter(i).getDirection());
                                }
                                resourceSignatures = TmSignatureUtil.recordDataType2TmParameters(model, pdt, md.getType());
                                break;
                            case 4:
                                Tree tree = (Tree) dependency;

                                DataType dataType = tree.getDataType();

                                // There are several possible data types here:
                                // - RecordDataType - do the old thing.
                                // - XmlDataType w/ RecordDataType as the schema type - unwrap it.
                                RecordDataType tdt1 = (RecordDataType) DataTypeFactory.DATA_TYPE_TREE;
                                if (dataType instanceof RecordDataType)
                                {
                                    tdt1 = (RecordDataType) dataType;
                                }
                                else if (dataType.getBaseType() == 269)
                                {
                                    XmlDataType xmlDataType = (XmlDataType) dataType;
                                    DataType schemaType = xmlDataType.getSchemaDataType();
                                    if ((schemaType instanceof RecordDataType))
                                    {
                                        tdt1 = (RecordDataType) schemaType;
                                    }
                                }

                                resourceSignatures = TmSignatureUtil.recordDataType2TmParameters(model, tdt1, md.getType());
                                break;
                            default:
                                resourceSignatures = new ArrayList<TmParameter>();
                                break;
                        }

                        irn.setResource(dependency.getPath(), dependency.getType(), resourceSignatures);

                    }
                }

            } catch(Throwable ex) {
                return impactError(transformProcedure, 8, "Parameter analysis failed.  " + ex.getMessage());
            }

            transformProcedure.setEncodedTransformModel( TransformModelCoder.marshall(model) );

            TmValidationState validationState = model.validate();
            if ( !validationState.isValid() )
            {
                List<Message> errors = validationState.getAllErrors();
                return impactError(transformProcedure, 1, errors.get(0).getMessage());
            }

            try {
                // The source is read from the transformSource attribute here, not from the model
                // as testTransformImpact does.
                String sourceCode = (String) transformProcedure.getAttribute("transformSource");
                if ( sourceCode!=null ) {
                    try {
                        TransformManager.compileSchemaAwareXQuery(sourceCode);
                    }
                    catch ( Exception ex ) {
                        String msg = ex.getMessage();
                        if ( msg==null )
                            msg = "Internal error: " + ex.getClass().getName();
                        return impactError(transformProcedure, 2, msg);
                    }
                }
            }
            catch ( Throwable ex ) {
                String msg = ex.getMessage();
                if ( msg==null )
                    msg = "Internal error: " + ex.getClass().getName();
                return ImpactApi.impactError(transformProcedure, 1, msg);
            }


            if(recomputeDependencies)
            {
                List<Dependency> cachedDeps = getCacheDependencies(repositoryConnection, transformProcedure);
                if (cachedDeps != null )
                {
                    transformProcedure.addDependencies(cachedDeps);
                    if (logger.isDebug())
                    {
                        logger.debug("Dependencies for " + transformProcedure.getPath() +
                                        " updated with cache dependencies to " + transformProcedure.getDependencies());
                    }
                }

            }

            CacheApi.checkCachePrivs(repositoryConnection, transformProcedure);

            String oldImpactMessage = transformProcedure.getImpactMessage();

            if ( checkCacheConfig(repositoryConnection, transformProcedure) )
            {
                //result is true only if the impact level or message on the transform was changed
                return  transformProcedure.getImpactLevel()!=oldImpactLevel
                        || !transformProcedure.getImpactMessage().equals(oldImpactMessage);
            }

            return null;

        } finally {
            ServerDefinitionSetProviderRepoConn.setThreadLocal(null);
        }
    }

    /**
     * Older test for source-based transforms of subtypes -116, -117 and -118. It checks that the
     * source exists and is transformable, builds the expected parameters (the source's in and
     * in-out parameters followed by the outputs), and compares and rewrites the stored ones. For
     * subtypes other than -116 it also compiles -117 templates, syncs the model's input signature
     * with the source's first XML input and checks definition set references. Source problems use
     * levels 8, 64 and 16, template and model problems level 2.
     */
    public static boolean testOldTransformImpact(RepositoryConnection repoConn, TransformProcedure sp)
			throws Exception {

    	if(ImpactApi.IS_DISABLE)
			return false;

    	int oldImpact = sp.getImpactLevel();

		boolean isExplicitlyDesigned = false;
		Boolean explicitlyDesignedValue = (Boolean) sp.getAttribute("explicitly.designed");
		if ( explicitlyDesignedValue != null )
			isExplicitlyDesigned = explicitlyDesignedValue;


		Path sourcePath 		= sp.getSourcePath();
		short sourceType 		= sp.getSourceType();

		// A missing source path, or a source type of 0, means the transform has no usable source.
		if ( sourcePath == null || sourceType == 0 ) {
			String msg = "Cannot determine source for transform " + sp.getPath();
			if ( oldImpact == 8 && msg.equals(sp.getImpactMessage()) )
				return false;
			sp.setImpactLevel(8);
			sp.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Cannot determine source for transform " + sp.getPath());
			return true;
		}

		Resource source = repoConn.getResource(sourcePath, sourceType);

		if ( source == null ) {
			String msg = "Source " + sourcePath + " does not exist or is not "
					+ "the expected type.";
			if ( oldImpact == 8 && msg.equals(sp.getImpactMessage()) )
				return false;
			sp.setImpactLevel(8);
			sp.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Source " + sourcePath + " does not exist or is not "
					+ "the expected type.");
		 	return true;
		}

		if ( !UpdateResourceApi.isTransformable(source) ) {
			String msg = "Source " + sourcePath
					+ " is not transformable.";
			if ( oldImpact == 64 && msg.equals(sp.getImpactMessage()) )
				return false;

			sp.setImpactLevel(64);
			sp.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Source " + sourcePath
				+ " is not transformable.");
		 	return true;
		}

		// At this point, the source exists and is transformable.

		// Check for invalid source later, after we have a model
		// and can compare its signature with that of the source.

		List compiledParams = new ArrayList();
		// Only a type 3 source contributes input parameters, and only those with direction 1 or 2.
		if ( source.getType() == 3 ) {
			// create a Parameter object for each input parameter of
			// the source.  These are merged with the old transform's
			// output parameters.
			for ( int i=0; i < ((Procedure)source).getNumParameters(); i++ ) {
				Parameter param = ((Procedure)source).getParameter(i);
				if ( param.getDirection() == 1 ||
							param.getDirection() == 2 )
					compiledParams.add(param);
			}
		}

		// Subtype -116 has a fixed shape, the source inputs plus one outputs cursor, and it
		// returns from this branch without model, reference or dependency checks.
		if ( sp.getSubType() == -116 ) {
			// Built with no owning procedure; only its name, direction 4 and the basic transform
			// output type take part in the comparison.
			FakeParameter outputsParameter =
				new FakeParameter(null, "outputs", (byte) 4,
					TransformManager.createBasicTransformOutputType(), (byte) 2);
			compiledParams.add(outputsParameter);
			boolean paramsChanged =
					!compareParameters(sp, (Parameter[]) compiledParams.toArray(new Parameter[compiledParams.size()]), false, true);

			if ( paramsChanged ) {
				sp.setNumParameters(compiledParams.size());
				for ( int index = 0; index < compiledParams.size(); index++ ) {
					Parameter param
							= sp.getParameter(index);
					Parameter compiledParam
							= (Parameter) compiledParams.get(index);
					param.setName(compiledParam.getName());
					param.setDataType(compiledParam.getDataType());
					param.setDirection(compiledParam.getDirection());
				}
				logger.debug("Parameters changed");
			}
            String oldImpactMessage = sp.getImpactMessage();
            if ( CacheApi.checkCachePrivs(repoConn, sp) ) {
			    paramsChanged =  true;
			}
            if ( checkCacheConfig(repoConn, sp) ) {
                if (oldImpactMessage == null || oldImpactMessage.equals(sp.getImpactMessage())) {
                    return true;
                }
                return paramsChanged;
            }
            else {
                if (oldImpact != 0) {
                    sp.setImpactLevel(0);
                    sp.setImpactMessage(null);
                	return true;
                }
                return paramsChanged;
            }
		}


		OldTransformModel model = null;

		model = OldTransformModelCoder.decode( sp.getEncodedTransformModel() );

		// Subtype -117 templates are compiled before the model is looked at; any error is level 2.
		if ( sp.getSubType() == -117 ) {

			try {
                //throws an exception if anything is wrong.
                TransformManager.compileTemplates(sp, TransformManager.makeSaxonConfiguration());
            }
            catch ( Exception ex ) {
                String msg = ex.getMessage();
                if ( msg==null )
                    msg = "Internal error: " + ex.getClass().getName();
                if ( oldImpact == 2 && msg.equals(sp.getImpactMessage()) )
                    return false;
		        sp.setImpactLevel(2);
                sp.setImpactMessage(msg);
                if (logger.isDebug())
                    logger.debug("Syntax error in transform " + sp.getPath());
                return true;
            }
		}



		if ( model == null ) {
			String msg = "No model defined at this time";
			if ( oldImpact == 2 && msg.equals(sp.getImpactMessage()) )
				return false;
			sp.setImpactLevel(2);
			sp.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Null model for " + sp.getPath());
			return true;
		}

		RecordDataType inputSig = null;
		// This transform type requires an XML document in the source.
		// If there is no Xmlns for the signature, complain.
		PrimitiveDataType xmlInputType = null;

		// The input signature comes from the source: a tree's own type when its base type is 269,
		// or, for a procedure, the first parameter with any of direction bits 2, 4 or 8 and base
		// type 269. Example: direction 4 gives 4 & 0xE = 4, so an XML output parameter qualifies,
		// while direction 1 gives 0 and is skipped.
		if ( source.getType() == 4 ) {
			DataType dataType = ((Tree)source).getDataType();
			if ( dataType == null ) {
				String msg = "The transform source is invalid or corrupt. " +
						"It has no output signature.";
				if ( oldImpact == 16 && msg.equals(sp.getImpactMessage()) )
					return false;
				sp.setImpactLevel(16);
				sp.setImpactMessage(msg);
				if (logger.isDebug())
					logger.debug("Source " + source.getPath() + " is not valid.");
			 	return true;
			}
			if ( dataType.getBaseType() == 269 )
				xmlInputType = (PrimitiveDataType)dataType;
		}
		else if ( source.getType() == 3 ) {
			Procedure p = (Procedure)source;
			for ( int i=0; i<p.getNumParameters(); i++ ) {
				Parameter pp = p.getParameter(i);
				if ( (pp.getDirection() & 0xE) > 0 ) {
					DataType dataType = pp.getDataType();
					// Only the first XML input is used.
					if ( dataType.getBaseType() == 269 ) {
						xmlInputType = (PrimitiveDataType)dataType;
						break;
					}
				}
			}
		}
		if ( xmlInputType != null ) {
			// The expected signature is a record named inputs with one element for that XML type.
			inputSig = DataTypeFactory.createTreeDataType("inputs");
			inputSig.addElement(xmlInputType.getName(), xmlInputType.getNamespace(), xmlInputType, (byte) 2);
		}
		if ( inputSig == null ) {
			String msg = "Invalid transform source.";
			if ( oldImpact == 16 && msg.equals(sp.getImpactMessage()) )
				return false;
			sp.setImpactLevel(16);
			sp.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Source " + source.getPath() + " is not transformable.");
		 	return true;
		}

		// At this point, we have a valid source with a schema.

		RecordDataType modelInputSig = model.getInputSignature();

		if ( !DataTypeComparator.exactlyEquals(inputSig, modelInputSig) ) {
			// The signatures don't match.
			// The transform can still reference other Procedures,
			// so don't just give up.  Just replace the signature with the
			// correct one, and save that in the transform.
			model.setInputSignature(inputSig);
			sp.setEncodedTransformModel(OldTransformModelCoder.encode(model));
		}

		RecordDataType outType = model.getOutputSignature();
		if ( outType != null ) {
			// Each element of the model's output signature becomes an expected output parameter,
			// appended after the source inputs.
			for ( int i=0; i<outType.getNumElements(); i++ )
				compiledParams.add( new FakeParameter(sp, outType.getElementName(i),
							(byte) 4, outType.getElementType(i), (byte) 0) );
		}

        String oldImpactMessage = sp.getImpactMessage();
		boolean paramsChanged =
				!compareParameters(sp, (Parameter[]) compiledParams.toArray(new Parameter[compiledParams.size()]), false, true);
		// Parameters are rewritten only for a design that is not explicit, with each direction
		// reduced to 1 or 4 as in the XSLT test.
		if(paramsChanged){
			if(isExplicitlyDesigned){
			// explicitly designed parameters are kept as they are
			}else{
				sp.setNumParameters(compiledParams.size());
				for ( int index = 0; index < compiledParams.size(); index++ ) {
					Parameter compiledParam
							= (Parameter) compiledParams.get(index);
					Parameter param
							= sp.getParameter(index);
					param.setName(compiledParam.getName());
					param.setDataType(compiledParam.getDataType());
					if( (compiledParam.getDirection() & 3) > 0 )
						param.setDirection((byte) 1);
					else
						param.setDirection((byte) 4);
				}
				if (logger.isDebug()){
					logger.debug("Parameters changed.");
				}
			}
		}

		// collect the types referenced by the parameters
		List references = new ArrayList();
		// References are collected from the stored parameters after any rewrite, so the new types
		// are the ones checked.
		for ( int i = 0; i < sp.getNumParameters(); i++ ) {
			Parameter param
					= sp.getParameter(i);
			getReferenceTypes(param.getDataType(), references);
		}

		// checkReferenceImpact swaps each resolved reference for a definition set dependency,
		// which is why references can be merged into the dependency set below.
		if ( !checkReferenceImpact(repoConn, sp, references) ) {
            if (oldImpactMessage == null || oldImpactMessage.equals(sp.getImpactMessage())) {
                return true;
            }
            return paramsChanged;
		}

		// Dependencies are only recomputed when the procedure is dirty.
		if ( sp.isDirty() ) {
			 // Dependencies are the source, the resolved definition sets and any cache resources;
			 // the stored list is replaced when the two sets differ in size or content.
			 Set currentDeps = new HashSet();
			 currentDeps.add( Dependency.create(source) );
			 currentDeps.addAll(references);

             List cachedDeps = getCacheDependencies(repoConn, sp);
             if ( cachedDeps!=null )
                 currentDeps.addAll(cachedDeps);

            Set oldDeps = new HashSet(sp.getDependencies());
			 if ( currentDeps.size() != oldDeps.size()
					 || !oldDeps.containsAll(currentDeps) ) {
				 sp.removeDependencies();
				 for (Iterator it = currentDeps.iterator(); it.hasNext();) {
					 sp.addDependency((Dependency)it.next() );
				 }
				 if(logger.isDebug())
					 logger.debug("Dependencies changed");
			 }
		}

        if ( CacheApi.checkCachePrivs(repoConn, sp) ) {
            paramsChanged = true;
        }
        if ( checkCacheConfig(repoConn, sp) ) {
            if (oldImpactMessage == null || oldImpactMessage.equals(sp.getImpactMessage())) {
                return true;
            }
            return paramsChanged;
        }

		if ( oldImpact != 0 ) {
			sp.setImpactLevel(0);
			sp.setImpactMessage(null);
			return true;
		}
		
		return paramsChanged;
	}

    /**
     * Listener variant of the old transform test, with the steps numbered in its own comments. It
     * checks the source and records it as a dependency even when missing, applies the -117 output
     * cursor rules, decodes the model and syncs its input signature for subtypes other than -116,
     * checks references, and reconciles parameters, keeping the user's output name and type for
     * explicit designs. Cache dependencies and cache checks come last.
     */
    public static Boolean testOldTransformImpact_NEW (TransformProcedure transformProcedure) {
        RepositoryConnection repomgr = transformProcedure.getConnection();
        boolean isToComputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(transformProcedure);

        Path source = transformProcedure.getSourcePath();
        short sourceType = transformProcedure.getSourceType();
        if (source == null || sourceType == 0) {
            String message = "Cannot determine source for transform " + transformProcedure.getPath();
            return impactError(transformProcedure, 8, message);
        }

        Resource sourceResource = repomgr.getResource(source, sourceType);
        if (sourceResource == null) {
            String message = "Source " + source + " does not exist or is not the expected type.";
            if (isToComputeDependencies) {
                // A missing source is still recorded by path and type, so the dependency is in
                // place before the source exists.
                transformProcedure.addDependency(new Dependency(sourceType, source));
                if (logger.isDebug()) logger.debug("Dependencies for " + transformProcedure.getPath() + " set to " + transformProcedure.getDependencies());
            }
            return impactError(transformProcedure, 8, message);
        } else if (isToComputeDependencies) {
            transformProcedure.addDependency(Dependency.create(sourceResource));
            if (logger.isDebug()) logger.debug("Dependencies for " + transformProcedure.getPath() + " set to " + transformProcedure.getDependencies());
        }

        if (! UpdateResourceApi.isTransformable(sourceResource)) {
            String message = "Source " + source + " is not transformable.";
            return impactError(transformProcedure, 64, message);
        }

        int oldImpactLevel = transformProcedure.getImpactLevel();

        // Explicitly designed transformations keep their output cursor when the parameters are rebuilt.
        boolean explicitlyDesigned = false;
        Boolean explicitlyDesignedAttribute = (Boolean) transformProcedure.getAttribute("explicitly.designed");
        if (explicitlyDesignedAttribute != null) {
            explicitlyDesigned = explicitlyDesignedAttribute;
        }

        OldTransformModel model = null;
        if (transformProcedure.getSubType() != -116) {
            if (transformProcedure.getSubType() == -117) {
                boolean foundOutputParameter = false;
                try {
                    TransformManager.compileTemplates(transformProcedure, TransformManager.makeSaxonConfiguration());
                } catch (Exception ex) {
                    String message = ex.getMessage();
                    if (message == null) message = "Internal error: " + ex.getClass().getName();
                    return impactError(transformProcedure, 2, message);
                }

                // For -117, an output parameter whose record type has no elements is an error
                // unless the design is explicit; an explicit design with no output parameter at
                // all is also an error.
                for (int i = 0; i < transformProcedure.getNumParameters(); ++i) {
                    Parameter p = transformProcedure.getParameter(i);
                    if (p.getDirection() == 4) {
                        foundOutputParameter = true;
                        RecordDataType rdt = (RecordDataType) p.getDataType();
                        if ((rdt.getElements() == null || rdt.getElements().length == 0) && ! explicitlyDesigned) {
                            return impactError(transformProcedure, 64, "Transformations require one output cursor with one or more fields.");
                        }
                    }
                }

                if (! foundOutputParameter && explicitlyDesigned) {
                    return impactError(transformProcedure, 64, "Transformations require one output cursor with one or more fields.");
                }
            }


            // [0] decode transform model

            try {
                model = OldTransformModelCoder.decode(transformProcedure.getEncodedTransformModel());

            } catch (Exception e) {
                return impactError(transformProcedure, 2, "Invalid model: " + e.getMessage());
            }

            if (model == null) {
                return impactError(transformProcedure, 2, "No model defined at this time");
            }

            // [1] check that transform's source signature matches the input signature in the model

            RecordDataType inputSig = null;
            PrimitiveDataType xmlType = null;
            if (sourceResource.getType() == 4) {
                DataType treeType = ((Tree) sourceResource).getDataType();
                if (treeType == null) {
                    return impactError(transformProcedure, 16, "The transform source is invalid or corrupt. It has no output signature.");
                }
                if (treeType.getBaseType() == 269) {
                    xmlType = (PrimitiveDataType) treeType;
                }

            } else if (sourceResource.getType() == 3) {
                Procedure p = (Procedure) sourceResource;
                for (int i = 0; i < p.getNumParameters(); ++i) {
                    Parameter pp = p.getParameter(i);
                    if ((pp.getDirection() & 0xe) > 0) {
                        DataType paramType = pp.getDataType();
                        if (paramType.getBaseType() == 269) {
                            xmlType = (PrimitiveDataType) paramType;
                            break;
                        }
                    }
                }
            }

            if (xmlType != null) {
                inputSig = DataTypeFactory.createTreeDataType("inputs");
                inputSig.addElement(xmlType.getName(), xmlType.getNamespace(), xmlType, (byte) 2);
            }
            if (inputSig == null) {
                return impactError(transformProcedure, 16, "Invalid transform source.");
            }

            RecordDataType modelInputSig = model.getInputSignature();
            if (! DataTypeComparator.exactlyEquals(inputSig, modelInputSig)) {
                model.setInputSignature(inputSig);
                try {
                    transformProcedure.setEncodedTransformModel(OldTransformModelCoder.encode(model));

                } catch (Exception e) {
                    // A failure to encode the updated model is thrown as IllegalStateException
                    // instead of being recorded as an impact.
                    throw new IllegalStateException(e);
                }
            }
        }

        // [x] check references

        List references = new ArrayList();
        for (int i = 0; i < transformProcedure.getNumParameters(); ++i) {
            Parameter p = transformProcedure.getParameter(i);
            // Accumulates all the named data types at this level and all decendant levels...
            getReferenceTypes(p.getDataType(), references);
        }

        if (! references.isEmpty()) {
            Boolean referenceImpact = checkReferenceImpact_NEW(transformProcedure, references);
            if (referenceImpact != null) return referenceImpact;
        }

        // [2] compare transform parameters

        List compiledParams = new ArrayList();

        // Fill "compiledParams" with input parameters from source parameters

        if (sourceResource.getType() == 3) {
            for (int i = 0; i < ((Procedure) sourceResource).getNumParameters(); ++i) {
                Parameter p = ((Procedure) sourceResource).getParameter(i);
                if (p.getDirection() == 1 || p.getDirection() == 2) {
                    compiledParams.add(p);
                }
            }
        }

        // Add the output parameters: a single "outputs" cursor for basic transforms,
        // otherwise one per element of the model's output signature.

        if (transformProcedure.getSubType() == -116) {
            FakeParameter outputsParameter = new FakeParameter(null,
                    "outputs",
                    (byte) 4, TransformManager.createBasicTransformOutputType(), (byte) 2);
            compiledParams.add(outputsParameter);
        } else {
            RecordDataType outType = model.getOutputSignature();
            if (outType != null) {
                for (int i = 0; i < outType.getNumElements(); ++i) {
                    compiledParams.add(new FakeParameter(transformProcedure,
                            outType.getElementName(i), (byte) 4, outType.getElementType(i), (byte) 0));
                }
            }
        }

        // On a mismatch, inputs take the compiled name and type; outputs keep the user's name and
        // type for explicit designs and take the compiled ones otherwise. Every direction is
        // reduced to 1 or 4.
        if (! compareParameters(transformProcedure, (Parameter[]) compiledParams.toArray(new Parameter[compiledParams.size()]), explicitlyDesigned, true)) {
            String outputParamName = null;
            DataType outputRecord = null;
            if (explicitlyDesigned) {
                // When several outputs exist, the last one seen supplies the name and type that
                // are kept.
                for (int i = 0; i < transformProcedure.getNumParameters(); ++i) {
                    Parameter p = transformProcedure.getParameter(i);
                    if (p.getDirection() == 4) {
                        outputParamName = p.getName();
                        outputRecord = p.getDataType();
                    }
                }
            }
            transformProcedure.setNumParameters(compiledParams.size());
            for (int i = 0; i < compiledParams.size(); ++i) {
                Parameter compiledParameter = (Parameter) compiledParams.get(i);
                Parameter parameter = transformProcedure.getParameter(i);
                if ((compiledParameter.getDirection() & 3) > 0) {
                    parameter.setName(compiledParameter.getName());
                    parameter.setDataType(compiledParameter.getDataType());
                    parameter.setDirection((byte) 1);
                } else {
                    parameter.setDirection((byte) 4);
                    if (! explicitlyDesigned) {
                        parameter.setName(compiledParameter.getName());
                        parameter.setDataType(compiledParameter.getDataType());
                    } else {
                        parameter.setName(outputParamName);
                        parameter.setDataType(outputRecord);
                    }
                }
            }

            // A second comparison decides the outcome: still mismatched means returning whether
            // the level changed; matched means going on to dependencies and cache checks.
            if (! compareParameters(transformProcedure, (Parameter[]) compiledParams.toArray(new Parameter[compiledParams.size()]), explicitlyDesigned, true)) {
                // Reports a change only if the impact level changed
                return oldImpactLevel != transformProcedure.getImpactLevel();
            } else {
                if (logger.isDebug()) logger.debug("Parameters changed for " + transformProcedure.getPath());
                // fall thru
            }
        }

        // [X] update dependencies

        if (isToComputeDependencies) {
            List<Dependency> cacheDependencies = getCacheDependencies(repomgr, transformProcedure);
            if (cacheDependencies != null) {
                transformProcedure.addDependencies(cacheDependencies);
                if (logger.isDebug()) logger.debug("Dependencies for " + transformProcedure.getPath() + " updated with cache dependencies to " + transformProcedure.getDependencies());
            }
        }

        // [3] recompute cache config

        CacheApi.checkCachePrivs(repomgr, transformProcedure);

        String oldMessage = transformProcedure.getImpactMessage();
        if (checkCacheConfig(repomgr, transformProcedure)) {
            return (transformProcedure.getImpactLevel() != oldImpactLevel) || ! transformProcedure.getImpactMessage().equals(oldMessage);
        } else {
            return null;
        }
    }

    /**
     * Tests whether an XQuery Transform is valid and updates its output parameter and resource dependencies
     * from the contents of the model object.
     *
     * @param repoConn the repository connection to use for this operation
     * @param sp the XQuery transform procedure to test
     * @return {@code true} if the impact state has changed; {@code false} otherwise
     * @throws Exception if an error occurs
     */
    private static boolean testXQueryTransformImpact(RepositoryConnection repoConn,
                                                     TransformProcedure sp) throws Exception {

        if (IS_DISABLE) {
            return false;
        }

        // The encoded XQuery model. A missing, undecodable or invalid model, or a missing target,
        // writes level 32 only when the level is not already 32, and otherwise reports no change
        // even if the message would differ.
        String encodedModel = sp.getEncodedXQueryModel();

        if (encodedModel == null) {
            if (sp.getImpactLevel() != 32) {
                sp.setImpactLevel(32);
                sp.setImpactMessage("The XQuery transform has no model.");
                return true;
            } else {
                return false;
            }
        }

        XQueryModel m = null;
        try {
            m = XQueryModelCoder.decode(encodedModel);

        } catch (Exception e) {
            if (sp.getImpactLevel() != 32) {
                sp.setImpactLevel(32);
                sp.setImpactMessage("The XQuery transform model is corrupt: " + e.getMessage());
                return true;
            } else {
                return false;
            }
        }

        try {
            m.validate();
        } catch (Exception e) {
            if (sp.getImpactLevel() != 32) {
                sp.setImpactLevel(32);
                sp.setImpactMessage(e.getMessage());
                return true;
            } else {
                return false;
            }
        }

        try {
            // Compile errors are level 2 and compare the message as well, unlike the level 32
            // cases above.
            TransformManager.compileXQueryTransform(sp);

        } catch (Exception ex) {
            String message = ex.getMessage();
            if (message == null) message = "Internal error: " + ex.getClass().getName();
            if (sp.getImpactLevel() == 2 && message.equals(sp.getImpactMessage())) {
                return false;

            } else {
                sp.setImpactLevel(2);
                sp.setImpactMessage(message);
                if (logger.isDebug()) logger.debug("Syntax error in xquery " + sp.getPath());
                return true;
            }
        }

        if (m.getTargetSchemaPath() == null || m.getTargetRootElementName() == null) {
            // xquery contains no target element reference
            if (sp.getImpactLevel() != 32) {
                sp.setImpactLevel(32);
                sp.setImpactMessage("The XQuery transform has no target element.");
                return true;
            } else {
                return false;
            }
        }

        // xquery contains a target schema path and element name
        DefinitionSet dset = (DefinitionSet) repoConn.getResource(m.getTargetSchemaPath(), (short) 10);
        // A missing target schema, or one whose subtype is not -123, still adds dependencies on
        // its path and on each source reference before level 8 is set.
        if (dset == null || dset.getSubType() != -123) {
            // The target schema does not exist or is the wrong subtype
            sp.addDependency(new Dependency((short) 10, m.getTargetSchemaPath()));
            List deps = m.getSourceResourceRefs();
            for (int i=0; i<deps.size(); i++) {
                ResourceRef ref = (ResourceRef) deps.get(i);
                sp.addDependency(new Dependency(ref.getType(), ref.getPath(), ref.getSignature()));
            }
            if (sp.getImpactLevel() != 8) {
                sp.setImpactLevel(8);
                sp.setImpactMessage("The target element definition cannot be found. The definition set '" + m.getTargetSchemaPath() + "' does not exist or is not of the expected type.");
                return true;
            } else {
                return false;
            }
        }

        // The root element is looked up among the set's definitions of kind -3908.
        Definition definition = dset.getDefinition(m.getTargetRootElementName(), (short) -3908);
        if (definition == null) {
            // The definition set has no such element
            if (sp.getImpactLevel() != 8) {
                sp.setImpactLevel(8);
                sp.setImpactMessage("The target element definition cannot be found . The definition set '" + m.getTargetSchemaPath() + "' does not contain an element named '" + m.getTargetRootElementName() + "'.");
                return true;
            } else {
                return false;
            }
        }

        Parameter outputParam = null;
        List parametersToDelete = new ArrayList();
        for (int i = 0; i < sp.getNumParameters(); ++i) {
            Parameter p = sp.getParameter(i);
            if (p.getDirection() == 4) {
                if (outputParam != null) {
                    // Only the first output parameter is kept; the others are deleted below.
                    parametersToDelete.add(p);
                } else {
                    outputParam = p;
                }
            }
        }
        DataType def = definition.getDataType();

        if (def == null) {
            // The definition has no data type
            if (sp.getImpactLevel() != 32) {
                sp.setImpactLevel(32);
                sp.setImpactMessage("The output definition data type is invalid or does not exist.");
                return true;
            } else {
                return false;
            }
        }
        // The definition's type is tagged with its definition set path and definition name before
        // it becomes the output parameter's type and name.
        def.setReferenceDefinitionSet(dset.getPath().toString());
        def.setReferenceType(definition.getName());
        outputParam.setName(def.getName());
        outputParam.setDataType(def);

        for (Iterator it = parametersToDelete.iterator(); it.hasNext();) {
            Parameter p = (Parameter) it.next();
            p.delete();
        }

        // When dirty, each ResourceRef in the model's list is replaced in place by a Dependency;
        // these are combined with the target set and cache dependencies and replace the stored
        // list when the sets differ.
        if (sp.isDirty()) {
            // Recompute the dependencies when the resource is dirty
            List deps = m.getSourceResourceRefs();
            for (int i=0; i<deps.size(); i++) {
                ResourceRef ref = (ResourceRef) deps.get(i);
                deps.set(i, new Dependency(ref.getType(), ref.getPath(), ref.getSignature()));
            }

            Set newDependencies = new HashSet();
            newDependencies.addAll(deps);
            newDependencies.add(Dependency.create(dset));
            List cacheDeps = getCacheDependencies(repoConn, sp);
            if (cacheDeps != null) {
                newDependencies.addAll(cacheDeps);
            }

            Set oldDependencies =  new HashSet(sp.getDependencies());
            if  (newDependencies.size() != oldDependencies.size() || ! oldDependencies.containsAll(newDependencies)) {
                sp.removeDependencies();
                for (Iterator it = newDependencies.iterator(); it.hasNext();) {
                    Dependency dep = (Dependency) it.next();
                    sp.addDependency(dep);
                }
                if (logger.isDebug()) logger.debug("Dependencies changed");
            }
        }

        // Every stored dependency must still resolve with its type; a missing one sets level 8 and
        // reports a change.
        if (! checkExistenceOfResourceDependencies(repoConn, sp)) {
            return true;
        }

        // Check cache privileges and cache configuration
        String oldMessage = sp.getImpactMessage();
        boolean impactChanged = false;
        if (CacheApi.checkCachePrivs(repoConn, sp)) {
            impactChanged = true;
        }

        if (checkCacheConfig(repoConn, sp)) {
            if (oldMessage != null && !oldMessage.equals(sp.getImpactMessage())) {
                // impact message changed
                return impactChanged;
            } else {
                return true;
            }
        } else {
            // Still OK after cache config check;
            if (sp.getImpactLevel() != 0) {
                sp.setImpactLevel(0);
                sp.setImpactMessage(null);
                impactChanged = true;
            }
            return impactChanged;
        }
    }

	/**
	 * Listener variant of the XQuery transform test. Model problems and a missing target element
	 * name are level 32, compile errors level 2, and a missing target set or element level 8. For
	 * an explicit design the user's inputs must match the model's input signature in count and
	 * type, otherwise level 64. The first output parameter takes the target element's type and any
	 * other outputs are deleted; then stored dependencies must exist and the cache checks run.
	 */
	public static Boolean testXQueryTransformImpact_NEW(TransformProcedure transformProcedure)
	{
		RepositoryConnection repositoryConnection = transformProcedure.getConnection();
		final boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(transformProcedure);
		// The first parse we should only really have to do if someone changed the source.
		// We're "predicting" this by the "recomputeDependencies".
		String encodedModel = transformProcedure.getEncodedXQueryModel();
		if (encodedModel == null)
			return impactError(transformProcedure, 32, "The XQuery transform has no model.") ;
		XQueryModel model = null ;

		try{ model = XQueryModelCoder.decode(encodedModel); }
		catch (Exception e){ return impactError(transformProcedure, 32, "The XQuery transform model is corrupt: " + e.getMessage()); }

		try{ model.validate(); }
		catch (Exception e){ return impactError(transformProcedure, 32, e.getMessage()) ; }

		// Add dependencies for source resource ref values.
		if (recomputeDependencies)
		{
			List modelDeps = model.getSourceResourceRefs() ;
			for (int i = 0; i < modelDeps.size(); i++)
			{
				ResourceRef ref = (ResourceRef) modelDeps.get(i) ;
				transformProcedure.addDependency(new Dependency(ref.getType(), ref.getPath(), ref.getSignature()));
			}
		}
		try{ TransformManager.compileXQueryTransform(transformProcedure); }
		catch (Exception ex)
		{
			String message = ex.getMessage();
			if (message == null) message = "Internal error: " + ex.getClass().getName();
			return impactError(transformProcedure, 2, message);
		}

		// See if the resource exists and is of the expected type.
		if (model.getTargetSchemaPath() != null && model.getTargetRootElementName() != null)
		{
			DefinitionSet defSet = (DefinitionSet) repositoryConnection.getResource(model.getTargetSchemaPath(), (short) 10);
			if (defSet == null || defSet.getSubType() != -123)
			{
				if (recomputeDependencies)
					transformProcedure.addDependency(new Dependency((short) 10, model.getTargetSchemaPath()));
				return impactError(transformProcedure, 8,
				    "The target element definition cannot be found. The definition set '" +
				        model.getTargetSchemaPath() + "' does not exist or is not of the expected type.");
			}
			if (recomputeDependencies)
			{
				transformProcedure.addDependency(Dependency.create(defSet));
			}

			// Now check for the existence of the target element name.
			// Extract output signature from definition set.
			Definition def = defSet.getDefinition(model.getTargetRootElementName(),
			                                      (short) -3908);
			if (def == null)
				return impactError(transformProcedure, 8,
				                   "The target element definition cannot be found . The definition set '" +
				                       model.getTargetSchemaPath() + "' does not contain an element named '" +
				                       model.getTargetRootElementName() + "'.");

			// If this trasform was explicitly designed by a user (as opposed to by a tool or app)
			// we have 2 more things to verify.
			Boolean b = (Boolean) transformProcedure.getAttribute("explicitly.designed") ;
			boolean explicitDesign = b == null ? false : b.booleanValue();
			if (explicitDesign)
			{
				// First check that the input parameters acually match the user specificed signature.
				List inputParams = new ArrayList();
				for (int i = 0; i < transformProcedure.getNumParameters(); i++)
				{
					Parameter param = transformProcedure.getParameter(i);
					if (param.getDirection() == 1) inputParams.add(param) ;
				}

				// Each element of the model's input signature is wrapped in an ApiParameter with
				// direction 1, so the two lists can be compared in order.
				List actualInputParams = new ArrayList();
				RecordDataType rdt = model.getInputSignature();
				if (rdt != null)
				{
					for (int j = 0; j < rdt.getNumElements(); j++)
					{
						RecordElement element = rdt.getElement(j) ;
						ApiParameter inputApi = new ApiParameter() ;
						inputApi.setName(element.getName());
						inputApi.setDirection((byte) 1) ;
						inputApi.setDatatype(element.getDataType());
						inputApi.setNullable(element.isNullable());
						actualInputParams.add(inputApi);
					}
				}
				// Example: a model with inputs a and b against one designed input gives
				// "Transformation expected 2 input parameter(s), but the user designed 1 input
				// parameter(s)."
				if (inputParams.size() != actualInputParams.size())
				{
					String impactMessage = "Transformation expected " + actualInputParams.size() +
										  " input parameter(s), but the user designed " + inputParams.size() +
										  " input parameter(s).";

					return impactError(transformProcedure, 64, impactMessage);
				}
				Iterator cIter = inputParams.iterator() ;
				Iterator aIter = actualInputParams.iterator() ;
				while (cIter.hasNext())
				{
					ApiParameter cParam = (ApiParameter) cIter.next() ;
					ApiParameter aParam = (ApiParameter) aIter.next() ;
					DataType cType = cParam.getDatatype() ;
					DataType aType = aParam.getDatatype() ;
					if (!DataTypeComparator.equals(aType, cType))
					{
						String impactMessage = "Data type for input '" + cParam.getName() + "' does not match the actual input.";
						return impactError(transformProcedure, 64, impactMessage);
					}
				}
			}

			// Now check the output parameter.
			Parameter outputParam = null;
			List unexpectedParams = new ArrayList();
			for (int i = 0; i < transformProcedure.getNumParameters(); i++)
			{
				Parameter param = transformProcedure.getParameter(i);
				if (param.getDirection() == 4)
				{
					if (outputParam != null)
						unexpectedParams.add(param);
					else
						outputParam = param;
				}
			}

			DataType outputType = def.getDataType();
			if (outputType == null)
				return impactError(transformProcedure, 32,
				                   "The output definition data type is invalid or does not exist.");
			outputType.setReferenceDefinitionSet(defSet.getPath().toString());
			outputType.setReferenceType(def.getName());
			outputParam.setName(outputType.getName());
			outputParam.setDataType(outputType);

			for (Iterator ii = unexpectedParams.iterator(); ii.hasNext(); )
			{
				Parameter unexpectedParam = (Parameter) ii.next();
				unexpectedParam.delete();
			}

			// And finally check Dependencies in the Package.  Edge case, but need to fix it.  They could have
			// deleted a resource a package depends on like a cache.
			int oldImpactLevel = transformProcedure.getImpactLevel() ;
			// Level and message are captured after the output parameter update, so only the
			// dependency and cache checks below decide the returned change.
			String oldImpactMessage = transformProcedure.getImpactMessage() ;

			if (!checkExistenceOfResourceDependencies(repositoryConnection, transformProcedure))
			{
				return  transformProcedure.getImpactLevel() != oldImpactLevel ||
						!transformProcedure.getImpactMessage().equals(oldImpactMessage);
			}

			if (recomputeDependencies)
			{
				List<Dependency> cachedDeps = getCacheDependencies(repositoryConnection, transformProcedure);
				if (cachedDeps != null)
				{
					transformProcedure.addDependencies(cachedDeps);
					if (logger.isDebug())
					{
						logger.debug("Dependencies for " + transformProcedure.getPath() + " updated with cache " +
						             "dependencies to " + transformProcedure.getDependencies()) ;
					}
				}
			}

			CacheApi.checkCachePrivs(repositoryConnection, transformProcedure) ;
			if (checkCacheConfig(repositoryConnection, transformProcedure))
			{
				return  transformProcedure.getImpactLevel() != oldImpactLevel ||
						!transformProcedure.getImpactMessage().equals(oldImpactMessage);
			}

			return null ;
		}
		else
		{
			return impactError(transformProcedure, 32, "The XQuery transform has no target element.");
		}
	}

	/**
	 * Checks a pass-through SQL procedure. Its pass-through data source must exist as a type 8
	 * container with subtype -100 or with the one accepted driverName value. Its parameters must
	 * include no in-out and exactly one output, and that output's type must have base type 4097
	 * and at least one element. Definition set references in the input and output types must
	 * resolve, and dependencies (data source, resolved sets, cache) are recomputed when dirty.
	 */
	public static boolean testPackagedQueryImpact(RepositoryConnection repoConn, SQLProcedure sp)
	{
		if (IS_DISABLE) return false;

		int oldImpact = sp.getImpactLevel() ;

		Container meta = null ;
		try{
			// Check if the assigned datasource is of the correct type
			String source = sp.getPassThroughDataSource();
			// See if the resource exists.
			meta = (Container) repoConn.getResource(new Path(source), (short) 8,
					1) ;
			// Check if the current user has access
			// Not required. If user does not have access the getResource above will return null.

			// See if the resource exists and is of the expected type.
			if (meta == null)
			{
				String msg = "There is no data source named " + source;
				if (oldImpact == 8 &&
						msg.equals(sp.getImpactMessage()))
				{
					return false ;
				}
				else
				{
					sp.setImpactLevel(8);
					sp.setImpactMessage(msg) ;
				}
				if (logger.isDebug()) logger.debug("Missing data source for "+sp.getPath().toString()) ;
				return true;
			}

			// Any other container is rejected with level 16 unless its driverName attribute equals
			// the single accepted value.
			if (meta.getSubType() != -100 && // internal source
			    !"Salesforce.com".equals(meta.getAttribute("driverName")))
			{
				String msg = "Incorrect source type " + source + "." +
						"  This resource must refer to a physical relational data source.";
				if (oldImpact == 16 &&
						msg.equals(sp.getImpactMessage()))
					return false ;

				sp.setImpactLevel(16);
				sp.setImpactMessage(msg) ;
				if (logger.isDebug()) 
				            logger.debug("Bound to non-relational source "+sp.getPath().toString()) ;
				return true;
			}
		}
		catch (Exception ex)
		{
			// Exceptions from the lookup are recorded as level 4; the debug line logs them as a
			// security error.
			String msg = ex.getMessage();
			if (msg == null) msg = "Internal error: " + ex.getClass().getName();
			if (oldImpact == 4 && msg.equals(sp.getImpactMessage()))
				return false;

			sp.setImpactLevel(4);
			sp.setImpactMessage(msg) ;
			if (logger.isDebug()) logger.debug("Security error on pass through "+sp.getPath().toString()) ;
			return true;
		}

		List references = new ArrayList();

		// hasOut makes a second output an error as soon as it is seen.
		boolean hasOut = false ;
		for (int i = 0; i < sp.getNumParameters(); i++)
		{
			Parameter param = sp.getParameter(i);
			if (param.getDirection() == 2)
			{
				String msg = "Package queries cannot have an INOUT parameter";
				if (oldImpact == 64 &&
						msg.equals(sp.getImpactMessage()))
					return false ;

				sp.setImpactLevel(64);
				sp.setImpactMessage(msg) ;
				return true;
			}
			else if (param.getDirection() == 4)
			{
				if (hasOut)
				{
					String msg = "Package queries must have exactly one OUT parameter that is a cursor " +
							"with at least one column";
					if (oldImpact == 64 &&
							msg.equals(sp.getImpactMessage()))
						return false ;

					sp.setImpactLevel(64);
					sp.setImpactMessage(msg) ;
					return true;
				}
				hasOut = true ;

				DataType dt = param.getDataType();
				// Example: an output whose type has base type 4097 but zero elements fails, and so
				// does an output of any other base type.
				if (dt.getBaseType() != 4097 || ((RecordDataType) dt).getNumElements() == 0)
				{
					String msg = "Package queries must have exactly one OUT parameter that is a cursor " +
							"with at least one column";
					if (oldImpact == 64 &&
							msg.equals(sp.getImpactMessage()))
						return false ;

					sp.setImpactLevel(64);
					sp.setImpactMessage(msg) ;
					return true;
				}

				getReferenceTypes(dt, references);
			}
			else if (param.getDirection() == 1)
			{
				getReferenceTypes(param.getDataType(), references);
			}
		}

		if (!hasOut)
		{
			String msg = "Package queries must have exactly one OUT parameter that is a cursor with at least one column";

			if (oldImpact == 64 &&
					msg.equals(sp.getImpactMessage()))
				return false ;

			sp.setImpactLevel(64);
			sp.setImpactMessage(msg) ;
			return true;
		}

		String oldImpactMessage = sp.getImpactMessage();
		if (!checkReferenceImpact(repoConn, sp, references))
		{
			if (oldImpactMessage != null && !oldImpactMessage.equals(sp.getImpactMessage()))
				return false ;
			else
				return true;
		}

		boolean changed = false;

		if (sp.isDirty())
		{
			// Update the dependencies in case one was dropped, like a cache.
			List oldDeps = sp.getDependencies() ;
			Set newDeps = new HashSet() ;
			newDeps.add(Dependency.create(meta));
			newDeps.addAll(references) ;

			// We need to add in cache dependencies.
			List cachedDeps = getCacheDependencies(repoConn, sp);
			if ( cachedDeps != null)
				newDeps.addAll(cachedDeps) ;

			// Replaced when the sizes differ or some stored dependency is not in the new set.
			if (newDeps.size() != oldDeps.size() || !newDeps.containsAll(oldDeps))
			{
				sp.removeDependencies() ;
				for (Iterator ii = newDeps.iterator(); ii.hasNext(); )
				{
					sp.addDependency((Dependency) ii.next());
				}
				if (logger.isDebug()) logger.debug("Dependencies changed") ;
			}
		}

		if (CacheApi.checkCachePrivs(repoConn, sp)) changed = true ;

		if (checkCacheConfig(repoConn, sp))
		{
			if (oldImpactMessage != null && !oldImpactMessage.equals(sp.getImpactMessage()))
				return changed ;
			else
				return true;
		}

		if (oldImpact != 0)
		{
			sp.setImpactLevel(0);
			sp.setImpactMessage(null) ;
			return true ;
		}

		return changed ;
	}

	public static Boolean testPackagedQueryImpact_NEW(SQLProcedure sqlProcedure)
	{
		RepositoryConnection repositoryConnection = sqlProcedure.getConnection();
		final boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(sqlProcedure);
		int oldImpactLevel = sqlProcedure.getImpactLevel() ;

		Container meta = null ;
		try{
			// Check if the assigned datasource is of the correct type
			String source = sqlProcedure.getPassThroughDataSource();
			// The data source is recorded by path before the lookup when recomputing, so it stays
			// a dependency even if it is missing; once found, it is added again as a dependency on
			// the live container.
			if( source != null && recomputeDependencies)
			{
				sqlProcedure.addDependency(new Dependency((short) 8, new Path(source), DataTypeFactory.DATA_TYPE_TREE));
				if (logger.isDebug())
					logger.debug("Dependencies for " + sqlProcedure.getPath() + " set to " + sqlProcedure.getDependencies()) ;
			}
			// See if the resource exists.
			meta = (Container) repositoryConnection.getResource(new Path(source), (short) 8, 1) ;
			// Check if the current user has access (not required - if user does not have access the getResource above will return null).

			// See if the resource exists and is of the expected type.
			if (meta == null)
			{
				final String message = "There is no data source named " + source;
				return impactError(sqlProcedure, 8, message);
			}
			if (meta.getSubType() != -100 && //internal source
					!"Salesforce.com".equals(meta.getAttribute("driverName")))
			{
				final String message =
						"Incorrect source type " + source + ".  This resource must refer to a physical relational data source.";
				return impactError(sqlProcedure, 16, message);
			}
		}
		catch (Exception ex)
		{
			String msg = ex.getMessage();
			if (msg == null) msg = "Internal error: " + ex.getClass().getName();
			return impactError(sqlProcedure, 4, msg);
		}
		if (recomputeDependencies)
		{
			sqlProcedure.addDependency(Dependency.create(meta));
			if (logger.isDebug())
				logger.debug("Dependencies for " + sqlProcedure.getPath() + " set to " + sqlProcedure.getDependencies()) ;
		}

		// Gather the reference types to Definition Set-based complex data types.
		List references = new ArrayList();
		boolean hasOut = false ;
		for (int i = 0; i < sqlProcedure.getNumParameters(); i++)
		{
			Parameter param = sqlProcedure.getParameter(i);
			if (param.getDirection() == 2)
			{
				return impactError(sqlProcedure, 64,
								   "Package queries cannot have an INOUT parameter");
			}
			else if (param.getDirection() == 4)
			{
				if (hasOut)
				{
					return impactError(sqlProcedure,
									   64,
									   "Package queries must have exactly one OUT parameter that is a cursor with at least one column");
				}
				hasOut = true ;

				DataType dt = param.getDataType();
				if (dt.getBaseType() != 4097 || ((RecordDataType) dt).getNumElements() == 0)
				{
					return impactError(sqlProcedure,
					                   64,
					                   "Package queries must have exactly one OUT parameter that is a cursor with at least one column");
				}
				getReferenceTypes(dt, references);
			}
			else if (param.getDirection() == 1)
			{
				getReferenceTypes(param.getDataType(), references);
			}
		}

		if (!hasOut)
		{
			return impactError(sqlProcedure,
			                   64,
			                   "Package queries must have exactly one OUT parameter that is a cursor with at least one column");
		}

		// We have a signature.
		// References are used to find the Definition Sets the resource uses. (Only references used get checked.)
		if (!references.isEmpty())
		{
			Boolean result = checkReferenceImpact_NEW(sqlProcedure, references);
			if (result != null)
				return result;
		}

		// We need to add in cache dependencies.
		if (recomputeDependencies)
		{
			List<Dependency> cachedDeps = getCacheDependencies(repositoryConnection, sqlProcedure);
			if (cachedDeps != null)
			{
				sqlProcedure.addDependencies(cachedDeps);
				if (logger.isDebug())
				{
					logger.debug("Dependencies for " + sqlProcedure.getPath() + " updated with cache dependencies to " +
							sqlProcedure.getDependencies());
				}
			}
		}

		CacheApi.checkCachePrivs(repositoryConnection, sqlProcedure);
		String oldImpactMessage = sqlProcedure.getImpactMessage();
		if (checkCacheConfig(repositoryConnection, sqlProcedure))
		{
			return sqlProcedure.getImpactLevel() != oldImpactLevel || !sqlProcedure.getImpactMessage().equals(oldImpactMessage);
		}
		return null;
	}

	/**
	 * Routes by definition set subtype to the SQL, WSDL or XML schema test; any other subtype
	 * throws IllegalStateException.
	 */
	public static boolean testDefinitionSetImpact(RepositoryConnection repoConn, DefinitionSet detSet)
	{
		if (IS_DISABLE) return false;

		boolean result = false;

		switch (detSet.getSubType())
		{
			case -122:
				result = testSqlDefinitionSetImpact(repoConn, detSet);
				break;
			case -124:
				result = testWsdlDefinitionSetImpact(repoConn, detSet);
				break;
			case -123:
				result = testXmlSchemaDefinitionSetImpact(repoConn, detSet);
				break;
			default:
				throw new IllegalStateException("Unknown definition set subtype " + detSet.getSubType());
		}

		return result;
	}

	/**
	 * Makes sure an XML schema definition set has sources and that they parse, then parses its
	 * text to find imported, included and redefined schemas at cis locations and stores one type
	 * 10 dependency for each referenced set other than itself. Missing sources are created from
	 * the text, or from a default schema when there is no text, which counts as a change. Parse
	 * and location errors set level 2 only when the set is at level 0, and always return true.
	 */
	public static boolean testXmlSchemaDefinitionSetImpact(RepositoryConnection repoConn, DefinitionSet defSet)
	{
		if (IS_DISABLE) return false;

		boolean changed = false ;

		// create sources if not created
        List<DefinitionSetSource> sources = defSet.getDefinitionSetSources() ;
		if (sources == null || sources.size() == 0)
		{
			String text = defSet.getText() ;
			DefinitionSetSource source = null ;
			if (text == null)
			{
				source = ImportUtils.makeRootDefinitionSetSource(ImportUtils.getDefaultSchemaDefinition(),
				                                                 defSet.getPath().toString()) ;
			}
			else
			{
				source = ImportUtils.makeRootDefinitionSetSource(text, defSet.getPath().toString()) ;
			}
			defSet.setDefinitionSetSources(Arrays.asList(source));
			changed = true ;
		}
		else
		{
			// check that the sources parse into a Xerces schema model
			try { new SchemaModelReader().read(sources, XSModel.class); }
			catch (Exception e) {
				if (defSet.getImpactLevel() == 0)
				{
					defSet.setImpactLevel(2) ;
					defSet.setImpactMessage("Error parsing definition set text: " + e.getMessage()) ;
				}
				return true ;
			}
		}

		// bail if we have no text
		if (defSet.getText() == null)
		{
			// Without text there is nothing to reference, so all dependencies are dropped; the
			// return reflects only whether sources were created.
			defSet.removeDependencies() ;
			return changed ;
		}

		// initialize reader
		XmlReporter reporter = new XmlReporter();
		XsReader reader = XsReaderFactory.newInstance("SAX");

		// read schema text to generate XsSchema
		URI schemaURI = null;
		XsSchema schema = null;
		try {
			DefinitionsResolver resolver = new RepositoryDefinitionsResolver(repoConn,
			                                                  defSet.getSchemaLocation(),
			                                                  defSet.getNoNamespaceSchemaLocation(),
			                                                  reporter);
			reader.setResolver(resolver);
			// References are not followed while parsing; only their locations are collected below.
			reader.setReadReferences(false);
			reader.setReporter(reporter);
			schemaURI = new URI("cis://" + defSet.getPath().toString().replaceAll(" ", "%20"));
			schema = reader.parseSchema(schemaURI.toString(), defSet.getText());
		} catch (Exception e) {
			if (defSet.getImpactLevel() == 0)
			{
 				defSet.setImpactLevel(2) ;
				defSet.setImpactMessage("Error parsing definition set text: " + e.getMessage()) ;
			}
			return true ;
		}

		// collect the cis: URIs of the referenced schemas, resolving relative locations
		Set<URI> refUris = new HashSet<URI>();
		List<XsReference> refs = new ArrayList<XsReference>();
		refs.addAll(schema.getImports());
		refs.addAll(schema.getIncludes());
		refs.addAll(schema.getRedefines());
		for (XsReference ref : refs) {
			String location = ref.getSchemaLocation();
			if(location!=null)
				try {
					URI locationUri = new URI(location);
					boolean relative = false;
					// A location without a scheme is resolved against the set's own URI and
					// normalised. Example: ../b/c.xsd from a set at /shared/x/a resolves to a cis
					// URI whose path is /shared/b/c.xsd.
					if (locationUri.getScheme() == null) {
						locationUri = schemaURI.resolve(locationUri).normalize();
						relative = true;
					}
					// Only cis locations become dependencies; references with any other scheme are
					// ignored.
					if ("cis".equalsIgnoreCase(locationUri.getScheme())) {
						refUris.add(locationUri);
					}
				} catch (URISyntaxException e) {
					if (defSet.getImpactLevel() == 0)
					{
						defSet.setImpactLevel(2) ;
						defSet.setImpactMessage("Invalid " +
								"schemaLocation of reference '" +
								location + "': " + e.getMessage()) ;
					}
					return true ;
				}
		}

		// A schema that refers to itself does not depend on itself.
		refUris.remove(schemaURI);

		// create dependencies
		Set<Dependency> newDeps = new HashSet<Dependency>();
		for (URI uri : refUris)
		{
			// The dependency path is the URI's decoded path, so %20 turns back into a space and
			// the path matches the repository path.
			Dependency dep = new Dependency((short) 10,
											new Path(uri.getPath()),
											null);
			newDeps.add(dep);
		}

		Set<Dependency> existingDeps = new HashSet<Dependency>(defSet.getDependencies()) ;
		// Set equality ignores order and duplicates in the stored list; on any difference the list
		// is replaced.
		if (!newDeps.equals(existingDeps))
		{
			defSet.removeDependencies();
			for( Dependency dep : newDeps)
			{
				defSet.addDependency(dep);
			}
		}

		// Dependency updates are not reported as a change; only created sources are.
		return changed;

	}

    /**
     * Collects reference types from definitions of kinds -3907 and -3909, resolves them to
     * definition set dependencies with checkReferenceImpact, replaces the stored dependencies if
     * they differ, and clears any impact. A dependency change on its own returns false; clearing
     * an earlier impact returns true.
     */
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
        if (!ImpactApi.checkReferenceImpact(repoConn, lib, dependencies)) {
            if (oldImpactMessage == null) {
                return true;
            } else if (!oldImpactMessage.equals(lib.getImpactMessage())) {
                return false;
            } else {
                return true;
            }
        }
        // After checkReferenceImpact succeeded, the collection holds definition set dependencies
        // instead of data types, so it can be compared with the stored list directly.
        boolean changeDependencies = (oldDeps.size() != dependencies.size()) ? true : !oldDeps.containsAll(dependencies);
        if (changeDependencies) {
            lib.removeDependencies();
            Iterator i2 = dependencies.iterator();
            while (i2.hasNext()) {
                lib.addDependency((Dependency) i2.next());
            }
        }
        if (lib.getImpactLevel() != 0) {
            lib.setImpactLevel(0);
            lib.setImpactMessage(null);
            return true;
        }

        return false;
    }

    /**
     * For a set whose parent has the type attribute VirtualWsdl, the WSDL definition set is
     * regenerated through the builder, and a failure sets level 2 when the set is at level 0.
     * Then, when no sources exist, they are created from the text or from a default WSDL, and that
     * returns true. Otherwise it returns false without parsing the sources.
     */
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

    /**
     * Listener variant: gathers the reference types the same way and returns the result of the
     * reference check, which is null when everything resolves; that check adds the dependencies
     * only on a recompute pass.
     */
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

    /**
     * VirtualWsdl sets are regenerated through the builder, and other sets have their sources
     * parsed into a schema collection; either failure is level 2 with the exception message.
     */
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

    /**
     * Parses the sources into a Xerces schema model; a failure is level 2, success returns null.
     */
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

    /**
     * Walks a data type. An XML type (base type 269) that names a definition set must find that
     * set and a definition of kind -3907 or -3908 for its reference type; the set is then recorded
     * in importedLibraries by id and the schema type is walked. A record-like type, whose base
     * type has bit 0x1000 set, has each element walked. The first failure sets level 8 on lib and
     * returns true. Example: base types 4097 and 4098 both have that bit.
     */
    protected static boolean testXmlSchemaDefinitionSetReferences(DefinitionSet lib, DataType dataType, RepositoryConnection repoConn, Map importedLibraries)
    {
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
                    if (def == null) def = defset.getDefinition(xmlType.getReferenceType(), (short) -3908);
                    if (def == null) {
                        lib.setImpactLevel(8);
                        lib.setImpactMessage("Type or element '" + xmlType.getReferenceType() + "' was not found in defset '" + xmlType.getReferenceDefinitionSet() + "'.");
                        return true;
                    } else {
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

    /**
     * Refreshes a link from its target. A lookup exception is level 4 and a missing target level
     * 8. Otherwise the link keeps a single dependency on the target with the target's current
     * signature, takes over the target's type if it differs, copies the target's level and
     * message, gets level 32 when a linked procedure has vector parameters, and finally checks web
     * service pipelines when enabled. With IS_DISABLE set it only marks the link dirty.
     */
    public static boolean testLinkImpact(RepositoryConnection repoConn, Link link) throws Exception
    {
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
            if (oldImpact == 8 && msg.equals(link.getImpactMessage())) {
                return false;
            } else {
                link.setImpactLevel(8);
                link.setImpactMessage(msg);
                if (logger.isDebug()) logger.debug(msg);
                return true;
            }
        }

        List deps = link.getDependencies();
        // Any count other than one means the stored dependency does not fit, so it is rebuilt from
        // the target before its signature is read below.
        if (deps.size() != 1) {
            changed = true;
            link.removeDependencies();
            link.addDependency(Dependency.create(meta));
            deps = link.getDependencies();
        }

        if (meta.getType() != t) {
            changed = true;
            // the link target type has changed
            link.setTarget(p, meta.getType());

            link.removeDependencies();
            link.addDependency(Dependency.create(meta));
        } else {
            // A missing signature, or one not exactly equal to the target's current signature,
            // rebuilds the dependency, so dependents see the new shape.
            DataType dt = ((Dependency) deps.get(0)).getSignature();
            if (dt == null || !DataTypeComparator.exactlyEquals(Dependency.getResourceSignature(meta), dt)) {
                changed = true;
                // the link target signature has changed
                link.removeDependencies();
                link.addDependency(Dependency.create(meta));
            }
        }

        int targetImpact = meta.getImpactLevel();
        String targetMsg = meta.getImpactMessage();

        // The link mirrors its target: level and message are copied whenever either differs,
        // including a message going back to null.
        if (oldImpact != targetImpact ||
            (targetMsg != null && !targetMsg.equals(link.getImpactMessage())) ||
            (targetMsg == null && link.getImpactMessage() != null))
        {
            changed = true;
            link.setImpactLevel(targetImpact);
            link.setImpactMessage(targetMsg);
        }

        // The vector check runs only when the link is at level 0 after copying, so it never
        // replaces an impact taken over from the target.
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
        // The pipeline test is evaluated first so it always runs, and its result is combined with
        // the earlier changes.
        if (usePortPipelines != null && usePortPipelines) {
            changed = testWSPipelineImpact(repoConn, link,
                WSPipelineStep.decodeFromXmlString((String) link.getAttribute("inputPipeline")),
                WSPipelineStep.decodeFromXmlString((String) link.getAttribute("outputPipeline"))) || changed;
        }

        return changed;
    }

    /**
     * Listener variant of the link test: it depends on the target by path and type, reports a
     * missing target as level 8 and an impacted target as level 32 with the target's message, then
     * applies the vector rule and the pipeline checks.
     */
    public static Boolean testLinkImpact_NEW(Link link)
    {
        RepositoryConnection repoConn = link.getConnection();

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

        // This is the link's level as stored before this test; a link that is already impacted
        // skips the vector check.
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

    /**
     * Path comparison that treats two null paths as equal, combined with type equality between a
     * PathType and a Dependency.
     */
    private static boolean testEquals(PathType pathType, Dependency dependency)
    {
        return (pathType.path == null ? dependency.getPath() == null : pathType.path.equals(dependency.getPath()))
                && pathType.type == dependency.getType();
    }

    /**
     * Rebuilds a model's dependencies from its member, descendent and related references, then
     * reports the first reference whose resource does not exist as level 8, or clears to level 0
     * when all exist. Returns true when the dependency set or the message changed; the level is
     * rewritten only when the message changes.
     */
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

        boolean changed = model.setDependencies(dependencies);

        String msg = null;
        for (PathType pathType : resourceList) {
            if (repoConn.getResource(pathType.path, pathType.type) == null) {
                // The type name is the string form of the type code, lower-cased with underscores
                // turned into spaces. Example: a type string SOME_TYPE becomes some type.
                String type = ConvertApi.convertMetadataTypeToTypeString(pathType.type).toLowerCase().replace("_", " ");
                msg = "The model includes a " + type + " at '" + pathType.path.toSqlString() + "' that does not exist.  To resolve this issue you can create or import a data source with the same name, or " +
                        "you can use the Add/Remove Resources panel to edit the contents of the model.";
                break;
            }
        }

        String oldMsg = model.getImpactMessage();
        // Compares messages with nulls in mind: written when only one side is null or when the two
        // differ.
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

        // MessageFormat fills {0} with the type name and {1} with the SQL form of the path.
        // Because each loop returns at the first missing resource, references after it are not
        // added as dependencies in that pass.
        String msg = "The model includes a {0} at {1} that does not exist." +
                " To resolve this issue you can create or import a data source with the same name," +
                " or you can use the Add/Remove Resources panel to edit the contents of the model.";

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

    /**
     * Subtype -200 always reports a change, even when IS_DISABLE is set. For other policies a test
     * WSDL built from the policy is parsed with the JAX-WS runtime parser; an exception message
     * becomes level 2 and a clean parse clears to level 0, each written only when the message
     * differs from the stored one.
     */
    public static boolean testPolicyImpact(RepositoryConnection repoConn, Policy policy)
    {
        if (policy.getSubType() == -200) {
            return true;
        }

        if (IS_DISABLE) return false;

        String msg = null;

        try {
            String wsdl = PolicyManager.getTestWsdl(policy);

            // Parsing throws an exception if the policy WSDL is not valid
            URL url = new URL("http://tempuri.org/");
            // External entities are switched off on the StAX factory before the test WSDL is read.
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // The WSDL text is read into an in-memory document buffer with a fixed system URL, and
            // the entity resolver is given only this one document.
            SDDocumentSource primaryWsdl = SDDocumentSource.create(url,
                    XMLStreamBuffer.createNewBufferFromXMLStreamReader(
                            inputFactory.createXMLStreamReader(
                                    new ByteArrayInputStream(wsdl.getBytes()))));
            List<SDDocumentSource> metadata = new ArrayList<SDDocumentSource>();
            metadata.add(primaryWsdl);
            com.sun.xml.ws.api.server.Container container = new CompositeContainer();
            XMLEntityResolver xer = new PolicyManager.EntityResolverImpl(metadata);
            // Every WSDLParserExtension implementation found by ServiceFinder takes part in the
            // parse.
            RuntimeWSDLParser.parse(new XMLEntityResolver.Parser(primaryWsdl),
                    xer, false, container,
                    (WSDLParserExtension[]) ServiceFinder.find(WSDLParserExtension.class).toArray());
        } catch (Exception e) {
            msg = e.getMessage();
        }

        String oldMsg = policy.getImpactMessage();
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

    /**
     * Same parse as the older test; a failure returns level 2 through impactError, success returns
     * null and leaves any earlier impact in place.
     */
    public static Boolean testPolicyImpact_NEW(Policy policy)
    {
        try {
            String wsdl = PolicyManager.getTestWsdl(policy);

            // Parsing throws an exception if the policy WSDL is not valid
            URL url = new URL("http://tempuri.org/");
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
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

    /**
     * Checks that both column sets of a relationship still resolve: each set's subtype holds a
     * table id and each element id a column id of that table. Dependencies become the two tables
     * named by the column sets' namespaces. A missing table or column gives level 8, and when all
     * are present the level is cleared to 0, in both cases only when the message changes.
     */
    public static boolean testRelationshipImpact(RepositoryConnection repoConn, Relationship relationship) throws Exception
    {
        if (IS_DISABLE) return false;

        boolean changed = false;

        String msg = checkImpactOfColumnSet(repoConn, relationship, relationship.getFromColumns());
        if (msg == null) {
            msg = checkImpactOfColumnSet(repoConn, relationship, relationship.getToColumns());
        }

        List<Dependency> deps = Arrays.asList(
                    new Dependency((short) 2, new Path(relationship.getFromColumns().getNamespace())),
                    new Dependency((short) 2, new Path(relationship.getToColumns().getNamespace()))
                );

        changed = relationship.setDependencies(deps);

        String oldMsg = relationship.getImpactMessage();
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

    public static Boolean testRelationshipImpact_NEW (final Relationship relationship) {
        RepositoryConnection repoConn = relationship.getConnection();
        String msg;
        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(relationship);
        if (recomputeDependencies) {
            List<Dependency> deps = Arrays.asList(new Dependency((short) 2, new Path(relationship.getFromColumns().getNamespace())),
                                                  new Dependency((short) 2, new Path(relationship.getToColumns()  .getNamespace())));
            relationship.addDependencies(deps);
        }
        msg = checkImpactOfColumnSet(repoConn, relationship, relationship.getFromColumns());
        if (msg == null) {
            msg = checkImpactOfColumnSet(repoConn, relationship, relationship.getToColumns());
        }
        if (msg != null) {
            return impactError(relationship, 8, msg);
        }
        return null;
    }

    /**
     * Returns the first missing-table or missing-column message, or null when the table exists and
     * has every column id. Example: a set with subtype 42 and element ids 3 and 7 fails with a
     * column message when table 42 has no column with id 7.
     */
    private static String checkImpactOfColumnSet (final RepositoryConnection repoConn, final Relationship relationship, final RecordDataType columnSet) {
        String msg = null;
        Table table = (Table) repoConn.getResource(columnSet.getSubType());
        if (table != null) {
            for( int i=0; i<columnSet.getNumElements(); i++ ) {
                Column column = table.getColumnById(columnSet.getElementId(i));
                if (column == null) {
                    msg = "The relationship '"+relationship.getId()+"' references a column '"+columnSet.getElementId(i)+"' that does not exist.";
                    break;
                }
            }
        } else {
            msg = "The relationship '"+relationship.getId()+"' references a table '"+columnSet.getSubType()+"' that does not exist.";
        }
        return msg;
    }

    /**
     * Recomputes a data source container's level and message. The checks are instantiation failure
     * (32), the data source's own impact test, a statistics trigger's impact, the cache status or
     * tracking table configuration (1) and the connection checkout procedure (8 when missing, 16
     * when its input and output are not a single element of base type 267, which the message calls
     * VARCHAR). Later checks run only while the level is still 0, except a missing checkout
     * procedure, which sets 8 regardless. It also rebuilds the dependencies and always returns
     * false.
     */
    public static boolean testDataSourceImpact (final RepositoryConnection repoConn, final Container dataSource) {
        if (IS_DISABLE)  return false;
        int oldLevel = dataSource.getImpactLevel();
        String oldImpact = dataSource.getImpactMessage();
        int newLevel = 0;
        String newImpact = null;
        DataSource cswDataSource = null;
        try {
            cswDataSource = DataSourceManager.Provider.getInstance().getDataSource(dataSource.getId(), repoConn);
        } catch (DataSourceException e) {
            newLevel = 32;
            newImpact = "Cannot instantiate data source: "+e.getMessage();
        }
        // A non-physical source is left as it is and reports no change.
        if (cswDataSource != null && !cswDataSource.isPhysical()) return false;
        if (newLevel == 0) {
            if (cswDataSource.testImpact()) {   // returns true when it has set an impact on the resource
                newLevel = dataSource.getImpactLevel();
                newImpact = dataSource.getImpactMessage();
            }
        }
        if (newLevel == 0) {                    // check if any Statistic triggers with non-zero impact level
            Trigger trigger = StatisticsApi.getResourceStatsTrigger(dataSource, false);
            if (trigger != null) {
                if (trigger.getImpactLevel() != 0) {
                    newLevel = trigger.getImpactLevel();
                }
                // The message can come from the trigger even when the trigger's level is 0.
                if (trigger.getImpactMessage() != null) {
                    newImpact = "Statistics Gathering: "+trigger.getImpactMessage();
                }
            }
        }
        String statusTableString = CacheApi.getDataSourceStatusTable(dataSource);
        String trackingTableString = CacheApi.getDataSourceTrackingTable(dataSource);
        // The cache configuration is checked only when a status or tracking table is named; any
        // message it returns becomes level 1.
        if ((newLevel == 0) && ((statusTableString != null && statusTableString.length() > 0) || (trackingTableString != null && trackingTableString.length() > 0))) {
            newImpact = CacheApi.checkDataSourceConfig(repoConn, dataSource, CacheUtil.CacheVersion.V1);
            if (newImpact != null) {
                newLevel = 1;
            }
        }
        String procPath = (String)dataSource.getAttribute("connCheckOutProcedure");
        Procedure checkoutProc = null;
        if (procPath != null && procPath.trim().length() > 0) {
            checkoutProc = (Procedure)repoConn.getResource(new Path(procPath), (short) 3);
            if (checkoutProc == null) {
                newLevel = 8;
                newImpact = "Connection checkout procedure "+procPath+" does not exist.";
            }
            if ((newLevel == 0)) {
                RecordDataType inputType = checkoutProc.getSignatureDataType().getInputType();
                if ((inputType == null) || (inputType.getNumElements() != 1) ||
                    (inputType.getElement(0).getDataType().getBaseType() != 267) ) {
                    newLevel = 16;
                    newImpact = "Connection checkout procedure "+procPath+
                                " must have one input argument of type VARCHAR and one output argument of type VARCHAR.";
                }
            }
            if ((newLevel == 0)) {
                RecordDataType outputType = checkoutProc.getSignatureDataType().getOutputType();
                if ((outputType == null) || (outputType.getNumElements() != 1) ||
                    (outputType.getElement(0).getDataType().getBaseType() != 267) ) {
                    newLevel = 16;
                    newImpact = "Connection checkout procedure "+procPath+
                                " must have one input argument of type VARCHAR and one output argument of type VARCHAR.";
                }
            }
        }
        List          oldDeps = dataSource.getDependencies();
        Set<Dependency> newDeps = new HashSet<Dependency>();
        // The status table dependency carries the table's current type; a bad path or a missing
        // table just leaves it out.
        if (statusTableString != null && statusTableString.trim().length() > 0) {
            try {
                Path p = new Path(statusTableString);
                Table statusTable = (Table)repoConn.getResource(p, (short) 2);
                if (statusTable != null) {
                    newDeps.add(new Dependency((short) 2, p, statusTable.getTableDataType()));
                }
            } catch (Exception ex) { }
        }
        if (trackingTableString != null && trackingTableString.trim().length() > 0) {
            try {
                Path p = new Path(trackingTableString);
                // The tracking table dependency always uses the fixed tracking-table signature
                // from CacheUtil, whether or not the table exists.
                newDeps.add(new Dependency((short) 2, p, CacheUtil.getTrackingTableSignature()));
            } catch (Exception ex) { }
        }
        if (checkoutProc != null) {
            newDeps.add(Dependency.create(checkoutProc));
        }
        // Replaced when the sizes differ or when a stored dependency is absent from the new set.
        if (newDeps.size() != oldDeps.size() || !newDeps.containsAll(oldDeps)) {
            dataSource.removeDependencies();
            for( Iterator ii = newDeps.iterator(); ii.hasNext(); ) {
                dataSource.addDependency((Dependency)ii.next());
            }
        }
        if (newLevel != oldLevel) {
            dataSource.setImpactLevel(newLevel);
        }
        // Message update that handles nulls: written when exactly one side is null or the two
        // differ.
        if ((newImpact == null && oldImpact != null) || (newImpact != null && oldImpact == null) || (newImpact != null && !newImpact.equals(oldImpact))) {
            dataSource.setImpactMessage(newImpact);
        }
        return false;
    }

    /**
     * Listener variant of the data source test: each check returns at the first error through
     * impactError. When recomputing it adds dependencies on the status table, tracking table and
     * checkout procedure, and for a ddlContainerPath attribute both a type 8 and a type 1
     * dependency on that path. Cache configuration errors are level 32 here, not 1.
     */
    public static Boolean testDataSourceImpact_NEW (final Container dataSource) {
        RepositoryConnection repoConn = dataSource.getConnection();
        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(dataSource);
        DataSource cswDataSource;
        try {
            cswDataSource = DataSourceManager.Provider.getInstance().getDataSource(dataSource.getId(), repoConn);
        } catch (DataSourceException e) {
            return impactError(dataSource, 32, "Cannot instantiate data source: "+e.getMessage());
        }
        if (cswDataSource != null && !cswDataSource.isPhysical()) return null;
        if (cswDataSource.testImpact()) {   // returns true when it has set an impact on the resource
            // The data source has already written its own impact, so impactError gets the stored
            // values back and returns false.
            return impactError(dataSource, dataSource.getImpactLevel(), dataSource.getImpactMessage());
        }
        Trigger trigger = StatisticsApi.getResourceStatsTrigger(dataSource, false);
        if (trigger != null && (trigger.getImpactLevel() != 0)) {
            return impactError(dataSource, trigger.getImpactLevel(), "Statistics Gathering: "+trigger.getImpactMessage());
        }
        String       statusTableString = CacheApi.getDataSourceStatusTable(dataSource);
        String     trackingTableString = CacheApi.getDataSourceTrackingTable(dataSource);
        String  connCheckOutProcedure = (String)dataSource.getAttribute("connCheckOutProcedure");
        String    ddlContainerPath = (String)dataSource.getAttribute("ddlContainerPath");
        if (recomputeDependencies) {
            if (!StringPrimitives.isNullOrEmpty(statusTableString)) {
                dataSource.addDependency(new Dependency((short) 2, new Path(statusTableString)));
            }
            if (!StringPrimitives.isNullOrEmpty(trackingTableString)) {
                dataSource.addDependency(new Dependency((short) 2, new Path(trackingTableString), CacheUtil.getTrackingTableSignature()));
            }
            if (!StringPrimitives.isNullOrEmpty(connCheckOutProcedure)) {
                dataSource.addDependency(new Dependency((short) 3, new Path(connCheckOutProcedure)));
            }
            if (!StringPrimitives.isNullOrEmpty(ddlContainerPath)) {
                dataSource.addDependency(new Dependency((short) 8, new Path(ddlContainerPath)));
                dataSource.addDependency(new Dependency((short) 1, new Path(ddlContainerPath)));
            }
        }
        if (!StringPrimitives.isNullOrEmpty(statusTableString)  ||  !StringPrimitives.isNullOrEmpty(trackingTableString)) {
            String newImpact = CacheApi.checkDataSourceConfig(repoConn, dataSource, CacheUtil.CacheVersion.V1);
            if (newImpact != null) {
                return impactError(dataSource, 32, newImpact);
            }
        }
        if (!StringPrimitives.isNullOrEmpty(connCheckOutProcedure)) {
            Procedure checkoutProc = (Procedure) repoConn.getResource(new Path(connCheckOutProcedure), (short) 3);
            if (checkoutProc == null) {
                return impactError(dataSource, 8, "Connection checkout procedure "+connCheckOutProcedure+
                                                  " does not exist.");
            }
            RecordDataType inputType = checkoutProc.getSignatureDataType().getInputType();
            if ((inputType == null) || (inputType.getNumElements() != 1) ||
                (inputType.getElement(0).getDataType().getBaseType() != 267) ) {
                return impactError(dataSource, 16, "Connection checkout procedure "+connCheckOutProcedure+
                                                   " must have one input argument of type VARCHAR and one output argument of type VARCHAR.");
            }
            RecordDataType outputType = checkoutProc.getSignatureDataType().getOutputType();
            if ((outputType == null) || (outputType.getNumElements() != 1) ||
                (outputType.getElement(0).getDataType().getBaseType() != 267) ) {
                return impactError(dataSource, 16, "Connection checkout procedure "+connCheckOutProcedure+
                                                   " must have one input argument of type VARCHAR and one output argument of type VARCHAR.");
            }
        }
        return null;
    }

	/**
	 * Refreshes a trigger's dependencies from the trigger manager, then validates its condition
	 * (timers instead merge their stored run times) and its action, each failure setting level 2
	 * with the validator's message. When the parent is not of type 1 and its own trigger is this
	 * one, a timer whose action runs the cache refresh procedure has its cluster flag aligned with
	 * the parent's cache storage type. Returns true when an error is new or an earlier message was
	 * cleared.
	 */
	public static boolean testTriggerImpact (final RepositoryConnection repoConn, final Trigger trigger) throws Exception {
        if (IS_DISABLE) return false;
		String              oldImpact = trigger.getImpactMessage();
		List            savedDeps = trigger.getDependencies();
		List              newDeps = TriggerManager.Provider.getInstance().getDependencies(repoConn, trigger);
		// updateDependencies compares position by position, so the same dependencies in another
		// order are rewritten.
		updateDependencies(trigger, savedDeps, newDeps);
		String        conditionType = trigger.getConditionType();
		if (!"TIMER".equals(conditionType)) {
			String conditionTest = TriggerManager.Provider.getInstance().validateConditionDefinition(repoConn, conditionType, trigger.getConditionDefinition());
			if (conditionTest != null) {
				// A failure with the same message as before is not reported again; the level is
				// not compared.
				if (conditionTest.equals(oldImpact)) {
					return false;
				} else {
					trigger.setImpactLevel(2);
					trigger.setImpactMessage(conditionTest);
					return true;
				}
			}
		} else {
			mergeTriggerWithTimerEntries(trigger);
		}
		String        actionType = trigger.getActionType();
		String      actionTest = TriggerManager.Provider.getInstance().validateActionDefinition(repoConn, actionType, trigger.getActionDefinition());
		if (actionTest != null) {
			if (actionTest.equals(oldImpact)) {
				return false;
			} else {
				trigger.setImpactLevel(2);
				trigger.setImpactMessage(actionTest);
				return true;
			}
		} else if (trigger.getParent() != null && trigger.getParent().getType() != 1) {

			Resource childTrigger = trigger.getParent().getTrigger(false);

			if (childTrigger != null && childTrigger.getId() == trigger.getId() &&
					conditionType.equals("TIMER") && actionType.equals("PROCEDURE")) {

				Map              actionMap = trigger.getActionDefinition();
				if (actionMap != null) {
					Object        procPath = actionMap.get("PATH");
					if ("/lib/resource/RefreshResourceCache".equals(procPath)) {
						Object   storageType = trigger.getParent().getAttribute("cacheStorageType");
						Schedule schedule = trigger.getConditionSchedule();
						// AUTOMATIC storage requires a non-cluster schedule and any other storage
						// type a cluster schedule. The schedule is copied through convertToMap
						// before the flag is changed and the copy is set back on the trigger.
						if ("AUTOMATIC".equals(storageType)) {
							if (schedule.getIsCluster()) {
								Schedule newSchedule = new Schedule(schedule.convertToMap());
								newSchedule.setIsCluster(false);
								trigger.setConditionSchedule(newSchedule);
							}
						} else { // any other storage type
							if (!schedule.getIsCluster()) {
								Schedule newSchedule = new Schedule(schedule.convertToMap());
								newSchedule.setIsCluster(true);
								trigger.setConditionSchedule(newSchedule);
							}
						}
					}
				}
			}
		} else if (trigger.getParent() == null) {
			trigger.setImpactLevel(2);
			trigger.setImpactMessage("Trigger has a null parent");
			logger.log("Discovered that impacted Trigger resource " + trigger.getPath() + " (" + trigger.getId() + ") has a null parent.");
			return true;
		}

		// Reaching here means validation passed; an earlier message is cleared together with the
		// level.
		if (oldImpact != null) {
			trigger.setImpactLevel(0);
			trigger.setImpactMessage(null);
			return true;
		} else {
			return false;
		}
	}

    /**
     * Listener variant of the trigger test: it adds the manager's dependencies when recomputing,
     * reports condition and action failures and a null parent as level 32, and applies the same
     * cluster-flag rule.
     */
    public static Boolean testTriggerImpact_NEW (final Trigger trigger) {
        RepositoryConnection repoConn = trigger.getConnection();
        ImpactApiListenerNew.Util.recomputeDependencies(trigger);
        if (ImpactApiListenerNew.Util.recomputeDependencies(trigger)) {
            List newDeps = TriggerManager.Provider.getInstance().getDependencies(repoConn, trigger);
            if (newDeps != null  &&  newDeps.size() > 0) {
                trigger.addDependencies(newDeps);
            }
        }
        String conditionType = trigger.getConditionType();
        if (!"TIMER".equals(conditionType)) {
            String conditionTest = TriggerManager.Provider.getInstance().validateConditionDefinition(repoConn, conditionType, trigger.getConditionDefinition());
            if (conditionTest != null) {
                return impactError(trigger, 32, conditionTest);
            }
        } else {
            mergeTriggerWithTimerEntries(trigger);
        }
        String actionType = trigger.getActionType();
        String actionTest = TriggerManager.Provider.getInstance().validateActionDefinition(repoConn, actionType, trigger.getActionDefinition());
        if (actionTest != null) {
            return impactError(trigger, 32, actionTest);
        } else if (trigger.getParent() == null) {
            String impactMessage = "Trigger has a null parent";
            logger.log("Discovered that impacted Trigger resource " + trigger.getPath() + " (" + trigger.getId() + ") has a null parent.");
            return impactError(trigger, 32, impactMessage);
        } else if (trigger.getParent().getType() != 1) {
            Resource childTrigger = trigger.getParent().getTrigger(false);

            if (childTrigger != null && childTrigger.getId() == trigger.getId() &&
                    conditionType.equals("TIMER") && actionType.equals("PROCEDURE")) {

                Map              actionMap = trigger.getActionDefinition();
                Object        procPath = actionMap.get("PATH");
                if ("/lib/resource/RefreshResourceCache".equals(procPath)) {
                    Object storageType = trigger.getParent().getAttribute("cacheStorageType");
                    Schedule schedule = trigger.getConditionSchedule();
                    if ("AUTOMATIC".equals(storageType)) {
                        if (schedule.getIsCluster()) {
                            Schedule newSchedule = new Schedule(schedule.convertToMap());
                            newSchedule.setIsCluster(false);
                            trigger.setConditionSchedule(newSchedule);
                        }
                    } else { // any other storage type
                        if (!schedule.getIsCluster()) {
                            Schedule newSchedule = new Schedule(schedule.convertToMap());
                            newSchedule.setIsCluster(true);
                            trigger.setConditionSchedule(newSchedule);
                        }
                    }
                }
            }
        }
    	return null;
	}

	/**
	 * Copies the last run and last scheduled times from the repository's timer entry with this
	 * trigger's id onto its schedule. A disabled timer trigger whose schedule mode is NONE has its
	 * last run time reset to 0, both on the schedule and in a rewritten timer entry; a failed
	 * write is only logged.
	 */
	private static void mergeTriggerWithTimerEntries (final Trigger t) {
		List<TimerEntry> entries = RepositoryManager.Provider.getInstance().getRepository().getTimerEntries();

		for (TimerEntry te : entries) {
			int tid = t.getId();
            int teid = te.id;
            if (tid == teid) {
				if (logger.isDebug())
					logger.debug("Loaded last times for " + t.getPath() + " as " + new Date(te.lastRunTime) + " and " + new Date(te.lastScheduledTime));

				Schedule s = t.getConditionSchedule();
				s.setLastScheduledTime(te.lastScheduledTime);
				s.setLastRunTime(te.lastRunTime);

				if (t.isEnabled() == false && t.getConditionType().equals("TIMER") && "NONE".equals(t.getConditionSchedule().getMode())) {
					s.setLastRunTime(0l);
					List updateEntries = new ArrayList<TimerEntry>();
					updateEntries.add(new TimerEntry(Integer.valueOf(te.id).intValue(), te.lastScheduledTime, 0L));
					try {
						RepositoryManager.Provider.getInstance().getRepository().writeTimerEntries(updateEntries);
					} catch (Exception ex) {
						logger.log(ex);
					}
				}

				t.setConditionSchedule(s);
			}
		}
	}

	/**
	 * Checks the operation's effective pipelines, then, if the operation is at level 0 but has a
	 * signature impact message, sets level 32 with that message.
	 */
	public static boolean testOperationImpact (final RepositoryConnection repoConn, final WsOperation operation) {
        if (IS_DISABLE) return false;
		boolean changed = false;

		changed = testWSPipelineImpact(repoConn, operation, operation.getEffectiveInputPipeline(), operation.getEffectiveOutputPipeline());
		String signatureImpact = operation.getSignatureImpact();
		if (signatureImpact != null && operation.getImpactLevel() == 0) {
			operation.setImpactLevel(32);
			operation.setImpactMessage(operation.getSignatureImpact());
			changed = true;
		}

		return changed;
	}

    /**
     * A pipeline error comes first; otherwise a signature impact message becomes level 32 whatever
     * the current level.
     */
    public static Boolean testOperationImpact_NEW (final WsOperation operation) {
        Boolean impacted = testWSPipelineImpact_NEW(operation, operation.getEffectiveInputPipeline(), operation.getEffectiveOutputPipeline());
        if (impacted != null) return impacted;

        String signatureImpact = operation.getSignatureImpact();
        if (signatureImpact != null) {
            return impactError(operation, 32, signatureImpact);
        }
        return null;
    }

	/**
	 * Decodes the implementation's input and output pipelines from their XML form and checks them.
	 */
	public static boolean testImplementationImpact (final RepositoryConnection repoConn, final WsImplementation implementation) {
        if (IS_DISABLE) return false;
		return testWSPipelineImpact(repoConn, implementation,
				WSPipelineStep.decodeFromXmlString(implementation.getInputPipelineXml()),
				WSPipelineStep.decodeFromXmlString(implementation.getOutputPipelineXml()));
	}

    public static Boolean testImplementationImpact_NEW (final WsImplementation implementation) {
        return testWSPipelineImpact_NEW(implementation,
                                        WSPipelineStep.decodeFromXmlString(implementation.getInputPipelineXml()),
                                        WSPipelineStep.decodeFromXmlString(implementation.getOutputPipelineXml()));
    }

	/**
	 * Ports under the services namespace get the data service port checks; every other port is
	 * cast to a data source port and only its pipelines are checked.
	 */
	public static boolean testPortImpact (final RepositoryConnection repoConn, final WsPort port) {
        if (IS_DISABLE) return false;
		if( port.getPath().startsWith(NamespaceConstants.PATH_SERVICES) ) {
			return testDataServicePortImpact(repoConn, port);
		} else {
			WsDataSourcePort sourcePort = (WsDataSourcePort)port;
			return testWSPipelineImpact(repoConn, port,
					WSPipelineStep.decodeFromXmlString(sourcePort.getInputPipelineXml()),
					WSPipelineStep.decodeFromXmlString(sourcePort.getOutputPipelineXml()));
		}
	}

    public static Boolean testPortImpact_NEW (final WsPort port) {
        if (port.getPath().startsWith(NamespaceConstants.PATH_SERVICES)) {
            return testDataServicePortImpact_NEW(port);
        } else {
            WsDataSourcePort sourcePort = (WsDataSourcePort)port;
            return testWSPipelineImpact_NEW(port, WSPipelineStep.decodeFromXmlString(sourcePort.getInputPipelineXml()),
                                                  WSPipelineStep.decodeFromXmlString(sourcePort.getOutputPipelineXml()));
        }
    }

	/**
	 * True when the binding profile type equals either of two fixed namespace strings; a null port
	 * is false.
	 */
	private static boolean isJMSPort (final WsPort afterPort) {
		/* A JMS endpoint may report either of these two binding profile types. */
		return afterPort != null
				&& ("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS"
						.equals(afterPort.getBindingProfileType()) ||
					"http://schemas.xmlsoap.org/soap/jms"
						.equals(afterPort.getBindingProfileType()));
	}

   /**
    * Checks a data service port for duplicate JMS destinations and for missing connectors.
    * 
    * @param repoConn repository connection
    * @param port the port to check
    * @return true if the impact changed
    */
   public static boolean testDataServicePortImpact(RepositoryConnection repoConn, WsPort port) {
      if (IS_DISABLE)
         return false;
      // SOAP/HTTP ports are not checked
      if ("http://schemas.xmlsoap.org/soap/http".equals(port.getBindingProfileType())) 
         return false;

      // check for duplicate JMS endpoints
      List resources = repoConn.getResourcesByType((short) 1, (short) -302);
      // Every other JMS port under the services namespace is compared with this one; the same
      // destination type and target address in both binding properties is a level 32 duplicate.
      Iterator itr = resources.iterator();
      while (itr.hasNext()) {
         WsPort otherPort = (WsPort) itr.next();
         // only care about system ports that are JMS bindings
         if (otherPort.getPath().startsWith(NamespaceConstants.PATH_SERVICES) && !otherPort.getPath().equals(port.getPath()) &&
               isJMSPort(otherPort)) {
            if (null != port.getBindingProperty() && null != otherPort.getBindingProperty() && null != port.getBindingProperty()) {
               String myDestType = (String) port.getBindingProperty().get("bindingPropertyDestinationType");
               String otherDestType = (String) otherPort.getBindingProperty().get("bindingPropertyDestinationType");
               String myDestName = (String) port.getBindingProperty().get("bindingPropertyTargetAddress");
               String otherDestName = (String) otherPort.getBindingProperty().get("bindingPropertyTargetAddress");
               if (myDestType != null && myDestType.equals(otherDestType) && myDestName != null && myDestName.equals(otherDestName)) {
                  String msg = "Duplicate destination address found in port " + otherPort.getPath();
                  return impactError(port, 32, msg);
               }
            }
         }
      }

      // always at least depend on the system default
      port.addDependency(new Dependency((short) 1, ApiConstants.PATH_SYSTEM_CONNECTOR));

      // found any connections that are broken?
      String connector = port.getConnector();
      // A port without a connector is healthy: impactError with level 0 and no message clears any
      // earlier impact.
      boolean isConnectorGroup = port.isConnectorGroup();
      if (connector == null || "".equals(connector)) 
         return impactError(port, 0, null);

      // connector or connector group may not exist
      if (isConnectorGroup) {
         // A connector group must list at least one connector. The port's dependencies are then
         // replaced by one type 1 dependency per member, which also drops the system default
         // dependency added above.
         List<Connector> list = ResourceApi.getConnectorGroup(repoConn, connector, false);
         if (list != null && !list.isEmpty()) {
            port.removeDependencies();
            Iterator ci = list.iterator();
            while (ci.hasNext()) {
               Connector conn = (Connector) ci.next();
               port.addDependency(new Dependency((short) 1, conn.getPath()));
            }
            return impactError(port, 0, null);
         } else {
            return impactError(port, 8, "Connector group \"" + connector + "\" does not exist.");
         }
      }

      // single connector
      Connector c = ResourceApi.getConnector(repoConn, connector, false);
      if (null == c) {
         return impactError(port, 8, "Connector \"" + connector + "\" does not exist.");
      } else {
         // A single connector replaces all dependencies, the default included, with one on that
         // connector.
         port.removeDependencies();
         port.addDependency(new Dependency((short) 1, c.getPath()));
      }
      
      // A dirty connector reports a change without touching the port's impact.
      if (c.isDirty()) {
         return true;
      }
      return impactError(port, 0, null);
   }

   /**
    * Listener variant of the data service port test: the same duplicate check, then, when
    * recomputing, the system default connector and the named connector or each group member are
    * added as dependencies without removing others. A missing connector or an empty group is level
    * 8, and a port without a connector returns null.
    */
   public static Boolean testDataServicePortImpact_NEW(WsPort port) {
      RepositoryConnection repoConn = port.getConnection();
      boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(port);
      // SOAP/HTTP ports are not checked
      if ("http://schemas.xmlsoap.org/soap/http".equals(port.getBindingProfileType())) 
         return null;

      // check for duplicate JMS endpoints
      List resources = repoConn.getResourcesByType((short) 1, (short) -302);
      Iterator itr = resources.iterator();
      while (itr.hasNext()) {
         WsPort otherPort = (WsPort) itr.next();
         // only care about system ports that are JMS bindings
         if (otherPort.getPath().startsWith(NamespaceConstants.PATH_SERVICES) && !otherPort.getPath().equals(port.getPath()) &&
               isJMSPort(otherPort)) {
            if (null != port.getBindingProperty() && null != otherPort.getBindingProperty() && null != port.getBindingProperty()) {
               String myDestType = (String) port.getBindingProperty().get("bindingPropertyDestinationType");
               String otherDestType = (String) otherPort.getBindingProperty().get("bindingPropertyDestinationType");
               String myDestName = (String) port.getBindingProperty().get("bindingPropertyTargetAddress");
               String otherDestName = (String) otherPort.getBindingProperty().get("bindingPropertyTargetAddress");
               if (myDestType != null && myDestType.equals(otherDestType) && myDestName != null && myDestName.equals(otherDestName)) {
                  String msg = "Duplicate destination address found in port " + otherPort.getPath();
                  return impactError(port, 32, msg);
               }
            }
         }
      }

      if (recomputeDependencies) {
         // always at least depend on the system default
         port.addDependency(new Dependency((short) 1, ApiConstants.PATH_SYSTEM_CONNECTOR));
      }

      // found any connections that are broken?
      String connector = port.getConnector();
      if (StringPrimitives.isNullOrEmpty(connector))
         return null;

      // connector or connector group may not exist
      if (port.isConnectorGroup()) {
         List<Connector> list = ResourceApi.getConnectorGroup(repoConn, connector, false);
         if (list == null || list.isEmpty()) {
            return impactError(port, 8, "Connector group \"" + connector + "\" does not exist.");
         }
         if (recomputeDependencies) {
            for (Connector conn : list) {
               port.addDependency(new Dependency((short) 1, conn.getPath()));
            }
         }
      } else {
         if (recomputeDependencies) {
            port.addDependency(new Dependency((short) 1, new Path(connector)));
         }
         // single connector
         Connector c = ResourceApi.getConnector(repoConn, connector, false);
         if (null == c) {
            return impactError(port, 8, "Connector \"" + connector + "\" does not exist.");
         }
      }
      return null;
   }

   /**
    * For a dirty resource, rebuilds dependencies from the pipeline procedures that exist plus the
    * definition set references. Then each step must name an existing procedure with exactly one
    * more parameter than the step has values, whose first parameter is XML with direction bit 1 or
    * 2 and whose later parameters are not outputs. Missing steps or procedures are level 8 and
    * shape errors level 16; passing clears an earlier impact.
    */
   private static boolean testWSPipelineImpact(RepositoryConnection repoConn, Resource resource, WSPipelineStep[] inputPipeline, WSPipelineStep[] outputPipeline) {
      if (IS_DISABLE)
         return false;
      String oldImpactMessage = resource.getImpactMessage();
      int oldImpactLevel = resource.getImpactLevel();
      List allSteps = new ArrayList();
      if (inputPipeline != null)
         allSteps.addAll(Arrays.asList(inputPipeline));
      if (outputPipeline != null)
         allSteps.addAll(Arrays.asList(outputPipeline));
      int impactLevel;
      String msg;

      if (resource.isDirty()) {
         List curDeps = resource.getDependencies();
         List newDeps = new ArrayList();

         Iterator itr = allSteps.iterator();
         while (itr.hasNext()) {
            WSPipelineStep step = (WSPipelineStep) itr.next();
            if (step != null && step.procedurePath != null) {
               Procedure proc = (Procedure) repoConn.getResource(new Path(step.procedurePath), (short) 3);
               if (proc != null) {
                  newDeps.add(Dependency.create(proc));
               }
            }
         }
         // null means a reference failed and the impact is already set; the dependencies are then
         // built from the pipeline procedures alone.
         Collection referenceDeps = getReferenceDependencies(repoConn, resource);
         if (referenceDeps != null) {
            newDeps.addAll(referenceDeps);
         }

         // An empty new list leaves the stored dependencies alone instead of clearing them.
         if (!newDeps.isEmpty()) {
            updateDependencies(resource, curDeps, newDeps);
            if (logger.isDebug()) {
               logger.debug("Dependencies updated");
            }
         }
      }

      Iterator itr = allSteps.iterator();
      while (itr.hasNext()) {
         WSPipelineStep step = (WSPipelineStep) itr.next();
         if (step != null && step.procedurePath != null) {
            Procedure proc = (Procedure) repoConn.getResource(new Path(step.procedurePath), (short) 3);
            if (proc == null) {
               impactLevel = 8;
               msg = "The procedure '" + step.procedurePath + "' does not exist.";
               return impactError(resource, impactLevel, msg);
            }

            int numParams = proc.getNumParameters();
            // Example: a step with two parameter values needs a three-parameter procedure, the
            // first parameter taking the XML document.
            int numValues = (step.parameterValues != null) ? step.parameterValues.length : 0;
            if (numParams != numValues + 1) {
               impactLevel = 16;
               msg = "The procedure '" + step.procedurePath + "' has the wrong number of parameters.  " + "Expecting '" + (numValues + 1) + "' but got '" + numParams + "'.";
               return impactError(resource, impactLevel, msg);
            }

            for (int p = 0; p < numParams; p++) {
               Parameter param = proc.getParameter(p);

               // The first parameter needs base type 269 and direction bit 1 or 2; for example
               // direction 4 fails while 1 and 2 pass.
               if (p == 0) {
                  // First parameter must be XML
                  if (param.getDataType().getBaseType() != 269 || (param.getDirection() & 3) == 0) {
                     impactLevel = 16;
                     msg = "The first parameter of  procedure '" + step.procedurePath + "' must be an XML parameter with direction IN or INOUT.";
                     return impactError(resource, impactLevel, msg);
                  }
               } else {
                  // Pipeline procedures must have no output parameters
                  if (param.getDirection() == 4) {
                     impactLevel = 16;
                     msg = "The procedure '" + step.procedurePath + "' has an output parameter." + " Pipeline procedures may not have output parameters";
                     return impactError(resource, impactLevel, msg);
                  }
               }
            } // END for (int p = 0; p < numParams; p++)

         } else {
            impactLevel = 8;
            msg = "The input and/or output pipelines have null steps" + " or contain steps that have a null procedurePath";
            return impactError(resource, impactLevel, msg);
         }

      } // END while (itr.hasNext())

      // Healthy before and after, so there is nothing to report.
      if (oldImpactMessage == null && oldImpactLevel == 0) {
         return false;
      }

      resource.setImpactLevel(0);
      resource.setImpactMessage(null);
      return true;
   }

   /**
    * Listener variant of the pipeline test: when recomputing, each step's procedure is added as a
    * dependency, by path when it does not exist yet, together with the reference dependencies. The
    * step rules and levels match the older test, and success returns null.
    */
   private static Boolean testWSPipelineImpact_NEW(Resource resource, WSPipelineStep[] inputPipeline, WSPipelineStep[] outputPipeline) {
      RepositoryConnection repoConn = resource.getConnection();
      boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(resource);
      List allSteps = new ArrayList();
      if (inputPipeline != null)
         allSteps.addAll(Arrays.asList(inputPipeline));
      if (outputPipeline != null)
         allSteps.addAll(Arrays.asList(outputPipeline));

      if (recomputeDependencies) {

         Iterator itr = allSteps.iterator();
         while (itr.hasNext()) {
            WSPipelineStep step = (WSPipelineStep) itr.next();
            if (step != null && step.procedurePath != null) {
               Procedure proc = (Procedure) repoConn.getResource(new Path(step.procedurePath), (short) 3);
               if (proc != null) {
                  resource.addDependency(Dependency.create(proc));
               } else {
                  // add proc by name
                  resource.addDependency(new Dependency((short) 3, new Path(step.procedurePath)));
               }
            }
         }

         Boolean result = addReferenceDependencies(resource);
         if (result != null)
            return result;
      }
      String msg;
      Iterator itr = allSteps.iterator();
      while (itr.hasNext()) {
         WSPipelineStep step = (WSPipelineStep) itr.next();
         if (step != null && step.procedurePath != null) {
            Procedure proc = (Procedure) repoConn.getResource(new Path(step.procedurePath), (short) 3);
            if (proc == null) {
               msg = "The procedure '" + step.procedurePath + "' does not exist.";
               return impactError(resource, 8, msg);
            }

            int numParams = proc.getNumParameters();
            int numValues = (step.parameterValues != null) ? step.parameterValues.length : 0;
            if (numParams != numValues + 1) {
               msg = "The procedure '" + step.procedurePath + "' has the wrong number of parameters.  " + "Expecting '" + (numValues + 1) + "' but got '" + numParams + "'.";
               return impactError(resource, 16, msg);
            }

            for (int p = 0; p < numParams; p++) {
               Parameter param = proc.getParameter(p);

               if (p == 0) {
                  // First parameter must be XML
                  if (param.getDataType().getBaseType() != 269 || (param.getDirection() & 3) == 0) {
                     msg = "The first parameter of  procedure '" + step.procedurePath + "' must be an XML parameter with direction IN or INOUT.";
                     return impactError(resource, 16, msg);
                  }
               } else {
                  // Pipeline procedures must have no output parameters
                  if (param.getDirection() == 4) {
                     msg = "The procedure '" + step.procedurePath + "' has an output parameter." + " Pipeline procedures may not have output parameters";
                     return impactError(resource, 16, msg);
                  }
               }
            } // END for (int p = 0; p < numParams; p++)

         } else {
            msg = "The input and/or output pipelines have null steps" + " or contain steps that have a null procedurePath";
            return impactError(resource, 8, msg);
         }

      } // END while (itr.hasNext())

      return null;
   }

   /**
    * Replaces the stored dependencies with newDeps when the count differs or any position differs
    * by compareTo or by exact signature; a null newDeps removes them all. Example: stored [A, B]
    * and new [B, A] are replaced because the positions differ.
    */
   private static void updateDependencies(Resource resource, List curDeps, List newDeps) {
      if (newDeps == null) {
         // need to remove existing dependencies?
         if (curDeps != null && curDeps.size() > 0)
            resource.removeDependencies();
      } else {
         boolean replaceDeps = false;
         if (newDeps.size() == curDeps.size()) {
            for (int i = 0; i < newDeps.size(); i++) {
               Dependency d1 = (Dependency) newDeps.get(i);
               Dependency d2 = (Dependency) curDeps.get(i);
               if (d2.compareTo(d1) != 0 || !DataTypeComparator.exactlyEquals(d1.getSignature(), d2.getSignature())) {
                  replaceDeps = true;
                  break;
               }
            }
         } else {
            replaceDeps = true;
         }
         if (replaceDeps) {
            resource.removeDependencies();
            for (int i = 0; i < newDeps.size(); i++) {
               resource.addDependency((Dependency) newDeps.get(i));
            }
         }
      }

   }

   /**
    * Writes level and message only when either differs, comparing messages with nulls in mind, and
    * returns whether it wrote. Example: stored (8, "x") with arguments (8, "x") returns false; (8,
    * "y") returns true. The _NEW tests return this value, so a repeated identical error reports no
    * change and stops propagation.
    */
   public static boolean impactError(Resource resource, int impactLevel, String impactMessage) {
      boolean impactChanged = impactLevel != resource.getImpactLevel()
            || !ComparisonPrimitives.nullEquals(impactMessage, resource.getImpactMessage());

      if (impactChanged) {
         resource.setImpactLevel(impactLevel);
         resource.setImpactMessage(impactMessage);
      }

      return impactChanged;
   }

   /**
    * Test a database table impact: its foreign keys and the generic table checks.
    *
    * @return true if impact changed
    */
   public static boolean testDatabaseTableImpact(RepositoryConnection repoConn, Table table) {
      if (IS_DISABLE)
         return false;
      // The first foreign-key pass collects the dependencies it requires into deps, which the
      // generic test stores together with the cache, reference and filter procedure dependencies.
      List<Dependency> deps = new ArrayList<Dependency>();
      boolean result = checkForeignKeys(repoConn, table, deps);
      result |= testGenericTableOrProcImpact(repoConn, table, deps);
      // The foreign key check runs again so that the generic checks cannot clear its impact.
      result |= checkForeignKeys(repoConn, table, new ArrayList<Dependency>());
      return result;
   }

   /**
    * The listener variant has no foreign-key check and runs only the generic test.
    */
   public static Boolean testDatabaseTableImpact_NEW(Table table) {
      return testGenericTableOrProcImpact_NEW(table);
   }

   /**
    * Runs the generic test with no extra dependencies.
    */
   public static boolean testGenericTableOrProcImpact(RepositoryConnection repoConn, Resource resource) {
      if (IS_DISABLE)
         return false;
      return testGenericTableOrProcImpact(repoConn, resource, Collections.EMPTY_LIST);
   }

   /**
    * For a dirty resource, rebuilds dependencies from the ones passed in, the cache resources, the
    * resolved definition set references and the filter procedures. It stops early when a reference
    * fails or a filter procedure is missing or impacted (level 4). Then it runs the cache
    * privilege and configuration checks, and clears the impact when there is no cache error and an
    * earlier message existed.
    */
   public static boolean testGenericTableOrProcImpact(RepositoryConnection repoConn, Resource resource, Collection<Dependency> deps) {
      if (IS_DISABLE)
         return false;
      String oldImpact = resource.getImpactMessage();
      if (resource.isDirty()) {
         Set newDeps = new HashSet(deps);
         Collection cacheDeps = getCacheDependencies(repoConn, resource);
         if (cacheDeps != null) {
            newDeps.addAll(cacheDeps);
         }
         Collection referenceDeps = getReferenceDependencies(repoConn, resource);
         if (referenceDeps == null) {
            // A failed reference has already set level 16; the change is reported by comparing the
            // old message with the new one.
            return !ComparisonPrimitives.nullEquals(oldImpact, resource.getImpactMessage());
         }
         newDeps.addAll(referenceDeps);
         // we always depend on the filter procs
         String[] filterPolicyProcPaths = RowBasedSecurityApi.getTableFilterPolicyProcPaths(resource);
         if (filterPolicyProcPaths.length > 0) {
            for (String path : filterPolicyProcPaths) {
               newDeps.add(new Dependency((short) 3, new Path(path), null));
            }
         }
         // each filter proc must exist and be unimpacted
         for (String filterProcPath : filterPolicyProcPaths) {
            Metadata m = repoConn.getResource(new Path(filterProcPath), (short) 3);
            if (m==null || ((Resource)m).getImpactLevel() != 0) {
               resource.setImpactMessage("Security Filter Policy Procedure " + filterProcPath + " is missing or impacted.");
               resource.setImpactLevel(4);
               return true;
            }
         }
         resource.setDependencies(newDeps);
         
      }
      boolean changed = false;
      if (CacheApi.checkCachePrivs(repoConn, resource)) {
         changed = true;
      }
      if (checkCacheConfig(repoConn, resource)) {
         if (oldImpact != null && !oldImpact.equals(resource.getImpactMessage()))
            return changed;
         return true;
      } else if (oldImpact != null) {
         resource.setImpactLevel(0);
         resource.setImpactMessage(null);
         return true;
      }
      return changed;
   }

   
   /**
    * Listener variant of the generic test: only a recompute pass adds and checks the cache,
    * reference and filter procedure dependencies; every pass runs the cache checks, whose result,
    * null when fine, is returned.
    */
   public static Boolean testGenericTableOrProcImpact_NEW(Resource resource) {
      RepositoryConnection repoConn = resource.getConnection();
      boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(resource);
      if (recomputeDependencies) {
         Boolean result = addCacheDependencies_NEW(resource);
         if (result != null)
            return result;
         result = addReferenceDependencies(resource);
         if (result != null)
            return result;
         // we always depend on the filter procs
         String[] filterPolicyProcPaths = RowBasedSecurityApi.getTableFilterPolicyProcPaths(resource);
         for (String filterPolicyProcPath : filterPolicyProcPaths) {
            if (recomputeDependencies) {
               resource.addDependency(new Dependency((short) 3, new Path(filterPolicyProcPath)));
            }
            Resource meta = repoConn.getResource(new Path(filterPolicyProcPath), (short) 3);
            if (meta==null || meta.getImpactLevel() != 0) {
               return impactError(resource, 4,
                     "Security Filter Policy Procedure " + filterPolicyProcPath + " is missing or impacted.");
            }
         }
      }
      CacheApi.checkCachePrivs(repoConn, resource);
      return checkCacheConfig_NEW(repoConn, resource);
   }

   /**
    * Tests the resource's own trigger, if any, through testImpact and returns that result.
    */
   public static boolean testChildTrigger(RepositoryConnection repoConn, Metadata meta) throws Exception {
      if (IS_DISABLE)
         return false;
      Resource childTrigger = ((Resource) meta).getTrigger(false);
      if (childTrigger != null)
         return testImpact(repoConn, childTrigger);
      return false;
   }

   public static Boolean testChildTrigger_NEW(Metadata meta) {
      Trigger childTrigger = ((Resource) meta).getTrigger(false);
      if (childTrigger != null)
         return testTriggerImpact_NEW(childTrigger);
      return null;
   }

   /**
    * Make sure all associated references exist.
    * 
    * @param repoConn repository connection
    * @param resource the resource holding the references
    * @param references reference data types; resolved ones are replaced by their dependencies
    * @return false if a reference could not be resolved
    */
   private static boolean checkReferenceImpact(RepositoryConnection repoConn, Resource resource, Collection references) {
      if (IS_DISABLE)
         return false;
      // An empty collection has nothing to resolve and passes.
      if (references.isEmpty()) {
         return true;
      }
      DataType dt;
      String ref, typeName;
      Iterator i = references.iterator();
      // Resolved references are removed from the caller's collection during the loop, and their
      // definition set dependencies are added back afterwards, so on success the collection holds
      // dependencies instead of data types.
      Collection<Dependency> c = new HashSet<Dependency>();
      while (i.hasNext()) {
         dt = (DataType) i.next();
         ref = dt.getReferenceDefinitionSet();
         if (null != ref) {
            DefinitionSet defSet = null;
            Path p = new Path(ref);
            try {
               // A RepositoryAuthException is level 16 and records a dependency on the set's path,
               // so the resource is retested when that set changes.
               defSet = (DefinitionSet) repoConn.getResource(p, (short) 10, 1);
            } catch (RepositoryAuthException rae) {
               String msg = "Unsufficent access to definition set:  '" + ref + "'.  Reason:  " + rae.getMessage();
               resource.setImpactLevel(16);
               resource.setImpactMessage(msg);
               addDependency(p, (short) 10, resource);
               return false;
            }
            if (defSet == null) {
               String msg = "Unable to resolve definition set:  '" + ref + "'.";
               resource.setImpactLevel(16);
               resource.setImpactMessage(msg);
               addDependency(p, (short) 10, resource);
               return false;
            } else if (defSet.getId() == resource.getId()) {
               // this resource is the referenced definition set itself
               i.remove();
               continue;
            }
            typeName = dt.getReferenceType();

            // Definitions of kind -3908 are tried before kind -3907.
            Definition def = defSet.getDefinition(typeName, (short) -3908);
            if (def == null) {
               def = defSet.getDefinition(typeName, (short) -3907);
               if (def == null) {
                  String msg = "Unable to resolve definition set:  '" + ref + "', definition '" + typeName + "'.";
                  resource.setImpactLevel(16);
                  resource.setImpactMessage(msg);
                  // A missing definition adds a dependency on the live set, so a later change to
                  // that set retests this resource.
                  resource.addDependency(Dependency.create(defSet));
                  return false;
               }
            }
            // everything found, take it off the list so we don't verify it again
            i.remove();
            c.add(Dependency.create(defSet));
         }
      }
      references.addAll(c);
      return true;
   }

   /**
    * Listener variant of the reference check: it leaves the collection unchanged, skips references
    * to the resource's own path, adds a type 10 dependency per referenced set when recomputing,
    * and reports a missing set or definition as level 8.
    */
   private static Boolean checkReferenceImpact_NEW(Resource resource, Collection references) {
      RepositoryConnection repoConn = resource.getConnection();
      boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(resource);
      if (references.isEmpty()) {
         return null;
      }
      DataType dt;
      String ref, typeName;
      Iterator i = references.iterator();
      while (i.hasNext()) {
         dt = (DataType) i.next();
         ref = dt.getReferenceDefinitionSet();
         if (null != ref) {
            Path p = new Path(ref);
            if (resource.getPath().equals(p)) {
               // this resource is the referenced definition set itself
               continue;
            }
            if (recomputeDependencies) {
               // add dependency to referenced defn set
               resource.addDependency(new Dependency((short) 10, p));
            }
            DefinitionSet defSet = (DefinitionSet) repoConn.getResource(p,
                  (short) 10);
            if (defSet == null) {
               String msg = "Unable to resolve definition set:  '" + ref + "'.";
               return impactError(resource, 8, msg);
            }
            typeName = dt.getReferenceType();

            Definition def = defSet.getDefinition(typeName, (short) -3908);
            if (def == null) {
               def = defSet.getDefinition(typeName, (short) -3907);
               if (def == null) {
                  String msg = "Unable to resolve definition set:  '" + ref + "', definition '"
                        + typeName + "'.";
                  return impactError(resource, 8, msg);
               }
            }
         }
      }
      return null;
   }

   /**
    * Adds a type 10 dependency on p unless a stored dependency already has the same path and the
    * given type.
    */
   private static void addDependency(Path p, short type, Resource r) {
      Iterator<Dependency> i = r.getDependencies().iterator();
      while (i.hasNext()) {
         Dependency d = i.next();
         if (d.getPath().equals(p) && type == d.getType()) {
            return;
         }
      }
      r.addDependency(new Dependency((short) 10, p));
   }

   /**
    * Adds dt when it names a non-empty definition set, then recurses into the elements of records
    * with base type 4097 or 4098, so nested references are collected depth-first. Example: a
    * record whose element type names /shared/defs adds that element type after checking the record
    * itself.
    */
   private static void getReferenceTypes(DataType dt, Collection list) {
      if (dt.getReferenceDefinitionSet() != null && dt.getReferenceDefinitionSet().length() > 0) {
         list.add(dt);
      }
      if (dt.getBaseType() == 4097 || dt.getBaseType() == 4098) {
         RecordDataType rdt = (RecordDataType) dt;
         for (int j = 0; j < rdt.getNumElements(); j++) {
            getReferenceTypes(rdt.getElement(j).getDataType(), list);
         }
      }
   }

    /**
     * Compares stored parameters with compiled ones by position: first the count, then for each
     * position the name, direction and data type, exact when exactlyEquals is set. The first
     * mismatch returns false and, with reportError, is written as level 64; the count message
     * depends on the subtype. Subtype -132 skips matching output parameters, and subtype -117
     * reports only some direction mismatches.
     */
    private static boolean compareParameters(Procedure sp, Parameter[] compiledParams, boolean reportError, boolean exactlyEquals) {
        // check for matching parameters against compiled
        if (compiledParams.length != sp.getNumParameters()) {
            String msg = null;
            switch (sp.getSubType()) {
                case -127:
                case -126:
                case -117:
                case -116:
                    msg = "The number of parameters in the design does not match the number of parameters defined in the transform model.";
                    break;
                case -115:
                    msg = "The number of parameters in the design does not match the number of parameters defined in the SQL Script text.";
                    break;
                default:
                    msg = "The number of parameters in the design does not match the number of parameters defined in the resource.";
                    break;
            }

            if (reportError) {
                if (sp.getImpactLevel() != 64 || !msg.equals(sp.getImpactMessage())) {
                    sp.setImpactLevel(64);
                    sp.setImpactMessage(msg);
                }
            }

            return false;
        }

        for (int i = 0; i < compiledParams.length; i++) {
            Parameter param = sp.getParameter(i);

            if (sp.getSubType() == -132 && param.getDirection() == compiledParams[i].getDirection() && param.getDirection() == 4) {
                continue;
            }

            String msg = null;
            String paramName = param.getName();
            String compiledName = compiledParams[i].getName();
            if (!param.getName().equals(compiledParams[i].getName())) {
                msg = "Design mode error:  The user designed parameter named '" + paramName + "' does not match the actual parameter's name '" + compiledName + "'";
            } else if (param.getDirection() != compiledParams[i].getDirection()) {
                // for this subtype only some direction mismatches are reported
                if (sp.getSubType() == -117) {
                    // For -117 a direction mismatch is reported only when a stored input's
                    // compiled direction has neither bit 1 nor 2, or a stored output's has none of
                    // bits 2, 4 or 8. Example: stored 1 against compiled 2 passes because 2 & 3 is
                    // 2; stored 1 against compiled 4 is reported.
                    if (((param.getDirection() == 1) && ((compiledParams[i].getDirection() & 3) == 0))
                            || ((param.getDirection() == 4) && ((compiledParams[i].getDirection() & 0xe) == 0))) {
                        String userDirection = ConvertApi.convertParameterDirectionToString(param.getDirection());
                        String compiledDirection = ConvertApi.convertParameterDirectionToString(compiledParams[i].getDirection());
                        msg = "Design mode error:  The user designed parameter '" + paramName + "' has a direction of " + userDirection + " which does not match the actual parameter's direction: " + compiledDirection;
                    }
                } else {
                    String userDirection = ConvertApi.convertParameterDirectionToString(param.getDirection());
                    String compiledDirection = ConvertApi.convertParameterDirectionToString(compiledParams[i].getDirection());
                    msg = "Design mode error:  The user designed parameter '" + paramName + "' has a direction of " + userDirection + " which does not match the actual parameter's direction: " + compiledDirection;
                }
            } else if (!DataTypeComparator.equals(param.getDataType(), compiledParams[i].getDataType(), exactlyEquals)) {
                String userType = JdbcDataTypes.getBestJdbcDataTypeName(param.getDataType());
                String compiledType = JdbcDataTypes.getBestJdbcDataTypeName(compiledParams[i].getDataType());
                msg = "Design mode error:  The user designed parameter '" + paramName + "' has a data type of '" + userType + "' which does not match the actual parameter's data type: " + compiledType;
            }

            if (msg != null) {
                if (reportError) {
                    if (sp.getImpactLevel() != 64 || !msg.equals(sp.getImpactMessage())) {
                        sp.setImpactLevel(64);
                        sp.setImpactMessage(msg);
                    }
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Name-based comparison for XQuery: the counts must match and the stored design must have
     * exactly one output. Each stored parameter is paired with the compiled one of the same name
     * or, with reportError true, an output with the first compiled output met before a name match.
     * Types that differ are still accepted when both have the same base type 267 or 269.
     */
    private static boolean compareXQueryParameters(Procedure sp, Parameter[] compiledParams, boolean reportError, boolean exactlyEquals) {
        // check for matching parameters against compiled
        if (compiledParams.length != sp.getNumParameters()) {
            String msg = null;
            msg = "The number of parameters in the design does not match the number of parameters defined in the XQuery text.";

            if (reportError) {
                if (sp.getImpactLevel() != 64 || !msg.equals(sp.getImpactMessage())) {
                    sp.setImpactLevel(64);
                    sp.setImpactMessage(msg);
                }
            }

            return false;
        }

        int outParams = 0;
        for (int i = 0; i < sp.getNumParameters(); i++) {
            Parameter param = sp.getParameter(i);
            if (param.getDirection() == 4) {
                outParams++;
            }
        }
        if (outParams != 1) {
            String msg = null;
            msg = "The number of output parameters in the design does not match the number of output parameters defined in the XQuery text.";

            if (reportError) {
                if (sp.getImpactLevel() != 64 || !msg.equals(sp.getImpactMessage())) {
                    sp.setImpactLevel(64);
                    sp.setImpactMessage(msg);
                }
            }

            return false;
        }

        for (int i = 0; i < sp.getNumParameters(); i++) {
            String msg = null;
            Parameter param = sp.getParameter(i);
            Parameter compiledParam = null;

            for (int j = 0; j < compiledParams.length; j++) {
                if (param.getName().equals(compiledParams[j].getName())) {
                    compiledParam = compiledParams[j];
                    break;
                } else {
                    // check for a matching out param
                    if (reportError) {
                        // With reportError on, an output may pair with a compiled output of
                        // another name, so a renamed output is accepted.
                        if (param.getDirection() == 4 && param.getDirection() == compiledParams[j].getDirection()) {
                            compiledParam = compiledParams[j];
                            break;
                        }
                    }
                }
            }

            if (compiledParam == null) {
                msg = "Design mode error:  The user designed parameter name '" + param.getName() + "' does not match the actual parameters name";
            } else if (param.getDirection() != compiledParam.getDirection()) {
                String userDirection = ConvertApi.convertParameterDirectionToString(param.getDirection());
                String compiledDirection = ConvertApi.convertParameterDirectionToString(compiledParam.getDirection());
                msg = "Design mode error:  The user designed parameter '" + param.getName() + "' has a direction of " + userDirection + " which does not match the actual parameter's direction: " + compiledDirection;
            }
            else if (!DataTypeComparator.equals(param.getDataType(), compiledParam.getDataType(), exactlyEquals)) {
                // if param types don't match, they are still accepted when both share base type 267 or 269
                if (!((param.getDataType().getBaseType() == compiledParam.getDataType().getBaseType()) && ((param.getDataType().getBaseType() == 267) || (param.getDataType().getBaseType() == 269)))) {
                    String userType = JdbcDataTypes.getBestJdbcDataTypeName(param.getDataType());
                    String compiledType = JdbcDataTypes.getBestJdbcDataTypeName(compiledParam.getDataType());
                    msg = "Design mode error:  The user designed parameter '" + param.getName() + "' has a data type of '" + userType + "' which does not match the actual parameter's data type: " + compiledType;
                }
            }

            if (msg != null) {
                if (reportError) {
                    if (sp.getImpactLevel() != 64 || !msg.equals(sp.getImpactMessage())) {
                        sp.setImpactLevel(64);
                        sp.setImpactMessage(msg);
                    }
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Returns true for base type 4100, and recursively for records of base type 4098 that contain
     * one; other record kinds, 4097 included, are not searched. Example: a 4098 record with an
     * element of base type 4100 returns true.
     */
    public static boolean hasArray(DataType dt) {
        switch (dt.getBaseType()) {
            case 4098: {
                RecordDataType rdt = (RecordDataType) dt;
                for (int j = 0; j < rdt.getNumElements(); j++) {
                    RecordElement element = rdt.getElement(j);
                    if (hasArray(element.getDataType())) {
                        return true;
                    }
                }
                break;
            }
            case 4100: {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false at the first stored dependency whose path and type no longer resolve, after
     * setting level 8 with that path in the message.
     */
    private static boolean checkExistenceOfResourceDependencies(RepositoryConnection repoConn, Resource resource) {
        List dependecies = resource.getDependencies();
        Iterator it = dependecies.iterator();
        while (it.hasNext()) {
            Dependency dep = (Dependency) it.next();
            if (repoConn.getResource(dep.getPath(), dep.getType()) == null) {
                resource.setImpactLevel(8);
                resource.setImpactMessage("The resource " + dep.getPath() + " does not exist or is not of the expected type.");
                return false;
            }
        }

        return true;
    }

    /**
     * Acts only for a resource with a configured and enabled cache: a configuration message
     * becomes level 64, written only when different, and returns true. The message is computed
     * before the enabled check, with both correction flags passed as true.
     */
    private static boolean checkCacheConfig(RepositoryConnection repoConn, Resource resource) {
        if (!CacheApi.isCacheConfigured(resource)) {
            return false;
        }

        String message = getCheckCacheConfigMessage(repoConn, resource, true, true);

        if (!CacheApi.isCacheEnabled(resource)) {
            return false;
        }

        if (message != null) {
            if (resource.getImpactLevel() != 64 || !message.equals(resource.getImpactMessage())) {
                resource.setImpactLevel(64);
                resource.setImpactMessage(message);
            }

            // an error was detected in the cache configuration
            return true;
        }

        return false;
    }

    /**
     * Listener form of the cache configuration check: null unless an enabled cache has a
     * configuration message, which is returned as a level 64 error.
     */
    private static Boolean checkCacheConfig_NEW(RepositoryConnection repoConn, Resource resource) {
        if (!CacheApi.isCacheConfigured(resource)) {
            return null;
        }

        String message = getCheckCacheConfigMessage(repoConn, resource, true, true);

        if (!CacheApi.isCacheEnabled(resource)) {
            return null;
        }

        if (message != null) {
            return impactError(resource, 64, message);
        }

        return null;
    }

    /**
     * Returns the first error from a chain of checks, or null: a path longer than 255 characters,
     * then the resource signature, the data source configuration, mapping compatibility and
     * indexes. Example: a 300-character path returns bundle message 9901179 filled with the path
     * and 255.
     */
    public static String getCheckCacheConfigMessage(RepositoryConnection repoConn, Resource resource, boolean correctLastTracking, boolean correctTargetMap) {
        String result = null;

        String path = resource.getPath().toString();
        if (path.length() > 255) {
            result = ApiResources.getBundleMessage(9901179,
                    new Object[]{path, Integer.valueOf(255)});
            return result;
        }

        result = CacheApi.checkResourceSignature(repoConn, resource);
        if (result != null) {
            return result;
        }

        result = CacheApi.checkResourceDataSourceConfig(repoConn, resource, true);
        if (result != null) {
            return result;
        }

        result = CacheApi.checkCompatibleMapping(repoConn, resource);
        if (result != null) {
            return result;
        }

        return CacheApi.checkIndexes(repoConn, resource);
    }

    /**
     * Collects reference types from a type 2 resource's columns or a type 3 resource's parameters
     * and resolves them. Returns null when resolution failed (the impact is already set),
     * otherwise the list, which by then holds definition set dependencies.
     */
    public static List getReferenceDependencies(RepositoryConnection repoConn, Resource resource) {
        List references = new ArrayList();

        if (resource.getType() == 2) {
            Table table = (Table) resource;
            for (int i = 0; i < table.getNumColumns(); i++) {
                Column col = table.getColumn(i);
                getReferenceTypes(col.getDataType(), references);
            }
        } else if (resource.getType() == 3) {
            for (int i = 0; i < ((Procedure) resource).getNumParameters(); i++) {
                Parameter param = ((Procedure) resource).getParameter(i);
                getReferenceTypes(param.getDataType(), references);
            }
        }

        if (references.size() > 0) {
            if (!checkReferenceImpact(repoConn, resource, references)) {
                return null;
            }
        }

        return references;
    }

    /**
     * Returns null when there is nothing to check, otherwise the result of
     * checkReferenceImpact_NEW.
     */
    private static Boolean addReferenceDependencies(Resource resource) {
        List references = new ArrayList();

        if (resource.getType() == 2) {
            Table table = (Table) resource;
            for (int i = 0; i < table.getNumColumns(); i++) {
                Column col = table.getColumn(i);
                getReferenceTypes(col.getDataType(), references);
            }
        } else if (resource.getType() == 3) {
            for (int i = 0; i < ((Procedure) resource).getNumParameters(); i++) {
                Parameter param = ((Procedure) resource).getParameter(i);
                getReferenceTypes(param.getDataType(), references);
            }
        }

        if (references.size() == 0) {
            return null;
        }

        return checkReferenceImpact_NEW(resource, references);
    }

    /**
     * For a cached resource, returns a dependency on the storage source (type 8) and, unless the
     * resource is a cache policy, one on each storage target (type 2); each is built from the live
     * resource or, when missing, from the path alone. Lookup and path errors are swallowed, so one
     * bad entry only drops that dependency. Returns null when no cache is configured.
     */
    private static List<Dependency> getCacheDependencies(RepositoryConnection repoConn, Resource resource) {
        if (!CacheApi.isCacheConfigured(resource)) {
            return null;
        }

        List<Dependency> result = new ArrayList<Dependency>();
        try {
            // check for existence of storage source
            Path p = new Path(CacheApi.getStorageSource(resource));
            Resource storageSource = null;
            try {
                storageSource = repoConn.getResource(p, (short) 8, 1);
            } catch (Exception ex) {
            }
            if (storageSource != null) {
                result.add(Dependency.create(storageSource));
            } else {
                result.add(new Dependency((short) 8, p, null));
            }
        } catch (Exception ex) {
        }

        // storage targets are not checked for cache policies
        if (!CacheGroupApi.isCachePolicy(resource)) {
            // check for existence of storage targets
            Map targets = CacheApi.getStorageTargets(resource);
            Iterator ii = targets.values().iterator();
            while (ii.hasNext()) {
                String path = (String) ii.next();
                try {
                    Path p = new Path(path);
                    Resource target = null;
                    try {
                        target = repoConn.getResource(p, (short) 2, 1);
                    } catch (Exception ex) {
                    }
                    if (target != null) {
                        result.add(Dependency.create(target));
                    } else {
                        result.add(new Dependency((short) 2, p, null));
                    }
                } catch (Exception ex) {
                }
            }
        }

        return result;
    }

    /**
     * Listener variant: when recomputing, adds the storage source and targets as dependencies by
     * path, and returns a level 8 error at the first one that is missing; cache policies skip the
     * targets.
     */
    private static Boolean addCacheDependencies_NEW(Resource resource) {
        RepositoryConnection repoConn = resource.getConnection();

        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(resource);

        if (!CacheApi.isCacheConfigured(resource)) {
            return null;
        }

        // check for existence of storage source
        Path p = new Path(CacheApi.getStorageSource(resource));
        if (recomputeDependencies) {
            resource.addDependency(new Dependency((short) 8, p));
        }

        Resource storageSource = repoConn.getResource(p, (short) 8);
        if (storageSource == null) {
            return impactError(resource, 8, "The resource '" + p + "' does not exist");
        }

        // storage targets are not checked for cache policies
        if (CacheGroupApi.isCachePolicy(resource)) {
            return null;
        }

        // check for existence of storage targets
        Map targets = CacheApi.getStorageTargets(resource);

        Iterator ii = targets.values().iterator();
        while (ii.hasNext()) {
            String path = (String) ii.next();
            if (recomputeDependencies) {
                resource.addDependency(new Dependency((short) 2, new Path(path)));
            }

            Resource target = repoConn.getResource(new Path(path), (short) 2);
            if (target == null) {
                return impactError(resource, 8, "The resource '" + path + "' does not exist");
            }
        }

        return null;
    }

    /**
     * Delegates to testImpactOfLegacyWebService, which rechecks every VirtualWsdl data source.
     */
    public static void testImpactOfHostnameChange(RepositoryConnection repoConn, String hostname) {
        testImpactOfLegacyWebService(repoConn);
    }

    /**
     * For each WSDL source of type 8 and subtype -300 whose type attribute is VirtualWsdl,
     * regenerates its definition set. On failure the Definitions child set is created if needed
     * and gets level 2 when it is at level 0. The source is then retested as a data source, and
     * its dependents are checked when that test reports a change.
     */
    public static void testImpactOfLegacyWebService(RepositoryConnection repoConn) {
        List wsdlSources = repoConn.getResourcesByType((short) 8, (short) -300);
        Iterator it = wsdlSources.iterator();
        while (it.hasNext()) {
            WsDefinitions wsDefs = (WsDefinitions) it.next();
            // only check VirtualWsdl sources, i.e., Composite Data Services
            if (!"VirtualWsdl".equals(wsDefs.getAttribute("type"))) {
                continue;
            }
            // check Definitions for validity
            WsdlDefinitionSetBuilder builder = WsdlDefinitionSetBuilderFactory.newInstance();
            builder.setMdDefinition(wsDefs);
            try {
                builder.buildDefinitionSet();
            } catch (Exception e) {
                DefinitionSet defSet = (DefinitionSet) wsDefs.getMetadata("Definitions", (short) 10);
                if (defSet == null) {
                    defSet = (DefinitionSet) wsDefs.createMetadata("Definitions", (short) 10, (short) -124);
                }

                if (defSet.getImpactLevel() == 0) {
                    defSet.setImpactLevel(2);
                    String msg = e.getMessage();
                    if (msg == null) {
                        msg = "Internal error. Check server log.";
                        logger.log("Error regenerating WSDL for Composite Data Service", e);
                    }
                    defSet.setImpactMessage("Error generating WSDL definition set: " + msg);
                }
            }

            // re-check the data source impact and, on change, its dependents

            boolean impactChanged = false;
            impactChanged = testDataSourceImpact(repoConn, wsDefs);
            if (impactChanged) // check the dependent resources
            {
                checkDependents(repoConn, wsDefs);
            }
        }
    }

    /**
     * Validates each foreign key of the table: the primary key table name, the referenced table's
     * existence, the primary key name, that index having index type 5, and each column pair (both
     * named, the foreign column present, the primary column in the index and in the table,
     * comparable types). Only the first message found is kept across all keys. The required
     * dependencies go into requiredDeps; a message is written as level 64 only when different, and
     * only then does the method return true.
     */
    public static boolean checkForeignKeys(RepositoryConnection repoConn, Table table, Collection requiredDeps) {
        String message = null;
        List<Dependency> oldDeps = table.getDependencies();
        Iterator it = table.getForeignKeyNames(); // get a list of foreign keys names
        while (it.hasNext()) {
            ForeignKey fk = table.getForeignKey((String) (it.next()));
            String pkTableName = fk.getPrimaryKeyTableName(); // verify that primary key table exist
            if (pkTableName == null || pkTableName.length() == 0) {
                message = ApiResources.getBundleMessage(9906401, new Object[]{table.getPath(), fk.getName()});
            }
            Path pkTableNamePath = new Path(pkTableName);
            Table pkTable = (Table) repoConn.getResource(pkTableNamePath, (short) 2);
            if (pkTable == null) {
                // add proper dependency
                boolean found = false;
                // A stored dependency on the missing table's path is reused, so its signature is
                // kept.
                for (Dependency d : oldDeps) {
                    if (d.getPath().equals(pkTableNamePath) && d.getType() == 2) {
                        requiredDeps.add(d);
                        found = true;
                    }
                }
                if (!found) {
                    requiredDeps.add(new Dependency((short) 2, pkTableNamePath));
                }

                if (message == null) {
                    message = ApiResources.getBundleMessage(9906402, new Object[]{
                            table.getPath(),
                            fk.getName(),
                            pkTableName});
                }

                // A non-zero data source id adds a dependency on that data source as well as on
                // the parent.
                if (table.getDatasourceId()!= 0) {
                    requiredDeps.add(Dependency.create(repoConn, table.getDatasourceId()));
                    requiredDeps.add(Dependency.create(table.getParent()));
                } else {
                    requiredDeps.add(Dependency.create(table.getParent()));
                }
            } else {
                // for self-referencing primary key tables, skip requiring the table as it's dependencies.
                if (table.getPath().equals(pkTableNamePath)) {
                    if (table.getDatasourceId()!= 0) {
                        requiredDeps.add(Dependency.create(repoConn, table.getDatasourceId()));
                    }
                } else {
                    requiredDeps.add(Dependency.create(pkTable));
                }
            }

            String pkName = null;
            if (message == null) {
                pkName = fk.getPrimaryKeyName(); // verify that primary key name was specified
                if (pkName == null || pkName.length() == 0) {
                    message = ApiResources.getBundleMessage(9906403, new Object[]{table.getPath(), fk.getName()});
                }
            }

            Index pk = null;
            if (message == null) {
                pk = pkTable.getIndex(pkName); // verify that primary key exist
                                               // and is an index of PK type
                if (pk == null || pk.getIndexType() != 5) {
                    message = ApiResources.getBundleMessage(9906404, new Object[]{table.getPath(), fk.getName(), pkTableName, pkName});
                }
            }

            if (message == null) { // verify that foreign key columns are present
                // and primary key exposes these columns
                for (int i = 0; i < fk.getNumColumns(); i++) {
                    String fkColName = fk.getForeignKeyColumnName(i);
                    String pkColName = fk.getPrimaryKeyColumnName(i);
                    if (fkColName == null || pkColName == null) {
                        message = ApiResources.getBundleMessage(9906405, new Object[]{table.getPath(), fk.getName(), Integer.valueOf(i)});
                        break;
                    }
                    Column fkCol = table.getColumn(fkColName);
                    if (fkCol == null) {
                        message = ApiResources.getBundleMessage(9906406, new Object[]{table.getPath(), fk.getName(), fkColName});
                        break;
                    }

                    boolean found = false;
                    for (int j = 0; j < pk.getNumColumns(); j++) {
                        if (pkColName.equals(pk.getColumnName(j))) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        message = ApiResources.getBundleMessage(9906407, new Object[]{table.getPath(), fk.getName(), pkColName, pkName});
                        break;
                    }
                    Column pkCol = pkTable.getColumn(pkColName);
                    if (pkCol == null) {
                        message = ApiResources.getBundleMessage(9906407, new Object[]{table.getPath(), fk.getName(), pkColName, pkName});
                        break;
                    }

                    DataType fkType = fkCol.getDataType();
                    DataType pkType = pkCol.getDataType();

                    if (!DataTypeComparator.isComparableToWithEquals(fkType, pkType)) {
                        message = ApiResources.getBundleMessage(9906408, new Object[]{table.getPath(), fk.getName(), fkColName, pkColName, Integer.valueOf(i)});
                        break;
                    }
                }
            }
        }

        if (message != null) {
            if (table.getImpactLevel() != 64 || !message.equals(table.getImpactMessage())) {
                table.setImpactLevel(64);
                table.setImpactMessage(message);
                return true;
            }
        }
        return false;
    }

    /**
     * Sets level 64 with message 9901125 for the first index that has no columns or names a column
     * the table lacks, and returns true. Since setMessage's result is not used, a repeat of the
     * same error still returns true here.
     */
    public static boolean checkIndex(RepositoryConnection repoConn, Table table) {
        if (IS_DISABLE)
            return false;

        Index indx = null;

        Iterator<String> it = table.getIndexNames();
        if (it != null) {
            while (it.hasNext()) {

                indx = table.getIndex(it.next());
                if (indx != null) {
                    int nIndxCol = indx.getNumColumns();
                    if (nIndxCol == 0) { // index without columns
                        setMessage(table, 9901125, new Object[]{indx.getName(), table.getPath(), ""});
                        return true;
                    } else {
                        for (int i = 0; i < nIndxCol; i++) { // every index column must exist in the table
                            String indxColName = indx.getColumnName(i);
                            if (table.getColumn(indxColName) == null) {
                                setMessage(table, 9901125, new Object[]{indx.getName(), table.getPath(), indxColName});
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean setMessage(Table table, int msgId, Object[] args) {
        String message = ApiResources.getBundleMessage(msgId, args);
        return setImpact(64, message, table);
    }

    /**
     * Same rule as impactError with the arguments in another order: writes, and returns true, only
     * when the level or the message differs.
     */
    private static boolean setImpact(int level, String message, Resource resource) {
        if (resource.getImpactLevel() == level && ComparisonPrimitives.nullEquals(resource.getImpactMessage(), message)) {
            return false;
        }

        resource.setImpactLevel(level);
        resource.setImpactMessage(message);
        return true;
    }

    /**
     * Reconfigures each port binding of a composite web service and compares the marshalled
     * binding model before and after; a change, or a new level or message, stores the model again.
     * SOAP contract-first bindings also check their contract set (level 32 when impacted) and
     * bring operation links in line with it; a missing security policy is level 8; any exception
     * is level 32 with its message. A service without a model gets a new one with default SOAP and
     * RESTful bindings.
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
                bindingModel = createNewBindingModel(webService);
            }
            else {
                Iterator<WSPortBinding> portBindingIter = bindingModel.getPortBindings().iterator();
                while (portBindingIter.hasNext()) {
                    WSPortBinding portBinding = (WSPortBinding)portBindingIter.next();

                    if (portBinding instanceof SOAPPortBinding) {
                        // On a recompute pass, all dependencies are removed once for each SOAP
                        // binding, before that binding adds its own.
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

                            // The contract set's own message is embedded in this service's level
                            // 32 message.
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
                                // The first missing policy sets level 8; a later missing policy
                                // does not change the message.
                                if (impactLevel != 8) {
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

                if (recomputeDependencies) {
                    List<Link> operations = webService.getOperations();
                    for (Link link : operations) {
                        webService.addDependency(Dependency.create(link));
                    }
                }
            }

            bindingModelAfter = WSBindingModel.marshall(bindingModel);
            // Comparing the marshalled strings detects any change the binding factories made to
            // the model.
            impactChanged = !bindingModelAfter.equals(bindingModelBefore);
        }
        catch (Exception e) {
            impactLevel = 32;
            impactMessage = e.getMessage();
        }

        // Force an update depending on the previous impact level and message
        if (impactLevel != webService.getImpactLevel() || (impactMessage != null
                ? !impactMessage.equals(webService.getImpactMessage()) : webService.getImpactMessage() != null)) {
            // An update is forced when the level changed or when the new message differs from the
            // stored one, with a null message on either side compared safely.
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
     * Listener variant of the composite web service test. It walks the existing binding model and
     * configures implementation-first bindings. For contract-first SOAP bindings it reports a
     * stored resourceInferrenceFailure attribute, clearing it, as level 32 and a missing contract
     * as level 8, and re-links the contract operations when recomputing. Security policies are
     * then checked, and implementation-first services have their binding model serialised again.
     * Returns null unless an error is reported.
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

            if (portBinding instanceof RestfulPortBinding && !isContractFirst) {
                RestfulPortBinding restfulPortBinding = (RestfulPortBinding)portBinding;

                new RestfulImplFirstBindingFactory().configurePortBinding(webService, restfulPortBinding);
            }
            else if (portBinding instanceof SOAPPortBinding) {
                SOAPPortBinding soapPortBinding = (SOAPPortBinding)portBinding;

                if (soapPortBinding.isContractFirst()) {
                    Path contractPath = soapPortBinding.getContract();

                    if (recomputeDependencies && contractPath != null)
                        webService.addDependency(new Dependency((short) 10, contractPath));

                    String resourceInferrenceFailure = (String)webService.getAttribute("resourceInferrenceFailure");
                    if (logger.isDebug())
                        logger.debug("resourceInferrenceFailure value on web service " + webService.getPath() + ": " + resourceInferrenceFailure);

                    if (resourceInferrenceFailure != null) {
                        // The attribute is cleared before the error is returned, so the same
                        // failure is not reported on the next pass.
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
                            // Each operation link is reset to depend only on its target, and that
                            // target gains a dependency on the contract set.
                            Resource contractOperation = link.getTarget();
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

        // A dependency on the policy named by the freshly configured SOAP binding is added before
        // the model is stored.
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
        // Every existing link id starts as a deletion candidate; ids reached through an operation
        // binding are removed below, and whatever is left is deleted at the end.
        Set<Integer> linksToDelete = new HashSet<Integer>();
        for (Link link : links)
            linksToDelete.add(link.getId());

        Iterator<SOAPOperationBinding> operationBindingsIter = contractFirstBinding.getOperationBindings().iterator();
        while (operationBindingsIter.hasNext()) {
            SOAPOperationBinding procedureBinding = (SOAPOperationBinding)operationBindingsIter.next();

            Link link = (Link)webService.getChild(procedureBinding.getResourceName(), (short) 9);
            if (link == null) {
                // A missing link is created as a child of the service with target type 3.
                link = (Link)webService.createMetadata(procedureBinding.getResourceName(), (short) 9, (short) 0);
                link.setAttribute("targetType", (short)3);
            }

            // create the "real" signature information...
            DefinitionSet definitionSet = (DefinitionSet)conn.getResource(contractFirstBinding.getContract(), (short) 10);
            // The signature is rebuilt from the parameter bindings; each element's type comes from
            // the contract definition of kind -3908, falling back to XSANYTYPE when there is none.
            RecordDataType newSignature = DataTypeFactory.createProcedureDataType(link.getName());
            Iterator<SOAPParameterBinding> parameterBindingsIter = procedureBinding.getParameterBindings().iterator();
            while (parameterBindingsIter.hasNext()) {
                SOAPParameterBinding parameterBinding = parameterBindingsIter.next();
                Definition definition = definitionSet.getDefinition(parameterBinding.getElementName().toString(), (short) -3908);

                DataType dataType = XsDataTypes.XSANYTYPE;
                if (definition != null)
                    dataType = definition.getDataType();

                // A parameter name seen with both directions ends up as direction 2. Example: id
                // bound first as input and then as output becomes direction 2.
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
            // Only a link without a target gets a procedure: an existing child of the
            // implementation folder is reused, otherwise a new one of subtype -115 is created, and
            // either way it depends on the contract set.
            if (link.getTarget() == null) {
                Container container = CreateResourceApi.getOrCreateContainer(conn, contractFirstBinding.getImplementationFolder());
                if (container != null) {
                    Procedure procedure = (Procedure)container.getChild(procedureBinding.getResourceName(), (short)3);
                    if (procedure == null) {
                        procedure = (Procedure)CreateResourceApi.createResource(conn, contractFirstBinding.getImplementationFolder(), (short)3, (short)-115, procedureBinding.getResourceName(), "", true);
                    }

                    procedure.addDependency(Dependency.create(definitionSet));
                    if (procedure instanceof SQLScriptProcedure)
                        scriptProcedure = (SQLScriptProcedure)procedure;
                }
            }

            // update the link target procedure
            if (scriptProcedure != null) {
                // Only a script procedure, found or created, is rewritten with the new signature
                // and becomes the link's target.
                ImpactApi.updateContractFirstImplementationProcedure(scriptProcedure, newSignature);
                link.setTarget(scriptProcedure);
            }

            linksToDelete.remove(link.getId());

            // Reuse the first dependency of the link, otherwise create a new one...
            Dependency dependency = null;
            // The link's first dependency is reused; without one, a type 3 dependency on the
            // implementation folder path plus the resource name is created.
            if (link.getDependencies().size() > 0)
                dependency = (Dependency)link.getDependencies().get(0);

            if (dependency == null) {
                Path path = new Path(contractFirstBinding.getImplementationFolder(), procedureBinding.getResourceName());
                dependency = new Dependency((short) 3, path);
            }

            // Replace the dependency when the signature does not match
            DataType currentSignature = dependency.getSignature();
            // When the signatures differ, the link ends with that single dependency carrying the
            // new signature.
            if (!DataTypeComparator.equals(currentSignature, newSignature)) {
                dependency.setSignature(newSignature);
                //add it to the link...
                link.removeDependencies();
                link.addDependency(dependency);
            }
        }

        // Delete the unused links
        Iterator<Integer> linksToDeleteIter = linksToDelete.iterator();
        // Links for operations that are no longer in the contract are deleted.
        while(linksToDeleteIter.hasNext()) {
            int id = linksToDeleteIter.next().intValue();
            Link link = (Link)conn.getResource(id);
            link.delete();
        }
    }

    /**
     * Marks the procedure explicitly designed and replaces its parameters with the elements of the
     * signature, in order. When getCid() is 0 it also replaces the script with a generated empty
     * body.
     */
    public static void updateContractFirstImplementationProcedure(SQLScriptProcedure scriptProc, RecordDataType procDataType) {

        scriptProc.setAttribute("explicitly.designed", Boolean.TRUE);

        // Both type strings are used in the debug message below.
        StringBuffer srciptProcTypeBuffer = new StringBuffer();
        ((RecordDataTypeImpl)scriptProc.getSignatureDataType()).appendTypeString(srciptProcTypeBuffer, 0);

        StringBuffer procDataTypeBuffer = new StringBuffer();
        ((RecordDataTypeImpl)procDataType).appendTypeString(procDataTypeBuffer, 0);

        if (logger.isDebug())
            logger.debug("Updating contract first implementation procedure " + scriptProc.getPath() + FormatPrimitives.LS +
                         "  Procedure data type: " + srciptProcTypeBuffer + FormatPrimitives.LS +
                         "  New data type: " + procDataTypeBuffer
            );

        scriptProc.setNumParameters(procDataType.getNumElements());
        for (int i = 0; i < procDataType.getNumElements(); i++) {
            RecordElement paramElement = procDataType.getElement(i);

            Parameter parameter = scriptProc.getParameter(i);
            parameter.setName(paramElement.getName());
            parameter.setDataType(paramElement.getDataType());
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
        // Names that ParserUtil reports as SQL keywords are double-quoted. The output is PROCEDURE
        // name (, one indented line per parameter separated by commas, a closing parenthesis
        // directly followed by BEGIN on the same line, the comment line, and END.
        StringBuilder sb = new StringBuilder("PROCEDURE ");
        if (ParserUtil.isSqlKeyWord(procName))
            sb.append("\"");
        sb.append(procName);
        if (ParserUtil.isSqlKeyWord(procName))
            sb.append("\"");
        sb.append(" (\n");

        int numElements = procDataType.getNumElements();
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

    /**
     * Writes the direction (1 as IN, 4 as OUT, anything else as INOUT), the name (quoted when it
     * is a keyword), then either the encoded definition set path and the quoted reference type, or
     * the plain type name. Example: a type referencing /shared/defs and Order writes
     * /shared/defs."Order".
     */
    private static void writeScriptParameter(StringBuilder sb, RecordElement paramElement) {
        DataType dt = paramElement.getDataType();

        String paramName = paramElement.getName();

        String direction = paramElement.getDirection() == 1 ? "IN" : (paramElement.getDirection() == 4 ? "OUT" : "INOUT");

        sb.append("    ").append(direction).append(" ")
        .append(ParserUtil.isSqlKeyWord(paramName) ? "\"" + paramName + "\"" : paramName)
        .append(" ");

        String refDS = dt.getReferenceDefinitionSet();

        if (refDS != null) {
            sb.append(encodePathString(refDS)).append(".")
            .append("\"").append(dt.getReferenceType()).append("\"");
        }
        else
            sb.append(dt.getName());
    }

    /**
     * Rebuilds the path with a slash before each part. A part that escaping leaves unchanged but
     * that is not a valid identifier is wrapped in double quotes; otherwise the escaped form is
     * used.
     */
    private static String encodePathString(String pathStr) {
        Path path = new Path(pathStr);
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < path.getParts().size(); i++) {
            buf.append("/");

            String part = path.getPart(i);
            String encodedPart = Path.escapeInput(part);
            if (encodedPart.equals(part) && !ParserUtil.isValidIdentifier(part))
                buf.append("\"" + part + "\"");
            else
                buf.append(encodedPart);
        }

        return buf.toString();
    }

    /** Tells whether a dependency is to be skipped; only active while IS_DISABLE is set. */
    private static boolean blockDependency(RepositoryConnection conn, Dependent dependent) {
        if (!IS_DISABLE)
            return false;

        Resource dependentResource = conn.getResource(dependent.getId());
        if (dependentResource == null)
            return false;

        // Blocks two cases: a type 8 resource with subtype -4000 whose dependency is of type 9, or
        // of type 10 or 20 with subtype 0; and a type 10 resource with subtype -124 whose
        // dependency is of type 9, or of type 1 with subtype -304, -302 or -301. The dependency is
        // the resource found at the Dependent's path and type.
        switch (dependentResource.getType()) {
            case 8:
                switch (dependentResource.getSubType()) {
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
