package com.telrator.server.api.ws.resource;
import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.common.api.AbstractCoder;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;
import com.telrator.server.api.core.ApiResourceRef;
import com.telrator.server.repository.LockState;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.User;
import com.telrator.server.repository.WsDataServicePort;
import com.telrator.server.repository.WsDataSourcePort;
import com.telrator.server.repository.WsPort;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.soa.deployment.SoaProject;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.xsd.XsdCoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.xml.XMLConstants;

public class ResourceCoder extends AbstractCoder {

  static Logger logger = Logger.getLogger(ResourceCoder.class.getName());

  /**
   * Attribute names listed here are withheld from the attribute output for the matching resource
   * type.
   */
  private static final Collection<String> CONTAINER_ATTRS_TO_HIDE = new ArrayList<String>();
  private static final Collection<String> DATA_SOURCE_ATTRS_TO_HIDE = new ArrayList<String>();
  private static final Collection<String> DEFINITION_SET_ATTRS_TO_HIDE = new ArrayList<String>();
  private static final Collection<String> LINK_ATTRS_TO_HIDE = new ArrayList<String>();
  private static final Collection<String> PORT_ATTRS_TO_HIDE = new ArrayList<String>();
  private static final Collection<String> PROCEDURE_ATTRS_TO_HIDE = new ArrayList<String>();
  private static final Collection<String> TABLE_ATTRS_TO_HIDE = new ArrayList<String>();
  private static final Collection<String> TREE_ATTRS_TO_HIDE = new ArrayList<String>();
  private static final Collection<String> TRIGGER_ATTRS_TO_HIDE = new ArrayList<String>();

  private static final Collection<String> RELATIONSHIP_ATTRS_TO_HIDE = new ArrayList<String>();
  private static final Collection<String> MODEL_ATTRS_TO_HIDE = new ArrayList<String>();
  private static final Collection<String> POLICY_ATTRS_TO_HIDE = new ArrayList<String>();

  /**
   * Fetched once when the class loads and shared by every call.
   */
  private static AuthorizationManager azm = (AuthorizationManager)AuthorizationManager.Provider.getInstance();


  /**
   * Writes a "resources" wrapper in the admin resource namespace, with data-source-child handling
   * off.
   */
  public static void writeResources(XmlWriter writer, int detailLevel, Collection resources) throws XmlException {
    writeResources(writer, "resources", "http://www.telrator.com/services/system/admin/resource", detailLevel, false, resources);
  }

  /**
   * Same wrapper as above, but lets the caller mark the entries as data source children.
   */
  public static void writeResources(XmlWriter writer, int detailLevel, boolean isDataSourceChildResources, Collection resources) throws XmlException {
    writeResources(writer, "resources", "http://www.telrator.com/services/system/admin/resource", detailLevel, isDataSourceChildResources, resources);
  }

  /**
   * A null resource still produces the wrapper element, with no children.
   */
  public static void writeResources(XmlWriter writer, String element, String elementNamespace, int detailLevel, Resource resource) throws XmlException {
    List<Resource> resources = new ArrayList<Resource>();
    if (resource != null) {
      resources.add(resource);
    }
    writeResources(writer, element, elementNamespace, detailLevel, resources);
  }

  public static void writeResources(XmlWriter writer, String element, String elementNamespace, int detailLevel, Collection resources) throws XmlException {
    writeResources(writer, element, elementNamespace, detailLevel, false, resources);
  }

