/*
 * Publishes OData endpoints for database services. Each service located under
 * NamespaceConstants.PATH_DATABASES gets one Jersey servlet for every non-Catalog container in its
 * tree, registered in the shared OData web app context, and the `servlets` map records them by
 * service path so they can later be stopped and removed. start() starts three repository listeners
 * and then publishes every service. shutdown() stops the listeners, shuts down the deployer's
 * executor and removes every servlet. The listeners never deploy directly: they queue UNPUBLISH
 * and PUBLISH operations and schedule ODDeployer. After a ten second delay, ODDeployer's single
 * thread drains the queue and applies each operation while holding this manager's lock. The class
 * also reports resources that cannot be exposed and builds endpoint URLs from the recorded
 * servlets.
 */
package com.telrator.server.odata;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.common.ws.binding.HTTPTransportSecurity;
import com.telrator.server.module.ODModule;
import com.telrator.server.repository.Catalog;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.LifecycleRepositoryChangeListener;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Relational;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.services.CompositeServer;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.servlet.ServletMapping;
import org.mortbay.jetty.webapp.WebAppContext;

public class DefaultODDeploymentManager implements ODDeploymentManager
{
  private static final Logger logger = Logger.getLogger(ODDeploymentManager.class);

  /**
   * Init-parameter key under which each servlet holder stores its context path plus path spec;
   * getEndpointURLs reads it back to build URLs.
   */
  private static final String PRODUCER_URL_PATH = "producer.url.path";

  private ODModule _module;
  /**
   * Type/subtype pairs handed to each listener's constructor as the resource kinds it registers
   * for.
   */
  private TypeSubtypePair [] listenerTypes =
  {
      new TypeSubtypePair((short) 8, (short) -100),   // only include the Database
      new TypeSubtypePair((short) 1, (short) -101),
      new TypeSubtypePair((short) 1, (short) -102),
      new TypeSubtypePair((short) 9, (short) 0)
  };

  private CreateListener createListener = new CreateListener();
  private DeleteListener deleteListener = new DeleteListener();
  private UpdateListener updateListener = new UpdateListener();
  /**
   * Entries are replaced by publishProducer and removed by unpublishProducer. Every method that
   * touches the map is synchronized on this manager.
   */
  private Map<Path, List<ServletHolder>> servlets = new HashMap<Path, List<ServletHolder>>();  // map data service path to list of servlets
  /**
   * Reassigned in start() after a shutdown, so the listeners always reach whichever deployer is
   * current through this field.
   */
  private ODDeployer deployer;

  public DefaultODDeploymentManager(ODModule module)
  {
    _module = module;
    deployer = new ODDeployer();
  }

  public synchronized void start()
  {
    // shutdown() calls shutdownNow, and a shut-down executor rejects any new schedule call, so the
    // deployer has to be replaced before the listeners can schedule work again.
    if (deployer.executor.isShutdown())
    {
      deployer = new ODDeployer();
    }
    // The listeners start before the initial publish. Any change they see in the meantime only
    // queues an operation, and the deployer applies it later under this lock.
    createListener.start();
    deleteListener.start();
    updateListener.start();
    publishProducers();
  }

  public synchronized void shutdown()
  {
    createListener.shutdown();
    deleteListener.shutdown();
    updateListener.shutdown();
    // Cancels pending deploy runs. A run already in progress checks isShutdown under this lock
    // before each operation, so nothing is published after this call returns.
    deployer.executor.shutdownNow();
    unpublishProducers();
  }

  /**
   * Walks the service and all nested type 1 containers, collecting {type, subtype, path, message}
   * rows, then sorts them by path. Returns an empty list when nothing is unsupported.
   */
  public synchronized List<String[]> getUnsupportedResources(Relational relational)
  {
    List<String[]> unsupported = new ArrayList<String[]>();
    List<Container> containers = getContainersRecursive(relational, new ArrayList<Container>());
    for(Container container : containers)
    {
      getUnsupportedResources(container, unsupported);
    }

    // Compares only index 2 (the path string). Collections.sort is stable, so rows for the same
    // path keep the order in which they were found.
    Collections.sort(unsupported, new Comparator<String[]>()
    {
      public int compare(String[] o1, String[] o2)
      {
        return o1[2].compareTo(o2[2]);
      }
    });
    return unsupported;
  }

