/*
 * Rewrites the references that repository resources hold after other resources are moved or
 * renamed, and checks whether a proposed move is allowed. calculateDependencies collects the
 * dependents of a moved subtree. It also builds a map from each old ResourceRef to its new one,
 * with keys stored in the null-signature form that every lookup here uses. convert passes each
 * dependent, that map and one shared RebindConvertor through rebind, which dispatches on type and
 * sub-type to a per-kind routine and then swaps matching Dependency entries. Afterwards
 * RebindListener objects, held in a static per-type registry under a read-write lock, are told of
 * the move; isMoveValid judges moves from paths and type codes alone.
 */
package com.telrator.server.api.core;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.cdms.services.parser.sqlscript.ScriptImpl;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.data.ServerDefinitionSetProviderRepoConn;
import com.telrator.common.logging.Logger;
import com.telrator.common.model.GridResolver;
import com.telrator.common.model.ModelCoder;
import com.telrator.common.model.RebindConvertor;
import com.telrator.common.model.Rebinder;
import com.telrator.common.model.ScriptModel;
import com.telrator.common.model.TableRefReplaceUtility;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.ResourceRef;
import com.telrator.common.transform.jaxb.TransformModelCoder;
import com.telrator.common.transform.model.TmParameter;
import com.telrator.common.transform.model.TransformModel;
import com.telrator.common.transform.util.TmSignatureUtil;
import com.telrator.common.ws.binding.WSBindingModel;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.common.xquery.XQueryModel;
import com.telrator.common.xquery.XQueryModelCoder;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.data.internal.RecordDataTypeImpl;
import com.telrator.server.model.GridResolverServerImpl;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.ForeignKey;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Model;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryDefinitionsResolver;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLProcedure;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.repository.SQLTable;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.repository.Tree;
import com.telrator.server.repository.Trigger;
import com.telrator.server.repository.XQueryScriptProcedure;
import com.telrator.server.repository.XSLTScriptProcedure;
import com.telrator.server.trigger.TriggerManager;
import com.telrator.xml.XmlReporter;
import com.telrator.xml.util.DefinitionsResolver;
import com.telrator.xml.xs.XsReader;
import com.telrator.xml.xs.XsReaderFactory;
import com.telrator.xml.xs.XsReference;
import com.telrator.xml.xs.XsSchema;
import com.telrator.xml.xs.XsWriter;
import com.telrator.xml.xs.XsWriterFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Every member shown is static, so the listener registry below is process-wide state shared by all
 * callers of this class.
 */
public class RebindApi {

  static Logger logger = Logger.getLogger(RebindApi.class);

  /**
   * Listeners keyed by resource type code. Keys are boxed Short, so a lookup must pass a short
   * value; an int argument would box to Integer and never match. Per-type lists are created on
   * first registration and only appended to here. Read under listenerLock's read lock and written
   * under its write lock.
   */
  private static Map<Short,List<RebindListener>> listeners = new HashMap<Short, List<RebindListener>>();

  /**
   * Root path that isBuiltInPath treats as built in, so isMoveValid rejects moves from or into
   * anything under it.
   */
  private static final Path PATH_LIB = new Path("/lib");

  /**
   * Rebinds every dependent in deps against mdrMap, then widens deps and notifies listeners about
   * md. deps holds Dependent entries whose ids are resolved through repoConn, and mdrMap maps each
   * old ResourceRef to its new one. The method returns normally even when some rebinds fail,
   * because each failure is only logged.
   */
  public static void convert(RepositoryConnection repoConn, Map mdrMap, Set deps, Metadata md) {

    // One convertor, built from the whole map, is reused for every dependent; rebind clears it
    // whenever a rebind throws, so half-finished state does not carry into the next resource.
    RebindConvertor convertor = new RebindConvertor(mdrMap);

    //this is done for all in the deps dependent set b/c we support view dml generation
    //and we need to generate and subsequently rebind *all* dependents within a move
    for (Iterator it = deps.iterator();it.hasNext();) {
      Dependent dependent = (Dependent)it.next();
      // Each dependent is fetched by id through repoConn, and the rebind routines then edit that
      // Resource object in place.
      Resource resource = repoConn.getResource(dependent.getId());

      // A failure is logged with the resource's path and the loop goes on, so one bad dependent
      // does not stop the others from being rebound.
      try {
        rebind(repoConn,resource,mdrMap,convertor);
      }
      catch (Exception e) {
        logger.log("Failed to rebind: " + resource.getPath());
        logger.log(e);
      }
    }

    // Runs after the loop, so entries it adds to deps are not rebound by this call; the caller
    // gets deps back holding the dependents of md and of all its descendants.
    getAllDependents(repoConn, md, deps);

    // Listeners are told only after every dependent has been edited.
    notifyRebindListeners(repoConn, mdrMap, md);
  }

  /**
   * registerRebindListener takes the write lock and notifyRebindListeners the read lock, so
   * several notifications can run at once while a registration waits for them to finish.
   */
  private static final ReentrantReadWriteLock listenerLock = new ReentrantReadWriteLock();

  /**
   * Appends listener to the list for the type code; the same listener added twice is called twice
   * per event. ReentrantReadWriteLock cannot upgrade a held read lock to a write lock, so calling
   * this from inside moveEvent on the notifying thread would block.
   */
  public static void registerRebindListener(RebindListener listener, short type) {
    try {
      listenerLock.writeLock().lock();

      // The short argument boxes to Short, matching the map's keys; a missing list is created and
      // stored in the same expression.
      List<RebindListener> listenersByType = listeners.get(type);
      if (listenersByType == null) {
        listeners.put(type, listenersByType = new ArrayList<RebindListener>());
      }
      listenersByType.add(listener);

    } finally {
      listenerLock.writeLock().unlock();
    }
  }

  /**
   * Try to notify all rebind listeners of a move. If the {@code moved} resource that was moved
   * {@link ResourceRef ResourceRefs} have the same type notify all rebind listeners registered
   * for that type with the before/after resource.
   *
   * @param after
   * @param mdrMap
   * @param moved
   */
  private static void notifyRebindListeners(RepositoryConnection after, Map<ResourceRef, ResourceRef> mdrMap, Metadata moved) {
    // Any null argument skips notification entirely.
    if (after == null || mdrMap == null || moved == null) return;
    
    RepositoryConnection before = null;

    try {
      listenerLock.readLock().lock();

      try {
        // The before state comes from a separate read-only connection while after is the
        // connection holding the edits. The inner finally closes it even when a listener throws,
        // and the outer finally then releases the read lock.
        before = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        
        // list of listeners for particular type of an object we are moving
        List<RebindListener> rebindListeners = listeners.get(moved.getType());

        // check if we have any listeners that listen on a type
        if (rebindListeners != null && !rebindListeners.isEmpty()) {
          // before
          Metadata beforeMeta = before.getResource(moved.getId());

          // beforeMeta was looked up by id, the same id that moved carries. When the read-only
          // connection does not know that id, the moved resource's own listeners are not called.
          if (beforeMeta != null) {
            // traverse all the listeners we have
            for (RebindListener rml : rebindListeners) {
              rml.moveEvent(beforeMeta, moved, mdrMap);
            }
          }
        }

        // We will also notify all other listeners in case an object (that we are
        // not moving) renames dependencies
        for (ResourceRef ref : mdrMap.keySet()) {
          // Second pass: every old ref in the map whose type has listeners gets its own
          // before/after pair. For a map from calculateDependencies this covers the moved resource
          // and each of its descendants.
          rebindListeners = listeners.get(ref.getType());

          // check if we have any listeners that listen on a type
          if (rebindListeners != null && !rebindListeners.isEmpty()) {
            // before
            Metadata beforeMeta = before.getResource(ref.getPath(), ref.getType());
            // Before is found by the old path and type; an entry unknown to the read-only
            // connection is skipped.
            if (beforeMeta==null)
              continue;
            // after
            ResourceRef afterRef = mdrMap.get(ref);
            // After is found by the new path in the after connection. Entries whose after resource
            // is missing, or whose id is moved's id, are skipped, so the moved resource's
            // listeners are not called twice. Example: moving folder F with child V yields entries
            // for F and V; F is reported in the first pass and only V here.
            Metadata afterMeta = after.getResource(afterRef.getPath(), afterRef.getType());
            
            // Notify listeners of object changes, but make sure we don't notify on 
            // the object already moved
            if (afterMeta == null || afterMeta.getId() == moved.getId())
              continue;

            // traverse all the listeners we have
            for (RebindListener rml : rebindListeners) {
              rml.moveEvent(beforeMeta, afterMeta, mdrMap);
            }
          }
        }
      } finally {
        if (before != null) {
          before.close(false);
        }
      }
    } finally {
      listenerLock.readLock().unlock();
    }
  }


  /**
   * Rebind a {@code resource} based on its type. This method does nothing except invoke
   * {@link #rebind2(RepositoryConnection, Resource, Map, RebindConvertor)} and utilize a
   * catch-all to ensure convertor is cleared for use in future {@code RebindApi.convert*} call.
   *
   * @param repoConn the repository connection
   * @param resource the resource to rebind/update object references based on move/rename
   * @param mdrMap a map of the old {@link ResourceRef} to the new {@link ResourceRef}
   * @param convertor
   *                                       
   * @throws Exception all exceptions are thrown up to caller
   */
  public static void rebind(RepositoryConnection repoConn, Resource resource, Map mdrMap, RebindConvertor convertor) throws Exception {
    // Rethrows rebind2's exception unchanged after clearing the convertor; on success the
    // convertor is left as rebind2 left it.
    try {
      rebind2(repoConn,resource,mdrMap,convertor);
    } catch (Exception e) {
      convertor.clearAll();
      throw e;
    }
  }

