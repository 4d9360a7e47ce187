package com.telrator.server.api.core;
import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.cdms.webapi.support.WResourceEntry;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ApiResources;
import com.telrator.common.archive.ArchiveChangeInfo;
import com.telrator.common.archive.ArchiveMetadataCoderUtil;
import com.telrator.common.archive.UnclosableInputStream;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.data.DataType;
import com.telrator.data.coder.XmlDataTypeCoder;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.LockState;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Tree;
import com.telrator.server.repository.WsDataServicePort;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.PrivilegeEntry;
import com.telrator.server.soa.deployment.store.BundleStoreManager;
import com.telrator.xml.SqlXmlUtil;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArchiveMetadataCoder extends ArchiveMetadataCoderUtil {
	
    static Logger logger = Logger.getLogger(ArchiveMetadataCoder.class.getName());
    
    private static String OLDNAMESPACE = "oldNameSpace";

    private static void encodeProcedure(XmlWriter xw, Resource resource)
    	throws Exception
    {
        Procedure proc = (Procedure)resource;
        xw.writeStartElement("parameters", null);
		// For each parameter, name, direction and nullable are written before the parameter start
		// element, the order used throughout this coder.
		for (int i=0; i<proc.getNumParameters(); i++) {
			Parameter param = proc.getParameter(i);
			xw.writeAttribute("name", param.getName());

			// Only the single codes 1, 2, 4 and 8 have names. Any other value, including a
			// combination, is written as NONE.
			switch (param.getDirection()) {
			case 1:
				xw.writeAttribute("direction", "IN");
				break;
			case 2:
				xw.writeAttribute("direction", "INOUT");
				break;
			case 4:
				xw.writeAttribute("direction", "OUT");
				break;
			case 8:
				xw.writeAttribute("direction", "RETURN");
				break;
			default:
				xw.writeAttribute("direction", "NONE");
				break;
			}

			// 1 maps to true and 2 to false. Every other value is written as unknown.
			switch (param.getNullable()) {
			case 1:
				xw.writeAttribute("nullable", "true");
				break;
			case 2:
				xw.writeAttribute("nullable", "false");
				break;
			default:
				xw.writeAttribute("nullable", "unknown");
				break;
			}

			xw.writeStartElement("parameter", null);
			XmlDataTypeCoder.encode(xw, param.getDataType());
			// Sorted attribute names keep the archive output in a stable order for the same
			// parameter.
			Iterator attrNames = param.getSortedAttributeNames();
			while (attrNames.hasNext()) {
				String name = (String)attrNames.next();
				Object value = param.getAttribute(name);
				ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, name, value);
			}
			xw.writeEndElement("parameter", null);
		}
        xw.writeEndElement("parameters", null);
    }
    
    private static void encodeTree(XmlWriter xw, Resource resource)
    	throws Exception
    {
        Tree tree = (Tree)resource;
        // A tree archives only its data type, wrapped in a dataType element.
        xw.writeStartElement("dataType", null);
        XmlDataTypeCoder.encode(xw, tree.getDataType());
        xw.writeEndElement("dataType", null);    	
    }

    private static void encodeDefinitionSet(XmlWriter xw, Resource resource)
    	throws Exception
    {
    	DefinitionSet definitionSet = (DefinitionSet) resource;
        xw.writeStartElement("definitions", null);
        // A null child list still writes an empty definitions element.
        List defs = definitionSet.getChildren();
        if (defs != null) {
            for (int i=0; i < defs.size(); i++) {
                Definition def = (Definition)defs.get(i);
                xw.writeAttribute("name", def.getName());
                switch (def.getSubType()) {
                case -3912:
                    xw.writeAttribute("type", "BINDING");
                    break;
                case -3908:
                    xw.writeAttribute("type", "ELEMENT");
                    break;
                case -3910:
                    xw.writeAttribute("type", "EXCEPTION");
                    break;
                case -3913:
                    xw.writeAttribute("type", "MESSAGE");
                    break;
                case -3911:
                    xw.writeAttribute("type", "PORT_TYPE");
                    break;
                case -3907:
                    xw.writeAttribute("type", "TYPE");
                    break;
                case -3914:
                    xw.writeAttribute("type", "SERVICE");
                    break;
                case -3909:
                    xw.writeAttribute("type", "CONSTANT");
                    break;
                    
                default:
                    // Unlisted subtypes are written as the numeric getType value, not the subtype.
                    xw.writeAttribute("type", "" + def.getType());
                    break;
                }

                xw.writeStartElement("definition", null);
                // schema element and type definitions carry no data type
                if ((definitionSet.getSubType() != -123 &&
                		definitionSet.getSubType() != -124) ||
                    (def.getSubType() != -3908 &&
                            def.getSubType() != -3907))
                {
                    DataType dt = def.getDataType();
                    // A missing data type is encoded as JdbcDataTypes.NULL, so a data type is
                    // always written when this branch runs.
                    if (dt == null) dt = JdbcDataTypes.NULL;
                    XmlDataTypeCoder.encode(xw, dt);
                }
                Iterator attrNames = def.getSortedAttributeNames();
                while (attrNames.hasNext()) {
                    String name = (String)attrNames.next();
                    // The namespace attribute is left out of the archived attributes.
                    if (!"namespace".equals(name)) {
	                    Object value = def.getAttribute(name);
	                    ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, name, value);
                    }
                }
                xw.writeEndElement("definition", null);
            }
        }
        xw.writeEndElement("definitions", null);
    }

    /**
     * Same as the full overload with relationships and impact testing enabled and no cached
     * resource id list.
     */
    public static List decodeMetadata(RepositoryConnection        repoConn,
									  InputStream                 is, 
                                      Map                         settings, 
									  Map                         header, 
									  ArchiveChangeInfo           changeInfo,
                                      List                        importIdList,  // holds list of resources to import
                                      Map                         destToSqlHookMap,
									  Set                         dsReintrospectSet,
                                      int                         approxNumResouces,
                                      Long                        changeToken,
                                      Long                        startChangeToken,
                                      boolean                     allowDeletes,
                                      boolean                     generateConflictErrors,
                                      List<Integer>               offlineFixIds,
                                      Set                         upgradedCacheResources)
        throws Exception
    {
       return decodeMetadata(repoConn, is, settings, header, changeInfo, importIdList, destToSqlHookMap, dsReintrospectSet, approxNumResouces, changeToken, startChangeToken, allowDeletes, generateConflictErrors, offlineFixIds, upgradedCacheResources, true, true, null);
    }
    
       /**
        * Returns the collected messages. It also throws ApiException when memory runs low or a
        * foreign lock cannot be released.
        */
       public static List decodeMetadata(RepositoryConnection        repoConn,
                                     InputStream                 is, 
                                     Map                         settings, 
                                     Map                         header, 
                                     ArchiveChangeInfo           changeInfo,
                                     List                        importIdList,  // holds list of resources to import
                                     Map                         destToSqlHookMap,
                                     Set                         dsReintrospectSet,
                                     int                         approxNumResouces,
                                     Long                        changeToken,
                                     Long                        startChangeToken,
                                     boolean                     allowDeletes,
                                     boolean                     generateConflictErrors,
                                     List<Integer>               offlineFixIds,
                                     Set                         upgradedCacheResources,
                                     boolean                     allowRelationships,
                                     boolean                     testImpact,
                                     List<Integer>               cachedResourceIds)
           throws Exception
       {
           String fileVersion = "1";
           
         // keeps at most 1000 messages
         List messages = new ArrayList() {
             @Override
             public boolean add(Object o) {
                 // Once 1000 messages are held, further add calls return false and the message is
                 // dropped without any error.
                 int size = this.size();
                 
                 if ( size < 1000 ) {
                     return super.add(o);
                 }
                 
                 if ( size == 1000 ) {
                     return false;
                 }
                 
                 return false;
             }
         };
         // About ten privilege entries are expected per resource. For example, 500 resources
         // reserve 5000 slots. A negative estimate makes the ArrayList constructor throw
         // IllegalArgumentException.
         List privs = new ArrayList(approxNumResouces * 10); // initialize not to have to reallocate
         boolean includeSecurity = false;

         // Each setting is honoured only when present and a Boolean. A String "true" is ignored
         // and the default false stays.
         Object setting = settings.get("includeSecurity");
         if (setting != null && (setting instanceof Boolean)) {
             includeSecurity = (Boolean)setting;
         }
         if (!includeSecurity) {
             messages.add(new WMessage(4, 402,
                     -1,
                     ApiResources.getBundleMessage(9902000)));
         }

         boolean includeSourceInfo = false;
         setting = settings.get("includePhysicalSourceInfo");
         if (setting != null && (setting instanceof Boolean)) {
             includeSourceInfo = (Boolean)setting;
         }

         boolean includeCaching = false;
         // includeCaching takes the value stored under "noCaching" as is, without inverting it.
         setting = settings.get("noCaching");
         if (setting != null && (setting instanceof Boolean)) {
             includeCaching = (Boolean)setting;
         }

         boolean includeCachePolicy = false;
         // includeCachePolicy likewise takes the "noCachePolicy" value unchanged.
         setting = settings.get("noCachePolicy");
         if (setting != null && (setting instanceof Boolean)) {
             includeCachePolicy = (Boolean)setting;
         }

         boolean reintrospectAllDatasources = false;
         setting = settings.get("reintrospectAll");
         if (setting != null && (setting instanceof Boolean)) {
             reintrospectAllDatasources = (Boolean)setting;
         }

         boolean resourceOverwrite = Archive.resourceOverwrite(settings);
         boolean securityOverwrite = Archive.securityOverwrite(settings);
         boolean overrideLocks = false;

         setting = settings.get("overrideResourceLocks");
         if (setting != null && (setting instanceof Boolean)) {
        	 overrideLocks = (Boolean)setting;
         }

         boolean ignoreLocks = false;

         setting = settings.get("ignoreResourceLocks");
         if (setting != null && (setting instanceof Boolean)) {
        	 ignoreLocks = (Boolean)setting;
         }

         XmlReader reader = new StreamReader(null, null, new UnclosableInputStream(is));

         // The document must open with an archiveMetadata element. Otherwise one error message is
         // returned and nothing is imported.
         if (reader.firstChildElement()) {
             if (!"archiveMetadata".equals(reader.getName())) {
                 messages.add(new WMessage(1, 102,
                         -1,
                         ApiResources.getBundleMessage(9902061, new Object[]{ "metadata" })));
                 return messages;
             }
         } else {
             messages.add(new WMessage(1, 102,
                     -1,
                     ApiResources.getBundleMessage(9902061, new Object[]{ "metadata" })));
             return messages;
         }

         int startCid = -1;
         if ( startChangeToken != Archive.IGNORE_CHANGE_TOKEN ) {
             // performance improvement, lookup the change Id for the start token
             // so that we do not continually look it up repeatedly for every resource and its children
             startCid = ((RepositoryManager)RepositoryManager.Provider.getInstance(new Object[0])).getRepository()
                     .getChangeTokenCid( new ChangeToken(startChangeToken.longValue()) );
         }

         int numResources = 0;


         String name;
         /*
          * cache existing resource ids for later use
          */
         
         Set<Integer> existingResources= new HashSet<Integer>();
         List<Definition> portDefs=new ArrayList<Definition>();
         List<Resource> portItems= new ArrayList<Resource>();

         // The loop walks the children of archiveMetadata, the element the reader moved to above.
         for (boolean next = reader.firstChildElement(); next ; next = reader.nextSiblingElement()) {
        	 
        	 // numResources only grows on "metadata" elements, so while it sits at a multiple of
        	 // 10 the memory check runs again for every non-metadata sibling. At 0 it runs before
        	 // the very first element.
        	 if (numResources % 10 == 0) {
        		 // every 10 resources, check the available memory
        		 if ( !ArchiveMetadataCoder.hasMemory()) {
            		 // The remaining siblings are scanned only to count metadata elements, so the
            		 // error can report both figures. For example, 30 decoded with 12 still unread
            		 // reports 30 and 42. The reader is used up by this scan, so nothing after the
            		 // throw can continue the import.
            		 int maxResource = numResources;
            		 while (next) {
            			 name = reader.getName();
            			 if (name.equals("metadata")) {
            				 maxResource++;
            			 }
            			 next = reader.nextSiblingElement();
            		 }
            		 
            		 throw new ApiException("NotAllowed", 9902072, new Object[] { numResources, maxResource});
        		 }
        	 }

			 
        	 name = reader.getName();

        	 if (name.equals("metadata")) {
                 
                 decodeItem(repoConn, reader, null, changeInfo, importIdList, destToSqlHookMap, 
                		 	messages, header, privs, includeSecurity, includeSourceInfo, includeCaching, 
                		 	includeCachePolicy, fileVersion, reintrospectAllDatasources, dsReintrospectSet, 
                		 	resourceOverwrite, securityOverwrite, existingResources, changeToken, startChangeToken, startCid, allowDeletes, generateConflictErrors, offlineFixIds,overrideLocks, ignoreLocks, upgradedCacheResources,portDefs,portItems, allowRelationships, testImpact, cachedResourceIds);
                 
                 numResources++;
             }
             
             else if (name.equals("deletes")) {
            	 deleteMetadata(repoConn, reader, messages, startChangeToken, allowDeletes, generateConflictErrors, overrideLocks);
             }
             
             else if (name.equals("renames")) {
                 renameMetadata(repoConn, reader, importIdList, messages, allowDeletes, generateConflictErrors, overrideLocks);
             }
             
             else if (name.equals("packageFormatVersion")) {
                 // fileVersion is passed to decodeItem for each metadata element, so metadata
                 // elements that come before packageFormatVersion are decoded as version "1".
                 fileVersion = reader.getAllCharacters();
             }
             
             else if (name.equals("metadataPrivilegeUpdates")) {
                 updateMetadataPrivilege(repoConn, reader, messages, privs);
             }
             
             else {
            	 // Unknown elements only add a message. The import goes on with the next sibling.
            	 addUnknownElementMessage(messages, name);
             }
         }
         
         // check if there were relocated resources containing wsdl 2 soap definitions whose first definitions (datatypes) still need to be deployed
         if (changeInfo != null && changeInfo.getRelocates() != null) {
        	 List relocates = changeInfo.getRelocates();
             for (int i=0; i < relocates.size(); i++) {
            	 // Each relocate entry is a pair: index 0 is the source path and index 1 the
            	 // target path.
            	 Path[] paths = (Path[])(Path[])relocates.get(i);
            	 
            	 Resource srcResource = repoConn.getResource(paths[0], (short) 8);
            	 Resource tgtResource = repoConn.getResource(paths[1], (short) 8);
            	 
            	 if (srcResource != null) {
            		 String type = (String)srcResource.getAttribute("type");
                	 Boolean isWSDL2Soap = (Boolean)srcResource.getAttribute("isWSDL2Soap");
                	 if ("Soap".equals(type) && Boolean.TRUE.equals(isWSDL2Soap)) {
                		 List srcDefsets = srcResource.getChildren((short) 10);
                		 List tgtDefSets = tgtResource.getChildren((short) 10);
                		 // Only the first definition set of the source is copied, and only when
                		 // the target has none yet.
                		 if (srcDefsets != null && srcDefsets.size() > 0 && (tgtDefSets == null || tgtDefSets.size() ==0)) {
                			 WResourceEntry[] entries = new WResourceEntry[1];
                			 Resource defSet = (Resource)srcDefsets.get(0);
                			 entries[0] = new WResourceEntry(defSet.getId(), defSet.getPath().toString(), false);
                			 // feed the defset's resource path as the first and only resource to include when creating the archive
                			 Map options = new HashMap();
                			 byte[] archive = Archive.buildMetadataArchive(repoConn, options, entries);
                			 ArchiveChangeInfo defChangeDsInfo = new ArchiveChangeInfo();
                			 // The new location is the relocate target plus the definition set's
                			 // own name. For example, a set "defs" relocated to /x/y lands at
                			 // /x/y/defs.
                			 defChangeDsInfo.addRelocate(defSet.getPath(), new Path(paths[1].toString()).append(defSet.getPath().getName()));

                			 // now re-enter Archive.applyMetadataFile with the defin set package and relocated new location of it
                			 List files = new ArrayList(1);
                			 files.add("metadata.xml");
                			 // The nested apply ignores change tokens, allows no deletes and
                			 // raises no conflict errors. Its messages are appended to this list.
                			 messages.addAll(Archive.applyMetadataFile( repoConn, options, header, 
                                                   						defChangeDsInfo, files, archive, 
                                                   						dsReintrospectSet, 
                                                   						Archive.IGNORE_CHANGE_TOKEN, 
                                                   						Archive.IGNORE_CHANGE_TOKEN,
                                                   						false,
                                                   						false,
                                                   						null, true, testImpact, cachedResourceIds));
                		 }
                	 }
                 }
             }
         }
         
         // write to log file
         Logger	importLog = Logger.getLogger("metadata.import");

         StringBuffer importMessage = new StringBuffer("");
         SimpleDateFormat form=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
         importMessage.append(form.format(new Date(System.currentTimeMillis()))).append(" IMPORTING");
         importMessage.append("\n Version=").append(fileVersion);
         // The user is logged as domain\name. A missing header entry prints as "null".
         importMessage.append("\n user=").append(header.get("userDomain")).append("\\").append(header.get("userName"));
         importMessage.append("\n sourceServer=").append(header.get("sourceServer"));
         // Braces are stripped from the settings map text, leaving key=value pairs separated by
         // commas.
         importMessage.append("\n setting: ").append(settings.toString().replace("{", "").replace("}", ""));
         importLog.info(importMessage);
         
         /*
          * add message for WsDataServicePort definitions. 
          *    
          * We need to modify namespace for WsDataServicePort definitions.
          */
         if (Integer.parseInt(fileVersion) < 8)
         {
        	 messages.add(new WMessage(3, 304, -1, "Car file version=" + fileVersion));
        	 
        	 StringBuffer portname=new StringBuffer();
        	 
        	 // For each port item, the first live definition carrying OLDNAMESPACE wins. It must
        	 // be named with "}" + the XML form of the item name + "Type", and share the item's
        	 // grandparent id.
        	 for (Resource itm:portItems)
        	 {
        		 String itemname=itm.getName();
        	
				 for (Definition d:portDefs)
				 {
					 if (d.isDeleted()) continue;
					 
					 String defName=d.getName();
					 // Every live definition name checked is appended, not just matches, so the
					 // compatibility notice below appears whenever any live port definition
					 // exists.
					 portname.append(defName);
					  
				     // we need adopt old rules when generate wsdl for specific resource.
					 if ((itm instanceof WsDataServicePort) && 
						 null != d.getAttribute(OLDNAMESPACE) && 
						 defName.endsWith ("}" + SqlXmlUtil.sqlNameToXmlName(itemname, new char[0]) + "Type") && 
			         	 d.getParent().getParent()!=null && itm.getParent().getParent()!=null && 
			             d.getParent().getParent().getId() == itm.getParent().getParent().getId()) 
				     {
			         	((WsDataServicePort) itm).setNamespace((String)d.getAttribute(OLDNAMESPACE));
			         	// Stop at the first match so one item never takes a namespace from more
			         	// than one definition.
			         	break;
			     	 }
				 }
             }
        	 if (portname.length()>0)
        	 {
        		 String message="For supporting downward compatibility, adopt the old rules when generate wsdl for specific resource.";
        		 messages.add(new WMessage(3, 304, -1, message));
        		 importLog.info(message);
        		 importLog.info("Ports includes:"+portname.toString());
        	 }
         }
         

         if ( resourceOverwrite ) {
             //
             // Nuking step: existing resources that were not part of the import are removed;
             // items right away, containers collected and removed at the end
             //
             Set<Integer> containers = new HashSet<Integer>();
             Iterator<Integer> existingIter = existingResources.iterator();
             while (existingIter.hasNext() ) {
            	Integer integer= existingIter.next();
            	
             	// for each resource that has not been visited, let's nuke it!
             	
             	if (!importIdList.contains(integer)){
             		
             		// this resource was not included in the import set of resource, let's remove it
             		Resource r = repoConn.getResource(integer);
             		if ( r == null ) {
             		    continue;
             		}

             		// Resources under the system, system data service, web services system and lib
             		// paths are never deleted, even if absent from the import.
             		Path itemPath = r.getPath();
             		if ( itemPath.startsWith(NamespaceConstants.PATH_WEBSERVICES_SYSTEM)  ||
             		     itemPath.startsWith(NamespaceConstants.PATH_SYSTEM_DATASERVICE)  ||
             		     itemPath.startsWith(NamespaceConstants.PATH_SYSTEM)              ||
             		    itemPath.startsWith(NamespaceConstants.PATH_LIB) )
             		{
             		    continue;
             		}

                	// Types 1 and 8 are deferred to the container pass. Root, services and users
                	// are never queued.
                	if ( r.getType() == 1 ||  r.getType() == 8) {
                		// don't delete certain folders
                		if ( !itemPath.equals(Path.ROOT)               &&
                		     !itemPath.equals(NamespaceConstants.PATH_SERVICES)   &&
                		     !itemPath.equals(NamespaceConstants.PATH_USERS)         &&
                		    (!itemPath.equals(NamespaceConstants.PATH_USERS) || itemPath.getNumParts() > 2) )
                		{
                		    containers.add(integer);
                		}
                		continue;
                	}

                	// must be an item; we will make sure that the container is nuked later
                	try {
                	    // Fetching with mode 2 serves as a write-access probe. Items that fail it
                	    // are skipped and only printed to stdout, not added to messages.
                	    repoConn.getResource(integer, 2);
                	} catch (Exception e) {
                	    System.out.println("not enough priv to nuke " + r.getPath());
                		continue;
                	}

                	// A lock held by another user throws here and stops the remaining deletions
                	// and the rest of the import.
                	performLockCheck(repoConn, r, messages, overrideLocks);

                	r.delete();
             	}
             }            	
             
             // cleanup remaining folders; bundle roots are undeployed, others deleted; do it at the end
             Iterator<Integer> containerIter = containers.iterator();
             while ( containerIter.hasNext() ) {
            	 Integer integer = containerIter.next();

            	 Resource r = repoConn.getResource(integer);
            	 if ( r == null ) {
            	     continue;
            	 }

            	 try {
                	// need write access to the resource to do overwrites
                	repoConn.getResource(integer, 2);
                	
            	 } catch (Exception e) {
                    String message = ApiResources.getBundleMessage(9904003, new Object[]{ r.getPath() });
                    messages.add(new WMessage(2, 213, -1, message));
                    continue;
            	 }

            	 // Bundle roots are undeployed through BundleStoreManager instead of deleted, and
            	 // get no lock check.
            	 if ( isBundleRoot(r) ) {
                     BundleStoreManager bundleMgr = BundleStoreManager.getInstance();
                     bundleMgr.undeployProject(repoConn, r.getPath().toString());
            	 } else {
                	 //
                	 // we want to "nuke" the container; it has been previously processed, so it should be empty
            	     //
                     performLockCheck(repoConn, r, messages, overrideLocks);
                     	 r.delete();
            	 }
             }
         }
         
         // ======================================================================
         //  check if need to do any upgrade work - if you were already in newest format, then your work is done
         // ======================================================================
         if ( !VALUE_HEADER_VERSION.equals(fileVersion) ) {
             // you did in fact load older format resources; need to do upgrade work if possible on what was loaded
             List  deleteIds = new ArrayList(); // deleted after all items are upgraded
             Integer id        = null;
             Iterator importIter = importIdList.iterator();
             while (importIter.hasNext()) {
                 id = (Integer)importIter.next();
                 upgradeItem(repoConn, id.intValue(), deleteIds, messages, fileVersion, privs, includeSecurity, changeInfo, importIdList, settings);
             }
             if (deleteIds != null) {
                 for (int i=0; i < deleteIds.size(); i++) {
                     id = (Integer)deleteIds.get(i);
                     Resource resource = repoConn.getResource(id.intValue());
                     if (resource != null) {
                        resource.delete();
                     }
                     // Deleted ids also leave importIdList and the pending privileges, so no
                     // privilege is applied to a removed resource.
                     importIdList.remove(id);
                     removeAuthEntriesById(privs, id.intValue());
                 }
             }
             
             // special case of old WSDL needing name fix 
             addOldWsdlPortRebinds(changeInfo);
         }
         
         // Privileges are applied last, after deletes and upgrades have pruned privs. Members
         // -1973 and 1 are skipped.
         if (includeSecurity) {
             if (logger.isDebug()) logger.debug("Applying " + privs.size() + " privilege settings");
                 
             AuthorizationManager azm = (AuthorizationManager)AuthorizationManager.Provider.getInstance(new Object[0]);
             Iterator privIter = privs.iterator();
             PrivilegeEntry pe = null;
             while (privIter.hasNext()) {
                 pe = (PrivilegeEntry)privIter.next();                 
                 if (pe.memberId != -1973 && pe.memberId != 1) {
                     // colId -1 sets a resource-level privilege and -2 clears all column
                     // privileges. Any other value sets that column's privilege.
                     if (pe.colId == -1) {
                         azm.setExplicitPrivilege(repoConn, pe.resId, pe.memberId, pe.priv);
                     }
                     else if (pe.colId == -2) {
                         azm.clearExplicitColumnPrivileges(repoConn, pe.resId);
                     }
                     else {
                         azm.setExplicitColumnPrivilege(repoConn, pe.resId, pe.colId, pe.memberId, pe.priv);
                     }
                 }
             }
         }

         if (logger.isDebug()) {
             logger.debug("==== DECODED: " + numResources + " metadata items");
         }

         return messages;
    }

    /**
     * Returns normally when the change id is 0, when there is no lock, when the current user owns
     * the lock, or after a permitted unlock. Every other lock throws, so the delete that follows
     * the call is skipped.
     */
    private static void performLockCheck(RepositoryConnection repoConn, Resource item, List messages, boolean overrideLocks) {
    	// A resource with change id 0 skips the lock check entirely.
    	if (item.getCid() == 0)
    		return;
    	
        LockState lockState = item.getLockState();

        if (lockState != null) {
            if (lockState != null) {
                IdentityService idSvc = (IdentityService)IdentityService.Provider.getInstance(new Object[0]);                    
                // The lock is compared against the user in the current identity context, so a
                // user's own locks never block.
                if (idSvc.getUserIdInContext() != lockState.getOwnerId()) {                	
                    if ( overrideLocks ) {
                        // check if we have the right to override locks
                        AuthorizationManager azm = (AuthorizationManager)AuthorizationManager.Provider.getInstance(new Object[0]);
                        if ( azm.hasEffectiveRight(repoConn, 1024) ) {
                            String comment = ApiResources.getBundleMessage(9302100, new Object[]{ item.getPath() });
                            item.unlock(comment);
                            messages.add(new WMessage( 3, 454, -1, comment));
                            return;
                        }
                        
                        // we lack the right, so we cannot automatically overcome locks
                        messages.add(new WMessage(1, 100,
                                -1,
                                ApiResources.getBundleMessage(9902102, new Object[]{ item.getPath() })));
                    } else {
                        messages.add(new WMessage(1, 100,
                                -1,
                                ApiResources.getBundleMessage(9902101, new Object[]{ item.getPath() })));
                    }
                    
                    // Reached both when overriding is off and when the caller lacks right 1024.
                    // The message added above tells the two cases apart, but the exception always
                    // carries 9902101. It propagates out of decodeMetadata and ends the whole
                    // import.
                    throw new ApiException("NotAllowed", 9902101, new Object[] { item.getPath() } );
                }
            }
        }
    } 
    
}