  /**
   * Checks only the direct children of one container. An impact level above zero is reported
   * before any type check. Type 1 children are skipped here because getContainersRecursive already
   * visits them as containers. Appends to and returns the list it is given.
   */
  private List<String[]> getUnsupportedResources(Container container, List<String[]> unsupported)
  {
    for (Resource child : (List<Resource>) container.getChildren())
    {
      if(child.getImpactLevel() > 0)
      {
        unsupported.add(new String[] {Short.toString(child.getType()), Short.toString(child.getSubType()), child.getPath().toString(),
                                      "The resource is impacted. Reason: " + child.getImpactMessage()});
      }
      else if (child.getType() == 9)
      {
        // Rows for links use the target's type and subtype but the link's own path.
        Metadata target = ((Link) child).getTarget();
        // check for broken link
        if(target == null)
        {
          unsupported.add(new String[] {Short.toString(child.getType()), Short.toString(child.getSubType()), child.getPath().toString(),
                  "The target resource does not exist."});
          continue;
        }
        if(target.getType() != 2)
        {
          unsupported.add(new String[] {Short.toString(target.getType()), Short.toString(target.getSubType()), child.getPath().toString(),
                  ConvertApi.convertMetadataTypeToTypeString(target.getType()) + " resources are not supported."});
        }
        else if (((Table) target).getPrimaryKey() == null)
        {
          // A subtype of -121 selects the word "view", so a keyless target with that subtype reads
          // "...access this view via OData."
          unsupported.add(new String[] {Short.toString(target.getType()), Short.toString(target.getSubType()), child.getPath().toString(),
                  "No primary key defined.  Please define a primary key to access this " + (-121 == target.getSubType() ? "view" : "table") + " via OData."});
        }
      }
      else if (child.getType() == 2)
      {
        // check that the table has a primary key
        Table table = (Table)child;
        if(table.getPrimaryKey() == null)
        {
          unsupported.add(new String[] {Short.toString(child.getType()), Short.toString(child.getSubType()), child.getPath().toString(),
                  "No primary key defined.  Please define a primary key to access this " + (-121 == table.getSubType() ? "view" : "table") + " via OData."});
        }
      }
      else if(child.getType() != 1)
      {
         unsupported.add(new String[] {Short.toString(child.getType()), Short.toString(child.getSubType()), child.getPath().toString(),
                                       ConvertApi.convertMetadataTypeToTypeString(child.getType()) + " resources are not supported."});
      }
    }
    return unsupported;
  }

  /**
   * Blocks until the module accepts requests. Returns an empty list for a service with no recorded
   * servlets; otherwise returns one URL per servlet for each enabled base.
   */
  public synchronized List<String> getEndpointURLs(Relational databaseService)
  {
    // wait until the module accepts requests
    _module.waitForAcceptRequests();

    // Keyed by service path, so only services that went through publishProducer have an entry
    // here.
    List<ServletHolder> servletHolders = servlets.get(databaseService.getPath());
    if(servletHolders == null)
    {
      return Collections.emptyList();
    }

    // we need one base URL for HTTP and one for HTTPS
    // do not mix and match HTTP & HTTPS in the same URL
    String hostname;
    try
    {
      // Falls back to "localhost" when the local host name cannot be resolved.
      hostname = InetAddress.getLocalHost().getCanonicalHostName();
    }
    catch (UnknownHostException e)
    {
      hostname = "localhost";
    }

    String httpsBase = null;
    EnumSet<HTTPTransportSecurity> transportSecurity = databaseService.getHTTPSecurityModel().getTransportSecurity();
    // ENABLED yields both an http and an https base, REQUIRED yields https only, and neither
    // yields http only.
    if(transportSecurity.contains(HTTPTransportSecurity.ENABLED) || transportSecurity.contains(HTTPTransportSecurity.REQUIRED))
    {
      httpsBase = "https://" + hostname + ":" + NewConfig.getInteger("/server/webservices/communications/https/port");
    }

    String httpBase = null;
    if(!transportSecurity.contains(HTTPTransportSecurity.REQUIRED))
    {
      httpBase = "http://" + hostname + ":" + NewConfig.getInteger("/server/webservices/communications/http/port");
    }

    List<String> urls = new ArrayList<String>();
    for (ServletHolder servletHolder : servletHolders)
    {
      if(httpBase != null)
      {
        urls.add(httpBase + servletHolder.getInitParameter(PRODUCER_URL_PATH) + "/");
      }
      if(httpsBase != null)
      {
        urls.add(httpsBase + servletHolder.getInitParameter(PRODUCER_URL_PATH) + "/");
      }
    }
    // At the fifth character, ':' sorts before 's', so all http URLs come before the https ones.
    Collections.sort(urls);
    return urls;
  }