  /**
   * Rebind a {@code resource} based on its type. This method contains the logic to rebind a
   * {@code resource}.
   *
   * @param repoConn the repository connection
   * @param resource the resource to rebind/update object references based on move/rename
   * @param mdrMap a map of the old {@link ResourceRef} to the new {@link ResourceRef}
   * @param convertor
   *
   * @throws Exception all exceptions are thrown up to caller to handle
   */
  private static void rebind2(RepositoryConnection repoConn, Resource resource, Map mdrMap, RebindConvertor convertor) throws Exception {
    // Snapshot taken before any edit: the loop at the end removes and adds dependencies on the
    // resource while walking this array. The same snapshot is handed to the table and script
    // routines to build their GridResolver.
    Dependency[] dependencies = (Dependency[])resource.getDependencies().toArray(new Dependency[0]);

    // Type 2 resources are cast to Table, and foreign keys and cache settings are rebound for all
    // of them; only sub-type -121 is also treated as an SQLTable with SQL text and a model.
    if (resource.getType() == 2) {
      if(resource.getSubType() == -121){
        rebindSqlTable(repoConn,resource,mdrMap,convertor,dependencies);
      }

      rebindForeignKeys(repoConn, (Table)resource, mdrMap, convertor);
      rebindCache(repoConn, resource, mdrMap, convertor);

    } else if ((resource.getType() == 3) && (resource.getSubType() == -303)){
      Procedure sp = (Procedure)resource;

      int total = sp.getNumParameters();

      // A null result from the rebinder leaves that parameter's type as it was, and a non-null
      // result replaces it; each call gets a fresh visited set.
      for (int j=0;j<total;j++){
        DataType dt = sp.getParameter(j).getDataType();

        dt = Rebinder.rebindExplicitlyDesignedDatatype(dt, convertor, mdrMap, new HashSet<DataType>());

        if (dt!=null)
          sp.getParameter(j).setDataType(dt);
      }

    } else if (resource.getType() == 3) {

      // Type 3 sub-types not listed in this chain still get rebindCache and the trigger step.
      if(resource.getSubType() == -115){
        rebindSqlScript(repoConn,resource,mdrMap,convertor,dependencies);
      }
      else if (resource.getSubType() == -111) {
        rebindPackagedQuery(repoConn, resource, mdrMap, convertor);
      }
      else if (resource.getSubType() == -126 ||
          resource.getSubType() == -116 ||
          resource.getSubType() == -127 ||
          resource.getSubType() == -117 ||
          resource.getSubType() == -118) {
        // All five sub-types share rebindTransform, which itself branches on -127 and -126 for
        // their encoded models.
        rebindTransform(repoConn, resource, mdrMap, convertor);
      }
      else if (resource.getSubType() == -131) {
        rebindXQuery(repoConn, resource, mdrMap, convertor);
      }
      else if (resource.getSubType() == -132) {
        rebindXSLT(repoConn, resource, mdrMap, convertor);
      }

      rebindCache(repoConn, resource, mdrMap, convertor);

    } else if (resource.getType() == 9) {
      rebindLink(repoConn, resource, mdrMap, convertor);

    } else if (resource.getType() == 10) {
      // An unrecognised definition set sub-type throws; rebind then clears the convertor and
      // convert logs the failure for this resource.
      switch(resource.getSubType()) {
        case -124:
          rebindWsdlDefinitionSet(repoConn, resource, mdrMap, convertor);
          break;
        case -123:
          rebindXsDefinitionSet(repoConn, resource, mdrMap, convertor);
          break;
        case -122:
          rebindSqlDefinitionSet(repoConn, resource, mdrMap, convertor);
          break;
        default: throw new IllegalStateException("Cannot determine type of definition set.");
      }

    } else if (resource.getType() == 12) {
      Trigger t = (Trigger)resource;
      // Trigger resources are handed to TriggerManager together with the whole map.
      TriggerManager.Provider.getInstance().rebind(t, mdrMap);

    // Each of the various DataSource sub-types...
    } else if (resource.getType() == 8) {
      // Only Composite Web Service "DataSources" require special handling...
      switch(resource.getSubType()) {
        // Only sub-type -4000 is cast to CompositeWebService; every other type 8 sub-type takes
        // the default branch.
        case -4000:
          rebindCompositeWebService(repoConn, resource, mdrMap, convertor);
          break;
        default:
          // The data source's attributes are rebound on the resource first; the DataSource object
          // for the same id then rebinds itself with the map.
          rebindDataSource(repoConn,resource,mdrMap,convertor);

          DataSource cswDataSource = null;
          cswDataSource = DataSourceManager.Provider.getInstance().getDataSource(resource.getId(), repoConn);
          cswDataSource.rebind(mdrMap);
          break;
      }
    // Rebind relationship resource
    } else if (resource.getType() == 18) {
      rebindRelationship(repoConn,resource,mdrMap,convertor);
    } else if (resource.getType() == 19) {
      rebindModel(repoConn, resource, mdrMap, convertor);
    } else if (resource.getType() == 20) {
      rebindPolicy(repoConn, resource, mdrMap, convertor);
    }

    // Tables and procedures may carry an attached trigger, which is rebound in addition to the
    // resource itself.
    if (resource.getType() == 2 || resource.getType() == 3) {
      Trigger t = resource.getTrigger(false);

      if (t != null) {
        TriggerManager.Provider.getInstance().rebind(t, mdrMap);
      }
    }

    // DISABLE IMPACT ANALYSIS - dependency signatures are not rebound
    // when impact analysis is disabled.
    if(ImpactApi.IS_DISABLE)
      return;

    // Reached only when impact analysis is enabled; otherwise the edits above stay but
    // dependencies keep their old paths. Each original dependency is looked up with a null
    // signature, the shape of the keys calculateDependencies stores. On a hit the entry is
    // replaced by one with the new type, path and signature, so a dependency on old path P with
    // entry P→Q becomes one on Q; misses are untouched.
    for (int i=0;i<dependencies.length;i++) {
      Dependency dependency = dependencies[i];
      ResourceRef mdr = new ResourceRef(dependency.getType(),dependency.getPath(),null);

      ResourceRef newMdr = (ResourceRef)mdrMap.get(mdr);

      if (newMdr != null) {
        resource.removeDependency(dependency);
        dependency = new Dependency(newMdr.getType(),newMdr.getPath(),newMdr.getSignature());
        resource.addDependency(dependency);

        if (logger.isDebug()) {
          logger.debug("adding " + dependency);
        }
      }
    }
  }


  /**
   * Rebinds an SQLTable in three steps: explicitly designed column types, then the SQL text, then
   * the binary model, whose table references are replaced with a resolver built from the
   * dependency snapshot. SQL and model are written back together, and only when the changed flag
   * is set.
   */
  private static void rebindSqlTable(RepositoryConnection repoConn, Resource resource,
                                              Map mdrMap, RebindConvertor convertor, Dependency[] depys ) throws Exception {
    SQLTable t     = (SQLTable)resource;
    String          sql = t.getSQL();
    byte[]          model = t.getModel();
    boolean         changed = false;

    // A missing attribute counts as false. Column type updates below are applied straight to the
    // columns and do not set changed.
    Boolean b = (Boolean)t.getAttribute("explicitly.designed");

    if ((b!=null) && b){
      //loop thru the columns and rebind the custom dts
      int total = t.getColumns().length;

      boolean isDirty = false;

      for (int j=0;j<total;j++){
        DataType dt = t.getColumn(j).getDataType();

        dt = Rebinder.rebindExplicitlyDesignedDatatype(dt, convertor, mdrMap, new HashSet<DataType>());

        if (dt!=null){
          t.getColumn(j).setDataType(dt);
        }
      }
    }

    if (sql!=null) {
      // rebindSql rewrites references through the shared convertor; string content equality
      // decides whether the text changed.
      String newSql = Rebinder.rebindSql(sql,convertor);

      if (!newSql.equals(sql)) {
        sql     = newSql;
        changed = true;
      }
    }

    if (model!=null){
      GridResolver resolver = new GridResolverServerImpl(resource, depys);
      byte[] newModel = TableRefReplaceUtility.replace(model, convertor, resolver);
      
      if (!newModel.equals(model)){
        model = newModel;
        changed = true;
      }
    }

    if (changed) {
      if (logger.isDebug()) {
        logger.debug("Rebinding part of Table " + t.getPath());
      }

      // Both setters run even when only one value changed; the other is written back with the
      // value read at the start.
      t.setSQL(sql);
      t.setModel(model);
    }
  }

