package com.telrator.server.api.core;
import com.telrator.cdms.function.FunctionEngine;
import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.cdms.webapi.support.WResourceEntry;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.archive.ArchiveChangeInfo;
import com.telrator.common.archive.ArchiveMetadataCoderUtil;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.coder.XmlDataTypeCoder;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.model.GridResolverServerImpl;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.Tree;
import com.telrator.server.repository.Trigger;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.PrivilegeEntry;
import com.telrator.server.security.api.SecurityApi;
import com.telrator.xml.XmlReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class ArchiveMetadataCoder extends ArchiveMetadataCoderUtil
{
//--------------------------------------------------------------------------------------------------------------
// Static Methods
//

  static Logger logger = Logger.getLogger( ArchiveMetadataCoder.class.getName() );


  /**
   * Decodes one archive element into a repository resource. With item null, the resource is looked
   * up or created from the element's path, type and subtype; with an item given, as for triggers,
   * it is filled directly. Problems are added to messages, and most end the decode with an early
   * return.
   */
  private static void decodeItem(RepositoryConnection repoConn, XmlReader reader,
    Resource item, ArchiveChangeInfo changeInfo, List importIdList, Map hookMap,
    List messages, Map header, List privs, boolean includeSecurity, boolean includeSourceInfo,
    boolean includeCaching, boolean includeCachePolicy, String fileVersion,
    boolean reintrospectAllDatasources, Set dsReintrospectSet, boolean resourceOverwrite,
    boolean securityOverwrite, Set existingResources, Long changeToken, Long startChangeToken,
    int startCid, boolean allowDeletes, boolean generateConflictErrors, List<Integer> offlineFixIds,
    boolean overrideLocks, boolean ignoreLocks, Set upgradedCacheResources, List<Definition> portDefs,
    List<Resource> portItems, boolean allowRelationships,  boolean testImpact, List<Integer> cachedResourceIds)
  throws Exception
  {
    // A non-numeric version is only logged and counts as 1 for the numeric checks below. The
    // string comparisons still use the raw text.
    int fileVersionInt = 1;

    try
    {
      fileVersionInt = Integer.parseInt( fileVersion );
    }
    catch (NumberFormatException e)
    {
      logger.log( "Unexpected file version: " + fileVersion );
    }
    boolean found = true;
    String createString = null;
    String name = null;
    String path = null;
    short tableType = 0;
    long token = 0;
    boolean isVirtual = false;
    // Only the exact value "true" marks the element virtual; a missing attribute does not.
    String virtualValue = reader.getAttributeValue( "virtual" );

    if (virtualValue != null && virtualValue.equals( "true" ))
      isVirtual = true;

    boolean doSetResourceDependencies = true;

    if (item == null)
    {
      path = reader.getAttributeValue( "path" );
      short type = decodeType( reader.getAttributeValue( "type" ));
      short subtype = decodeSubtype( reader.getAttributeValue( "subtype" ));
      token = decodeChangeToken( reader.getAttributeValue( "changeToken" ));
      createString = reader.getAttributeValue( "create" );

      // Archives of file version 1 or 2 store this type/subtype pair differently, so it is
      // remapped before any other check uses it.
      if (("1".equals( fileVersion ) || "2".equals( fileVersion )) && type == 4 &&
          subtype == -3906 )
        subtype = -3904;

      tableType = decodeTableType( reader.getAttributeValue( "tableType" ));

      // decodeType and decodeSubtype yield -1 for values they cannot decode. A missing path or
      // such a value rejects the element with nothing created.
      if (path == null ||
          type == -1 ||
          subtype == -1)
      {
        Object[] args =
          { "<metadata>", "path", reader.getAttributeValue( "path" ),
          "type", reader.getAttributeValue( "type" ),
          "subtype", reader.getAttributeValue( "subtype" ) };
        messages.add( new WMessage( 1, 102,
          -1, ApiResources.getBundleMessage( 9902001, args )));
        return;
      }
      else if (type == 20)
      {
        if (! includeCachePolicy)
          return;

        // Each relocate entry is a Path pair: old path first, new path second.
        List relocates = changeInfo.getRelocates();

        if (relocates != null)
        {
          for (int i = 0; i < relocates.size(); i++)
          {
            Path relocate[] = (Path[]) changeInfo.getRelocates().get( i );
            Path oldPath = relocate[0];
            Path newPath = relocate[1];

            if (path.equals( oldPath.toString() ) &&
              ! newPath.startsWith( NamespaceConstants.PATH_POLICY_CACHE ))
            {
              // A resource set may not be relocated outside the cache policy folder.
              throw new ApiException( "NotAllowed", 9901707 );
            }
          }

          // This is cleared whenever any relocations exist, even if none matches this path. The
          // archive's dependencies are then not applied at the end.
          doSetResourceDependencies = false;
        }
      }

      short unsuportedType = 0;

      // The type check wins over the subtype check, and the message names whichever one is
      // excluded.
      if (changeInfo.noImportType( type ))
      {
        unsuportedType = type;
      }
      else if (changeInfo.noImportSubtype( subtype ))
      {
        unsuportedType = subtype;
      }

      if (unsuportedType != 0)
      {
        // To exclude, relocate to the special 'noimport' path
        changeInfo.addPriorityRelocate( new Path( path ), new Path( "noimport" ));

        messages.add( new WMessage( 2, 101,
            -1, ApiResources.getBundleMessage( 4602109,
               new Object[] { path, encodeType( unsuportedType ) } )));

        return;
      }

      // Each exclude entry holds a path first. Only an exact path match skips the element,
      // silently.
      List excludes = changeInfo.getExcludes();

      if (excludes != null)
      {
        for (int i = 0; i < excludes.size(); i++)
        {
          String[] ex = (String[]) excludes.get( i );
          ConvertApi.convertTypeStringToMetadataType( ex[1] );

          if (path.equals( ex[0] ))
            return;
        }
      }

      // A null result drops the resource without a message. The name is taken from the remapped
      // path, and the root path gives an empty name.
      Path itemPath = remapPath( new Path( path ), changeInfo.getRelocates(), type, changeInfo.getRelocateMap() );

      if (itemPath == null)
      {
        return;
      }

      if (itemPath.getNumParts() == 0)
        name = "";
      else
        name = itemPath.getPart( itemPath.getNumParts() - 1 );

      // found stays false until an existing resource is matched. decodeSecurity and decodeColumns
      // receive this flag.
      found = false;

      if (type == 18)
      {
        // Relationship elements are handled entirely by decodeRelationship; nothing below applies
        // to them.
        decodeRelationship( repoConn, reader, null, changeInfo, importIdList, hookMap,
          messages, header, privs, includeSecurity, includeSourceInfo,
          includeCaching, includeCachePolicy, fileVersion, reintrospectAllDatasources, dsReintrospectSet,
          resourceOverwrite, securityOverwrite, existingResources, changeToken, startChangeToken,
          startCid, allowDeletes, generateConflictErrors, offlineFixIds, overrideLocks, ignoreLocks,
          upgradedCacheResources, portDefs, portItems, allowRelationships);

        return;
      }
      else
      {
        // Don't allow creating direct cache policy resources except by special cache policy subtree processing
        if (type != 20 && itemPath.startsWith( NamespaceConstants.PATH_POLICY_CACHE ))
        {
          messages.add( new WMessage( 3, 101,
            -1, ApiResources.getBundleMessage( 9901708,
               new Object[] { itemPath.toString() } )));

          return;
        }

        try
        {
          item = repoConn.getResource( itemPath, type );

          if (item != null)
          {
            repoConn.getResource( itemPath, type, 2 );

            // The lock check runs before any change to the existing resource and is skipped when
            // ignoreLocks is set.
            if (! ignoreLocks)
              performLockCheck( repoConn, item, messages, overrideLocks );

            if (item.getType() == 8)
            {
              item.getChildren();

              // An existing WSDL data source is not imported over when WSDL to SOAP conversion is on.
              String dsType = (String) item.getAttribute("type");
              if ((dsType != null) && (dsType.equalsIgnoreCase("Wsdl"))) {
                // The existing WSDL data source stays as it is, and nothing from this element is
                // applied.
                boolean isWSDL2Soap = ArchiveMetadataCoder.isWSDL2Soap();
                if (isWSDL2Soap) {
                   String dsName = (String) item.getName();
                   String dsPath = item.getPath().toString();
                   messages.add( new WMessage( 1, 122, -1,
                         ApiResources.getBundleMessage( 9901055, 
                               new Object[] {dsName, dsPath})));
                    return;
                }
              }
            }
            else if (item.getType() == 1)
            {
              List<Metadata> list = item.getChildren();

              if (resourceOverwrite)
              {
                // Collect all existing descendants; the ones that are imported again are removed from the set.
                list = new ArrayList<>( list );
                // The copy keeps the repository's own child list untouched. add() inserts after
                // the cursor and previous() steps back onto the inserted element, so grandchildren
                // are visited right away, in reverse order. Example: for [A, B] where A holds a1
                // and a2, the visit order is A, a2, a1, B.
                ListIterator<Metadata> listIter = list.listIterator();

                while (listIter.hasNext())
                {
                  Metadata child = listIter.next();

                  // Every existing descendant goes into existingResources. Entries that the
                  // archive imports again are removed at the found branch, so what remains is what
                  // the archive no longer contains.
                  existingResources.add( child.getId());

                  // A bundle root is recorded itself, but its descendants are not walked. Only
                  // children of type 1 or 8 are descended into.
                  if (! isBundleRoot( child ))
                  {
                    if (child.getType() == 1 || child.getType() == 8)
                    {
                      List<Metadata> children = child.getChildren();

                      for (Metadata grandChild : children)
                      {
                        listIter.add( grandChild );
                        listIter.previous();
                      }
                    }
                  }
                }
              }
            }
            else if (item.getSubType() != subtype)
            {
              // The subtype changed: delete the resource and its trigger so that it is created anew.

              Trigger t = item.getTrigger( false );

              if (t != null)
                t.delete();

              item.delete();
              item = null;
            }
          }
        }
        catch (Throwable t)
        {
          // A failed lookup of the root, /users, /services, /lib or a user's home folder is
          // skipped without a message. Any other path is reported.
          if (itemPath.getNumParts() == 0 ||
            (itemPath.getNumParts() == 1 && (itemPath.getPart( 0 ).equals( "users" ) ||
              itemPath.getPart( 0 ).equals( "services" ) || itemPath.getPart( 0 ).equals( "lib" ))) ||
            (itemPath.getNumParts() == 2 && itemPath.getPart( 0 ).equals( "users" )))
          {
            return;
          }

          messages.add( new WMessage( 1, 100, -1,
            ApiResources.getBundleMessage( 9902002, new Object[] { path } )));

          return;
        }

        // Virtual resources must lie at least three levels deep under "services". Non-virtual ones
        // may not be deeper than two levels there. Example: /services/databases/x may only be
        // virtual.
        if (isVirtual && (itemPath.getNumParts() < 3 || !itemPath.getPart( 0 ).equals( "services" )))
        {
          messages.add( new WMessage( 1, 112, -1,
            ApiResources.getBundleMessage( 9902003, new Object[] { itemPath.toString() } )));

          return;
        }

        if (! isVirtual && (itemPath.getNumParts() > 2 && itemPath.getPart( 0 ).equals( "services" )))
        {
          messages.add( new WMessage( 1, 113, -1,
            ApiResources.getBundleMessage( 9902004, new Object[] { itemPath.toString() } )));

          return;
        }

        if (item == null)
        {
          // With a start token, a resource deleted from the repository since startCid is not
          // re-created.
          if (startChangeToken != Archive.IGNORE_CHANGE_TOKEN && repoConn.isResourceDeleted( itemPath, type, startCid ))
          {
            messages.add( new WMessage( 1, 120, -1, ApiResources.getBundleMessage
              ( 9901454, new Object[] { itemPath.toString() } )) );

            return;
          }

          // Don't import user home folders
          if (itemPath.getNumParts() == 2 && itemPath.getPart( 0 ).equals( "users" ) )
          {
            messages.add( new WMessage( 1, 110,
              -1, ApiResources.getBundleMessage( 9902005,
                new Object[] { itemPath.getPart( 1 ) } )));
            return;
          }
          else if (itemPath.getNumParts() == 3 && itemPath.getPart( 0 ).equals( "users" ))
          {
            // Relocate to the special 'noimport' path to mark the resource as not imported
            messages.add( new WMessage( 1, 111,
              -1, ApiResources.getBundleMessage( 9902006,
                new Object[] { itemPath.getPart( 2 ), itemPath.getPart( 1 ) } )));

            changeInfo.addPriorityRelocate( new Path( path ), new Path( "noimport" ));

            return;
          }

          Container container = null;

          try
          {
            // When importing a service or port into an existing WSDL to SOAP interface, copy the whole
            // interface to a new name so new services/ports don't get added to the existing one
            Container dsContainer = null;
            Container svcContainer = null;
            Boolean isWSDL2SOAP = false;
            int serviceNum = 0;
            int portNum = 0;
            // serviceNum and portNum count the existing siblings of the same subtype. Copying
            // happens only when the interface carries isWSDL2Soap = true; a null attribute means
            // no copy.
            if (type == 1) {
              if (subtype == -301) {
                dsContainer = getParentContainer( repoConn, itemPath, messages, !isVirtual );
                List services = dsContainer.getChildren((short) 1, (short) -301);
                if (services != null)
                  serviceNum = services.size();
                isWSDL2SOAP = (Boolean) dsContainer.getAttribute( "isWSDL2Soap" );
              }
              if (subtype == -302) {
                svcContainer = getParentContainer( repoConn, itemPath,       messages, !isVirtual );
                dsContainer =  getParentContainer( repoConn, itemPath.getParentPath(), messages, !isVirtual );
                List ports = svcContainer.getChildren((short) 1, (short) -302);
                if (ports != null)
                  portNum = ports.size();
                isWSDL2SOAP = (Boolean) dsContainer.getAttribute( "isWSDL2Soap" );
              }
              if (isWSDL2SOAP != null && isWSDL2SOAP) {
                 String newDsPath = null;
                 String newDsPathName = null;
                 // The existing interface is exported with security and physical source info and
                 // re-imported under the free name, so the new service or port lands in the copy.
                 // The import uses IGNORE_CHANGE_TOKEN for both tokens, and its messages join this
                 // import's messages.
                 if (serviceNum > 0 || portNum > 0) {
                   // if there are no services or ports, no need to move the interface
                   WResourceEntry[] entries = new WResourceEntry[1];
                   Path dsPath = dsContainer.getPath();
                   // Get SOAP Web Service as archive file.
                   entries[0] = new WResourceEntry( dsContainer.getId(), dsPath.toString(), false);
                   Map options = new HashMap();
                   options.put("includeSecurity", Boolean.TRUE );
                   options.put("includePhysicalSourceInfo", Boolean.TRUE );
                   byte[] archive = Archive.buildMetadataArchive( repoConn, options, entries);
                   ArchiveChangeInfo changeDSInfo = new ArchiveChangeInfo();
                   // Create new path using name like _0 or _1 etc.
                   newDsPathName = dsPath.getName() + "_" + "0";
                   newDsPath = dsPath.getParentPath().append(newDsPathName).toString();
                   Resource parentResource = dsContainer.getParent();
                   int i = 1;
                   // Keep adding 1,2,3 at the end to the new wsdl name, if needed.
                   while ( parentResource != null && (parentResource.getChildren(newDsPathName) != null) && (parentResource.getChildren(newDsPathName).size() > 0 )) {
                     newDsPathName = dsPath.getName() + "_" + i;
                     newDsPath = dsPath.getParentPath().append(newDsPathName).toString();
                     i++;
                   }
                   ArchiveChangeInfo dsChangeDsInfo = new ArchiveChangeInfo();
                   // Add relocation of the original Path to the new DS name
                   dsChangeDsInfo.addRelocate( dsPath, new Path(newDsPath) );
                   
                   List files = new ArrayList( 1 );
                   files.add( "metadata.xml" );
                   messages.addAll( Archive.applyMetadataFile( repoConn, options, header, dsChangeDsInfo, files,
                      archive, dsReintrospectSet, Archive.IGNORE_CHANGE_TOKEN,
                      Archive.IGNORE_CHANGE_TOKEN, false, false, null, true, testImpact, cachedResourceIds ) );

                   if (serviceNum > 0) {                     
                     // create new path of the same service under modified interface along with modified service path                   
                     Path newItemPath = new Path(newDsPath).append(itemPath.getName());
                     // The relocation is recorded in changeInfo so later elements under the old
                     // path follow it. itemPath is updated so the parent lookup below resolves
                     // inside the copy.
                     changeInfo.addRelocate( new Path (itemPath.toString()), newItemPath );
                     itemPath = newItemPath;
                   }
                 }
                 // This relies on newDsPath from the block above, which always runs here because
                 // portNum > 0 satisfies its condition. The interface and the parent service are
                 // imported again under the same new name, without options.
                 if (portNum > 0) {
                   // if we have port number > 0 import service as well as interface.                    
                   WResourceEntry[] entries = new WResourceEntry[2];
                   Path dsPath = dsContainer.getPath();
                   Path svcPath = svcContainer.getPath();                 
                   entries[0] = new WResourceEntry( dsContainer.getId(), dsPath.toString(), false);
                   entries[1] = new WResourceEntry( svcContainer.getId(), svcPath.toString(), false);
                   
                    
                   Map optionsSvc = new HashMap();
                   byte[] archive = Archive.buildMetadataArchive( repoConn, optionsSvc, entries);                       
                   ArchiveChangeInfo svcChangeDsInfo = new ArchiveChangeInfo();
                   // change new interface path
                   svcChangeDsInfo.addRelocate( dsPath,  new Path(newDsPath) );
                   // change new service path
                   svcChangeDsInfo.addRelocate( svcPath, new Path(newDsPath).append(svcPath.getName()) );
                   List files = new ArrayList( 1 );
                   files.add( "metadata.xml" );                     

                   messages.addAll( Archive.applyMetadataFile( repoConn, optionsSvc, header, svcChangeDsInfo, files,
                      archive, dsReintrospectSet, Archive.IGNORE_CHANGE_TOKEN,
                      Archive.IGNORE_CHANGE_TOKEN, false, false, null, true, testImpact, cachedResourceIds ) );
                   
                   // create new path of the same port under modified service and interface along with modified port path                  
                   Path newItemPath = new Path(newDsPath).append(svcPath.getName()).append(itemPath.getName());
                   changeInfo.addRelocate( new Path (itemPath.toString()), newItemPath );
                   itemPath = newItemPath;
                 }
              }
            }
            container = getParentContainer( repoConn, itemPath, messages, !isVirtual);
          }
          catch (Throwable t)
          {
            if (logger.isDebug())
              logger.debug( "Error getting parent container.", t );

            messages.add( new WMessage( 1, 101, -1,
              ApiResources.getBundleMessage( 9902007, new Object[] { path } )));
            return;
          }

          if (container == null)
          {
            messages.add( new WMessage( 1, 103, -1,
              ApiResources.getBundleMessage( 9902008, new Object[] { itemPath.toString() } )));
            return;
          }
          else if (isVirtual)
          {
            if (type == 8)
            {
              if (subtype == -100)
              {
                if (itemPath.getNumParts() != 3 || !itemPath.getPart( 0 ).equals( "services" ) ||
                    !itemPath.getPart( 1 ).equals( "databases" ))
                {
                  messages.add( new WMessage( 1, 101, -1,
                    ApiResources.getBundleMessage( 9902009, new Object[] { itemPath.toString() } )));
                  return;
                }
              }
              else if (subtype == -300 || subtype == -4000)
              {
                if ((itemPath.getNumParts() < 3 || !itemPath.getPart( 0 ).equals( "services" ) ||
                    !itemPath.getPart( 1 ).equals( "webservices" )) || container.getType() != 1
                    || container.getSubType() != -10)
                {
                  messages.add( new WMessage( 1, 101, -1,
                    ApiResources.getBundleMessage( 9902010, new Object[] { itemPath.toString() } )));
                  return;
                }
              }
              else
              {
                messages.add( new WMessage( 1, 101, -1,
                  "Unknown virtual object " + itemPath + " cannot be created." ));
                return;
              }
            }
            else if (type == 1)
            {
              if (subtype == -101)
              {
                if (container.getType() != 8 || container.getSubType() != -100)
                {
                  messages.add( new WMessage( 1, 101, -1,
                    ApiResources.getBundleMessage( 9902012, new Object[] { itemPath.toString() } )));
                  return;
                }
              }
              else if (subtype == -102)
              {
                if ((container.getType() != 8 || container.getSubType() != -100) &&
                    (container.getType() != 1 || container.getSubType() != -101))
                {
                  messages.add( new WMessage( 1, 101, -1,
                    ApiResources.getBundleMessage( 9902013, new Object[] { itemPath.toString() } )));
                  return;
                }
              }
              else if (subtype == -301)
              {
                if (container.getType() != 8 || container.getSubType() != -300)
                {
                  messages.add( new WMessage( 1, 101, -1,
                    ApiResources.getBundleMessage( 9902049, new Object[] { itemPath.toString() } )));
                  return;
                }
              }
              else if (subtype == -302 || subtype == -304)
              {
                if (container.getType() != 1 || container.getSubType() != -301)
                {
                  messages.add( new WMessage( 1, 101, -1,
                    ApiResources.getBundleMessage( 9902050, new Object[] { itemPath.toString() } )));
                  return;
                }
              }
              else if (subtype == -10)
              {
                // Archives of file version 1 also accept any type-1 parent here.
                if ((container.getType() != 8 || container.getSubType() != -300) &&
                    (container.getType() != 1 || container.getSubType() != -10) &&
                    (container.getType() != 1 || !"1".equals( fileVersion )))
                {
                  messages.add( new WMessage( 1, 101, -1,
                    ApiResources.getBundleMessage( 9902014, new Object[] { itemPath.toString() } )));
                  return;
                }
              }
              else
              {
                messages.add( new WMessage( 1, 101, -1,
                  ApiResources.getBundleMessage( 9902011, new Object[] { itemPath.toString() } )));
                return;
              }
            }
            else if (type == 9)
            {
              if ((container.getType() != 8 || container.getSubType() != -100) &&
                  (container.getType() != 1 || container.getSubType() != -102) &&
                  (container.getType() != 1 || container.getSubType() != -302) &&
                  (container.getType() != 1 || container.getSubType() != -304) &&
                  (container.getType() != 8 || container.getSubType() != -4000) &&
                  (container.getType() != 1 || !"1".equals( fileVersion )))
              {
                messages.add( new WMessage( 1, 101, -1,
                  ApiResources.getBundleMessage( 9902015, new Object[] { itemPath.toString() } )));
                return;
              }
            }
            else if (type == 10)
            {
              if (container.getType() != 8 || container.getSubType() != -300)
              {
                messages.add( new WMessage( 1, 101, -1,
                  ApiResources.getBundleMessage( 9902051, new Object[] { itemPath.toString() } )));
              }
            }
            else
            {
              messages.add( new WMessage( 1, 101, -1,
                ApiResources.getBundleMessage( 9902011, new Object[] { itemPath.toString() } )));
              return;
            }
          }

          if (type == 8 || type == 1)
          {
            // Containers and datasources share one namespace, ensure that we don't overwrite
            short otherType;
            if (type == 8)
              otherType = 1;
            else
              otherType = 8;

            try
            {
              // Do a get to see if we find a resource with same name and different type
              item = repoConn.getResource( itemPath, otherType );
              if (item != null)
              {
                // Resource exists: relocate to 'noimport'
                messages.add( new WMessage( 1, 100, -1,
                      ApiResources.getBundleMessage( 9902069, new Object[] { itemPath } )));
                changeInfo.addPriorityRelocate( new Path( path ), new Path( "noimport" ));
                return;
              }
            }
            catch (Throwable t)
            {
              messages.add( new WMessage( 1, 100, -1,
                    ApiResources.getBundleMessage( 9902002, new Object[] { itemPath } )));
              changeInfo.addPriorityRelocate( new Path( path ), new Path( "noimport" ));
              return;
            }
          }

          // In conflict mode, only an element with a create attribute may create a resource that
          // does not exist yet.
          if (generateConflictErrors && createString == null)
          {
            messages.add( new WMessage( 1, 123, -1,
              ApiResources.getBundleMessage( 9901432, new Object[] { itemPath } )));

            return;
          }

          try
          {
            item = (Resource) container.createMetadata( name, type, subtype );
          }
          catch (RepositoryException e)
          {
            // this should never occur since we did a getResource call above to ensure the resource
            // doesn't exist.
            logger.log( "Unexpected failure to create a resource that should not exist", e );
            
            messages.add( new WMessage( 1, 101, -1,
              ApiResources.getBundleMessage( 9902052, new Object[] { itemPath.toString(), e.toString() } )));

            return;
          }

          // Virtual web service data sources get a 'Definitions' container
          if (isVirtual && type == 8 && subtype == -300)
          {
            Container c = (Container) item;
            // The child's id is recorded so it counts as imported along with its parent.
            Metadata defs = c.createMetadata( "Definitions", (short) 10, (short) -124 );
            defs.setUserId( item.getUserId() );
            importIdList.add( new Integer( defs.getId() ));
          }
        }
        else
        {
          // In conflict mode, an element with a create attribute that matches an existing
          // committed resource (cid != 0) is an error. The exceptions are /users/x and /users/x/y.
          if (generateConflictErrors && createString != null &&
            item.getCid() != 0 &&
            ! ((itemPath.getNumParts() == 2 ||
            itemPath.getNumParts() == 3) && itemPath.startsWith( new Path( "users" ) )))
          {
            // We found something with the same path, error
            messages.add( new WMessage( 1, 122, -1,
              ApiResources.getBundleMessage( 9901431, new Object[] { itemPath } )));

            return;
          }

          found = true;

          // Removing the id marks this resource as present in the archive.
          if (resourceOverwrite)
            existingResources.remove( item.getId() );
        }
      }
    }

    // Special case hook position of functions
    if (item.getType() == 3)
    {
      String isFunction = reader.getAttributeValue( "isFunction" );

      if ("true".equals( isFunction ))
        FunctionEngine.getInstance().addCustomFunctionsPostProcess( repoConn, (Procedure) item );

      int hookPosition = 0;

      try
      {
        // Integer.parseInt(null) also throws NumberFormatException, so a missing or non-numeric
        // hookPosition leaves 0 and adds no hook entry.
        hookPosition = Integer.parseInt( reader.getAttributeValue( "hookPosition" ));
      }
      catch (NumberFormatException e)
      {
      }

      if (hookPosition > 0)
        hookMap.put( new Integer( hookPosition ), item.getPath().toString() );
    }

    // The names are copied first. Each attribute decoded from the archive is removed from the
    // list, and whatever is left is cleared after the loop, so attributes absent from the archive
    // are dropped.
    List attrNames = new ArrayList();
    Iterator attrNameIter = item.getAttributeNames();

    while (attrNameIter.hasNext())
    {
      String attrName = (String) attrNameIter.next();
      attrNames.add( attrName );
    }

    List importDeps = new ArrayList();
    List existingDeps = item instanceof Resource ? ((Resource) item).getDependencies() : Collections.EMPTY_LIST;

    if (logger.isDebug())
    {
      System.out.print( "." );
    }

    // The id is recorded before child elements, so a trigger decoded below follows its parent.
    importIdList.add( new Integer( item.getId() ));

    // The archive's token applies only when a change token is given and no start token is.
    // USE_CHANGE_TOKEN keeps the value read from the changeToken attribute, which stays 0 when the
    // item was passed in.
    if (changeToken != Archive.IGNORE_CHANGE_TOKEN &&
      startChangeToken == Archive.IGNORE_CHANGE_TOKEN)
    {
      if (changeToken != Archive.USE_CHANGE_TOKEN)
        token = changeToken;

      item.setChangeToken( token );
    }

    boolean foundColumns = false;
    boolean foundIndexes = false;
    boolean foundForeignKeys = false;
    boolean foundParameters = false;
    boolean foundDefinitions = false;

    List<PrivilegeEntry> colPrivs = null;
    List<PrivilegeEntry> tablePrivs = null;
    List<PrivilegeEntry> colPrivs2 = null;
    List<PrivilegeEntry> tablePrivs2 = null;
    Trigger trigger = null;

    boolean annotationFound = false;
    boolean childTriggerFound = false;

    // Each handler consumes its element's subtree. Unknown elements add a message and the loop
    // goes on; dataType on a non-type-4 item returns at once instead.
    for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement())
    {
      String elemName = reader.getName();

      if (elemName.equals( "annotation" ))
      {
        String st = reader.getAllCharacters();

        if (st == null)
          st = "";

        item.setAnnotation( st );
        annotationFound = true;
      }
      else if (elemName.equals( "security" ))
      {
        if (includeSecurity)
        {
          // Existing explicit privileges are queued with privilege 0 ahead of the archive's
          // entries.
          if (securityOverwrite)
          {
            AuthorizationManager authManager = (AuthorizationManager) AuthorizationManager.Provider.getInstance();

            Iterator<PrivilegeEntry> i = authManager.getExplicitResourcePrivileges( repoConn, item.getId() ).iterator();

            while (i.hasNext())
            {
              PrivilegeEntry e = (PrivilegeEntry) i.next();
              privs.add( new PrivilegeEntry( e.resId, e.resCid, e.colId, e.memberId, 0 ));
            }

            if (item.getType() == 2)
              authManager.clearExplicitColumnPrivileges( repoConn, item.getId() );
          }

          // For type 2 in versions 1 to 3, table privileges are also kept in tablePrivs to be
          // compared with column privileges after the loop.
          if (item.getType() == 2 && (fileVersion.equals( "1" ) || fileVersion.equals( "2" )  || fileVersion.equals( "3" )))
          {
            tablePrivs = new ArrayList<PrivilegeEntry>();
            decodeSecurity( repoConn, reader, item, changeInfo, tablePrivs, messages, found, securityOverwrite );
            privs.addAll( tablePrivs );
          }
          else
          {
            tablePrivs2 = new ArrayList<PrivilegeEntry>();
            decodeSecurity( repoConn, reader, item, changeInfo, tablePrivs2, messages, found, securityOverwrite );
            privs.addAll(tablePrivs2);
          }
        }
      }
      else if (elemName.equals( "dependency" ))
      {
        decodeDependency( reader, item, importDeps, changeInfo, messages );
      }
      else if (elemName.equals( "attribute" ))
      {
        String attrName = decodeAttribute( reader, item, messages, includeSourceInfo, includeCaching,
          includeCachePolicy, fileVersionInt, header );

        // decodeAttribute returns the name it set, or null, so the attribute survives the clearing
        // step.
        if (attrName != null)
          attrNames.remove( attrName );
      }
      else if (elemName.equals( "columns" ))
      {
        // For versions 1 to 3 with security, column privileges are held back in colPrivs and added
        // after the loop only where they differ from the table's.
        if (includeSecurity && (fileVersion.equals( "1" ) || fileVersion.equals( "2" ) || fileVersion.equals( "3" ) ))
        {
          colPrivs = new ArrayList<PrivilegeEntry>();
          decodeColumns( repoConn, reader, item, changeInfo, messages, found, colPrivs, includeSecurity, fileVersion, resourceOverwrite, securityOverwrite, header );
        }
        else
        {
          colPrivs2 =  new ArrayList<PrivilegeEntry>();
          decodeColumns( repoConn, reader, item, changeInfo, messages, found, colPrivs2, includeSecurity, fileVersion, resourceOverwrite, securityOverwrite, header );
          privs.addAll( colPrivs2 );
        }
        foundColumns = true;
      }
      else if (elemName.equals( "indexes" ))
      {
        decodeIndexes( reader, item, messages, header );
        foundIndexes = true;
      }
      else if (elemName.equals( "foreignKeys" ))
      {
        decodeForeignKeys( reader, item, messages, header );
        foundForeignKeys = true;
      }
      else if (elemName.equals( "parameters" ))
      {
        decodeParameters( reader, item, messages, fileVersion, header );
        foundParameters = true;
      }
      else if (elemName.equals( "definitions" ))
      {
        decodeDefinitions( reader, item, messages, portDefs, header );
        foundDefinitions = true;
      }
      else if (elemName.equals( "dataType" ))
      {
        if (item.getType() != 4)
        {
          addUnknownElementMessage( messages, item.getPath(), "dataType" );
          return;
        }

        Tree t = (Tree) item;
        // DATA_TYPE_NULL is used when there is no datatype child; the last datatype child wins.
        DataType dt = DataTypeFactory.DATA_TYPE_NULL;

        for (boolean next2 = reader.firstChildElement(); next2; next2 = reader.nextSiblingElement())
        {
          if (reader.getName().equals( "datatype" ))
            dt = internDataType( XmlDataTypeCoder.decode( reader ));
        }
        // Version 1 archives: recreate XML types through the data type factory.
        if ( ("1".equals( fileVersion )) && (dt.getBaseType() == 4) )
        {
          PrimitiveDataType pdt = DataTypeFactory.createXmlType( dt.getName(), dt );          
          pdt.setNamespace(dt.getNamespace());
          dt = pdt;
        }

        t.setDataType( dt );
      }
      else if (elemName.equals( "trigger" ))
      {
        // A skipped trigger leaves childTriggerFound false, so any existing trigger is deleted
        // after the loop.
        if (changeInfo.noImportType( (short) 12 ) ||
          ((LicenseManager) LicenseManager.Provider.getInstance()).isCisLite())
        {
          messages.add( new WMessage( 2, 101, -1,
            ApiResources.getBundleMessage( 4602109,
              new Object[] { path, encodeType( (short) 12 ) } )));
          continue;
        }

        trigger = item.getTrigger( true );

        decodeItem( repoConn, reader, trigger, changeInfo, importIdList, hookMap, messages, header,
          privs, includeSecurity, includeSourceInfo, includeCaching, includeCachePolicy, fileVersion,
          reintrospectAllDatasources, dsReintrospectSet, resourceOverwrite, securityOverwrite, existingResources,
          changeToken, startChangeToken, startCid, allowDeletes, generateConflictErrors, offlineFixIds,
          overrideLocks, ignoreLocks, upgradedCacheResources, portDefs, portItems, allowRelationships, testImpact, cachedResourceIds );

        // childTriggerFound is still set below even when the trigger is deleted here.
        if (! CacheApi.isCacheConfigured( item ) || ("TIMER".equals( trigger.getConditionType() ) && trigger.getConditionSchedule().getMode().equals( "NONE" )))
        {
          // Keep the trigger only for cached resources with an active schedule.
          trigger.delete();
          trigger = null;
          item.clearAttribute( "triggerId" );
        }
        else if (upgradedCacheResources != null && ! upgradedCacheResources.contains( item.getPath() ))
        {
          // Drop the trigger of a cached resource that is not among the upgraded cache resources.
          trigger.delete();
          trigger = null;
          item.clearAttribute( "triggerId" );
        }

        childTriggerFound = true;
      }
      else
      {
        addUnknownElementMessage( messages, item.getPath(), elemName );
      }
    }

    if (! childTriggerFound)
    {
      // Remove a trigger that is not part of the import.
      trigger = item.getTrigger( false );

      if (trigger != null)
      {
        trigger.delete();
        trigger = null;
        item.clearAttribute( "triggerId" );
      }
    }

    // isChildTrigger is kept even when the archive does not carry it.
    attrNames.remove( "isChildTrigger" );

    // Remove any attributes that where not part of the import
    for (int i = 0; i < attrNames.size(); i++)
      item.clearAttribute( (String) attrNames.get( i ));

    // An archive without an annotation element clears the existing annotation.
    if (!annotationFound)
      item.setAnnotation( null );
    
    if (trigger != null)
      trigger.setUserId( item.getUserId() );

    // The archive's list replaces the existing dependencies.
    if (doSetResourceDependencies)
      item.setDependencies( importDeps );

    // With a start token, an item that is dirty and whose change token is newer than
    // startChangeToken is reported as a conflict. The return skips all later defaults and
    // privilege handling for it.
    if (startChangeToken != Archive.IGNORE_CHANGE_TOKEN)
    {
      if (item.isDirty() && item.isChangeTokenNewer( startChangeToken ))
      {
        messages.add( new WMessage( 1, 123, -1,
          ApiResources.getBundleMessage( 9901456, new Object[] { item.getPath().toString() } )));

        return;
      }

      item.setChangeToken( changeToken );
    }

    if (item.getType() == 8)
    {
      String driverName = (String) item.getAttribute( "driverName" );
      Object driverType = item.getAttribute( "driverType" );

      // The older driver name paired with driverType "Type II" maps to its Type 2 driver name, and
      // driverType is cleared.
      if ("DB2 v7 (Type 4)".equals(driverName) && "Type II".equals(driverType))
      {
        item.setAttribute("driverName", "DB2 v7 (Type 2)");
        item.clearAttribute( "driverType" );
      }

      if ("WSDL".equals( driverName ) && ArchiveMetadataCoder.isWSDL2Soap())
      {
        item.setAttribute("driverName", "SOAP");
      }

      // An excluded data source type is deleted after decoding, and the return skips all remaining
      // steps.
      if (changeInfo.noImportDatasourceType( (String) item.getAttribute( "type" )))
      {
         // Relocate to the special 'noimport' path to mark the resource as not imported
         changeInfo.addPriorityRelocate( new Path( path ), new Path( "noimport" ));
         item.delete();

         messages.add( new WMessage( 2, 101,
             -1, ApiResources.getBundleMessage( 4602108 , new Object[] { path } )));
        return;
      }
    }

    // Tables of subtype -120 without a table type get table type 2.
    if (tableType == -1 &&
      item.getType() == 2 && item.getSubType() == -120)
    {
      tableType = 2;
    }

    if (item.getType() == 2)
    {
      Object model = (Object) item.getAttribute( "model" );
      Object generateModel = (Object) item.getAttribute( "generateModel" );

      // generateModel is cleared before the attempt, so a failed generation is not retried on a
      // later import. A failure returns with a warning, skipping the remaining defaults and the
      // privilege merge.
      if (model == null && Boolean.TRUE.equals( generateModel ))
      {
        item.clearAttribute( "generateModel" );
        Object sqlText = item.getAttribute( "SQL" );

        try
        {
          item.setAttribute( "model", ResourceApi.generateSqlModel( repoConn, (String) sqlText ));
        }
        catch (Exception ex)
        {
          if (logger.isDebug())
          {
            logger.debug( "Failed to create model for " + item.getPath().toString() );
            ex.printStackTrace();
          }

          String msg = ex.getMessage();

          if (msg == null)
            msg = "java.lang.NullPointerException"; // avoid a null message text

          messages.add( new WMessage( 2, 209, -1,
            ApiResources.getBundleMessage( 9902060, new Object[] { item.getPath().toString(), msg } )));

          return;
        }
      }
    }

    // Access and Excel data sources default to the Cp1252 charset
    if (item.getType() == 8)
    {
      Object driverType = item.getAttribute( "type" );

      if ( ("MsAccess".equals( driverType ) || "MsExcel".equals( driverType )) &&
          item.getAttribute("charset") == null)
        item.setAttribute("charset", "Cp1252");
    }

    if ( ("1".equals( fileVersion ) || "2".equals( fileVersion ) ) && item.getType() == 2)
    {
      Object hasHeaders = item.getAttribute( "hasHeaders" );
      if (hasHeaders != null)
      {
        // With hasHeaders set, default the qualifier to an empty string
        Object qualifier = item.getAttribute( "qualifier" );
        if (qualifier == null)
          item.setAttribute("qualifier", "");
      }
    }

    if (item.getType() == 8)
    {
      // Data sources outside /services, other than the file-style types listed, get isPassThrough
      // "Disabled" and persistPassword TRUE when unset. All others lose both attributes.
      if (! item.getPath().getPart( 0 ).equals( "services" ) &&
          ! "File".equals( item.getAttribute( "type" ) ) &&
          ! "XmlFile".equals( item.getAttribute( "type" ) ) &&
          ! "MsExcel".equals( item.getAttribute( "type" ) ) &&
          ! "CustomProc".equals( item.getAttribute( "type" ) ))
      {
        if (item.getAttribute("isPassThrough") == null)
          item.setAttribute("isPassThrough", "Disabled");

        if (item.getAttribute("persistPassword") == null)
          item.setAttribute("persistPassword", Boolean.TRUE);
      }
      else
      {
        item.clearAttribute( "persistPassword" );
        item.clearAttribute( "isPassThrough" );
      }
    }

    // For file versions 1 to 3, column privileges are dropped when they only repeat the table's
    // privileges. That means the same entry count, and for each column member the first table
    // entry of that member carries the same privilege. Example: table grants member 5 privilege 3
    // and the column repeats it, so nothing is added; a column entry of member 5 with privilege 1
    // keeps all of that column's entries.
    if (colPrivs != null && tablePrivs != null)
    {
      Column[] cols = ((Table) item).getColumns();

      for (int i = 0; i < cols.length; i++)
      {
        List<PrivilegeEntry> colEntries = findAuthEntriesByColId( colPrivs, cols[i].getId() );

        if (colEntries.size() != tablePrivs.size())
        {
          privs.addAll( colEntries );
          continue;
        }

        boolean match = true;

        for (int j = 0; j < colEntries.size(); j++)
        {
          PrivilegeEntry colAuth = colEntries.get( j );
          boolean foundPriv = false;
          int k = 0;

          while (k < tablePrivs.size())
          {
            PrivilegeEntry tableAuth = (PrivilegeEntry) tablePrivs.get( k );

            if (colAuth.memberId != tableAuth.memberId)
            {
              k++;
              continue;
            }

            foundPriv = true;

            if (colAuth.priv != tableAuth.priv)
              match = false;

            break;
          }

          if (! foundPriv || ! match)
          {
            match = false;
            break;
          }
        }

        if (! match)
          privs.addAll( colEntries );
      }
    }
    else if (colPrivs2 != null && ! colPrivs2.isEmpty())
    {
      Column[] cols = ((Table) item).getColumns();

      for (int i = 0; i < cols.length; i++) // check each column
      {
        List<PrivilegeEntry> colEntries = findAuthEntriesByColId( colPrivs2, cols[i].getId() );

        if (colEntries.size() != 0 && colEntries.size() != tablePrivs2.size())
        {
          for (int k = 0; k < tablePrivs2.size(); k++)
          {
            PrivilegeEntry tablePriv = (PrivilegeEntry) tablePrivs2.get( k );

            boolean memberFound = false;

            for (int j = 0; j < colEntries.size(); j++)
            {
              PrivilegeEntry colMember = colEntries.get( j );

              if (colMember.memberId == tablePriv.memberId)
              {
                memberFound = true;
                break;
              }
            }

            if (! memberFound) // if the column is missing a privilege that the table has
            {
              // for any tablePriv that doesn't exist in colPrivs, add as memberId but privilege NONE for that column
              PrivilegeEntry copy = new PrivilegeEntry( tablePriv );
              copy.colId = cols[i].getId();
              copy.priv = 0;
              privs.add( copy );
            }
          }
        }
      }
    }

    if (item.getType() == 8)
    {
      String dsType = (String) item.getAttribute( "type" );

      // For XmlFile sources, local becomes FALSE only when it is unset and a url is set. filters
      // defaults to an empty string.
      if ("XmlFile".equals( dsType ))
      {
        Object local = item.getAttribute( "local" );
        if (local == null)
        {
          // A set URL means the file is not local
          Object url = item.getAttribute( "url" );
          if (url != null)
          {
            item.setAttribute( "local", Boolean.FALSE );
          }
        }

        Object filters = item.getAttribute( "filters" );
        if (filters == null)
        {
          item.setAttribute( "filters", "" );
        }
      }
      else if ("File".equals( dsType ))
      {
        // Ensure the filters attribute on directory resource exists
        Object filters = item.getAttribute( "filters" );
        if (filters == null)
        {
          item.setAttribute( "filters", "" );
        }
        Object qualifier = item.getAttribute( "qualifier" );
        if (qualifier == null)
        {
          item.setAttribute( "qualifier", "" );
        }
        // Turn the ignoreTrailingDelimiter datasource attribute on
        Object ignoreTrailingDelimiter = item.getAttribute( "ignoreTrailingDelimiter" );
        if (ignoreTrailingDelimiter == null)
        {
          item.setAttribute( "ignoreTrailingDelimiter", Boolean.TRUE );
        }
      }
      else if ("MySql".equals( dsType ))
      {
        // Defaults apply only to unset attributes: execTimeout 0 and streamingResults TRUE.
        if (item.getAttribute("execTimeout") == null)
        {
          item.setAttribute( "execTimeout", 0 );
        }
        if (item.getAttribute("streamingResults") == null)
        {
          item.setAttribute( "streamingResults", Boolean.TRUE );
        }
      }
      else if ("Jdbc".equals( dsType ))
      {
        // If we have driverName = 'Teradata', set type=Teradata, driverClass, and update urlPatternStr
        Object driverName = item.getAttribute( "driverName" );
        // The driver name decides the data source type; for the first match it also fixes the
        // driver class and the URL pattern.
        if ("Teradata".equals( driverName ))
        {
          item.setAttribute( "type", "Teradata" );
          item.setAttribute( "driverClass", "com.teradata.jdbc.TeraDriver" );
          item.setAttribute( "urlPatternStr", "jdbc:teradata://<HOST>/DBS_PORT=<PORT>,DATABASE=<DATABASE_NAME>,CHARSET=UTF8" );
        }
        else if ("Microsoft SQL Server 2005".equals( driverName ))
        {

          item.setAttribute( "type", "SqlServer" );
        }
      }
      else if ("Netezza".equals( dsType ))
      {
        // Rename the Netezza data ship attributes
        Object attrValue = item.getAttribute( "upperBound" );
        if (attrValue != null)
        {
          item.setAttribute( "UpperBoundForDataShip", attrValue );
          item.clearAttribute( "upperBound" );
        }
        attrValue = item.getAttribute( "lowerBound" );
        if (attrValue != null)
        {
          item.setAttribute( "LowerBoundForDataShip", attrValue );
          item.clearAttribute( "lowerBound" );
        }
        attrValue = item.getAttribute( "tempTablePrefix" );
        if (attrValue != null)
        {
          item.setAttribute( "dataShipTempTablePrefix", attrValue );
          item.clearAttribute( "tempTablePrefix" );
        }
        attrValue = item.getAttribute( "supportsDataship" );
        if (attrValue != null)
        {
          item.setAttribute( "supportsDatashipAsTarget", attrValue );
          item.clearAttribute( "supportsDataship" );
        }
      }else if ("Wsdl".equals( dsType ) && ArchiveMetadataCoder.isWSDL2Soap())
      {
        item.setAttribute( "type", "Soap");
        item.setAttribute( "isWSDL2Soap",true);
        item.setAttribute( "SoapURL", item.getAttribute("url") );
      }
    }

    if (item.getType() == 2)
    {
      Table t = (Table) item;

      if (tableType != -1)
      {
        t.setTableType( (byte) tableType );
      }
      else
      {
        // No table type in the archive; use the default.
        t.setTableType( (byte) 0 );
      }

      // Sections missing from the archive are emptied, so the archive replaces columns, indexes
      // and foreign keys rather than merging them.
      if (! foundColumns)
      {
        t.setNumColumns( 0 );
      }

      if (! foundIndexes)
      {
        Iterator indexIter = t.getIndexNames();

        while (indexIter.hasNext())
        {
          t.getIndex( (String) indexIter.next() ).delete();
        }
      }

      if (! foundForeignKeys)
      {
        Iterator fkIter = t.getForeignKeyNames();

        while (fkIter.hasNext())
        {
          t.getForeignKey( (String) fkIter.next() ).delete();
        }
      }
    }
    else if (item.getType() == 3)
    {
      Procedure procedure = (Procedure) item;

      if (! foundParameters)
      {
        procedure.setNumParameters( 0 );
      }

      // name comes from the relocated path. Example: a script archived as /shared/p1 and relocated
      // to /shared/p2 has its script text, and any model, renamed to p2.
      if (item.getSubType() == -115 &&
          ! name.equals( new Path( path ).getName() ))
      {
        // Script name was different than item name so rename the script.
        SQLScriptProcedure sqlProc = (SQLScriptProcedure) procedure;
        String script = sqlProc.getScript();
        String newScript = RebindApi.renameScript( script, name );

        if (! newScript.equals( script ))
        {
          sqlProc.setScript( newScript );
          byte[] model = (byte[]) sqlProc.getAttribute( "model" );

          if (model != null)
          {
            // Update the model to match the new script.
            GridResolverServerImpl resolver = new GridResolverServerImpl( repoConn );
            byte[] newModel = RebindApi.renameScriptModel( model, name, resolver );
            sqlProc.setAttribute( "model", newModel );
          }
        }
      }
    }

    if (CacheApi.isValidSource( item ) && CacheApi.isCacheConfigured( item ) &&
      CacheApi.getStorageType( item ).equals( "AUTOMATIC" ))
    {
      // Regenerate the automatic cache storage targets.
      CacheApi.resetCacheAutoStorageTargets( item );
    }

    // Collect the ids of imported resources that own a cache table.
    if (cachedResourceIds != null && CacheApi.MetaData.ownsCacheTable( item ))
      cachedResourceIds.add( item.getId() );

    // An existing data source outside /services whose child changed while deletes are not allowed
    // gets reintrospection_recommended. It is set once and never overwritten.
    if (item.getDatasourceId() != 0 && item.isDirty() && ! allowDeletes)
    {
      Resource dsResource = repoConn.getResource( item.getDatasourceId() );

      if (dsResource.getCid() != 0 && ! dsResource.getPath().startsWith( ApiConstants.PATH_SERVICES ))
      {
        // An existing datasource is not being overwritten and its child objects are - maybe it should be re-introspected
        Object attrValue = dsResource.getAttribute( "reintrospection_recommended" );

        if (attrValue == null) // only add the attribute if it doesn't already exist
        {
          dsResource.setAttribute( "reintrospection_recommended", Boolean.TRUE );
        }
      }
    }

    if (fileVersionInt < 6 && item.getType() == 1 &&
        item.getSubType() == -302 &&
        item.getPath().startsWith( NamespaceConstants.PATH_WEBSERVICES ))
    {
      // Web service ports from archives before file version 6 get auth method 1
      item.setAttribute( "authMethods", 1 );
    }

    if (item.getType() == 8)
    {
      RebindApi.setDatasourceName( item );

      // With reintrospectAllDatasources, every data source outside /services is queued. Otherwise
      // only converted SOAP sources and WSDL sources from localhost or the archive's source server
      // are queued.
      if (reintrospectAllDatasources && ! item.getPath().startsWith( ApiConstants.PATH_SERVICES ))
      {
        dsReintrospectSet.add( new Integer( item.getId() ));
      }
      else
      {
        // Add converted WSDL to SOAP data sources, and WSDL data sources served from localhost or the
        // archive's source server, to the set for re-introspection.
        Object dsType = (Object) item.getAttribute( "type" );          
        if (("Soap").equals( dsType )) 
        {
           Boolean isWSDL2SOAP = (Boolean) item.getAttribute( "isWSDL2Soap" );
           if (isWSDL2SOAP != null && isWSDL2SOAP) {
              dsReintrospectSet.add( new Integer( item.getId() ));
           }
        }    
        
        if (("Wsdl").equals( dsType )) 
        {
          URL dsUrl = null;

          // Attempt to parse the DS URL
          try
          {
            // A missing url attribute makes the URL constructor throw, which the catch below
            // ignores, so the data source is not added.
            dsUrl = new URL( (String) item.getAttribute( "url" ));

            String dsHost = dsUrl.getHost();

            if (dsHost != null)
            {
              // If the WSDL source is localhost, add it to the list.
              if ("localhost".equalsIgnoreCase( dsHost ))
              {
                dsReintrospectSet.add( new Integer( item.getId() ));
              }
              else
              {
                String dsSourceServer = dsHost + ":" + dsUrl.getPort();

                if (dsSourceServer.equals( header.get( "sourceServer" ) ))
                {
                  dsReintrospectSet.add( new Integer( item.getId() ));
                }
              }
            }
          }
          catch (Exception ignore)
          {
            // Failed to parse dsUrl = nothing useful to do.
          }
        }
      }

    }

    // Versions below 7, including non-numeric ones counted as 1, get the statistics upgrade.
    if (fileVersionInt < 7)
      upgradeStatisticsPhaseI( item, messages, offlineFixIds );

    // Collect virtual web service ports
    if (isVirtual && item.getType() == 1 && item.getSubType() == -302)
        portItems.add( item );

    // Importing the system security home resource reloads security.
    if (item.getPath().equals( NamespaceConstants.PATH_SYSTEM_SECURITY_HOME ))
      SecurityApi.reload( repoConn );
  }
}