  /**
   * Loads every resource of type 8/-100 from a read-only connection and publishes only those whose
   * path starts with PATH_DATABASES.
   */
  private synchronized void publishProducers()
  {
    RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
    List<Relational> databaseServices = repoConn.getResourcesByType((short) 8, (short) -100);
    for (Relational databaseService : databaseServices)
    {
      if(!databaseService.getPath().startsWith(NamespaceConstants.PATH_DATABASES))  // only support physical databases
      {
        continue;
      }
      publishProducer(databaseService);
    }
  }

  /**
   * Drops the first two path parts, encodes each remaining part with makeASCII and joins them with
   * dots after a leading slash. Parts [a, b, db, s1] give "/db.s1". A path with two or fewer parts
   * gives "/".
   */
  private String makePathSpec(Path containerPath)
  {
    StringBuilder sb = new StringBuilder("/");
    String dot = "";
    for(int i=2; i<containerPath.getNumParts(); i++)
    {
      sb.append(dot).append(makeASCII(containerPath.getPart(i)));
      dot = ".";
    }
    return sb.toString();
  }

  /**
   * The ISO-8859-1 round trip turns characters it cannot encode into '?'. Each remaining character
   * is then kept or rewritten as "_hex_". "my-db" becomes "my_2d_db", "é" becomes "_e9_", and a
   * non-Latin-1 character becomes "_3f_".
   */
  private String makeASCII(String s)
  {
    try
    {
      // replace characters outside ISO-8859-1
      s = new String(s.getBytes("ISO-8859-1"), "ISO-8859-1");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new CompositeRuntimeException(e);
    }
    StringBuilder sb = new StringBuilder();
    for (int i=0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // The c < 0x80 test is needed because isLetterOrDigit also accepts Latin-1 letters such as
      // 'é', which would otherwise pass through unchanged.
      if((Character.isLetterOrDigit(c) || c == '_') && c < 0x80)
      {
        sb.append(c);
      }
      else
      {
        sb.append("_" + Integer.toHexString(c) + "_");
      }
    }
    return sb != null ? sb.toString() : s;
  }

  private synchronized void publishProducer(Relational databaseService)
  {
    WebAppContext context = CompositeServer.getODataContext();
    ServletHandler handler = context.getServletHandler();
    List<ServletHolder> servletHolders = new ArrayList<ServletHolder>();
    List<ServletMapping> servletMappings = new ArrayList<ServletMapping>();

    List<Container> producerContainers = getContainersRecursive(databaseService, new ArrayList<Container>());
    for (Container container : producerContainers)
    {
      if(container instanceof Catalog) // skip Catalogs
      {
        continue;
      }
      Path containerPath = container.getPath();
      if(logger.isInfo())
      {
        logger.info("Publishing OData producer for " + containerPath);
      }
      String pathSpec  = makePathSpec(containerPath);
      // addServlet registers the holder with the handler and maps the exact path spec. The extra
      // mapping built below covers the paths beneath it.
      ServletHolder servletHolder = context.addServlet(ServletContainer.class, pathSpec);
      servletHolder.setInitParameter("com.sun.jersey.config.property.resourceConfigClass", "com.telrator.server.odata.ODResourceConfig");
      servletHolder.setInitParameter("producer.container.path", containerPath.toString());
      servletHolder.setInitParameter(PRODUCER_URL_PATH, context.getContextPath() + pathSpec);
      servletHolders.add(servletHolder);
      ServletMapping mapping = new ServletMapping();
      mapping.setPathSpec(pathSpec + "/*");  // this means "/path/*" will match any descendant path of "/path"
      mapping.setServletName(servletHolder.getName());
      servletMappings.add(mapping);
      ODProducerProvider.removeProducer(servletHolder.getInitParameter("producer.container.path"));  // remove a cached producer since it could have changed.
    }
    // Overwrites any earlier list for this path without stopping those servlets. The create, delete
    // and update listeners queue an UNPUBLISH ahead of each PUBLISH.
    servlets.put(databaseService.getPath(), servletHolders);
    // A failed start is only logged; the holder stays in the map and in the handler.
    for (ServletHolder servlet : servletHolders)
    {
      try
      {
        servlet.start();
      }
      catch (Exception e)
      {
        logger.info("Error publishing OData producer for " + servlet.getInitParameter("producer.container.path"));
      }
    }
    // The new mappings go first in the combined array, ahead of every mapping that was already
    // registered.
    servletMappings.addAll(Arrays.asList(handler.getServletMappings()));
    handler.setServletMappings(servletMappings.toArray(new ServletMapping [0]));
  }