  /**
   * Rebinds an SQL script procedure in the order parameters, binary model, then script text, and
   * writes script and model back only when changed is set.
   */
  private static void rebindSqlScript(RepositoryConnection repoConn, Resource resource,
                                              Map mdrMap, RebindConvertor convertor, Dependency[] depys ) throws Exception {
    SQLScriptProcedure sp     = (SQLScriptProcedure)resource;
    String            script = sp.getScript();
    byte[]            model = sp.getModel();
    boolean           changed = false;

    Boolean b = (Boolean)sp.getAttribute("explicitly.designed");

    if ((b!=null) && b){
      //loop thru the parameters and rebind the custom dts
      int total = sp.getNumParameters();

      for (int j=0;j<total;j++){
        DataType dt = sp.getParameter(j).getDataType();

        dt = Rebinder.rebindExplicitlyDesignedDatatype(dt, convertor, mdrMap, new HashSet<DataType>());

        if (dt!=null){
          sp.getParameter(j).setDataType(dt);
        }
      }
    }

    // The model's references are replaced before this script's unqualified references are loaded
    // into the convertor, so that step sees only the convertor's map-wide state.
    if (model!=null){
      GridResolver resolver = new GridResolverServerImpl(resource, depys);
      byte[] newModel = TableRefReplaceUtility.replace(model, convertor, resolver);
      if (!newModel.equals(model)){
        model = newModel;
        changed = true;
      }
    }

    if (script!=null) {
      Map references = sp.getReferences();
      
      // The script's own unqualified references are loaded into the shared convertor for this one
      // rebindScript call and cleared right after, so they do not affect the next resource. If
      // rebindScript throws, rebind does the clearing instead.
      convertor.setUnqualifiedReferences(references);

      String newScript = Rebinder.rebindScript(script, convertor);

      convertor.clearAll();

      // When moving/renaming a script, the script declaration element must be changed
      newScript = renameScript(newScript, resource.getName());

      // The comparison also covers the declared-name rewrite just above, which sets the name to
      // resource.getName(); renameScript returns unparseable text unchanged.
      if (!newScript.equals(script)) {
        script  = newScript;
        changed = true;
      }
    }

    if (changed) {
      if (logger.isDebug()) {
        logger.debug("Rebinding part of Procedure " + sp.getPath());
      }

      sp.setScript(script);
      sp.setModel(model);
    }
  }

  private static void rebindXQuery(RepositoryConnection repoConn, Resource resource,
                                      Map mdrMap, RebindConvertor convertor ) throws Exception {
    // For XQuery procedures only parameter data types are rebound, with the same null-keeps-old
    // rule as elsewhere.
    XQueryScriptProcedure xq     = (XQueryScriptProcedure)resource;
    xq.getXQuery();

    int total = xq.getNumParameters();

    for (int j=0;j<total;j++){
      DataType dt = xq.getParameter(j).getDataType();

      dt = Rebinder.rebindExplicitlyDesignedDatatype(dt, convertor, mdrMap, new HashSet<DataType>());

      if (dt!=null)
        xq.getParameter(j).setDataType(dt);
    }
  }


  private static void rebindXSLT(RepositoryConnection repoConn, Resource resource,
                                      Map mdrMap, RebindConvertor convertor ) throws Exception {
    // For XSLT procedures only parameter data types are rebound, with the same null-keeps-old rule
    // as elsewhere.
    XSLTScriptProcedure xp   = (XSLTScriptProcedure)resource;
    xp.getXSLT();

    int total = xp.getNumParameters();

    for (int j=0;j<total;j++){
      DataType dt = xp.getParameter(j).getDataType();

      dt = Rebinder.rebindExplicitlyDesignedDatatype(dt, convertor, mdrMap, new HashSet<DataType>());

      if (dt!=null)
        xp.getParameter(j).setDataType(dt);
    }
  }

  /**
   * Rebinds a packaged query's parameter types and its pass-through data source, which is stored
   * as a path string and looked up as a type 8 ref.
   */
  private static void rebindPackagedQuery(RepositoryConnection repoConn, Resource resource, Map mdrMap, RebindConvertor convertor) throws Exception {

    SQLProcedure sp = (SQLProcedure) resource;

    int total = sp.getNumParameters();

    for (int j = 0; j < total; j++) {
      DataType dt = sp.getParameter(j).getDataType();

      dt = Rebinder.rebindExplicitlyDesignedDatatype(dt, convertor, mdrMap, new HashSet<DataType>());

      if (dt!=null)
        sp.getParameter(j).setDataType(dt);
    }

    ResourceRef mdr = (ResourceRef)mdrMap.get(new ResourceRef((short) 8, new Path(sp.getPassThroughDataSource()), null));

    if (mdr !=null) {
      if (logger.isDebug()) {
        logger.debug("Rebinding external SQL " + sp.getPath());
      }

      sp.setPassThroughDataSource(mdr.getPath().toString());
    }
  }

  /**
   * Rebinds a transform: its source ref, its parameter types and, for sub-types -127 and -126, the
   * encoded model. The repository connection is published in a thread local for the whole method,
   * and the finally resets it to null so later work on the same thread does not see it.
   */
  @SuppressWarnings("unchecked")
  private static void rebindTransform(RepositoryConnection repoConn, Resource resource, Map mdrMap, RebindConvertor convertor) throws Exception {
    try {
      ServerDefinitionSetProviderRepoConn.setThreadLocal(repoConn);

      TransformProcedure sp = (TransformProcedure)resource;

      // The source is keyed by its own type and path; a hit moves both the type and the path to
      // the new ref.
      ResourceRef mdr = (ResourceRef)mdrMap.get(new ResourceRef(sp.getSourceType(), sp.getSourcePath(), null));

      if (mdr != null) {
        if (logger.isDebug()) {
          logger.debug("Rebinding transform " + sp.getPath());
        }

        sp.setSourceType(mdr.getType());
        sp.setSourcePath(mdr.getPath());
      }

      int total = sp.getNumParameters();

      for (int j=0;j<total;j++){
        DataType dt = sp.getParameter(j).getDataType();

        dt = Rebinder.rebindExplicitlyDesignedDatatype(dt, convertor, mdrMap, new HashSet<DataType>());

        if (dt!=null)
          sp.getParameter(j).setDataType(dt);
      }

      // Errors while decoding, rebinding or encoding the XQuery model are logged at debug level
      // and swallowed, so the source and parameter changes above still stand.
      if(sp.getSubType() == -127){
        String encodedModel = sp.getEncodedXQueryModel();

        if(encodedModel!=null){
          try{

            XQueryModel model = XQueryModelCoder.decode(encodedModel);
            
            // model.rebind reports whether anything changed, and the model is encoded here when it
            // did. It is encoded again below, unconditionally, after the root type's definition
            // set reference is checked.
            boolean changed = model.rebind(mdrMap);
            
            if(changed){
              sp.setEncodedXQueryModel(XQueryModelCoder.encode(model));
            }

            DataType dataType = model.getRootNode().getElement().getDataType();

            Dependency[] depys = (Dependency[])sp.getDependencies().toArray(new Dependency[0]);

            // A dependency whose path string equals the root element type's reference definition
            // set, and which appears in the map, has its new path written into that reference.
            for(int i=0;i<depys.length;i++){
              if(depys[i].getPath().toString().equals(dataType.getReferenceDefinitionSet())){
                ResourceRef ref = new ResourceRef(depys[i].getType(),depys[i].getPath(),null);
                ResourceRef newRef = (ResourceRef)mdrMap.get(ref);
                if(newRef!=null){
                  dataType.setReferenceDefinitionSet(newRef.getPath().toString());
                }
              }
            }

            sp.setEncodedXQueryModel(XQueryModelCoder.encode(model));

          }catch(Exception e){
            logger.debug(e);
          }
        }
      }

      if(sp.getSubType() == -126){
        String encodedModel = sp.getEncodedTransformModel();

        if(encodedModel!=null){
          try{

            TransformModel model = TransformModelCoder.unmarshall(encodedModel);

            // For each stored dependency that moved, the resource at the new path is loaded and
            // its signature is written onto the map's value ref. This edits the shared mdrMap
            // entry, so the dependency swap at the end of rebind2 and later resources using the
            // same map see the refreshed signature.
            List storedDeps = sp.getDependencies();

            for (int i=0;i<storedDeps.size();i++){
              Dependency storeDep = (Dependency)storedDeps.get(i);
              ResourceRef ref = (ResourceRef)mdrMap.get(new ResourceRef(storeDep.getType(), storeDep.getPath(), null));
              if (ref != null){
                Resource dep = (Resource)ResourceApi.getResource(repoConn, ref.getPath(), ref.getType(), 1, false);
                if (dep!=null){
                  ref.setSignature(Dependency.getResourceSignature(dep));
                }
              }
            }

            // Each model dependency with a map entry is repointed to its new path and type through
            // rebindPathType. For types 2, 3 and 4 a fresh signature is built from the resource
            // now at that path.
            List<PathType> modelDeps = model.getResourceDependencies();

            for(PathType modelDep : modelDeps){
              ResourceRef ref = (ResourceRef)mdrMap.get(new ResourceRef(modelDep.type, modelDep.path, null));
              if(ref!=null){
                
                List<TmParameter> signature = null;
                
                // Type 10 refs, types other than 2, 3 and 4, and refs whose resource cannot be
                // loaded are rebound with a null signature.
                if(ref.getType() != 10){
                  Resource dependency = (Resource)ResourceApi.getResource(repoConn, ref.getPath(), ref.getType(), 1, false);
                  if(dependency!=null){
                    switch(ref.getType()){
                      case 2:
                      {
                        // Table signature: one record element per column carrying name, type and
                        // nullability. XML column types first have their definition set reference
                        // rebound.
                        Table t = (Table)dependency;
                        
                        RecordDataType tdt = DataTypeFactory.createTableDataType(t.getName());
                        for(int i=0;i<t.getNumColumns();i++){
                          DataType dataType = t.getColumn(i).getDataType();
                          rebindXmlDataTypeDefinitionSetReference(mdrMap, dataType, new HashSet<DataType>());
                          tdt.addElement(t.getColumn(i).getName(), dataType, t.getColumn(i).getNullable());
                        }
                        signature = TmSignatureUtil.recordDataType2TmParameters(model, tdt, ref.getType());
                        break;
                      }
                      case 3:
                      {
                        // Procedure signature: built like a table's, plus each parameter's
                        // direction set on the element at the same index.
                        Procedure p = (Procedure)dependency;
                        
                        RecordDataType pdt = DataTypeFactory.createProcedureDataType(null);
                        for(int i=0;i<p.getNumParameters();i++){
                          DataType dataType = p.getParameter(i).getDataType();
                          rebindXmlDataTypeDefinitionSetReference(mdrMap, dataType, new HashSet<DataType>());
                          pdt.addElement(p.getParameter(i).getName(), dataType, p.getParameter(i).getNullable());
                          pdt.setElementDirection(i, p.getParameter(i).getDirection());
                        }
                        signature = TmSignatureUtil.recordDataType2TmParameters(model, pdt, ref.getType());
                        break;
                      }
                      case 4:
                      {
                        Tree tree = (Tree)dependency;
                        
                        // Tree signature: the tree's type if it is a record, else the record
                        // schema type of an XML type with base type 269, else DATA_TYPE_TREE.
                        DataType dataType = tree.getDataType();

                        RecordDataType tdt = (RecordDataType) DataTypeFactory.DATA_TYPE_TREE;
                        if (dataType instanceof RecordDataType)
                          tdt = (RecordDataType) dataType;
                        else if (dataType.getBaseType() == 269) {
                          XmlDataType xmlDataType = (XmlDataType) dataType;
                          DataType schemaType = xmlDataType.getSchemaDataType();
                          if (schemaType instanceof RecordDataType)
                            tdt = (RecordDataType)schemaType;
                        }

                        signature = TmSignatureUtil.recordDataType2TmParameters(model, tdt, ref.getType());
                        break;
                      }
                      default:
                        break;
                    }
                  }
                }
                
                model.rebindPathType(new PathType(modelDep.path, modelDep.type), new PathType(ref.getPath(), ref.getType()), signature);
              }
            }
            // The model is marshalled back even when no dependency matched.
            sp.setEncodedTransformModel(TransformModelCoder.marshall(model));
          }
          catch(Throwable e){
            // Any Throwable in this block is logged at debug level, and the encoded transform
            // model keeps its previous value.
            logger.debug(e);
          }
        }
      }
    }
    finally {
      ServerDefinitionSetProviderRepoConn.setThreadLocal(null);
    }
  }