  public static void writeResources(XmlWriter writer, String element, String elementNamespace, int detailLevel, boolean isDataSourceChildResources, Collection resources) throws XmlException {
    // Entries are keyed by ResourceRef with a null third argument, so output follows ResourceRef
    // ordering. Two entries with equal keys collapse: the later one replaces the earlier. Elements
    // that are neither Resource nor ResourceRef throw ClassCastException.
    TreeMap<ResourceRef, Object> sortedResources = new TreeMap<ResourceRef, Object>();

    Iterator iter = resources.iterator();
    while (iter.hasNext()) {
      Object object = iter.next();
      if (object instanceof Resource) {
        Resource resource = (Resource)object;
        sortedResources.put(new ResourceRef(resource.getType(), resource.getPath(), null), resource);
      } else {
        ResourceRef meta = (ResourceRef)object;
        sortedResources.put(meta, meta);
      }
    }

    writer.writeStartElement(element, elementNamespace);

    Iterator iter1 = sortedResources.keySet().iterator();
    while (iter1.hasNext()) {
      ResourceRef pathAndType = (ResourceRef)iter1.next();

      Object object = sortedResources.get(pathAndType);
      if (object instanceof Resource) {
        Resource resource = (Resource)object;
        writeResourceInternal(writer, detailLevel, isDataSourceChildResources, resource);
      } else {
        ResourceRef ref = (ResourceRef)object;
        writeReference(writer, detailLevel, ref);
      }

    }

    writer.writeEndElement(element, elementNamespace);
  }

  public static void writeResources(XmlWriter writer, String element, String elementNamespace,
                                    int detailLevel, boolean isDataSourceChildResources,
                                    RepositoryConnection repoConn, Collection<ApiResourceRef> resourceRefs ) throws XmlException
  {
    // The TreeSet sorts the refs and drops duplicates. A ref whose resource can't be found is
    // logged and left out, rather than failing the whole response.
    TreeSet<ApiResourceRef> sortedRefs = new TreeSet<ApiResourceRef>(resourceRefs);
    writer.writeStartElement(element, elementNamespace);

    Iterator<ApiResourceRef> iter = sortedRefs.iterator();
    while (iter.hasNext()) {
      ApiResourceRef ref = iter.next();
      com.telrator.server.repository.Resource resource = repoConn.getResource(ref.getPath(), ref.getType());
      if( resource == null ) {
        logger.log("Resource not found when resolving references to write: "+ref.toString());
      } else {
        writeResourceInternal(writer, detailLevel, isDataSourceChildResources, resource);
      }

    }

    writer.writeEndElement(element, elementNamespace);
  }

  public static void writeResourcesById(TransactionContext tcontext, XmlWriter writer,
                                        int detailLevel, Collection<Integer> resourceIds) throws XmlException
  {
    writeResourcesById(tcontext, writer, detailLevel, false, resourceIds);
  }

  public static void writeResourcesById(TransactionContext tcontext, XmlWriter writer,
                                        int detailLevel, boolean isDataSourceChildResources, Collection<Integer> resourceIds) throws XmlException
  {
    // Resources are resolved through the transaction's repository connection, both for sorting and
    // for writing.
    RepositoryConnection repoConn = tcontext.getRepositoryConnection();

    // Keyed by path, so the output is path-ordered. If two ids resolve to the same path, the last
    // one seen wins. Null ids and ids with no resource are dropped here.
    TreeMap<Path,Integer> sortedResources = new TreeMap<Path,Integer>();

    Iterator<Integer> it = resourceIds.iterator();
    while (it.hasNext()) {
      Integer id = it.next();
      if( id == null ) continue;
      Resource resource = repoConn.getResource(id);
      if( resource == null ) continue;
      sortedResources.put(resource.getPath(), id);
    }

    writer.writeStartElement("resources", "http://www.telrator.com/services/system/admin/resource");

    Iterator<Path> iter1 = sortedResources.keySet().iterator();
    while (iter1.hasNext()) {
      Path path = iter1.next();
      Integer id = sortedResources.get(path);

      // The resource is looked up a second time. If it has disappeared since the first pass, null
      // is passed on and writeResourceInternal skips it.
      Resource resource = repoConn.getResource(id);
      writeResourceInternal(writer, detailLevel, isDataSourceChildResources, resource);
    }

    writer.writeEndElement("resources", "http://www.telrator.com/services/system/admin/resource");
  }

