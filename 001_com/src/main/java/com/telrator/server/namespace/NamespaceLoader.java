/*
 * Builds the server's repository namespace: top-level containers, security, policy, users and lib
 * subtrees, the repository, system and cache data sources, the virtual system tables and web
 * services, a disabled test trigger, and the explicit privileges on them. The no-argument
 * loadNamespace opens a system session and an explicit-commit transaction, runs the creation steps
 * in a fixed order under identity -1974, then commits, or rolls back on failure. reloadNamespace
 * works inside the caller's transaction and deletes and recreates the parts listed in its Javadoc,
 * keeping /lib/sources and any existing cache policy. Later steps look up containers made by
 * earlier ones and cast them without null checks, so the call order matters. All privileges go
 * through the shared authzManager singleton.
 */
package com.telrator.server.namespace;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConstants;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.SelectionState;
import com.telrator.cdms.datasource.introspect.IntrospectionPlan;
import com.telrator.cdms.datasource.introspect.IntrospectionPlanAction;
import com.telrator.cdms.datasource.introspect.IntrospectionPlanEntry;
import com.telrator.cdms.datasource.introspect.task.GetIntrospectableResourceIdsResult;
import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesResult;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.function.FunctionEngine;
import com.telrator.common.TempFileUtil;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.Schedule;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.Path;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.server.api.BuiltInResourceLoader;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Trigger;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.WsService;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has only static members, so the constructor creates no state. The PATH_* names used unqualified
 * come from the implemented constant interfaces.
 */
public class NamespaceLoader implements NamespaceConstants, AuthorizationConstants {

  /**
   * Singletons fetched once when the class loads and shared by every static method. authzManager
   * sets every explicit privilege in this class. dataSourceManager runs every data source
   * introspection.
   */
  private static final Logger                logger          = Logger.getLogger(NamespaceLoader.class);
  private static final AuthorizationManager  authzManager    = AuthorizationManager.Provider.getInstance();
  private static final DataSourceManager     dataSourceManager = DataSourceManager.Provider.getInstance();

  public NamespaceLoader() {

  }

  /**
   * Returns true as soon as any one of the system, services or shared resources exists. A
   * namespace whose load stopped after creating only one of them therefore still counts as loaded.
   * It uses its own read-only connection and no transaction.
   */
  public static boolean isNamespaceLoaded() {
    RepositoryConnection repoConn = null;
    try {
      // check if the namespace needs to be loaded
      RepositoryManager repositoryManager = RepositoryManager.Provider.getInstance();
      repoConn = repositoryManager.getReadOnlyConnection();
      Resource systemResource   = repoConn.getResource(PATH_SYSTEM, (short) 1);
      Resource servicesResource = repoConn.getResource(PATH_SERVICES, (short) 1);
      Resource sharedResource   = repoConn.getResource(PATH_SHARED, (short) 1);
      return (systemResource != null || servicesResource != null || sharedResource != null);

    } finally {
      // Closes the connection only if it was opened and is still open. A close failure is logged
      // and not thrown, so it cannot replace the return value or the exception already leaving the
      // try block.
      if (repoConn != null && repoConn.isClosed() == false) {
        try {
          repoConn.close(true);
        } catch (Throwable t) {
          logger.log("Error closing repository connection.", t);
        }
      }
    }
  }

  /**
   * Owns the whole life cycle: it gets the system session, opens a transaction, loads, commits,
   * and always cleans up the transaction and session in finally. Any exception from loading or
   * committing reaches the caller after that cleanup.
   */
  public static void loadNamespace() throws Throwable {

    Session session = null;
    TransactionContext tcontext = null;
    try {
      // create a system session
      SessionManager sessionManager = SessionManager.Provider.getInstance();
      session = sessionManager.getSystemSession();

      // create a transaction context
      tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
      // Sets the flag on the writable connection before any creation step runs, so every write
      // made by loadNamespace(tcontext) uses a connection that already has it.
      tcontext.getWritableRepositoryConnection().setBypassClusterCheck(true);

      // load the namespace
      loadNamespace(tcontext);
      // The commit runs only after every step succeeded. A failed commit propagates to the caller.
      tcontext.commit();

    } finally {
      // A load that threw is rolled back, so no partial namespace is left behind.
      if (tcontext != null && tcontext.isFinished() != true) {
        // Rollback failures are only logged so that the exception from the failed load, not the
        // rollback error, is the one that propagates.
        try {
          tcontext.rollback();
        } catch (Throwable t) {
          logger.log("Error loading namespace", t);
        }
      }
      // Runs on success and on failure, so the system session is never left open by this method.
      if (session != null && session.isClosed() == false) {
        try {
          session.close(Session.REASON_CLOSED);
        } catch (Throwable t) {
          logger.log("Error closing session", t);
        }
      }
    }
  }

  /**
   * Performs a first-time load into the caller's transaction and does not commit. The order is
   * required. createSecurityNamespace, createTestDataSourceTrigger and loadCustomFunctions read
   * containers under /system made by createBaseNamespace. createSystemPolicyNamespace needs
   * /policy/security from createPolicyNamespace. The data source and service steps read the parent
   * folders of their PATH_* constants. Calling it on an already loaded namespace tries to create
   * existing containers again.
   */
  public static void loadNamespace(TransactionContext tcontext) throws Throwable {
    // set user context to Composite Admin
    IdentityService identityService = IdentityService.Provider.getInstance();
    // beginContext returns the caller's context. The finally block puts it back even when a step
    // throws, so the caller never keeps identity -1974. The nested beginContext calls in
    // createSystemPolicyNamespace and createLibNamespace are also undone by this restore.
    SecurityContext priorContext = identityService.beginContext(-1974);
    try {
      if (logger.isDebug()) {
        logger.debug("loading namespace");
      }

      // base namespace
      createBaseNamespace(tcontext);
      // system security
      createSecurityNamespace(tcontext);
      // policy subtree
      createPolicyNamespace(tcontext);
      // system policy subtree
      createSystemPolicyNamespace(tcontext);
      // cache policy subtree
      createCachePolicyNamespace(tcontext);
      // system users subtree
      createUsersNamespace(tcontext);
      // system repository data source
      createRepositoryDataSource(tcontext);
      // system data source
      createSystemDataSource(tcontext);
      // create data source trigger
      createTestDataSourceTrigger(tcontext);
      // CDS
      createSystemDataService(tcontext);
      // admin service
      createAdminDataService(tcontext);
      // utility service
      createUtilDataService(tcontext);
      // lib namespace
      createLibNamespace(tcontext, false);
      // system cache data source
      createCacheDataSource(tcontext, true);
      // create built-in procedures
      BuiltInResourceLoader.loadAllResources(tcontext);
      
      // create column lineage links for virtual system tables
      SystemTablesLoader.createColumnLineageLinks(tcontext);
      // load custom functions
      loadCustomFunctions(tcontext);

    } finally {
      // set the precontext context
      identityService.setContext(priorContext);
    }
  }