  /**
   * Walks a data type graph depth first and rewrites the reference definition set of each XML type
   * whose path is a type 10 key in the map. Record types are descended element by element, and
   * other kinds are left alone. The visited set makes a type reachable twice, or through a cycle,
   * be handled once; callers pass a fresh set per root type.
   */
  private static void rebindXmlDataTypeDefinitionSetReference(Map mdrMap, DataType dataType, Set<DataType> visitedTypes) {
    if (visitedTypes.contains(dataType))
      return;
    
    visitedTypes.add(dataType);
    
    if(dataType instanceof RecordDataType){
      RecordDataType rdt = (RecordDataType)dataType;
      for(int i=0;i<rdt.getNumElements();i++){
        RecordElement element = rdt.getElement(i);
        rebindXmlDataTypeDefinitionSetReference(mdrMap, element.getDataType(), visitedTypes);
      }
    }else if(dataType instanceof XmlDataType){
      XmlDataType xmlType = (XmlDataType)dataType;
      final String referenceDefSet = xmlType.getReferenceDefinitionSet();
      if(referenceDefSet!=null){
        ResourceRef defSetRef = new ResourceRef((short) 10, new Path(referenceDefSet), null);
        ResourceRef defSetRebindRef = (ResourceRef)mdrMap.get(defSetRef);
        if(defSetRebindRef!=null){
          xmlType.setReferenceDefinitionSet(defSetRebindRef.getPath().toString());
        }
      }
    }
  }

  /**
   * Rebinds a link's target. Returns without change when the target has no map entry or its new
   * path equals the link's own path. Otherwise the target is updated and, unless impact analysis
   * is disabled, all dependencies are replaced by a single one on the new target carrying the
   * map's signature.
   */
  private static void rebindLink(RepositoryConnection repoConn, Resource resource, Map mdrMap, RebindConvertor convertor) throws Exception {
    Link l = (Link)resource;

    ResourceRef mdr = (ResourceRef)mdrMap.get(new ResourceRef(l.getTargetType(), l.getTargetPath(), null));

    if (mdr == null) return;
    //if the target path is the link's own path, no need to update link
    if (mdr.getPath().equals(l.getPath())) return;

    if (logger.isDebug()) {
      logger.debug("Rebinding link " + l.getPath());
    }

    l.setTarget(mdr.getPath(), mdr.getType());

    //see comment in rebind2() regarding impact analysis
    if(ImpactApi.IS_DISABLE)
      return;

    l.removeDependencies();
    l.addDependency(new Dependency(mdr.getType(),mdr.getPath(),mdr.getSignature()));
  }

  /**
   * Rebinds the SOAP port bindings of a composite web service and skips non-SOAP bindings. Moved
   * policy dependencies (type 20) are renamed inside the binding. A contract-first binding's
   * contract is looked up as a type 10 ref and moved to its new path. After each edit the binding
   * model is cleared on cws and then set again.
   */
  private static void rebindCompositeWebService(RepositoryConnection repoConn, Resource resource, Map mdrMap, RebindConvertor convertor) throws Exception {
    CompositeWebService cws = (CompositeWebService)resource;

    WSBindingModel bindingModel = cws.getBindingModel();

    List<? extends WSPortBinding> portBindings = bindingModel.getPortBindings();

    for(WSPortBinding portBinding : portBindings) {
      if(portBinding instanceof SOAPPortBinding) {
        SOAPPortBinding soapPortBinding = (SOAPPortBinding)portBinding;

        // Copied so the loop can call removeDependency and addDependency on the service without
        // walking the list it changes; a new copy is taken for each SOAP binding.
        List<Dependency> dependencies = new ArrayList<Dependency>(resource.getDependencies());

        for (int i=0;i<dependencies.size();i++){
          Dependency dep = dependencies.get(i);
          if(dep.getType() == 20){
            ResourceRef ref = (ResourceRef)mdrMap.get(new ResourceRef(dep.getType(), dep.getPath(), null));

            if (ref != null) {
              if(!ImpactApi.IS_DISABLE){
                //see comment in rebind2() regarding impact analysis
                cws.removeDependency(dep);
                // The replacement policy dependency is built without a signature.
                cws.addDependency(new Dependency(ref.getType(),ref.getPath()));
              }

              // The binding text is updated even when impact analysis is disabled; only the
              // dependency swap depends on that flag.
              soapPortBinding.replacePolicyName(dep.getPath().toString(),ref.getPath().toString());
              cws.setBindingModel(null);
              cws.setBindingModel(bindingModel);
            }
          }
        }

        if(soapPortBinding.isContractFirst()) {
          ResourceRef mdr = (ResourceRef)mdrMap.get(new ResourceRef((short) 10, soapPortBinding.getContract(), null));
          // An entry that maps the contract to the same path is ignored.
          if (mdr != null && (!mdr.getPath().equals(soapPortBinding.getContract())) ) {
            if (logger.isDebug())
              logger.debug("Rebinding web service definition set " + soapPortBinding.getContract());

              Path oldContractPath = soapPortBinding.getContract();
              soapPortBinding.setContract(mdr.getPath());

              // The dependency to remove is built from the new ref's type and signature with the
              // old contract path, and the added one uses the new path.
              if(!ImpactApi.IS_DISABLE){
                //see comment in rebind2() regarding impact analysis
                cws.removeDependency(new Dependency(mdr.getType(), oldContractPath, mdr.getSignature()));
                cws.addDependency(new Dependency(mdr.getType(), mdr.getPath(), mdr.getSignature()));
              }

              cws.setBindingModel(null);
              cws.setBindingModel(bindingModel);
          }
        }
      }
    }
  }