  /**
   * Stops every servlet in the handler, not only those recorded in the map, then empties the
   * servlets, the mappings, the map and the producer cache.
   */
  private synchronized void unpublishProducers()
  {
    logger.info("Unpublishing OData producers");
    WebAppContext context = CompositeServer.getODataContext();
    // remove all the servlets
    ServletHandler handler = context.getServletHandler();
    // The map and producer cache below are cleared even when the handler has nothing registered.
    if(handler != null && handler.getServlets() != null)
    {
      for (ServletHolder holder : handler.getServlets())
      {
        stopServlet(holder);
      }
      handler.setServlets(new ServletHolder[0]);
      handler.setServletMappings(new ServletMapping[0]);
    }
    servlets.clear();
    ODProducerProvider.removeAllProducers();
  }

  /**
   * Errors are logged, not rethrown, so one failed stop does not end the loops that call this.
   */
  private void stopServlet(ServletHolder holder)
  {
    try
    {
      holder.stop();
    }
    catch (Exception e)
    {
      logger.info("Error stopping OData producer '" + holder.getInitParameter("producer.container.path") + "'");
    }
  }

  /**
   * Stops the service's servlets, evicts their cached producers and removes the holders and their
   * mappings from the handler. A path with no entry only leaves the map unchanged.
   */
  private synchronized void unpublishProducer(Path databaseServicePath)
  {
    logger.info("Unpublishing OData producer for service " + databaseServicePath);
    List<ServletHolder> servletsToRemove = servlets.get(databaseServicePath);
    if(servletsToRemove != null)
    {
      for (ServletHolder servlet : servletsToRemove)
      {
        stopServlet(servlet);
        ODProducerProvider.removeProducer(servlet.getInitParameter("producer.container.path"));
      }
      WebAppContext context = CompositeServer.getODataContext();
      // remove this service's servlets and their mappings
      ServletHandler servletHandler = context.getServletHandler();
      removeServletsFromHandler(servletHandler, servletsToRemove);
      removeServletMappingsFromHandler(servletHandler, servletsToRemove);
    }
    servlets.remove(databaseServicePath);
  }

  private void removeServletsFromHandler(ServletHandler handler, List<ServletHolder> servletsToRemove)
  {
    List<ServletHolder> allServlets = new ArrayList<ServletHolder>(Arrays.asList(handler.getServlets()));
    allServlets.removeAll(servletsToRemove);
    handler.setServlets(allServlets.toArray(new ServletHolder [0]));
  }

  private void removeServletMappingsFromHandler(ServletHandler handler, List<ServletHolder> servletHoldersToRemove)
  {
    List<ServletMapping> servletMappings = new ArrayList<ServletMapping>(Arrays.asList(handler.getServletMappings()));
    List<ServletMapping> servletMappingsToRemove = new ArrayList<ServletMapping>();
    for (ServletHolder servlet : servletHoldersToRemove)
    {
      for (ServletMapping mapping : servletMappings)
      {
        if(mapping.getServletName().equals(servlet.getName()))
        {
          servletMappingsToRemove.add(mapping);
        }
      }
    }
    servletMappings.removeAll(servletMappingsToRemove);
    handler.setServletMappings(servletMappings.toArray(new ServletMapping [0]));
  }