  /**
   * Reload namespace items whose definitions may have changed with an upgraded
   * version of the server.  Information that is reloaded includes:
   * <ul>
   * <li>Repository and system data source introspection
   * <li>System policy namespace
   * <li>Virtual system tables and the admin and util web services
   * <li>Test data sources trigger
   * <li>Builtin library resources
   * <li>Custom functions, if their container is missing
   * </ul>
   *
   * @param tcontext
   * @throws Exception
   */
  public static void reloadNamespace(TransactionContext tcontext)
    throws Exception
  {
    // Logs the transaction's repository connection id, so the debug output can be matched to the
    // transaction doing the reload.
    if (logger.isDebug()) {
      logger.debug("reloading namespace. TXcid="
          + tcontext.getRepositoryConnection().getCid());
    }
    // Stays null until the identity is switched. createBaseNamespace(tcontext, true) runs before
    // the switch and writes nothing in upgrade mode. The finally block restores the context only
    // when one was saved.
    SecurityContext priorContext = null;
    try {
      // Reload base system objects
      createBaseNamespace(tcontext, true);
      // set to admin user
      IdentityService identityService = IdentityService.Provider.getInstance();
      priorContext = identityService.beginContext(-1974);

      RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
      Resource resource;

      // reload the repository data source
      resource = repoConn.getResource(PATH_REPOSITORY_DATASOURCE, (short) 8);
      if (resource != null) {
        ResourceApi.recurseDelete(repoConn, resource, false, false);
      }
      createRepositoryDataSource(tcontext);

      // reload the system/security namespace
      resource = repoConn.getResource(PATH_POLICY_SECURITY_SYSTEM, (short) 1);
      if (resource != null) {
        ResourceApi.recurseDelete(repoConn, resource, false, false);
      }
      // system policy subtree
      createSystemPolicyNamespace(tcontext);
      // cache policy subtree
      resource = repoConn.getResource(PATH_POLICY_CACHE, (short) 1);
      // Unlike the other subtrees, the cache policy is never deleted. It is created only when
      // missing, so cache policy entries already there survive the reload.
      if (resource == null) {
        createCachePolicyNamespace(tcontext);
      }

      // reload the system data source
      resource = repoConn.getResource(PATH_SYSTEM_DATASOURCE, (short) 8);
      if (resource != null) {
        ResourceApi.recurseDelete(repoConn, resource, false, false);
      }
      createSystemDataSource(tcontext);

      // reload the system data service
      resource = repoConn.getResource(PATH_SYSTEM_DATASERVICE, (short) 8);
      if (resource != null) {
        ResourceApi.recurseDelete(repoConn, resource, false, false);
      }
      createSystemDataService(tcontext);

      // reload the admin web service
      resource = repoConn.getResource(PATH_ADMIN_DATASERVICE, (short) 8);
      if (resource != null) {
        ResourceApi.recurseDelete(repoConn, resource, false, false);
      }
      createAdminDataService(tcontext);

      // reload the utility web service
      resource = repoConn.getResource(PATH_UTIL_DATASERVICE, (short) 8);
      if (resource != null) {
        ResourceApi.recurseDelete(repoConn, resource, false, false);
      }
      createUtilDataService(tcontext);

      // reload the test data sources trigger
      resource = repoConn.getResource(PATH_TRIGGER_TEST_DATASOURCES, (short) 12);
      // The trigger is looked up with the same type code, 12, that createTestDataSourceTrigger
      // uses to create it.
      if (resource != null) {
        ResourceApi.recurseDelete(repoConn, resource, false, false);
      }
      createTestDataSourceTrigger(tcontext);

      // Delete /lib resources but not /lib/sources
      resource = repoConn.getResource(PATH_LIB, (short) 1);
      // Removes every direct child of /lib except the one at PATH_LIB_SOURCES, together with its
      // subtree. The /lib container itself stays. createLibNamespace(tcontext, true) then looks
      // /lib up instead of creating it, and skips sources, so the kept sources subtree and the
      // recreated siblings do not collide.
      if (resource != null) {
        for (Object o : resource.getChildren()) {
          Metadata metadata = (Metadata) o;
          if (!PATH_LIB_SOURCES.equals(metadata.getPath())) {
            ResourceApi.recurseDelete(repoConn, metadata, false, false);
          }
        }
      }
      // Reload lib resources
      createLibNamespace(tcontext, true);
      // create built-in procedures
      BuiltInResourceLoader.loadAllResources(tcontext);
      // create column lineage links for virtual system tables
      SystemTablesLoader.createColumnLineageLinks(tcontext);

      resource = repoConn.getResource(PATH_SYSTEM_CUSTOM_FUNCTIONS, (short) 1);
      // When the container exists, the custom functions in it are left untouched and
      // loadCustomFunctions is not called, so functions are loaded only into a freshly made
      // container.
      if (resource == null){
        // system/custom_functions wasn't created
        resource = repoConn.getResource(PATH_SYSTEM, (short) 1);
        // Creates the container under /system with the same arguments, owner and visibility
        // attribute that createBaseNamespace gives it on a first load. loadCustomFunctions needs
        // it to exist before it runs.
        Container system_custom_functions
          = (Container) ((Container) resource).createMetadata(PATH_SYSTEM_CUSTOM_FUNCTIONS.getName(),
                                                              (short) 1, (short) -10);
        system_custom_functions.setUserId(-1973);
        system_custom_functions.setAttribute("namespace.visible", Boolean.TRUE);
        // Load the new function
        loadCustomFunctions(tcontext);
      }
    } finally {
      // Restores only when the identity was switched. An exception thrown by createBaseNamespace
      // before the switch leaves priorContext null, and nothing is restored.
      if (priorContext != null) {
        IdentityService identityService = IdentityService.Provider.getInstance();
        identityService.setContext(priorContext);
      }
    }
  }