  /**
   * Rebind the from/to column sets of a relationship.
   *
   * @param repoConn
   * @param resource
   * @param mdrMap
   * @param convertor
   * @throws Exception
   * @see {@link RebindListener#moveEvent(com.telrator.server.repository.Metadata, com.telrator.server.repository.Metadata, java.util.Map)}
   */
  private static void rebindRelationship(RepositoryConnection repoConn, Resource resource, Map mdrMap, RebindConvertor convertor) throws Exception {
    // Rebinds both column sets of a relationship; only a relationship with exactly two
    // dependencies is handled, and any other count leaves it unchanged.
    Relationship relationship = (Relationship)resource;

    List deps = relationship.getDependencies();

    if(deps!=null && deps.size() == 2){
      boolean changed = false;

      Dependency fromDep = null;
      Dependency toDep = null;
      Dependency dep = (Dependency)deps.get(0);

      boolean isSourceFirst;

      //Easiest way to make sure we are dealing with the correct dependencies...
      if(dep.getPath().equals(new Path(relationship.getFromColumns().getNamespace())))
        isSourceFirst = true;
      else if(dep.getPath().equals(new Path(relationship.getToColumns().getNamespace())))
        isSourceFirst = false;
      else
        isSourceFirst = dep.getPath().getName().equalsIgnoreCase(relationship.getFromColumns().getName());

      // isSourceFirst decides which dependency is the from table. The first dependency's path is
      // compared with the from set's namespace, then with the to set's namespace, and last its
      // final name part is compared case-insensitively with the from set's name. Example:
      // dependencies [T2, T1] with from namespace T1 and to namespace T2 fail the first test and
      // pass the second, so from becomes the second entry.
      if (isSourceFirst) {
        fromDep = dep;
        toDep = (Dependency)deps.get(1);
      }
      else {
        fromDep = (Dependency)deps.get(1);
        toDep = dep;
      }

      // A null result means that side's table did not move or is missing at its new path, and the
      // old column set is kept.
      RecordDataType columnSet = rebindColumnSet(repoConn, mdrMap, relationship.getFromColumns(), fromDep);
      if (columnSet != null) {
        relationship.setFromColumns(columnSet);
        changed=true;
      }
      columnSet = rebindColumnSet(repoConn, mdrMap, relationship.getToColumns(), toDep);
      if (columnSet != null) {
        relationship.setToColumns(columnSet);
        changed=true;
      }

      if(ImpactApi.IS_DISABLE)
        return;

      // When either side changed, the dependencies are rebuilt from the relationship's from and to
      // tables.
      if(changed){
        relationship.removeDependencies();
        relationship.addDependency(Dependency.create(relationship.getFromTable()));
        relationship.addDependency(Dependency.create(relationship.getToTable()));
        deps = relationship.getDependencies();
      }
    }
  }

  /**
   * Copies oldColumnSet and binds the copy to the table now at the dependency's new path. Subtype
   * and namespace take that table's id and path, and each element id becomes the id of the
   * same-named column, or 0 when no such column exists. Returns null when the dependency has no
   * map entry or no table is found there.
   */
  private static RecordDataType rebindColumnSet(RepositoryConnection repoConn, Map mdrMap, RecordDataType oldColumnSet, Dependency dependency) {
    ResourceRef columnRef = (ResourceRef)mdrMap.get(new ResourceRef(dependency.getType(), dependency.getPath(), null));
    if (columnRef != null) {
      Table table = (Table)repoConn.getResource(columnRef.getPath(), columnRef.getType());
      if (table != null) {
        RecordDataType newColumnSet = new RecordDataTypeImpl(oldColumnSet.getName(), oldColumnSet, table.getId());
        newColumnSet.setSubType(table.getId());
        newColumnSet.setNamespace(table.getPath().toString());
        for (int i = 0; i < newColumnSet.getNumElements(); i++) {
          String name = newColumnSet.getElementName(i);
          Column column = table.getColumn(name);
          if (column != null)
            newColumnSet.setElementId(i, column.getId());
          else
            newColumnSet.setElementId(i, 0);
        }
        return newColumnSet;
      }
    }
    return null;
  }

  /**
   * Rebind Model
   *
   * @param repoConn
   * @param resource
   * @param mdrMap
   * @param convertor
   * @throws Exception
   * @see {@link RebindListener#moveEvent(com.telrator.server.repository.Metadata, com.telrator.server.repository.Metadata, java.util.Map)}
   */
  private static void rebindModel(RepositoryConnection repoConn, Resource resource, Map mdrMap, RebindConvertor convertor) throws Exception {
    // Rebinds a model's member, descendent and related refs. Each set is copied into a list so
    // entries can be replaced by index. changed is threaded through all three calls, so a hit in
    // any list writes all three back as sets. Unless impact analysis is disabled, the dependencies
    // are then rebuilt from all three lists without signatures.
    Model model = (Model)resource;
    boolean changed = false;

    // Update models resource references on move/rename
    List<PathType> memberResourceRefs = new ArrayList<PathType>(model.getMemberResourceRefs());
    changed = rebindResourceRefs(mdrMap, memberResourceRefs, changed);

    List<PathType> descendentResourceRefs = new ArrayList<PathType>(model.getDescendentResourceRefs());
    changed = rebindResourceRefs(mdrMap, descendentResourceRefs, changed);

    List<PathType> relatedResourceRefs = new ArrayList<PathType>(model.getRelatedResourceRefs());
    changed = rebindResourceRefs(mdrMap, relatedResourceRefs, changed);

    if (changed) {
      model.setMemberResourceRefs(new HashSet<PathType>(memberResourceRefs));
      model.setDescendentResourceRefs(new HashSet<PathType>(descendentResourceRefs));
      model.setRelatedResourceRefs(new HashSet<PathType>(relatedResourceRefs));

      // DISABLE IMPACT ANALYSIS - see comment in rebind2()
      if(ImpactApi.IS_DISABLE)
        return;
      model.removeDependencies();
      for (PathType pathType : memberResourceRefs) {
        model.addDependency(new Dependency(pathType.type, pathType.path));
      }
      for (PathType pathType : descendentResourceRefs) {
        model.addDependency(new Dependency(pathType.type, pathType.path));
      }
      for (PathType pathType : relatedResourceRefs) {
        model.addDependency(new Dependency(pathType.type, pathType.path));
      }
    }
  }

  /**
   * Replaces each entry that has a map entry with the new path and type, then returns the incoming
   * changed value or true if anything was replaced. A true input stays true, and a null list
   * returns the input unchanged.
   */
  private static boolean rebindResourceRefs(Map mdrMap, List<PathType> resourceRefs, boolean changed) {
    if (resourceRefs != null) {
      for (int i=0;i<resourceRefs.size();i++) {
        PathType pathType = resourceRefs.get(i);
        ResourceRef rebindRef = (ResourceRef)mdrMap.get(new ResourceRef(pathType.type, pathType.path,null));
        if (rebindRef != null) {
          resourceRefs.set(i, new PathType(rebindRef.getPath(),rebindRef.getType()));
          changed = true;
        }
      }
    }
    return changed;
  }

  /**
   * Rewrites the schemaLocation of imports, includes and redefines that point at moved type 10
   * definition sets, and stores new text only if at least one changed. A definition set with no
   * text, or whose schema fails to parse, is left as is.
   */
  private static void rebindXsDefinitionSet(RepositoryConnection repoConn, Resource resource, Map mdrMap, RebindConvertor convertor) throws Exception {
    DefinitionSet defSet = (DefinitionSet)resource;

    if (defSet.getText()==null)
      return;

    XmlReporter reporter = new XmlReporter();
    XsReader      reader = XsReaderFactory.newInstance("SAX");
    // Referenced schemas are not read, so only this schema's own text is parsed; the resolver
    // still lets the reader look locations up in the repository.
    reader.setReadReferences(false);

    DefinitionsResolver resolver = new RepositoryDefinitionsResolver(repoConn,defSet.getSchemaLocation(),defSet.getNoNamespaceSchemaLocation(),reporter);

    reader.setResolver(resolver);
    reader.setReporter(reporter);

    URI schemaURI = null;
    XsSchema schema = null;
    try {
	    // The schema's own cis URI is the base for resolving relative locations and, later, for
	    // relativizing new ones.
	    schemaURI = new URI("cis://"+defSet.getPath().toString());
	    schema = reader.parseSchema(schemaURI.toString(),defSet.getText());
    }
    catch(Exception e) {
    	// if the definition set contains schema issues, we are unable to read it.
    	// otherwise, try reading the definition set for import/include/redefine references
      return;
    }

    boolean dirty = false;

    List<XsReference> refs = new ArrayList<XsReference>();
    refs.addAll(schema.getImports());
    refs.addAll(schema.getIncludes());
    refs.addAll(schema.getRedefines());

    for (XsReference ref : refs) {
      String location = ref.getSchemaLocation();

      if (location!=null) {
        URI locationUri = new URI(location);

        boolean relative = false;
        // A location with no scheme is relative: it is resolved against the schema's URI and
        // normalised, and the flag makes the new location be written back relative. Only cis
        // locations are then looked up; other schemes are not touched.
        if (locationUri.getScheme()==null) {
          locationUri = schemaURI.resolve(locationUri).normalize();

          relative = true;
        }

        if ("cis".equalsIgnoreCase(locationUri.getScheme())) {
          // The URI's path part is used as the repository path for the type 10 lookup.
          ResourceRef key = new ResourceRef((short) 10,new Path(locationUri.getPath()),null);

          ResourceRef mdr = (ResourceRef)mdrMap.get(key);

          if (mdr != null) {
            URI resRefUri = new URI("cis://"+mdr.getPath().toString());
            // Under java.net.URI rules, relativize returns the target unchanged unless both share
            // scheme and authority and the base path is a prefix of the target's path, so the
            // written location may still be absolute.
            if (relative)
              resRefUri = schemaURI.relativize(resRefUri);

            ref.setSchemaLocation(resRefUri.toString());
            
            dirty = true;
          }
        }
      }
    }

    if (dirty) {
      // The whole schema is reserialised from the parsed model instead of being patched inside the
      // original text.
      XsWriter xsWriter = XsWriterFactory.newInstance();
      String text = xsWriter.writeSchema(schema);

      defSet.setText(text);
    }
  }