  /**
   * Maps each changed resource id to its data source id and keeps only data sources under
   * PATH_DATABASES. The LinkedHashSet drops duplicates and keeps first-seen order: ids 10, 11, 12
   * with data sources 5, 5, 7 give [5, 7].
   */
  private static Set<Integer> getDistinctDataSourceIds(int [] ids, RepositoryConnection repoConn)
  {
    // get distinct data services
    Set<Integer> distinctIds = new LinkedHashSet<Integer>();
    for (int id : ids)
    {
      Metadata metadata = repoConn.getResource(id);
      Metadata dataSource = repoConn.getResource(metadata.getDatasourceId());
      if(dataSource.getPath().startsWith(NamespaceConstants.PATH_DATABASES))  // only support physical databases
      {
        distinctIds.add(metadata.getDatasourceId());
      }
    }
    return distinctIds;
  }

  /**
   * Depth-first and preorder: adds the container itself, then recurses into its type 1 children.
   * Appends to and returns the caller's list.
   */
  public List<Container> getContainersRecursive(Container container, List<Container> containers)
  {
    containers.add(container);
    for (Container child : (List<Container>) container.getChildren((short) 1))
    {
      getContainersRecursive(child, containers);
    }
    return containers;
  }

  /**
   * Looks up each affected data source on the after connection and queues UNPUBLISH then PUBLISH
   * for it. The finally block schedules a run even if a lookup throws.
   */
  class CreateListener extends LifecycleRepositoryChangeListener
  {
    CreateListener()
    {
      super(1, CreateListener.class.getName(), listenerTypes);
    }

    @Override
    public void handleChangeEvent(short [] events, int [] ids, RepositoryConnection before, RepositoryConnection after, AttributeList configAttributes)
    {
      try
      {
        for (int id : getDistinctDataSourceIds(ids, after))
        {
          Relational databaseService = (Relational)after.getResource(id);
          // The queue is an insertion-ordered set that ignores duplicates, so an already queued
          // PUBLISH would keep its earlier place. Removing it first puts the new PUBLISH last:
          // [UNPUBLISH p, PUBLISH p] becomes [UNPUBLISH p], and re-adding gives [UNPUBLISH p,
          // PUBLISH p].
          deployer.removeDeployOperation(databaseService.getPath(), DeployOperation.Type.PUBLISH);
          deployer.addDeployOperation(databaseService.getPath(), DeployOperation.Type.UNPUBLISH);
          deployer.addDeployOperation(databaseService.getPath(), DeployOperation.Type.PUBLISH);
        }
      }
      finally
      {
        deployer.scheduleDeploy();
      }
    }
  }

  /**
   * Resolves data sources on the before connection. PUBLISH is queued again only if the data
   * source still exists on the after connection.
   */
  class DeleteListener extends LifecycleRepositoryChangeListener
  {
    DeleteListener()
    {
      super(4, CreateListener.class.getName(), listenerTypes);
    }

    @Override
    public void handleChangeEvent(short [] events, int [] ids, RepositoryConnection before, RepositoryConnection after, AttributeList configAttributes)
    {
      try
      {
        for (int id : getDistinctDataSourceIds(ids, before))
        {
          Relational databaseService = (Relational)before.getResource(id);
          deployer.removeDeployOperation(databaseService.getPath(), DeployOperation.Type.PUBLISH);
          deployer.addDeployOperation(databaseService.getPath(), DeployOperation.Type.UNPUBLISH);
          // if the service still exists then add a publish operation on the after connection
          databaseService = (Relational)after.getResource(id);
          if(databaseService != null)
          {
            deployer.addDeployOperation(databaseService.getPath(), DeployOperation.Type.PUBLISH);
          }
        }
      }
      finally
      {
        deployer.scheduleDeploy();
      }
    }
  }

  /**
   * The inner try logs each data source's failure and moves on, so the remaining data sources
   * still get their operations queued.
   */
  class UpdateListener extends LifecycleRepositoryChangeListener
  {
    UpdateListener()
    {
      super(2, CreateListener.class.getName(), listenerTypes);
    }