  private static void createBaseNamespace(TransactionContext context) {
    // A first-time load always takes the full creation path.
    createBaseNamespace(context, false);
  }

  /**
   * With upgrade set nothing is written, so a reload keeps the existing top-level containers and
   * their privileges. Otherwise it creates services, its databases, webservices and
   * webservices/system children, shared, system and system/datasources under the root. Every one
   * of these, plus the root, gets the read privilege for the three member ids. The connector and
   * custom_functions containers are created after that loop and get none of those grants.
   */
  private static void createBaseNamespace(TransactionContext context, boolean upgrade) {
    Container root = null;
    Container system = null;
    RepositoryConnection repoConn = context.getWritableRepositoryConnection();

    if (upgrade) {
      // nothing to update in the base system objects
    } else {
      // this array will keep track of what we need to set explicit privileges on
      List<Integer> resourceIds = new ArrayList<Integer>();

      // server    /
      root = (Container) repoConn.getResource(Path.ROOT, (short) 1);
      // The root is included so that the same three members get the explicit privilege on /
      // itself, not only on its new children.
      resourceIds.add(root.getId());

      // server    /services/
      Container services = (Container) root.createMetadata("services", (short) 1, (short) -10);
      resourceIds.add(services.getId());

      // server    /services/databases/
      Container databases = (Container) services.createMetadata("databases", (short) 1, (short) -10);
      databases.setUserId(-1973);
      resourceIds.add(databases.getId());

      // server    /services/webservices/
      Container webservices = (Container) services.createMetadata("webservices", (short) 1, (short) -10);
      webservices.setUserId(-1973);
      resourceIds.add(webservices.getId());

      // server    /services/webservices/system
      Container webservices_system = (Container) webservices.createMetadata("system", (short) 1, (short) -10);
      resourceIds.add(webservices_system.getId());

      // server    /shared/
      Container shared = (Container) root.createMetadata("shared", (short) 1, (short) -10);
      shared.setUserId(-1973);
      resourceIds.add(shared.getId());

      // server    /system/
      system = (Container) root.createMetadata("system", (short) 1, (short) -10);
      system.setAttribute("namespace.visible", Boolean.TRUE);
      resourceIds.add(system.getId());

      // server    /system/datasources/
      Container system_datasources = (Container) system.createMetadata("datasources", (short) 1, (short) -10);
      resourceIds.add(system_datasources.getId());

      // set READ privilege for namespace top-level objects
      int[] memberIds = new int[] {2, 3, -1976};
      // Eight ids collect above: root, services, databases, webservices, webservices/system,
      // shared, system and system/datasources. This loop therefore makes eight
      // setExplicitPrivilege calls, each granting privilege 1 to members 2, 3 and -1976.
      for (Integer id : resourceIds) {
        authzManager.setExplicitPrivilege(repoConn, id, memberIds, 1);
      }

      // server    /system/connector/               - place for system connectors
      Container systemConnector = (Container) system.createMetadata(PATH_SYSTEM_CONNECTOR.getName(), (short) 1, (short) -10);
      systemConnector.setUserId(-1973);
      systemConnector.setAttribute("namespace.visible", Boolean.TRUE);
      
      // server    /system/custom_functions/        - place for custom functions
      Container systemFunctions = (Container) system.createMetadata(PATH_SYSTEM_CUSTOM_FUNCTIONS.getName(), (short) 1, (short) -10);
      systemFunctions.setUserId(-1973);
      systemFunctions.setAttribute("namespace.visible", Boolean.TRUE);

      // Set WRITE permission on some top-level containers
      int[] specialIds = new int[] {databases.getId(), webservices.getId(), shared.getId() };
      memberIds = new int[] { -1973, 2};
      authzManager.setExplicitPrivilege(repoConn, specialIds, memberIds, 3);
    }
  }

  private static void loadCustomFunctions(TransactionContext context) {
    // Populate PATH_SYSTEM_CUSTOM_FUNCTIONS with the custom functions known to the function engine.
    RepositoryConnection repoConn = context.getWritableRepositoryConnection();
    // The container must already exist; it is made by createBaseNamespace or, on reload, just
    // before this method is called. A null here fails at the first loop iteration.
    Container container = (Container) repoConn.getResource(PATH_SYSTEM_CUSTOM_FUNCTIONS, (short) 1);

    int[] memberIds = new int[] {2, 3, -1976};
    FunctionEngine functionEngine = FunctionEngine.getInstance();
    // The function engine reads the list through the same writable connection, so it sees the
    // transaction's uncommitted state. Each child is named with the last name of its function
    // path, so only that name, not the full path, identifies the entry inside the container. An
    // empty list creates nothing.
    for (String functionPath : functionEngine.getCustomFunctions(repoConn)) {
      Metadata m;
      Path path = new Path(functionPath);
      m = container.createMetadata(path.getName(), (short) 3, (short) -115);
      m.setUserId(-1973);
      // Read for everyone and write for admin.
      authzManager.setExplicitPrivilege(repoConn, m.getId(), memberIds, 1);
      // The second call grants privilege 3 to the single owner id -1973, on top of the group grant
      // of privilege 1 just made for the three members.
      authzManager.setExplicitPrivilege(repoConn, m.getId(), -1973, 3);
    }
  }

  /**
   * Creates /security under the root and a second security container under /system. The /system
   * lookup expects createBaseNamespace to have run first. Both are owned by -1973 and give that id
   * privilege 3.
   */
  private static void createSecurityNamespace(TransactionContext context) {

    RepositoryConnection repoConn = context.getWritableRepositoryConnection();
    Container root = (Container) repoConn.getResource(Path.ROOT, (short) 1);
    Container system = (Container) repoConn.getResource(PATH_SYSTEM, (short) 1);

    Container security = (Container) root.createMetadata("security", (short) 1, (short) -10);
    security.setUserId(-1973);

    // set READ privilege
    int[] memberIds = new int[] {2, 3, -1976};
    authzManager.setExplicitPrivilege(repoConn, security.getId(), memberIds, 1);
    authzManager.setExplicitPrivilege(repoConn, security.getId(), -1973, 3);

    // Created with subtype -306 instead of the -10 used for the other containers here. Unlike
    // /security, it gets no read grant for the three group members.
    Container sysSecurity = (Container) system.createMetadata("security", (short) 1, (short) -306);
    sysSecurity.setUserId(-1973);
    sysSecurity.setAttribute("namespace.visible", Boolean.TRUE);

    authzManager.setExplicitPrivilege(repoConn, sysSecurity.getId(), -1973, 3);
  }