  private static void rebindWsdlDefinitionSet(RepositoryConnection repoConn, Resource resource, Map mdrMap, RebindConvertor convertor) throws Exception {
  }

  private static void rebindPolicy(RepositoryConnection repoConn, Resource resource, Map mdrMap, RebindConvertor convertor) throws Exception {
  }

  /**
   * Rebinds the data types of definitions of kinds -3907 and -3909 in an SQL definition set, and a
   * null rebinder result keeps a definition's type. The sub-type test repeats the dispatch in
   * rebind2, so any other sub-type is left alone.
   */
  private static void rebindSqlDefinitionSet(RepositoryConnection repoConn, Resource resource, Map mdrMap, RebindConvertor convertor) throws Exception {
    if (resource.getSubType() == -122) {
      DefinitionSet lib = (DefinitionSet)resource;
      Iterator defIt = lib.getDefinitions((short) -3907).iterator();
      while (defIt.hasNext()) {
        Definition def = (Definition)defIt.next();

        DataType dt = def.getDataType();

        dt = Rebinder.rebindExplicitlyDesignedDatatype(dt, convertor, mdrMap, new HashSet<DataType>());

        if (dt!=null)
          def.setDataType(dt);
      }

      Iterator defIt2 = lib.getDefinitions((short) -3909).iterator();
      while (defIt2.hasNext()) {
        Definition def = (Definition)defIt2.next();
        DataType dt = def.getDataType();

        dt = Rebinder.rebindExplicitlyDesignedDatatype(dt, convertor, mdrMap, new HashSet<DataType>());

        if (dt!=null)
          def.setDataType(dt);
      }
    }
  }

  /**
   * Rebinds path-valued settings on a data source: the cache status and tracking tables (type 2),
   * the connection check-out procedure (type 3), the DDL container (type 8, then type 1), and the
   * DBLinkList attribute. Each setting has its own try, so a bad path is logged and the remaining
   * settings are still processed.
   */
  private static void rebindDataSource(RepositoryConnection repoConn, Resource resource, Map mdrMap, RebindConvertor convertor) throws Exception {
    String status = CacheApi.getDataSourceStatusTable(resource);
    if (status != null) {
      try {
        Path p = new Path(status);
        ResourceRef mdr = (ResourceRef)mdrMap.get(new ResourceRef((short) 2, p, null));
        if (mdr != null) {
          CacheApi.setDataSourceStatusTable(resource, mdr.getPath().toString());
        }
      }
      catch(Exception ex) {
        logger.log(ex);
      }
    }

    String tracking =  CacheApi.getDataSourceTrackingTable(resource);
    if (tracking != null) {
      try {
        Path p = new Path(tracking);

        ResourceRef mdr = (ResourceRef) mdrMap.get(new ResourceRef((short) 2, p, null));
        if (mdr != null) {
          CacheApi.setDataSourceTrackingTable(resource, mdr.getPath().toString());
        }
      } catch (Exception ex) {
        logger.log(ex);
      }
    }

    String checkoutProc = (String)resource.getAttribute("connCheckOutProcedure");
    if (checkoutProc != null) {
      try {
        Path p = new Path(checkoutProc);

        ResourceRef mdr = (ResourceRef) mdrMap.get(new ResourceRef((short) 3, p, null));
        if (mdr != null) {
          resource.setAttribute("connCheckOutProcedure",mdr.getPath().toString());
        }
      } catch (Exception ex) {
        logger.log(ex);
      }
    }

    String ddlContainerPath = (String)resource.getAttribute("ddlContainerPath");

    if (ddlContainerPath != null) {
      try {
        // Get old path from attribute on data source
        Path oldDdlContainerPath = new Path(ddlContainerPath);

        // Get new path
        // First, let's check the Data Sources first, otherwise, let's check the folders
        ResourceRef newResourceRef = (ResourceRef) mdrMap.get(new ResourceRef((short) 8, oldDdlContainerPath, null));
        // If the path is not found as a data source, it is tried as a folder.
        if (newResourceRef == null)
          newResourceRef = (ResourceRef) mdrMap.get(new ResourceRef((short) 1, oldDdlContainerPath, null));

        // If we found it...
        if (newResourceRef != null) {
          // Get new path
          Path newDdlContainerPath = newResourceRef.getPath();

          // Reset the attribute value
          resource.setAttribute("ddlContainerPath",newDdlContainerPath.toString());

          // Remove from dependencies
          Dependency oldDependency = new Dependency((short) 8, oldDdlContainerPath);
          // Dependencies of both type 8 and type 1 at the old path are removed, and both kinds are
          // added at the new path, whichever kind matched the map.
          resource.removeDependency(oldDependency);
          oldDependency = new Dependency((short) 1, oldDdlContainerPath);
          resource.removeDependency(oldDependency);
          // Add to dependencies
          Dependency newDependency = new Dependency((short) 8, newDdlContainerPath);
          resource.addDependency(newDependency);
          newDependency = new Dependency((short) 1, newDdlContainerPath);
          resource.addDependency(newDependency);
        }
      } catch (Exception ex) {
        logger.log(ex);
      }
    }

    rebinDataSourceLinkAttr(repoConn, resource, mdrMap, "DBLinkList");
  }

  /**
   * Updates a map attribute whose values are data source paths keyed by link name. Values found as
   * type 8 keys are replaced through Map.Entry.setValue on the map read from the attribute, and
   * that same map is then set on the attribute again. Null or empty maps are skipped.
   */
  private static void rebinDataSourceLinkAttr(RepositoryConnection repoConn, Resource resource, Map mdrMap, String attr) {
    Map dblinkMap = (Map)resource.getAttribute(attr);
    if (dblinkMap != null && dblinkMap.size()!=0) {
      boolean rebind = false;
      for (Iterator it = dblinkMap.entrySet().iterator(); it.hasNext();) {
        Map.Entry dblinkEntry = (Map.Entry)it.next();

        String dblinkName = (String)dblinkEntry.getKey();
        String dblinkDs = (String)dblinkEntry.getValue();

        // Get old path from attribute on data source
        Path oldDblinkDsPath = new Path(dblinkDs);

        // Get new path
        ResourceRef newResourceRef = (ResourceRef)mdrMap.get(new ResourceRef((short) 8, oldDblinkDsPath, null));

        // If we found it...
        if(newResourceRef != null) {
          // Get new path
          dblinkDs = newResourceRef.getPath().toString();
          // Reset the attribute value
          dblinkEntry.setValue(dblinkDs);
          rebind = true;
        }
      }
      if(rebind) {
        // Attribute was modified after moving the data source file
        // Set attribute on resource
        resource.setAttribute(attr,dblinkMap);
      }
    }
  }

  /**
   * Rebinds cache settings on a resource that CacheApi accepts as a source: storage source (type
   * 8), storage targets (type 2), cache policy (type 20) and four callback procedures (type 3).
   * Errors while rebinding the storage source are ignored without logging.
   */
  private static void rebindCache(RepositoryConnection repoConn, Resource resource, Map mdrMap, RebindConvertor convertor) throws Exception {
    if (!CacheApi.isValidSource(resource))
      return;

    String source = CacheApi.getStorageSource(resource);
    if (source != null) {
      try {
        Path p = new Path(source);
        ResourceRef mdr = (ResourceRef)mdrMap.get(new ResourceRef((short) 8, p, null));
        if (mdr != null) {
          CacheApi.setStorageSource(resource, mdr.getPath().toString());
        }
      }
      catch(Exception ex) {

      }
    }

    Map targets = CacheApi.getStorageTargets(resource);
    if (targets != null) {
      // A new map receives every entry, moved or not, so the targets are written back in full when
      // any one changed; a value that cannot become a Path is copied unchanged.
      Map  newTargets = new HashMap();
      boolean  changed   = false;

      for (Iterator targetIt = targets.entrySet().iterator();targetIt.hasNext();) {
        Map.Entry e = (Map.Entry)targetIt.next();
        try {
          Path p = new Path((String)e.getValue());
          ResourceRef mdr = (ResourceRef)mdrMap.get(new ResourceRef((short) 2, p, null));
          if (mdr != null) {
            newTargets.put(e.getKey(), mdr.getPath().toString());
            changed = true;
          }
          else {
            newTargets.put(e.getKey(), e.getValue());
          }
        }
        catch(Exception ex) {
          newTargets.put(e.getKey(), e.getValue());
        }
      }
      if (changed) {
        CacheApi.setStorageTargets(resource,newTargets);
      }
    }

    // Rebind Cache Policy
    final String cachePolicy = CacheGroupApi.MetaData.getCachePolicyPath(resource);
    // The policy path is rewritten only when the map contains the old policy path as a type 20
    // key.
    if (cachePolicy != null) {
      final ResourceRef oldCachePolicyResourceRef = new ResourceRef((short) 20, new Path(cachePolicy), null);
      if (oldCachePolicyResourceRef != null && mdrMap.containsKey(oldCachePolicyResourceRef)) {
        final ResourceRef newCachePolicyResourceRef = (ResourceRef)mdrMap.get(oldCachePolicyResourceRef);
        CacheGroupApi.MetaData.setCachePolicyPath(resource, newCachePolicyResourceRef.getPath().toString());
      }
    }

    // Each callback kind is rebound separately through the same routine.
    rebindCacheCallback(resource, mdrMap, CacheApi.MetaData.DetailedCallbackKind.PRE);
    rebindCacheCallback(resource, mdrMap, CacheApi.MetaData.DetailedCallbackKind.POST);
    rebindCacheCallback(resource, mdrMap, CacheApi.MetaData.DetailedCallbackKind.SNAPSHOT);
    rebindCacheCallback(resource, mdrMap, CacheApi.MetaData.DetailedCallbackKind.DELTA);
  }