    @Override
    public void handleChangeEvent(short [] events, int [] ids, RepositoryConnection before, RepositoryConnection after, AttributeList configAttributes)
    {
      try
      {
        for (int id : getDistinctDataSourceIds(ids, before))
        {
          try
          {
            Relational databaseService = (Relational)before.getResource(id);

            deployer.removeDeployOperation(databaseService.getPath(), DeployOperation.Type.PUBLISH);
            deployer.addDeployOperation(databaseService.getPath(), DeployOperation.Type.UNPUBLISH);

            databaseService = (Relational)after.getResource(id);
            deployer.addDeployOperation(databaseService.getPath(), DeployOperation.Type.PUBLISH);
          }
          catch (Throwable t)
          {
            logger.log("Error publishing OData producer for service " + id, t);
          }
        }
      }
      finally
      {
        deployer.scheduleDeploy();
      }
    }
  }

  /**
   * One thread runs deploys after a delay. Listeners add to `queue` under its own lock, and run()
   * swaps it out for a fresh set.
   */
  private class ODDeployer implements Runnable
  {
    /**
     * 10000 ms, which is 10 seconds. Each scheduleDeploy call schedules its own run; later runs
     * process whatever has been queued since, possibly nothing.
     */
    private final static long DELAY = 10000;
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private LinkedHashSet<DeployOperation> queue = new LinkedHashSet<DeployOperation>();

    public void run()
    {
      try
      {
        LinkedHashSet<DeployOperation> operations = null;
        // clear the queue
        synchronized (queue)
        {
          // The set is swapped rather than iterated under the lock, so listeners can keep queuing
          // while operations run. Operations added now land in the new set for a later run.
          operations = queue;
          queue = new LinkedHashSet<DeployOperation>();
        }
        // One read-only connection serves the whole batch.
        RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        for (DeployOperation op : operations)
        {
          performOperation(repoConn, op);
        }
      }
      catch (Throwable t)
      {
        logger.debug("Exception caught in OData deployer", t);
      }
    }

    /**
     * Holds the manager's lock so an operation never interleaves with start, shutdown or other
     * synchronized calls. Errors are logged per operation, so the rest of the batch still runs.
     */
    private void performOperation(RepositoryConnection repoConn, DeployOperation op)
    {
      try
      {
        synchronized (DefaultODDeploymentManager.this)
        {
          if (executor.isShutdown())
          {
            return;
          }
          if (op.type == DeployOperation.Type.UNPUBLISH)
          {
            unpublishProducer(op.path);
          }
          else if (op.type == DeployOperation.Type.PUBLISH)
          {
            // The service is fetched by path when the run executes, so it reflects the repository
            // at that moment rather than at event time.
            Relational relational = (Relational) repoConn.getResource(op.path, (short) 8);
            publishProducer(relational);
          }
        }
      }
      catch (Throwable e)
      {
        logger.log("Error executing deploy operation " + op.type + " on data service " + op.path, e);
      }
    }

    /**
     * Equality on path and type makes a repeated add a no-op.
     */
    public void addDeployOperation(Path path, DeployOperation.Type type)
    {
      synchronized (queue)
      {
        queue.add(new DeployOperation(path, type));
      }
    }

    /**
     * Removes by value through DeployOperation.equals, so no reference to the original instance is
     * needed.
     */
    public void removeDeployOperation(Path path, DeployOperation.Type type)
    {
      synchronized (queue)
      {
        queue.remove(new DeployOperation(path, type));
      }
    }

    public void scheduleDeploy()
    {
      executor.schedule(this, DELAY, TimeUnit.MILLISECONDS);
    }
  }
  /**
   * A value object whose equality and hash use only path and type, which lets the deployer's set
   * collapse and remove matching operations.
   */
  private static class DeployOperation
  {
    private enum Type {PUBLISH, UNPUBLISH}
    public final Path path;
    public final Type type;

    private DeployOperation(Path path, Type type)
    {
      this.path = path;
      this.type = type;
    }

    @Override
    public boolean equals(Object o)
    {
      if (this == o)
      {
        return true;
      }
      if (o == null || getClass() != o.getClass())
      {
        return false;
      }

      DeployOperation that = (DeployOperation) o;

      if (!path.equals(that.path))
      {
        return false;
      }
      if (type != that.type)
      {
        return false;
      }

      return true;
    }

    @Override
    public int hashCode()
    {
      int result = path.hashCode();
      result = 31 * result + type.hashCode();
      return result;
    }
  }

}