  /**
   * Create /policy, /policy/security and /policy/security/user.
   *
   * @param context
   */
  private static void createPolicyNamespace(TransactionContext context) {
    // Builds /policy, /policy/security and /policy/security/user. The upper two are owned by -1974
    // and readable by the three members. user is owned by -1973 and grants only that id privilege
    // 3. createSystemPolicyNamespace and createCachePolicyNamespace later look up containers in
    // this tree.
    RepositoryConnection repoConn = context.getWritableRepositoryConnection();
    Container root = (Container) repoConn.getResource(Path.ROOT, (short) 1);

    Container policy = (Container) root.createMetadata("policy", (short) 1, (short) -10);
    policy.setUserId(-1974);
    int[] memberIds = new int[] {2, 3, -1976};
    authzManager.setExplicitPrivilege(repoConn, policy.getId(), memberIds, 1);

    Container security = (Container) policy.createMetadata("security", (short) 1, (short) -10);
    security.setUserId(-1974);
    memberIds = new int[] {2, 3, -1976};
    authzManager.setExplicitPrivilege(repoConn, security.getId(), memberIds, 1);

    Container policyUser = (Container) security.createMetadata("user", (short) 1, (short) -10);
    policyUser.setUserId(-1973);
    authzManager.setExplicitPrivilege(repoConn, policyUser.getId(), -1973, 3);
  }

  private static void createSystemPolicyNamespace(TransactionContext context) {
    // The context returned by beginContext is not kept here. Both callers switch to -1974
    // themselves and restore their saved context in their own finally blocks.
    IdentityService identityService = IdentityService.Provider.getInstance();
    identityService.beginContext(-1974);
    RepositoryConnection repoConn = context.getWritableRepositoryConnection();

    // Expects PATH_POLICY_SECURITY to exist, made by createPolicyNamespace on a first load, or
    // surviving on reload after only its system child was deleted.
    Container policy = (Container) repoConn.getResource(PATH_POLICY_SECURITY, (short) 1);

    Container policySystem = (Container) policy.createMetadata("system", (short) 1, (short) -10);

    // set READ privilege
    int[] memberIds = new int[] {2, 3, -1976};
    authzManager.setExplicitPrivilege(repoConn, policySystem.getId(), memberIds, 1);
  }

  private static void createCachePolicyNamespace(TransactionContext context) {
    RepositoryConnection repoConn = context.getWritableRepositoryConnection();
    // Unlike the other policy containers, the cache container gives the three members privilege 3
    // rather than 1.
    Container policy = (Container) repoConn.getResource(PATH_POLICY_HOME, (short) 1);

    Container cachePolicy = (Container) policy.createMetadata("cache", (short) 1, (short) -10);
    cachePolicy.setUserId(-1973);
    int[] memberIds = new int[] {2, 3, -1976};
    authzManager.setExplicitPrivilege(repoConn, cachePolicy.getId(), memberIds, 3);
  }

  private static void createUsersNamespace(TransactionContext context) {
    RepositoryConnection repoConn = context.getWritableRepositoryConnection();
    Container root = (Container) repoConn.getResource(Path.ROOT, (short) 1);

    // create higher containers and set READ permission
    List<Integer> userResourceIds = new ArrayList<Integer>();

    // Creates /users and /users/composite. These two get privilege 1 for members 2 and 3 only,
    // leaving out the -1976 id that the other subtrees include.
    Container users = (Container) root.createMetadata("users", (short) 1, (short) -10);
    userResourceIds.add(users.getId());

    Container composite = (Container) users.createMetadata("composite", (short) 1, (short) -10);
    userResourceIds.add(composite.getId());

    int[] userMemberIds = new int[] {2, 3};
    for (Integer id : userResourceIds) {
      authzManager.setExplicitPrivilege(repoConn, id, userMemberIds, 1);
    }

    // Created after the grant loop, so admin gets only its owner id -1973 and no explicit group
    // grant.
    Container admin = (Container) composite.createMetadata("admin", (short) 1, (short) -10);
    admin.setUserId(-1973);
  }

  /**
   * With isOnReset false, /lib is created under the root. With true, the existing /lib is fetched,
   * since reloadNamespace keeps it, and the sources child is skipped because it survived the
   * deletion. Every container handled, /lib included, gets the read grant for the three members at
   * the end.
   */
  private static void createLibNamespace(TransactionContext tcontext, boolean isOnReset) {
    // set user context to Composite Admin
    IdentityService identityService = IdentityService.Provider.getInstance();
    identityService.beginContext(-1974);
    RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

    // create higher containers and set READ permission
    List<Integer> resourceIds = new ArrayList<Integer>();

    Container root = (Container) repoConn.getResource(Path.ROOT, (short) 1);
    Container lib = null;
    if (isOnReset) {
      // On reset /lib must already exist. reloadNamespace only deletes its children, so the lookup
      // finds the container it kept.
      lib = (Container) repoConn.getResource(PATH_LIB, (short) 1, -10);
    } else {
      lib = (Container) root.createMetadata("lib", (short) 1, (short) -10);
    }
    resourceIds.add(lib.getId());

    Container debug = (Container) lib.createMetadata("debug", (short) 1, (short) -10);
    resourceIds.add(debug.getId());

    Container jms = (Container) lib.createMetadata("jms", (short) 1, (short) -10);
    resourceIds.add(jms.getId());

    Container resource = (Container) lib.createMetadata("resource", (short) 1, (short) -10);
    resourceIds.add(resource.getId());

    Container services = (Container) lib.createMetadata("services", (short) 1, (short) -10);
    resourceIds.add(services.getId());

    if (!isOnReset) {
      Container sources = (Container) lib.createMetadata("sources", (short) 1, (short) -10);
      resourceIds.add(sources.getId());
    }

    Container types = (Container) lib.createMetadata("types", (short) 1, (short) -10);
    resourceIds.add(types.getId());

    Container util = (Container) lib.createMetadata("util", (short) 1, (short) -10);
    resourceIds.add(util.getId());

    Container user = (Container) lib.createMetadata("users", (short) 1, (short) -10);
    resourceIds.add(user.getId());

    int[] memberIds = new int[] {2, 3, -1976};
    // On a first load the list holds /lib plus eight children, giving nine grants. On reset
    // sources is missing, so there are eight, and the surviving /lib gets its grant again.
    for (Integer id : resourceIds) {
      authzManager.setExplicitPrivilege(repoConn, id, memberIds, 1);
    }
  }