  /**
   * Rewrites one callback path found as a type 3 key in the map; any error is ignored without
   * logging.
   */
  private static void rebindCacheCallback(Resource resource, Map mdrMap, CacheApi.MetaData.DetailedCallbackKind detaildCallbackKind) {
    final String callback = CacheApi.MetaData.getCallback(resource, detaildCallbackKind);
    if (callback != null) {
      try {
        Path p = new Path(callback);
        ResourceRef mdr = (ResourceRef)mdrMap.get(new ResourceRef((short) 3, p, null));
        if (mdr != null) {
          CacheApi.MetaData.setCallback(resource, mdr.getPath().toString(), detaildCallbackKind);
        }
      }
      catch(Exception ex) {
      }
    }
  }

  /**
   * Rebinds the primary key table path of every foreign key on table, and a direct type 2 hit
   * replaces the whole path. Otherwise, for a table under a data source, prefixes are tried
   * longest first down to two parts, as type 8 and then type 1. The first hit is replaced by its
   * new path with the remaining parts appended, so a/b/c/T with a/b mapped to x/y becomes x/y/c/T.
   */
  private static void rebindForeignKeys(RepositoryConnection repoConn, Table table, Map mdrMap, RebindConvertor convertor) throws Exception {
    final Iterator it = table.getForeignKeyNames();

    while (it.hasNext()) {
      final String   name  = (String)it.next();
      final ForeignKey fkey  = table.getForeignKey(name);

      if(fkey.getPrimaryKeyTableName() != null) {
        final Path pkTablePath = new Path(fkey.getPrimaryKeyTableName());
        ResourceRef mdr = (ResourceRef) mdrMap.get(new ResourceRef((short) 2, pkTablePath, null));
        if (mdr != null) {
          fkey.setPrimaryKeyTableName(mdr.getPath().toString());
        } else if(table.getDatasourceId() != 0){
          // The key is defining a physical table in a Data Source or below. We need to check if the
          // data source or any folder in the foreign key was rebound.
          for(int j=pkTablePath.getNumParts(); j > 1; j--) {
            Path sub = pkTablePath.subpath(0, j);
            mdr = (ResourceRef) mdrMap.get(new ResourceRef((short) 8, sub, null));
            if (mdr == null) {
              mdr = (ResourceRef) mdrMap.get(new ResourceRef((short) 1, sub, null));
              if (mdr == null)
                continue;
            }
            Path p = new Path(mdr.getPath());
            p = p.append(pkTablePath.subpath(j, pkTablePath.getNumParts()));
            fkey.setPrimaryKeyTableName(p.toString());
            break;
          }
        }
      }
    }
  }

  /**
   * Collects into deps the dependents of md and, when md is a container, of every descendant,
   * depth first. Containers add their own dependents as well as their children's, with one
   * getDependents call per node.
   */
  public static void getAllDependents(RepositoryConnection repoConn, Metadata md, Set deps) {
    if (ResourceApi.isContainer(md)) {
      List children = md.getChildren();
      for (int i=0;i<children.size();i++) {
        getAllDependents(repoConn,(Metadata)children.get(i),deps);
      }
    }

    deps.addAll(repoConn.getDependents(md));
  }

  private static void getAllDependentsNew(RepositoryConnection repoConn, Metadata md, Set deps) {
    List<Integer> metadataIds = new ArrayList<Integer>();

    List<Metadata> todo = new ArrayList<Metadata>();
    todo.add(md);

    while(!todo.isEmpty()) {
      Metadata current = todo.remove(0);
      metadataIds.add(current.getId());

      if (ResourceApi.isContainer(current)) {
        todo.addAll(current.getChildren());
      }
    }

    deps.addAll(repoConn.getDependents(metadataIds));
  }

  /**
   * Appends a ResourceRef carrying the current signature for resource and for every Resource
   * descendant, children before their parent; non-Resource children are skipped along with their
   * subtrees.
   */
  private static void getAllResourceRefs(Resource resource, List mdrs) {
    if (ResourceApi.isContainer(resource)) {
      List children = resource.getChildren();
      for (int i=0;i<children.size();i++) {
        Metadata meta = (Metadata)children.get(i);

        if (meta instanceof Resource) {
          getAllResourceRefs((Resource)meta,mdrs);
        }
      }
    }

    ResourceRef mdr = new ResourceRef(resource.getType(),resource.getPath(),Dependency.getResourceSignature(resource));

    mdrs.add(mdr);
  }

  /**
   * Generates a map of resource refs where the key is the original resource and the value is that
   * resource post rename/move.
   *
   * @param repoConn
   * @param container
   * @param resource
   * @param deps
   * @param name
   *                  
   * @return
   */
  public static Map calculateDependencies(RepositoryConnection repoConn, Container container, Resource resource, Set deps, String name) {
    // Fills deps with everything that depends on resource or its descendants, and returns a map
    // from each old ref in the subtree to its ref once resource sits in container under name. Each
    // new path is newRoot followed by the old path's parts after oldRoot's parts. Example: oldRoot
    // parts [shared,a,V], child [shared,a,V,x], container path C and name W map the child to C/W/x
    // and the root to C/W.
    getAllDependents(repoConn, resource, deps);

    Path oldRoot = resource.getPath();
    Path newRoot = new Path(container.getPath(), name);

    List oldMdrs = new ArrayList();
    getAllResourceRefs(resource,oldMdrs);

    Map mdrMap = new HashMap();
    for (int i=0;i<oldMdrs.size();i++){
      ResourceRef mdr = (ResourceRef)oldMdrs.get(i);

      List l = mdr.getPath().getParts().subList(oldRoot.getNumParts(),mdr.getPath().getNumParts());

      Path newPath = new Path(newRoot,(String[])l.toArray(new String[0]));

      ResourceRef newMdr = new ResourceRef(mdr.getType(),newPath,mdr.getSignature());

      // The signature moves to the value: keys keep a null signature to match lookups elsewhere,
      // which build keys with null, while values carry the signature used when dependencies are
      // rewritten.
      mdr.setSignature(null);

      mdrMap.put(mdr,newMdr);
    }

    return mdrMap;
  }

  /**
   * Renames the declared name in both the script text and its binary model. The model is decoded
   * with a resolver over the current dependencies and is skipped when absent; the script is stored
   * after the model.
   */
  public static void renameScript2(SQLScriptProcedure sp, String newName) throws Exception {
      String script = sp.getScript();

      script = renameScript(script, newName);

      List list = sp.getDependencies();
      Dependency[] depys = new Dependency[list.size()];
      sp.getDependencies().toArray(depys);

      byte[] model = sp.getModel();
      if (model != null) {
        GridResolver resolver = new GridResolverServerImpl(sp, depys);
        sp.setModel(renameScriptModel(model, newName, resolver));
      }

      sp.setScript(script);
    }

    /**
     * Finds the script's declared name at the line and column that ScriptImpl.parse reports and
     * replaces it, with both names run through ParserUtil.convert first. A script that fails to
     * parse is returned unchanged.
     */
    public static String renameScript(String script, String replacement) throws Exception {
      SqlScriptProcedure parsedScript = null;
      try {
        parsedScript = ScriptImpl.parse(script, null);
      } catch (Exception e) {
        // If script is invalid, then do nothing
        return script;
      }
      StringBuffer buffer = new StringBuffer(script);
      String regex = ParserUtil.convert(parsedScript.getName());
      int index = 0;
      int row = parsedScript.getLineNumber();
      // Find the exact location of the value
      // Move to the line to process using the row number
      for (int i = 0; i < row - 1; i++) {
        // Each pass moves index just past the next newline, so after row minus one passes it sits
        // at the start of the declaring line.
        index = buffer.indexOf("\n", index) + 1;
      }
      // Then move to the exact location of the column within the current line
      index += parsedScript.getColumnNumber() - 1;
      // and find the name from there
      index = buffer.indexOf(regex, index);
      // The search started at the reported column, so earlier text on that line is skipped; the
      // name found there is then removed.
      buffer.delete(index, index + regex.length());
      replacement = ParserUtil.convert(replacement);
      // If the value to be renamed was surround in double quotes,
      // then delete the closing double quotes
      if (buffer.charAt(index) == '"') {
        // A quote right after the removed name means the name was quoted: both quotes are dropped
        // and the replacement goes where the opening quote was. Example: "Old"( with the name at
        // index 1 becomes ""(, then "(, then (, then New( for replacement New.
        buffer.deleteCharAt(index);
        // and the opening one, and insert the replacement in their place
        buffer.deleteCharAt(index - 1);
        buffer.insert(index - 1, replacement);
      } else {
        // just insert the replacement string
        buffer.insert(index, replacement);
      }

      return buffer.toString();
    }