  private static void writeResourceInternal(XmlWriter writer, int detailCode, boolean isDataSourceChildResource, Resource resource) throws XmlException {

    // A null resource or detail level 0 writes nothing at all, not even an empty resource element.
    // The by-id writer relies on this when a second lookup returns null.
    if (resource != null && detailCode != 0) {
      boolean isNew = resource.getCid() == 0; // if it's new then we can't have a privilege on it yet
      int privs = 0;
      if( !isNew ) {
        privs = azm.getEffectiveUserResourcePrivilege(resource.getConnection(), resource.getId());
      }
      // Bit 1 of the effective privilege mask counts as read access. Any nonzero mask counts as
      // "non-none". A resource with changeId 0 gets both flags, because no privilege can exist for
      // it yet.
      boolean hasRead = (privs & 1) != 0 || isNew;
      boolean hasNonNone = privs != 0 || isNew;

      // the 'type' attribute names the concrete resource subtype
      String resourceXsdType = null;
      // Types with no case here get no xsi:type attribute and, below, no type-specific elements.
      // Keep this switch, the one below and getBlockedAttributes in step when adding a type.
      switch (resource.getType()) {
      case 1:
        resourceXsdType = writer.getPrefixedName("containerResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 20:
        resourceXsdType = writer.getPrefixedName("policyResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 2:
        resourceXsdType = writer.getPrefixedName("tableResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 3:
        resourceXsdType = writer.getPrefixedName("procedureResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 12:
        resourceXsdType = writer.getPrefixedName("triggerResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 4:
        resourceXsdType = writer.getPrefixedName("treeResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 8:
        resourceXsdType = writer.getPrefixedName("dataSourceResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 9:
        resourceXsdType = writer.getPrefixedName("linkResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 10:
        resourceXsdType = writer.getPrefixedName("definitionSetResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 18:
        resourceXsdType = writer.getPrefixedName("relationshipResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 19:
        resourceXsdType = writer.getPrefixedName("modelResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      }

      if (resourceXsdType != null)
        writer.writeAttribute("type", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, resourceXsdType);

      writer.writeStartElement("resource", "http://www.telrator.com/services/system/admin/resource");

      writeBasicResource(writer, detailCode, hasRead, hasNonNone, isDataSourceChildResource, resource);

      // Detail level 3 stops after the basic elements. writeBasicResource also leaves out id,
      // changeId and introspectState at that level.
      if (detailCode != 3) {

        switch (resource.getType()) {
        case 1:
          writeContainerResource(writer, hasRead, resource);
          break;
        case 20:
          writePolicyResource(writer, detailCode, hasRead, hasNonNone, resource);
          break;
        case 2:
          writeTableResource(writer, detailCode, hasRead, hasNonNone, resource);
          break;
        case 3:
          writeProcedureResource(writer, detailCode, hasRead, hasNonNone, resource);
          break;
        case 12:
          writeTriggerResource(writer, detailCode, hasRead, resource);
          break;
        case 4:
          writeTreeResource(writer, detailCode, hasRead, hasNonNone, resource);
          break;
        case 8:
          writeDataSourceResource(writer, hasRead, resource);
          break;
        case 9:
          writeLinkResource(writer, detailCode, hasRead, hasNonNone, resource);
          break;
        case 10:
          writeDefinitionSetResource(writer, detailCode, hasRead, resource);
          break;
        case 18:
          writeRelationshipResource(writer, detailCode, hasRead, hasNonNone, resource);
          break;
        case 19:
          writeModelResource(writer, detailCode, hasRead, hasNonNone, resource);
          break;
        }
      }

      writer.writeEndElement("resource", "http://www.telrator.com/services/system/admin/resource");
    }
  }

  private static void writeBasicResource(XmlWriter writer, int detailCode, boolean hasRead, boolean hasNonNone, boolean isDataSourceChildResource, Resource resource) throws XmlException {
    String name = resource.getName();
    // A null name is written as an empty string, and a null path as "/". The basic elements are
    // therefore always present.
    if (name == null) {
      name = "";
    }

    Path path = resource.getPath();
    String pathString = path == null ? "/" : path.toString();

    // basic elements

    writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", name);
    writer.writeElement("path", "http://www.telrator.com/services/system/admin/resource", pathString);
    writer.writeElement("type", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMetadataTypeToTypeString(resource.getType()));

    // Without read privilege the subtype is reported as subtype 0, so the real subtype is not
    // exposed.
    if (hasRead) {
      writer.writeElement("subtype", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMetadataSubtypeToSubtypeString(resource.getSubType()));
    }
    else {
      writer.writeElement("subtype", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMetadataSubtypeToSubtypeString((short) 0));
    }

    if (detailCode != 3) {
      // Children of a data source carry their introspection state in place of id and changeId.
      if (isDataSourceChildResource) {
        writer.writeElement("introspectState", "http://www.telrator.com/services/system/admin/resource", convertDataSourceSelectionStateToIntrospectStateString(resource));
      } else {
        writer.writeElement("id", "http://www.telrator.com/services/system/admin/resource", ""+resource.getId());
        writer.writeElement("changeId", "http://www.telrator.com/services/system/admin/resource", ""+resource.getCid());
      }
    }

    // A failed owner lookup never aborts the write. Both owner elements fall back to "UNKNOWN", so
    // the element sequence stays the same either way.
    try {
      RepositoryConnection repoConn = resource.getConnection();
      // We've got a repo connection, so we should always be able to find the user.
      // If you can't find, log it, but still send the message
      User user = repoConn.getUser(resource.getUserId());
      if(user != null) {
        writer.writeElement("ownerDomain", "http://www.telrator.com/services/system/admin/resource", user.getDomain().getName());
        writer.writeElement("ownerName", "http://www.telrator.com/services/system/admin/resource", user.getName());
      } else {
        if (logger.isDebug()){
          logger.debug("Unabled to get owner for resource: " + resource.getPath());
        }
        writer.writeElement("ownerDomain", "http://www.telrator.com/services/system/admin/resource", "UNKNOWN");
        writer.writeElement("ownerName", "http://www.telrator.com/services/system/admin/resource", "UNKNOWN");
      }
    } catch (Exception e) {
      if (logger.isDebug()){
        logger.debug("Unabled to get owner for resource: " + resource.getPath() + ". Exception :\"" + e.getStackTrace() + "\"");
      }
      writer.writeElement("ownerDomain", "http://www.telrator.com/services/system/admin/resource", "UNKNOWN");
      writer.writeElement("ownerName", "http://www.telrator.com/services/system/admin/resource", "UNKNOWN");
    }
    writer.writeElement("impactLevel", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertImpactLevelToString(resource.getImpactLevel()));

    // The impact message is written only for a nonzero impact level. A null message becomes an
    // empty element.
    if (resource.getImpactLevel() != 0) {
      String message = resource.getImpactMessage();
      if (message == null) {
        message = "";
      }
      writer.writeElement("impactMessage", "http://www.telrator.com/services/system/admin/resource", message);
    }

    if (hasNonNone) {
      //Determine if the resource is enabled or not
      String enabled = "true";
      if (resource.getType() == 8) {
        // check the enabled flag of the data source
        try {

          // Enabled state for data sources comes from the data source manager, not from a resource
          // attribute.
          DataSourceManager dsm = (DataSourceManager)DataSourceManager.Provider.getInstance();
          DataSource ds = dsm.getDataSource(resource.getId(), resource.getConnection());

          if (!ds.isEnabled()) {
            enabled = "false";
          }

        } catch (DataSourceException e) {
          // A data source whose state can't be read is reported as disabled rather than failing
          // the whole listing.
          logger.log("Unable to determine whether data source '" + name + "' is enabled. Assuming it's disabled.", e);
          enabled = "false";
        }
      } // triggers use their "enabled" attribute
      else if (resource.getType() == 12) {
        // A trigger with no "enabled" attribute is reported as disabled.
        Boolean b = (Boolean) resource.getAttribute("enabled");
        if(b==null || !b) {
          enabled = "false";
        }
      }
      writer.writeElement("enabled", "http://www.telrator.com/services/system/admin/resource", enabled);

      LockState lockState = null;
      // An IllegalStateException means the resource has no lock state, and the lockState element
      // is left out.
      try {
        lockState = resource.getLockState();
      }
      catch (IllegalStateException ise) { /* no lock state available */ }
      if (lockState != null) {
        // Lock details appear only at detail levels 1 and 2. Without non-none privilege the whole
        // lock block is skipped.
        if (hasNonNone && (detailCode == 1 || detailCode == 2)) {
          writer.writeStartElement("lockState", "http://www.telrator.com/services/system/admin/resource");

          // We've got a repo connection, so we should always be able to find the user.
          // If you can't find, log it, but still send the message
          User user = null;
          try {
            user = resource.getConnection().getUser(lockState.getOwnerId());
            if (user != null) {
              writer.writeElement("lockOwnerDomain", "http://www.telrator.com/services/system/admin/resource", user.getDomain().getName());
              writer.writeElement("lockOwnerName", "http://www.telrator.com/services/system/admin/resource", user.getName());
            } else {
              if (logger.isDebug()){
                logger.debug("Unabled to get lock owner (id=\""+lockState.getOwnerId()+"\" for resource: " + resource.getPath());
              }
              writer.writeElement("lockOwnerDomain", "http://www.telrator.com/services/system/admin/resource", "UNKNOWN");
              writer.writeElement("lockOwnerName", "http://www.telrator.com/services/system/admin/resource", "UNKNOWN");
            }
          } catch (Exception e) {
            if (logger.isDebug()){
              logger.debug("Unabled to get owner for resource: " + resource.getPath() +
              ". Exception :\"" + e.getStackTrace() + "\"");
            }
            writer.writeElement("lockOwnerDomain", "http://www.telrator.com/services/system/admin/resource", "UNKNOWN");
            writer.writeElement("lockOwnerName", "http://www.telrator.com/services/system/admin/resource", "UNKNOWN");
          }
          writer.writeElement("lockCreateTime", "http://www.telrator.com/services/system/admin/resource", "" + XsdCoder.encodeDateTime(new Date(lockState.getLockTime())));
          // A lock whose resource id differs from this resource is held further up the tree. The
          // path written is that of the direct parent, not of the resource that holds the lock.
          if (lockState.getResourceId() != resource.getId()) {
            // lock is inherited
            writer.writeElement("lockParentPath", "http://www.telrator.com/services/system/admin/resource", resource.getParent().getPath().toString());
          }
          writer.writeEndElement("lockState", "http://www.telrator.com/services/system/admin/resource");
        }
      }
    }

    // The annotation needs any privilege at full detail (level 2). Attributes below need read
    // privilege as well.
    if (hasNonNone && detailCode == 2) {
      writeElementUnlessNull(writer, "annotation", "http://www.telrator.com/services/system/admin/resource", resource.getAnnotation());
    }

    // attributes (only if full)

    if (hasRead && detailCode == 2) {
      // getBlockedAttributes returns null for a type it does not list.
      writeAttributes(writer, resource, getBlockedAttributes(resource));
    }
  }

  /**
   * Every element of the list must be a SoaProject, or the cast throws ClassCastException.
   */
  public static void writeProjects(XmlWriter writer, List projects) throws XmlException{
    writer.writeStartElement("projects", "http://www.telrator.com/services/system/admin/resource");
    for(int i = 0; i < projects.size(); i ++) {
      SoaProject project = (SoaProject) projects.get(i);
      writeProject(writer, project);
    }
    writer.writeEndElement("projects", "http://www.telrator.com/services/system/admin/resource");
  }

  public static void writeProject(XmlWriter writer, SoaProject project) throws XmlException {
    writer.writeStartElement("project", "http://www.telrator.com/services/system/admin/resource");
    writeElement(writer, "projectName", "http://www.telrator.com/services/system/admin/resource", project.getName());
    writeElement(writer, "projectRootPath", "http://www.telrator.com/services/system/admin/resource", project.getPath());
    writeElement(writer, "deploymentID", "http://www.telrator.com/services/system/admin/resource", project.getDeploymentID());
    writeElement(writer, "bundleSymbolicName", "http://www.telrator.com/services/system/admin/resource", project.getBundleSymbolicName());
    writeElement(writer, "owner", "http://www.telrator.com/services/system/admin/resource", project.getOwner());
    writeElement(writer, "ownerId", "http://www.telrator.com/services/system/admin/resource", project.getOwnerID());
    // A project with a null type is reported as "project".
    writeElement(writer, "resourceType", "http://www.telrator.com/services/system/admin/resource", project.getType() == null ? "project" : project.getType());
    writeElement(writer, "status", "http://www.telrator.com/services/system/admin/resource", project.getStauts());
    writer.writeEndElement("project", "http://www.telrator.com/services/system/admin/resource");
  }

  /**
   * Containers with subtype -302 are ports and use their own hidden-attribute list. The lists are
   * shared static instances returned as is, so a change to one affects every later call.
   */
  private static Collection getBlockedAttributes(Resource resource) {
    switch (resource.getType()) {
    case 1:
      if (resource.getSubType() == -302) {
        return PORT_ATTRS_TO_HIDE;
      }
      return CONTAINER_ATTRS_TO_HIDE;
    case 2:
      return TABLE_ATTRS_TO_HIDE;
    case 3:
      return PROCEDURE_ATTRS_TO_HIDE;
    case 4:
      return TREE_ATTRS_TO_HIDE;
    case 8:
      return DATA_SOURCE_ATTRS_TO_HIDE;
    case 9:
      return LINK_ATTRS_TO_HIDE;
    case 10:
      return DEFINITION_SET_ATTRS_TO_HIDE;
    case 12:
      return TRIGGER_ATTRS_TO_HIDE;
    case 20:
      return POLICY_ATTRS_TO_HIDE;
    case 18:
      return RELATIONSHIP_ATTRS_TO_HIDE;
    case 19:
      return MODEL_ATTRS_TO_HIDE;
    default:
      logger.log("Unexpected type when getting blocked attributes: " + resource.getType());
      return null;
    }
  }

  /**
   * childCount is 0 when the child list is null. Subtype -302 resources are cast to WsPort, and
   * then to the data source or data service port class according to isDataServicePort.
   */
  private static void writeContainerResource(XmlWriter writer, boolean hasRead, Resource resource) throws XmlException {

    if (hasRead) {
      List children = resource.getChildren();
      int childCount = children == null ? 0 : children.size();
      writer.writeElement("childCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(childCount));

      if (resource.getSubType() == -302) {
        WsPort port = (WsPort)resource;

        writer.writeElement("authMethods", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertAuthMethodsIntToString(port.getAuthMethods()));
        writer.writeElement("requireAllAuthMethods", "http://www.telrator.com/services/system/admin/resource", Boolean.toString(port.getRequireAllAuthMethods()));

        writer.writeElement("transportSecurity", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertTransportSecurityIntToString(port.getTransportSecurity()));

        // Data source ports report message mapping settings. Data service ports report only the
        // optional alternate URL and implementation.
        if (!port.isDataServicePort()) {
          WsDataSourcePort sourcePort = (WsDataSourcePort)port;

          writer.writeElement("inputMappingType", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMessageMappingTypeIntToString(sourcePort.getInputMappingType()));
          writer.writeElement("inputMappingOptions", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMessageMappingOptionsIntToString(sourcePort.getInputMappingOptions()));

          writer.writeElement("outputMappingType", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMessageMappingTypeIntToString(sourcePort.getOutputMappingType()));
          writer.writeElement("outputMappingOptions", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMessageMappingOptionsIntToString(sourcePort.getOutputMappingOptions()));
        }
        else {
          WsDataServicePort sourcePort = (WsDataServicePort)port;

          writeElementUnlessNull(writer, "alternateURL", "http://www.telrator.com/services/system/admin/resource", sourcePort.getAlternateURL());
          writeElementUnlessNull(writer, "implementation", "http://www.telrator.com/services/system/admin/resource", sourcePort.getImplementation());
        }
      }
    }
  }

}