  /**
   * Introspects the repository data source, records whether it supports batch updates
   * and grants read/select privileges on it.
   *
   * @param tcontext
   * @throws Exception
   */
  public static void createRepositoryDataSource(TransactionContext tcontext)
    throws Exception
  {
    // The data source is created in the parent folder of PATH_REPOSITORY_DATASOURCE. That folder
    // must already exist when this runs.
    RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

    Path folderPath = NamespaceConstants.PATH_REPOSITORY_DATASOURCE.getParentPath();
    Container folder = (Container) repoConn.getResource(folderPath, (short) 1);

    // Create the repository DataSource
    String catalogName;
    String schemaName;
    Map<String, Object> introspectProperties = new HashMap<String, Object>();
    // Driver type and name come from the repository manager's own configuration, so the data
    // source points at the database that stores the repository.
    String driverType = (String) RepositoryManager.Provider.getInstance().getProperty(RepositoryManager.PROP_COMPOSITE_DRIVER_TYPE);
    String driverName = (String) RepositoryManager.Provider.getInstance().getProperty(RepositoryManager.PROP_COMPOSITE_DRIVER_NAME);
    introspectProperties.put("name", "repository");
    introspectProperties.put("type", driverType);
    introspectProperties.put("driverName", driverName);
    // Only the MySql driver type gets streamingResults set to false. Other driver types leave the
    // property unset.
    if ("MySql".equals(driverType)) {
      introspectProperties.put("streamingResults", Boolean.FALSE);
    }

    // if the catalog/schema are specified for the repository, then we only want to introspect those portions
    catalogName = (String) RepositoryManager.Provider.getInstance().getProperty(RepositoryManager.PROP_DATABASE_CATALOG_NAME);
    schemaName  = (String) RepositoryManager.Provider.getInstance().getProperty(RepositoryManager.PROP_DATABASE_SCHEMA_NAME);
    if (catalogName != null) {
      introspectProperties.put("catalogPatterns", catalogName);
    }
    if (schemaName != null) {
      introspectProperties.put("schemaPatterns", schemaName);
    }

    DataSource dataSource = dataSourceManager.introspectDataSource(-1974, introspectProperties, repoConn, folder);
    // With neither catalog nor schema configured, commit() keeps the default selection. Otherwise
    // an explicit selection tree is built. The root is always partial. The configured catalog is
    // full, or partial with only the configured schema full when both are set. Non-matching
    // siblings are none. Example: catalog "cat" and schema "s" with catalogs CAT and X: root
    // partial, CAT partial, schema S full, CAT's other schemas none, and X none.
    if (catalogName == null && schemaName == null) {
      // introspect all (at least the first level)
      dataSource.commit();
    } else {
      List<SelectionState> selectionStates = new ArrayList<SelectionState>();
      Metadata metadata = dataSource.getMetadata();
      // set the root as partial selected
      selectionStates.add(new SelectionState(metadata, DataSourceConstants.SELECTION_PARTIAL_INTEGER.intValue()));
      if (catalogName != null) {
        // Names are compared ignoring case, so a configured "cat" matches a child named CAT.
        // introspectChildren blocks until the data source returns a child array.
        Metadata[] children = introspectChildren(dataSource, metadata);
        for (Metadata child : children) {
          if (catalogName.equalsIgnoreCase(child.getName())) {
            if (schemaName == null) {
              // set full
              selectionStates.add(new SelectionState(child, DataSourceConstants.SELECTION_FULL_INTEGER.intValue()));
            } else {
              // set partial
              selectionStates.add(new SelectionState(child, DataSourceConstants.SELECTION_PARTIAL_INTEGER.intValue()));
              for (Metadata schema : introspectChildren(dataSource, child)) {
                int state = schemaName.equalsIgnoreCase(schema.getName())
                    ? DataSourceConstants.SELECTION_FULL_INTEGER.intValue()
                    : DataSourceConstants.SELECTION_NONE_INTEGER.intValue();
                selectionStates.add(new SelectionState(schema, state));
              }
            }
          } else {
            // set none
            selectionStates.add(new SelectionState(child, DataSourceConstants.SELECTION_NONE_INTEGER.intValue()));
          }
        }
      }
      // This loop handles a schema configured without a catalog, examining the root's direct
      // children.
      if (catalogName == null && schemaName != null) {
        // Example: schema "s" with no catalog and root children S and T gives S full and T none.
        // Matching is done only against the root's direct children.
        Metadata[] children = introspectChildren(dataSource, metadata);
        for (Metadata child : children) {
          if (schemaName.equalsIgnoreCase(child.getName())) {
            // set full
            selectionStates.add(new SelectionState(child, DataSourceConstants.SELECTION_FULL_INTEGER.intValue()));
          } else {
            // set none
            selectionStates.add(new SelectionState(child, DataSourceConstants.SELECTION_NONE_INTEGER.intValue()));
          }
        }
      }
      // commit the introspect and additional selection info
      dataSource.commit(selectionStates);
    }

    // check if this database supports batch updates
    Capabilities capabilities = dataSource.getMetaInfo(null);
    // The capability is stored as the string "true" or "false" under supportsBatchUpdates in the
    // repository manager's properties.
    boolean batchUpdates = capabilities.getBoolean("jdbc.batch_updates");
    RepositoryManager.Provider.getInstance().setProperty("supportsBatchUpdates", Boolean.toString(batchUpdates));

    // The data source is read again by path after the commit, so the recursive grant covers
    // whatever the commit added under it.
    Resource resource = repoConn.getResource(PATH_REPOSITORY_DATASOURCE, (short) 8);

    // set read permission
    int[] memberIds = new int[] {2, 3, -1976};
    setReadOrSelectPrivilegesRecursive(repoConn, resource, memberIds);
  }