    /**
     * Renames the script model encoded in buf. The current decoder is tried first; if it throws,
     * the older decoder is tried, and if that throws a RuntimeException the first exception is
     * rethrown. An unchanged name returns buf itself; otherwise the model is encoded with the
     * current coder, so old-format input comes back in the current format.
     */
    public static byte[] renameScriptModel(byte[] buf, String replacement, GridResolver resolver) throws Exception {
      ScriptModel model;
      try {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
        model = (ScriptModel)(ModelCoder.decode(dis, resolver));
      } catch(Exception ex) {
        // maybe old encoding..
        try {
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
          model = (ScriptModel)(ModelCoder.oldDecode(dis, resolver));
        } catch(RuntimeException runtimeEx) {
          throw ex;
        }
      }

      // Setting the same value does nothing
      // Return the original buffer
      if (model.getName().equals(replacement))
        return buf;

      model.setName(replacement);

      ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
      DataOutputStream dos = new DataOutputStream(bos);
      ModelCoder.encode(dos, model);
      buf = bos.toByteArray();
      return buf;
    }

    /**
     * Copies the name into the name attribute for type 8 metadata only.
     */
    public static void setDatasourceName(Metadata md) {
      if (md.getType() == 8) {
        // Set the name in attribute
        md.setAttribute("name", md.getName());
      }
    }

    /**
     * Check the rules between VDB2VDB, virtual to DB source, DB to VDB sources
     */
    public static boolean checkVirtualDatasource(Metadata source, Metadata targetContainer) {
      // Returns false for a move into a path that starts with the source's path, or for a source
      // kind the target container kind does not accept. Under the databases root, the root accepts
      // only (8,-100); an (8,-100) container accepts (1,-101), (1,-102) or a link to a type 2 or 3
      // resource. A (1,-101) container accepts (1,-102), and a (1,-102) container only such links.
      // Any container kind or path not listed returns true.
      Path sourcePath = source.getPath();
      Path targetContainerPath = targetContainer.getPath();
      if (targetContainerPath.startsWith(sourcePath)) {
        return false;
      } else {
        if (targetContainerPath.startsWith(ApiConstants.PATH_SERVICES_DATABASES)) {
          if (targetContainerPath.equals(ApiConstants.PATH_SERVICES_DATABASES)) {
            if (!isType(source, (short) 8, (short) -100))
              return false;
          } else if (isType(targetContainer, (short) 8, (short) -100)) {
            boolean isCatalog = isType(source, (short) 1, (short) -101);
            boolean isSchema = isType(source, (short) 1, (short) -102);
            boolean isLink = isType(source, (short) 9);
            if (!isCatalog && !isSchema && !isLink)
              return false;
            if (isLink) {
              // isLink guarantees type 9 here and the cast treats such metadata as a Link; only
              // the link target's type is then checked.
              Resource linkTarget = ((Link)source).getTarget();
              if (!isType(linkTarget, (short) 2) && !isType(linkTarget, (short) 3))
                return false;
            }
          } else if (isType(targetContainer, (short) 1, (short) -101)) {
            if (!isType(source, (short) 1, (short) -102))
              return false;
          } else if (isType(targetContainer, (short) 1, (short) -102)) {
            if (!isType(source, (short) 9))
              return false;
            Resource linkTarget = ((Link)source).getTarget();
            if (!isType(linkTarget, (short) 2) && !isType(linkTarget, (short) 3))
              return false;
          }
        } else if (targetContainerPath.startsWith(ApiConstants.PATH_SERVICES_WEBSERVICES)) {
          // Under the web services root, the root itself and (1,-10) folders accept (1,-10)
          // folders or (8,-300) and (8,-4000) sources. (8,-4000) accepts only (9,0), (8,-300)
          // accepts (1,-301), (1,-301) accepts (1,-302), and (1,-302) accepts only links whose
          // target is type 3.
          if (targetContainerPath.equals(ApiConstants.PATH_SERVICES_WEBSERVICES)) {
            boolean isFolder = isType(source, (short) 1, (short) -10);
            boolean isVirtualWsDS = isType(source, (short) 8, (short) -300)
                    || isType(source, (short) 8, (short) -4000);
            if (!isFolder && !isVirtualWsDS)
              return false;
          } else if (isType(targetContainer, (short) 1, (short) -10)) {
            boolean isFolder = isType(source, (short) 1, (short) -10);
            boolean isVirtualWsDS = isType(source, (short) 8, (short) -300)
                    || isType(source, (short) 8, (short) -4000);
            if (!isFolder && !isVirtualWsDS)
              return false;
          } else if (isType(targetContainer, (short) 8, (short) -4000)) {
            if (!isType(source, (short) 9, (short) 0))
              return false;
          } else if (isType(targetContainer, (short) 8, (short) -300)) {
            if (!isType(source, (short) 1, (short) -301))
              return false;
          } else if (isType(targetContainer, (short) 1, (short) -301)) {
            if (!isType(source, (short) 1, (short) -302))
              return false;
          } else if (isType(targetContainer, (short) 1, (short) -302)) {
            if (!isType(source, (short) 9))
              return false;
            Resource linkTarget = ((Link) source).getTarget();
            if (!isType(linkTarget, (short) 3))
              return false;
          }
        }
      }
      return true;
    }

    /**
     * True for paths of three or more parts starting with services; isTargetVirtual needs only
     * two, so a direct child of services counts as a virtual target but not as a virtual source.
     */
    public static boolean isSourceVirtual(Metadata md) {
      return md.getPath().getNumParts() > 2 && md.getPath().getPart(0).equals("services");
    }

    public static boolean isTargetVirtual(Metadata folder) {
      return folder.getPath().getNumParts() > 1 && folder.getPath().getPart(0).equals("services");
    }

    /**
     * Checks run in order and the first failure returns false: null arguments, same id,
     * sourcePath.isAncestorOf the target, either path built in, a non-virtual source under a data
     * source, then a non-virtual target that is or sits under one. For virtual paths a
     * virtual/non-virtual mismatch or checkVirtualDatasource also fails; virtual here means under
     * the services path.
     */
    public static boolean isMoveValid(Metadata source, Metadata targetContainer) {
      if (source == null || targetContainer == null)
        return false;

      Path sourcePath = source.getPath();
      boolean sourceIsDSChild = isDataSourceChild(source);
      boolean sourceIsVirtual = isVirtual(source);

      Path targetContainerPath = targetContainer.getPath();
      boolean targetContainerIsDS = isType(targetContainer, (short) 8);
      boolean targetContainerIsDSChild = isDataSourceChild(targetContainer);
      boolean targetContainerIsVirtual = isVirtual(targetContainer);

      // can't move over itself
      if (source.getId() == targetContainer.getId())
        return false;
      // can't move a parent to a child
      if (sourcePath.isAncestorOf(targetContainerPath))
        return false;
      if (isBuiltInPath(sourcePath) || isBuiltInPath(targetContainerPath))
        return false;
      // Not allowed to move objects under data source except when copying virtual
      else if (!sourceIsVirtual && sourceIsDSChild)
        return false;
      // Not allowed to move objects to a data source except when copying virtual
      else if ((!targetContainerIsVirtual) && (targetContainerIsDS || targetContainerIsDSChild))
        return false;
      else if (sourceIsVirtual || targetContainerIsVirtual) {
        // cannot moved virtual to physical and vice-versa
        if (sourceIsVirtual != targetContainerIsVirtual)
          return false;
        // check rules between VDB2VDB, virtual to DB source, DB to VDB sources
        if (!checkVirtualDatasource(source, targetContainer))
          return false;
      }
      return true;
    }

    private static boolean isVirtual(Metadata md) {
      if (md == null)
        return false;

      return md.getPath().startsWith(ApiConstants.PATH_SERVICES);
    }

    /**
     * Paths under the system databases root, the system web services root, /lib or the system root
     * count as built in.
     */
    private static boolean isBuiltInPath(Path path) {
      if (path.startsWith(ApiConstants.PATH_SERVICES_DATABASES_SYSTEM))
        return true;
      if (path.startsWith(ApiConstants.PATH_SERVICES_WEBSERVICES_SYSTEM))
        return true;
      if (path.startsWith(PATH_LIB))
        return true;
      if (path.startsWith(ApiConstants.PATH_SYSTEM))
        return true;

      return false;
    }

    /**
     * Walks up the parent chain and is true when some ancestor, not md itself, is type 8, so a
     * data source is not its own child.
     */
    private static boolean isDataSourceChild(Metadata md) {
      Resource parent = md.getParent();
      if (parent == null)
        return false;

      if (isType(parent, (short) 8))
        return true;

      return isDataSourceChild(parent);
    }

    private static boolean isType(Metadata md, short type) {
      return md.getType() == type;
    }

    private static boolean isType(Metadata md, short type, short subtype) {
      return md.getType() == type && md.getSubType() == subtype;
    }

    /**
     * Callback registered per resource type through registerRebindListener. moveEvent runs while
     * the registry's read lock is held and a read-only connection is open, so an implementation
     * must not register listeners on the same thread.
     */
    public interface RebindListener {

      /**
       * An implemented {@link RebindListener} is notified through this method whenever a resource is
       * moved or has related resources moved/renamed. This supports notifying of a before/after state
       * of the resource while also providing a map of {@link ResourceRef ResourceRefs} for related
       * resources.
       * @param before
       * @param after
       * @param relatedResourceRefs
       */
      public void moveEvent(Metadata before, Metadata after, Map<ResourceRef, ResourceRef> relatedResourceRefs);

    }
}