  /** Introspects the repository data source through an introspection plan task. */
  public static void newCreateRepositoryDataSource(TransactionContext tcontext)
    throws Exception
  {
    // Builds the same introspection properties as createRepositoryDataSource, but as an
    // AttributeList converted to a map. The introspection is then done through scheduled tasks and
    // an IntrospectionPlan instead of selection states.
    RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

    Path folderPath = NamespaceConstants.PATH_REPOSITORY_DATASOURCE.getParentPath();
    Container folder = (Container) repoConn.getResource(folderPath, (short) 1);

    // Create the repository DataSource
    String catalogName;
    String schemaName;
    String driverType = (String) RepositoryManager.Provider.getInstance().getProperty(RepositoryManager.PROP_COMPOSITE_DRIVER_TYPE);
    String driverName = (String) RepositoryManager.Provider.getInstance().getProperty(RepositoryManager.PROP_COMPOSITE_DRIVER_NAME);
    AttributeList introspectAttributes = new AttributeList();
    introspectAttributes.add("name", 9, "repository");
    introspectAttributes.add("type", 9, driverType);
    introspectAttributes.add("driverName", 9, driverName);
    if ("MySql".equals(driverType)) {
      introspectAttributes.add("streamingResults", 9, Boolean.FALSE);
    }

    // if the catalog/schema are specified for the repository, then we only want to introspect those portions
    catalogName = (String) RepositoryManager.Provider.getInstance().getProperty(RepositoryManager.PROP_DATABASE_CATALOG_NAME);
    schemaName  = (String) RepositoryManager.Provider.getInstance().getProperty(RepositoryManager.PROP_DATABASE_SCHEMA_NAME);
    if (catalogName != null) {
      introspectAttributes.add("catalogPatterns", 9, catalogName);
    }
    if (schemaName != null) {
      introspectAttributes.add("schemaPatterns", 9, schemaName);
    }

    Map introMap = introspectAttributes.convertToMap();
    DataSource dataSource = dataSourceManager.introspectDataSource(-1974, introMap, repoConn, folder);

    // Only the id is kept. The data source object is cancelled and dropped, and the tasks below
    // work from that id and from PATH_REPOSITORY_DATASOURCE.
    int tmpDsId = dataSource.getId();
    dataSource.cancel();
    dataSource = null;

    // The task-based introspection runs only when neither catalog nor schema is configured.
    if (catalogName == null && schemaName == null) {
      // introspect all (at least the first level)
      long taskId = DataSourceApi.scheduleGetIntrospectableResourceIdsTask(repoConn, tmpDsId, null, null, true);
      GetIntrospectableResourceIdsResult result = DataSourceApi.getIntrospectableResourceIdsResult(taskId, true, null);

      List<IntrospectionPlanEntry> entries = new ArrayList<IntrospectionPlanEntry>();

      // Each returned resource identifier becomes one ADD_OR_UPDATE plan entry. Only the entry
      // chosen by the check below carries the introspection attributes; every other entry passes
      // null.
      for (LinkableResourceId resourceId : result.getResourceIdentifiers()) {
        AttributeList attrs = null;
        if (resourceId.getPath().toString().equals("")) {
          attrs = introspectAttributes;
        }
        IntrospectionPlanEntry entry = new IntrospectionPlanEntry(resourceId, IntrospectionPlanAction.ADD_OR_UPDATE, attrs);
        entries.add(entry);
      }

      IntrospectionPlan plan = new IntrospectionPlan(false, false, true, false, false, entries);

      taskId = DataSourceApi.scheduleIntrospectResourcesTask(tcontext, NamespaceConstants.PATH_REPOSITORY_DATASOURCE, plan, null);
      IntrospectResourcesResult introspectResult = DataSourceApi.introspectResourcesResult(taskId, true, null);

      System.out.print(introspectResult.getStatus().getFullReport(true));
    }

    // Because the earlier data source object was discarded, the data source is fetched again by
    // the container's id. Its capabilities are then read as in createRepositoryDataSource.
    Resource dsContainer = repoConn.getResource(NamespaceConstants.PATH_REPOSITORY_DATASOURCE, (short) 8);
    DataSource repoDataSource = DataSourceManager.Provider.getInstance().getDataSource(dsContainer.getId(), repoConn);



    // check if this database supports batch updates
    Capabilities capabilities = repoDataSource.getMetaInfo(null);
    boolean batchUpdates = capabilities.getBoolean("jdbc.batch_updates");
    RepositoryManager.Provider.getInstance().setProperty("supportsBatchUpdates", Boolean.toString(batchUpdates));

    Resource resource = repoConn.getResource(PATH_REPOSITORY_DATASOURCE, (short) 8);

    // set read permission
    int[] memberIds = new int[] {2, 3, -1976};
    setReadOrSelectPrivilegesRecursive(repoConn, resource, memberIds);
  }

  /**
   * Introspects the built-in system data source into the parent folder of PATH_SYSTEM_DATASOURCE
   * and commits the full result. Read and select grants then go to the three members on the whole
   * subtree.
   */
  public static void createSystemDataSource(TransactionContext tcontext)
    throws Exception
  {
    RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

    Path folderPath = NamespaceConstants.PATH_SYSTEM_DATASOURCE.getParentPath();
    Container folder = (Container) repoConn.getResource(folderPath, (short) 1);

    // introspect *all*, as this resource cannot be modified anyhow
    Map<String, Object> introspectProperties = new HashMap<String, Object>();
    introspectProperties.put("name", "system");
    introspectProperties.put("type", "System");
    introspectProperties.put("driverName", "System");

    DataSource dataSource = dataSourceManager.introspectDataSource(-1974, introspectProperties, repoConn, folder);
    dataSource.commit();

    Resource resource = repoConn.getResource(PATH_SYSTEM_DATASOURCE, (short) 8);

    // set read/select permission
    int[] memberIds = new int[] {2, 3, -1976};
    setReadOrSelectPrivilegesRecursive(repoConn, resource, memberIds);
  }


  /**
   * The virtual relational data service is committed first, so its container exists for
   * SystemTablesLoader to fill.
   */
  public static void createSystemDataService(TransactionContext tcontext)
    throws Exception
  {
    RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

    Path folderPath = NamespaceConstants.PATH_SYSTEM_DATASERVICE.getParentPath();
    Container folder = (Container) repoConn.getResource(folderPath, (short) 1);

    // introspect *all*, as this resource cannot be modified anyhow
    Map<String, Object> introspectProperties = new HashMap<String, Object>();
    introspectProperties.put("name", "system");
    introspectProperties.put("type", "VirtualRelational");

    DataSource dataSource = dataSourceManager.introspectDataSource(-1974, introspectProperties, repoConn, folder);
    dataSource.commit();

    Container dataSourceContainer = (Container) repoConn.getResource(PATH_SYSTEM_DATASERVICE, (short) 8);

    // load system tables
    SystemTablesLoader.loadSystemTables(dataSourceContainer);

    // set read/select permission
    int[] memberIds = new int[] {2, 3, -1976};
    // Runs after loadSystemTables so that the tables just loaded are among the descendants that
    // get SELECT.
    setReadOrSelectPrivilegesRecursive(repoConn, dataSourceContainer, memberIds);
  }

  /**
   * Creates the admin virtual WSDL data service. It then adds five services: archive, execute,
   * resource, server and user. Each gets an operations child and a port named after the service
   * with auth methods 97. The recursive grant runs last so the services, operations and ports are
   * included.
   */
  public static void createAdminDataService(TransactionContext tcontext)
    throws Exception
  {
    RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

    Path folderPath = NamespaceConstants.PATH_ADMIN_DATASERVICE.getParentPath();
    Container folder = (Container) repoConn.getResource(folderPath, (short) 1);

    // introspect *all*, as this resource cannot be modified anyhow
    Map<String, Object> introspectProperties = new HashMap<String, Object>();
    introspectProperties.put("name", "admin");
    introspectProperties.put("type", "VirtualWsdl");
    introspectProperties.put("namespaceURIType", "static");
    introspectProperties.put("namespaceURIStaticText", "http://www.telrator.com/services/system/admin");

    DataSource dataSource = dataSourceManager.introspectDataSource(-1974, introspectProperties, repoConn, folder);
    dataSource.commit();

    // create resources
    Container dataSourceContainer = (Container) repoConn.getResource(PATH_ADMIN_DATASERVICE, (short) 8);

    // services
    WsService wsdlService;
    // ------- archive
    wsdlService = (WsService)dataSourceContainer.createMetadata("archive", (short) 1, (short) -301);
    wsdlService.createMetadata("operations", (short) 1, (short) -304);
    WsPort wsPort = wsdlService.createPort("archivePort");
    wsPort.setAuthMethods(97);

    // ------- execute
    wsdlService = (WsService)dataSourceContainer.createMetadata("execute", (short) 1, (short) -301);
    wsdlService.createMetadata("operations", (short) 1, (short) -304);
    wsPort = wsdlService.createPort("executePort");
    wsPort.setAuthMethods(97);

    // ------- resource
    wsdlService = (WsService)dataSourceContainer.createMetadata("resource", (short) 1, (short) -301);
    wsdlService.createMetadata("operations", (short) 1, (short) -304);
    wsPort = wsdlService.createPort("resourcePort");
    wsPort.setAuthMethods(97);

    // ------- server
    wsdlService = (WsService)dataSourceContainer.createMetadata("server", (short) 1, (short) -301);
    wsdlService.createMetadata("operations", (short) 1, (short) -304);
    wsPort = wsdlService.createPort("serverPort");
    wsPort.setAuthMethods(97);

    // ------- user
    wsdlService = (WsService)dataSourceContainer.createMetadata("user", (short) 1, (short) -301);
    wsdlService.createMetadata("operations", (short) 1, (short) -304);
    wsPort = wsdlService.createPort("userPort");
    wsPort.setAuthMethods(97);

    // set read/select permission
    int[] memberIds = new int[] {2, 3, -1976};
    setReadOrSelectPrivilegesRecursive(repoConn, dataSourceContainer, memberIds);
  }

  /**
   * Follows the same pattern as createAdminDataService for the util service, with three services:
   * security, session and common. Each gets an operations container and a port with auth methods
   * 97 before the recursive read/select grant.
   */
  public static void createUtilDataService(TransactionContext tcontext)
    throws Exception
  {
    RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

    Path folderPath = NamespaceConstants.PATH_UTIL_DATASERVICE.getParentPath();
    Container folder = (Container) repoConn.getResource(folderPath, (short) 1);

    // introspect *all*, as this resource cannot be modified anyhow
    Map<String, Object> introspectProperties = new HashMap<String, Object>();
    introspectProperties.put("name", "util");
    introspectProperties.put("type", "VirtualWsdl");
    introspectProperties.put("namespaceURIType", "static");
    introspectProperties.put("namespaceURIStaticText", "http://www.telrator.com/services/system/util");

    DataSource dataSource = dataSourceManager.introspectDataSource(-1974, introspectProperties, repoConn, folder);
    dataSource.commit();

    // create resources
    Container dataSourceContainer = (Container) repoConn.getResource(PATH_UTIL_DATASERVICE, (short) 8);

    // services
    WsService wsdlService;
    // ------- security
    wsdlService = (WsService)dataSourceContainer.createMetadata("security", (short) 1, (short) -301);
    wsdlService.createMetadata("operations", (short) 1, (short) -304);
    WsPort wsPort = wsdlService.createPort("securityPort");
    wsPort.setAuthMethods(97);

    // ------- session
    wsdlService = (WsService)dataSourceContainer.createMetadata("session", (short) 1, (short) -301);
    wsdlService.createMetadata("operations", (short) 1, (short) -304);
    wsPort = wsdlService.createPort("sessionPort");
    wsPort.setAuthMethods(97);

    // ------- common
    wsdlService = (WsService)dataSourceContainer.createMetadata("common", (short) 1, (short) -301);
    wsdlService.createMetadata("operations", (short) 1, (short) -304);
    wsPort = wsdlService.createPort("commonPort");
    wsPort.setAuthMethods(97);

    // set read/select permission
    int[] memberIds = new int[] {2, 3, -1976};
    setReadOrSelectPrivilegesRecursive(repoConn, dataSourceContainer, memberIds);
  }


  /**
   * firstCreate clears the temp cache directory, and the directory is then created in every case,
   * so the storage location exists before introspection. loadNamespace passes true. The storage
   * directory handed to the data source is the configured tempDirectory with "/cache" appended.
   */
  public static void createCacheDataSource(TransactionContext tcontext, boolean firstCreate)
    throws Exception
  {
    RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

    // remove the existing cache directory
    if (firstCreate) {
      TempFileUtil.clearTempDirectory("cache");
    }
    TempFileUtil.createTempDir("cache");

    Path folderPath = NamespaceConstants.PATH_CACHE_DATASOURCE.getParentPath();
    Container folder = (Container) repoConn.getResource(folderPath, (short) 1);

    // create the cache DataSource
    Map<String, Object> introspectProperties = new HashMap<String, Object>();
    introspectProperties.put("name", "cacheDataSource");
    introspectProperties.put("type", "FileCache");
    introspectProperties.put("driverName", "File-Cache");
    String cacheDir = NewConfig.getString("/server/config/files/tempDirectory") + "/" + "cache";
    introspectProperties.put("storageDirectory", cacheDir);

    DataSource dataSource = dataSourceManager.introspectDataSource(-1974, introspectProperties, repoConn, folder);
    dataSource.commit();

    Container dataSourceContainer = (Container) repoConn.getResource(PATH_CACHE_DATASOURCE, (short) 8);

    // add initial attributes
    Path statusTable = new Path(NamespaceConstants.PATH_CACHE_DATASOURCE, "csstatus");
    // The status and tracking table attributes hold the paths of the csstatus and cstracking
    // children of PATH_CACHE_DATASOURCE, as strings.
    dataSourceContainer.setAttribute("cacheStatusTable", statusTable.toString());
    Path trackingTable = new Path(NamespaceConstants.PATH_CACHE_DATASOURCE, "cstracking");
    dataSourceContainer.setAttribute("cacheTrackingTable", trackingTable.toString());
    dataSourceContainer.setAttribute("selectionState", DataSourceConstants.SELECTION_FULL_INTEGER);
    dataSourceContainer.setAttribute("autoAddChildren", Boolean.TRUE);

    // set read only permissions on the cache data source
    int[] memberIds = new int[] {2, 3, -1976};
    // Unlike the other data sources, only the container itself gets the explicit grant here, not
    // its descendants. CacheDataSourceLoader then creates the cache tables after this grant.
    authzManager.setExplicitPrivilege(repoConn, dataSourceContainer.getId(), memberIds, 1);

    // create the utility cache objects
    CacheDataSourceLoader.loadCacheTables(tcontext, dataSourceContainer, true);

  }

  /**
   * Creates TestAllDataSources under /system, which must already exist, owned by -1973 and created
   * disabled. Its timer condition uses a Schedule built from zeros. Its email action runs the
   * procedure TestAllDataSourceConnections under PATH_LIB_RESOURCE, stored as a path string.
   * RUN_IF_NO_EMAIL is true. reloadNamespace deletes this trigger and calls this method again.
   */
  private static void createTestDataSourceTrigger(TransactionContext tcontext) throws Exception {
    RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
    Container system = (Container)repoConn.getResource(PATH_SYSTEM, (short) 1);
    Trigger trigger = (Trigger)system.createMetadata("TestAllDataSources", (short) 12, (short) 0);
    trigger.setUserId(-1973);
    trigger.setEnabled(false);
    trigger.setConditionType("TIMER");
    trigger.setConditionSchedule(new Schedule(0L, 0L, 0));
    trigger.setActionType("EMAIL");
    Map actionDefinition = new HashMap();
    actionDefinition.put("TO", "");
    actionDefinition.put("SUBJECT", "Test All Data Sources result");
    Path path = new Path(PATH_LIB_RESOURCE, "TestAllDataSourceConnections");
    actionDefinition.put("PATH", path.toString());
    actionDefinition.put("TYPE", "PROCEDURE");
    actionDefinition.put("RUN_IF_NO_EMAIL", Boolean.TRUE);
    trigger.setActionDefinition(actionDefinition);
  }

  /**
   * Gathers the descendant ids before granting, then gives the resource itself privilege 1. Each
   * descendant is reloaded by id and gets 1 if its type is 1, otherwise 8. Example: a data source
   * with one type-1 folder holding a table gives the data source 1, the folder 1 and the table 8.
   */
  private static void setReadOrSelectPrivilegesRecursive(RepositoryConnection repoConn, Resource resource, int[] memberIds) {
    List<Integer> descendentIds = new ArrayList<Integer>();
    getDescendentIds(descendentIds, resource);
    authzManager.setExplicitPrivilege(repoConn, resource.getId(), memberIds, 1);
    for (int descendentId : descendentIds) {
      Resource descendent = repoConn.getResource(descendentId);
      // containers get READ, everything else SELECT
      int priv = descendent.getType() == 1 ? 1 : 8;
      authzManager.setExplicitPrivilege(repoConn, descendentId, memberIds, priv);
    }
  }

  /**
   * Calls getChildren again every 50 milliseconds until it returns a non-null array. An empty
   * array ends the loop at once. An interrupt during the sleep is swallowed and polling goes on.
   */
  private static Metadata[] introspectChildren(DataSource dataSource, Metadata meta) throws DataSourceException {
    Metadata[] children = null;
    do {
      // poll until the children are available
      children = dataSource.getChildren(meta, true);
      if (children == null) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          // ignore
        }
      }
    }while (children == null);
    return children;
  }

  /**
   * Walks the tree depth-first in pre-order, adding each child's id before its own children. It
   * descends only into children of type 1 or 8. Other children are added but their subtrees are
   * not visited. Example: data source, then schema of type 1, then table adds the schema id and
   * then the table id.
   */
  private static void getDescendentIds(List<Integer> list, Metadata meta) {
    List<Metadata> children = meta.getChildren();
    for (Metadata child : children) {
      list.add(new Integer(child.getId()));
      if (child.getType() == 1 || child.getType() == 8) {
        // get all descendents of containers and datasources
        getDescendentIds(list, child);
      }
    }
  }

}
