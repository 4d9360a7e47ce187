package com.telrator.server.api.core;
import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.archive.ArchiveMetadataCoderUtil;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.RecordElement;
import com.telrator.data.coder.XmlDataTypeCoder;
import com.telrator.data.internal.RecordDataTypeImpl;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.ForeignKey;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.xml.XmlReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This decodes archive metadata onto repository objects that already exist, and applies archive
 * delete elements. Children and attributes absent from the archive are removed. Problems are added
 * to messages rather than thrown.
 */
public class ArchiveMetadataCoder extends ArchiveMetadataCoderUtil{
   static Logger logger = Logger.getLogger(ArchiveMetadataCoder.class.getName());
   /**
    * This is the attribute name under which a port-type definition keeps the namespace of its
    * first record element.
    */
   private static String OLDNAMESPACE = "oldNameSpace";

   /**
    * Only items of type 2 are decoded; they are cast to Table. The table's indexes are made to
    * match the archive's index elements.
    */
   static private void decodeIndexes(XmlReader reader,
                                     Metadata item,
                                     List messages,
                                     Map header) throws Exception {
      if (item.getType() != 2) {
         addUnknownElementMessage(messages, item.getPath(), "indexes");
         return;   // ignore since type is incorrect
      }
      Table table = (Table) item;
      // The existing names are copied before decoding. Each index the archive names is struck off
      // the copy, and the ones left over are deleted at the end. Indexes created during decoding
      // never enter this list.
      Iterator nameIter = table.getIndexNames();
      List indexNames = new ArrayList();
      while (nameIter.hasNext()) {
         indexNames.add(nameIter.next());
      }

      for (boolean hasChild = reader.firstChildElement(); hasChild; hasChild = reader.nextSiblingElement()) {
         String elemName = reader.getName();
         if (elemName.equals("index")) {
            String ndxName = reader.getAttributeValue("name");
            if (ndxName == null) {
               // malformed
               addMalformedMessage(messages, item.getPath(), elemName);
               continue;
            }
            Index ndx = table.getIndex(ndxName);
            if (ndx == null) {
               // doesn't exist yet
               ndx = table.createIndex(ndxName);
            }
            else {
               // Maintain the old index to the extent possible.
               indexNames.remove(ndxName);   // keep it, even though may not be same type
            }
            // Type 4 is used when "type" is missing or cannot be converted. A true primaryKey flag
            // then replaces whatever type was chosen with 5.
            byte ndxType = 4; // default
            String ndxTypeString = reader.getAttributeValue("type");
            if (ndxTypeString != null) {
               try {
                  ndxType = ConvertApi.convertIndexTypeStringToByte(ndxTypeString);
               }
               catch (Exception e) {
                  logger.debug(e);
                  // malformed
                  addMalformedMessage(messages, item.getPath(), elemName);
               }
            }
            try {
               // Boolean.valueOf gives false for a missing value or any text other than "true" in
               // any case, so a missing flag means not a primary key.
               boolean isPrimaryKey = java.lang.Boolean.valueOf(reader.getAttributeValue("primaryKey")).booleanValue();
               if (isPrimaryKey) {
                  ndxType = 5;
               }
            }
            catch (Throwable ex) {
               // malformed
               addMalformedMessage(messages, item.getPath(), elemName);
            }
            ndx.setIndexType(ndxType);
            try {
               // A missing "unique" attribute makes the index non-unique and overwrites the
               // previous setting.
               ndx.setUnique(java.lang.Boolean.valueOf(reader.getAttributeValue("unique")).booleanValue());
            }
            catch (Throwable ex) {
               // malformed
               addMalformedMessage(messages, item.getPath(), elemName);
               ndx.setUnique(false); // default to false
            }

            // Attributes the archive does not resend are cleared below, so the object ends up with
            // exactly the archive's attributes.
            List attrNames = new ArrayList();
            Iterator attrIter = ndx.getAttributeNames();
            while (attrIter.hasNext()) {
               attrNames.add(attrIter.next());
            }
            int columnCount = 0;
            for (boolean hasColumn = reader.firstChildElement(); hasColumn; hasColumn = reader.nextSiblingElement()) {
               String elemName2 = reader.getName();
               if (elemName2.equals("indexColumn")) {
                  // The slot is reserved before the attributes are checked, and columnCount grows
                  // even for a malformed column. A bad entry therefore leaves its position unset
                  // rather than shifting later columns up. For example, columns A, (bad), C put C
                  // at position 2, not 1.
                  ndx.ensureNumColumns(columnCount + 1);
                  String colName = reader.getAttributeValue("name");
                  String colSort = reader.getAttributeValue("sortOrder");
                  if ((colName == null) || (colSort == null)) {
                     // malformed
                     addMalformedMessage(messages, item.getPath(), elemName);
                  }
                  else {
                     // Only the exact, case-sensitive values ASCENDING and DESCENDING are
                     // recognised. Anything else stores 0.
                     byte sortSeq = 0;
                     if (colSort.equals("ASCENDING")) {
                        sortSeq = 1;
                     }
                     else if (colSort.equals("DESCENDING")) {
                        sortSeq = 2;
                     }
                     ndx.setColumnName(columnCount, colName);
                     ndx.setColumnSortSequence(columnCount, sortSeq);
                  }
                  columnCount++;
               }
               else if (elemName2.equals("attribute")) {
                  String attrName = decodeAttribute(reader, ndx, messages, true, true, true, header);
                  if (attrName != null) {
                     attrNames.remove(attrName);
                  }
               }
               else {
                  addUnknownElementMessage(messages, item.getPath(), elemName2);
               }
            }
            for (Iterator iter = attrNames.iterator(); iter.hasNext();) {
               String an = (String) iter.next();
               ndx.clearAttribute(an);
            }
         }
         else {
            addUnknownElementMessage(messages, item.getPath(), elemName);
         }
      }
      // remove old indexes that weren't updated
      for (int i=0; i<indexNames.size(); i++) {
         Index ndx = table.getIndex((String)indexNames.get(i));
         ndx.delete();
      }
   }

   /**
    * Only items of type 2 are decoded; they are cast to Table. The table's foreign keys are made
    * to match the archive's foreignKey elements.
    */
   static public void decodeForeignKeys(XmlReader reader,
                                        Metadata item,
                                        List messages,
                                        Map header) throws Exception {
      if (item.getType() != 2) {
         addUnknownElementMessage(messages, item.getPath(), "foreignKeys");
         return;   // ignore since type is incorrect
      }
      Table table = (Table) item;
      Iterator nameIter = table.getForeignKeyNames();
      List foreignKeyNames = new ArrayList();
      while (nameIter.hasNext()) {
         foreignKeyNames.add(nameIter.next());
      }

      for (boolean hasChild = reader.firstChildElement(); hasChild; hasChild = reader.nextSiblingElement()) {
         String elemName = reader.getName();
         if (elemName.equals("foreignKey")) {
            String fkName = reader.getAttributeValue("name");
            if (fkName == null) {
               // malformed
               addMalformedMessage(messages, item.getPath(), elemName);
               continue;
            }
            ForeignKey fk = table.getForeignKey(fkName);
            if (fk == null) {
               // doesn't exist yet
               fk = table.createForeignKey(fkName);
            }
            else {
               // Maintain the old foreign keys to the extent possible.
               foreignKeyNames.remove(fkName);
            }
            // Both values are stored even when absent, which replaces what an existing key held.
            String primaryKey = reader.getAttributeValue("primaryKeyName");
            fk.setPrimaryKeyName(primaryKey);
            String primaryTable = reader.getAttributeValue("primaryKeyTableName");
            fk.setPrimaryKeyTableName(primaryTable);

            List attrNames = new ArrayList();
            Iterator attrIter = fk.getAttributeNames();
            while (attrIter.hasNext()) {
               attrNames.add(attrIter.next());
            }
            int columnCount = 0;
            for (boolean hasColumn = reader.firstChildElement(); hasColumn; hasColumn = reader.nextSiblingElement()) {
               String elemName2 = reader.getName();
               if (elemName2.equals("foreignKeyColumn")) {
                  // As with index columns, a malformed entry keeps its position, so later columns
                  // stay at their archive positions.
                  fk.ensureNumColumns(columnCount + 1);
                  String pColName = reader.getAttributeValue("primaryColumnName");
                  String fColName = reader.getAttributeValue("foreignColumnName");
                  if ((pColName == null) || (fColName == null)) {
                     // malformed
                     addMalformedMessage(messages, item.getPath(), elemName);
                  }
                  else {
                     fk.setPrimaryKeyColumnName(columnCount, pColName);
                     fk.setForeignKeyColumnName(columnCount, fColName);
                  }
                  columnCount++;
               }
               else if (elemName2.equals("attribute")) {
                  String attrName = decodeAttribute(reader, fk, messages, true, true, true, header);
                  if (attrName != null) {
                     attrNames.remove(attrName);
                  }
               }
               else {
                  addUnknownElementMessage(messages, item.getPath(), elemName2);
               }
            }
            for (Iterator iter = attrNames.iterator(); iter.hasNext();) {
               String an = (String) iter.next();
               fk.clearAttribute(an);
            }
         }
         else {
            addUnknownElementMessage(messages, item.getPath(), elemName);
         }
      }
      // remove old foreign keys that weren't updated
      for (int i=0; i<foreignKeyNames.size(); i++) {
         ForeignKey fk = table.getForeignKey((String)foreignKeyNames.get(i));
         fk.delete();
      }
   }

   /**
    * Only items of type 3 are decoded; they are cast to Procedure. fileVersion matters only when
    * it equals "1".
    */
   static public void decodeParameters(XmlReader reader,
                                       Metadata item,
                                       List messages,
                                       String fileVersion,
                                       Map header) throws Exception {
      if (item.getType() != 3) {
         addUnknownElementMessage(messages, item.getPath(), "parameters");
         return; // ignore since type is wrong
      }
      Procedure proc = (Procedure) item;
      int paramCount = 0;
      for (boolean hasChild = reader.firstChildElement(); hasChild; hasChild = reader.nextSiblingElement()) {
         String elemName = reader.getName();
         if (elemName.equals("parameter")) {
            proc.ensureNumParameters(paramCount+1);
            Parameter param = proc.getParameter(paramCount);
            paramCount++;
            String paramName = reader.getAttributeValue("name");
            if (paramName == null) {
               paramName = "UNKNOWN";
               // malformed
               addMalformedMessage(messages, item.getPath(), elemName);
            }
            param.setName(paramName);
            String nullable = reader.getAttributeValue("nullable");
            // Only "true" (1) and "false" (2) are recognised, case-sensitively. A missing or other
            // value stores 0.
            byte paramNullable = 0;
            if (nullable != null) {
               if (nullable.equals("true")) {
                  paramNullable = 1;
               }
               else if (nullable.equals("false")) {
                  paramNullable = 2;
               }
            }
            param.setNullable(paramNullable);
            String dir = reader.getAttributeValue("direction");
            byte direction;
            // Any direction other than the four exact names is stored as 0.
            if (dir.equals("IN")) {
               direction = 1;
            }
            else if (dir.equals("OUT")) {
               direction = 4;
            }
            else if (dir.equals("INOUT")) {
               direction = 2;
            }
            else if (dir.equals("RETURN")) {
               direction = 8;
            }
            else {
               direction = 0;
            }
            param.setDirection(direction);

            List attrNames = new ArrayList();
            Iterator attrIter = param.getAttributeNames();
            while (attrIter.hasNext()) {
               attrNames.add(attrIter.next());
            }
            for (boolean hasAttr = reader.firstChildElement(); hasAttr; hasAttr = reader.nextSiblingElement()) {
               String elemName2 = reader.getName();
               if (elemName2.equals("dataTypeBase64")) {
                  param.setDataType(internDataType(XmlDataTypeCoder.decodeDataTypeBase64(reader.getAllCharacters())));
               }
               else if (elemName2.equals("datatype")) {
                  DataType dataType = XmlDataTypeCoder.decode(reader);
                  // For procedures of subtype -114 or -110, the decoded type is forced to subtype
                  // 15 before interning, so the interned instance already carries it. This branch
                  // does not touch the dataTypeBase64 form.
                  if ((proc.getSubType() == -114)
                           || (-110 == proc.getSubType())) {
                     dataType.setSubType(15);
                  }
                  dataType = internDataType(dataType);
                  param.setDataType(dataType);
               }
               else if (elemName2.equals("attribute")) {
                  String attrName = decodeAttribute(reader, param, messages, true, true, true, header);
                  if (attrName != null) {
                     attrNames.remove(attrName);
                  }
               }
               else {
                  addUnknownElementMessage(messages, item.getPath(), elemName2);
               }
            }
            for (Iterator iter = attrNames.iterator(); iter.hasNext();) {
               String an = (String) iter.next();
               param.clearAttribute(an);
            }

            // This runs after all child elements, so for file version "1" it also covers a type
            // that came from dataTypeBase64. It applies only to subtype -110, not -114.
            if ("1".equals(fileVersion) && (item.getSubType() == -110)) {
               param.getDataType().setSubType(15);
            }
         }
         else {
            addUnknownElementMessage(messages, item.getPath(), elemName);
         }
      }
      // Parameters are matched by position, not by name. If the procedure had 5 and the archive
      // lists 3, the count drops to 3. If the archive lists more, ensureNumParameters has already
      // grown it.
      if (paramCount < proc.getNumParameters()) {
         // some removed
         proc.setNumParameters(paramCount);
      }
   }

   /**
    * Only items of type 10 are decoded. Definitions are keyed by name and type, and port-type
    * definitions end up in portDefs.
    */
   static public void decodeDefinitions(XmlReader reader,
                                        Metadata item,
                                        List messages,
                                        List<Definition> portDefs,
                                        Map header) throws Exception {
      if (item.getType() != 10) {
         addUnknownElementMessage(messages, item.getPath(), "definitions");
         return;
      }
      DefinitionSet defSet = (DefinitionSet) item;
      // This holds the ids of every definition the archive names. Any other child of the set is
      // deleted at the end.
      Set defsAccessed = new HashSet(101);

      for (boolean hasChild = reader.firstChildElement(); hasChild; hasChild = reader.nextSiblingElement()) {
         String elemName = reader.getName();
         if (elemName.equals("definition")) {
            String defName = reader.getAttributeValue("name");
            if (defName == null) {
               // A missing name still produces a definition, called "UNKNOWN", as long as the type
               // is valid.
               defName = "UNKNOWN";
               // malformed
               addMalformedMessage(messages, item.getPath(), elemName);
            }
            String defTypeName = reader.getAttributeValue("type");
            if (defTypeName == null) {
               defTypeName = "UNKNOWN";
               addMalformedMessage(messages, item.getPath(), elemName);
            }

            // get the definition type.
            short defType;
            if (defTypeName.equals("TYPE")) {
               defType = -3907;
            }
            else if (defTypeName.equals("CONSTANT")) {
               defType = -3909;
            }
            else if (defTypeName.equals("ELEMENT")) {
               defType = -3908;
            }
            else if (defTypeName.equals("EXCEPTION")) {
               defType = -3910;
            }
            else if (defTypeName.equals("MESSAGE")) {
               defType = -3913;
            }
            else if (defTypeName.equals("PORT_TYPE")) {
               defType = -3911;
            }
            else if (defTypeName.equals("BINDING")) {
               defType = -3912;
            }
            else if (defTypeName.equals("SERVICE")) {
               defType = -3914;
            }
            else {
               // malformed
               addMalformedMessage(messages, item.getPath(), elemName);
               // An unknown type is skipped before its id reaches defsAccessed. An existing
               // definition with this name is then deleted by the cleanup at the end.
               continue;
            }

            Definition def = defSet.getDefinition(defName, defType);
            if (def == null) {
               // doesn't exist yet
               def = defSet.createDefinition(defName, defType);
            }
            else if (def.getSubType() != defType) {
               // exists with another type.  Delete and recreate.
               def.delete();
               def = defSet.createDefinition(defName, defType);
            }
            // The id is recorded after any delete-and-recreate, so the new definition's id is the
            // one kept.
            defsAccessed.add(new Integer(def.getId()));
            List attrNames = new ArrayList();
            Iterator attrIter = def.getAttributeNames();
            while (attrIter.hasNext()) {
               attrNames.add(attrIter.next());
            }
            for (boolean hasAttr = reader.firstChildElement(); hasAttr; hasAttr = reader.nextSiblingElement()) {
               String elemName2 = reader.getName();
               if (elemName2.equals("dataTypeBase64")) {
                  def.setDataType(internDataType(XmlDataTypeCoder.decodeDataTypeBase64(reader.getAllCharacters())));
               }
               else if (elemName2.equals("datatype")) {
                  def.setDataType(internDataType(XmlDataTypeCoder.decode(reader)));
               }
               else if (elemName2.equals("attribute")) {
                  String attrName = decodeAttribute(reader, def, messages, true, true, true, header);
                  if (attrName != null) {
                     attrNames.remove(attrName);
                  }
               }
               else {
                  addUnknownElementMessage(messages, item.getPath(), elemName2);
               }
            }
            for (Iterator iter = attrNames.iterator(); iter.hasNext();) {
               String an = (String) iter.next();
               def.clearAttribute(an);
            }
         }
         else {
            addUnknownElementMessage(messages, item.getPath(), elemName);
         }
      }

      // collect the port type definitions and record the namespace of their first element

      portDefs.addAll(defSet.getDefinitions((short) -3911));

      for (Definition portDef : portDefs) {
         if (portDef.getDataType() instanceof RecordDataTypeImpl) {
            RecordDataTypeImpl datatype = (RecordDataTypeImpl) portDef.getDataType();
            RecordElement[] res = datatype.getElements();
            //Set the OLDNAMESPACE
            String nameSpace = null;
            if (res != null && res.length > 0) {
               nameSpace = res[0].getDataType().getNamespace();
               // This is set after the attribute cleanup, so it survives on the stored definition.
               // Non-record types and empty records get no attribute.
               portDef.setAttribute(OLDNAMESPACE, nameSpace);
            }
         }
      }

      // remove definitions that weren't in the archive
      List children = defSet.getChildren();
      for (Iterator it = children.iterator(); it.hasNext();) {
         Definition def = (Definition) it.next();
         if (!defsAccessed.contains(new Integer(def.getId()))) {
            // Deleted definitions are also taken out of portDefs, so the caller never receives one
            // that no longer exists.
            portDefs.remove(def);
            def.delete();
         }
      }
   }

   static private void deleteMetadata(RepositoryConnection repoConn,
                                      XmlReader reader,
                                      List messages,
                                      java.lang.Long startChangeToken,
                                      boolean allowDeletes,
                                      boolean generateConflictErrors,
                                      boolean overrideLocks) throws Exception {
      // When deletes are not allowed, one message is added and no delete element is read.
      if (!allowDeletes) {
         messages.add(new WMessage(2, 214, -1,
                        ApiResources.getBundleMessage(9901424)));
         return;
      }
      for (boolean hasChild = reader.firstChildElement(); hasChild; hasChild = reader.nextSiblingElement()) {
         String name = reader.getName();
         if (name.equals("delete")) {
            String pathString = reader.getAttributeValue("path");
            short type = decodeType(reader.getAttributeValue("type"));
            try
            {
               Path parsedPath = new Path(pathString);
               // Two- and three-part paths under "users" are skipped without a message. Deeper
               // paths are deleted normally.
               if ((parsedPath.getNumParts() == 2 || parsedPath.getNumParts() == 3)
                  && parsedPath.getPart(0).equals("users"))
               {
                  //ignore "/users/xxx" path or "/users/xxx/Shared
               }
               else
               {
                  // Type 18 is looked up by the last path part only. A missing one is ignored even
                  // when generateConflictErrors is set.
                  if (type == 18) {
                     Metadata relationship = repoConn.getRelationship(parsedPath.getName());
                     if (null != relationship)
                        relationship.delete();
                  }
                  else {
                     // Get the full resource
                     Resource meta = repoConn.getResource(parsedPath, type, 1);
                     if (meta == null) {
                        if (generateConflictErrors) {
                           messages.add(new WMessage(1, 120, -1,
                                          ApiResources.getBundleMessage(9901429,
                                             new Object[] {pathString})));
                        }
                     }
                     else {
                        Resource[] resources = determineEffectivelyDeletedResources(meta);
                        for (Resource deletedResource : resources) {
                           Path deletedPath = deletedResource.getPath();
                           // Each effectively deleted resource is fetched again by path with mode
                           // 2 before it is checked and deleted.
                           deletedResource = repoConn.getResource(deletedPath, deletedResource.getType(),
                              2);
                           if (deletedResource == null) {
                              if (generateConflictErrors) {
                                 messages.add(new WMessage(1, 120, -1,
                                                ApiResources.getBundleMessage(9901429,
                                                   new Object[] {deletedPath.toString()})));
                              }
                           }
                           else if ((startChangeToken != Archive.IGNORE_CHANGE_TOKEN)
                                    && deletedResource.isChangeTokenNewer(startChangeToken))
                           {
                              messages.add(new WMessage(1, 120, -1,
                                 ApiResources.getBundleMessage(9901455,
                                  new Object[]{ pathString })));
                           }
                           else {
                              performLockCheck(repoConn, deletedResource, messages, overrideLocks);

                              deletedResource.delete();
                              if (logger.isDebug()) {
                                 logger.debug("Deleted resource: " + (deletedResource == null ? "null" : deletedPath));
                              }
                           }
                        }
                     }
                  }
               }
            }
            catch (Exception ex)
            {
               if (logger.isDebug())
               {
                  logger.debug("Failure on delete of " + pathString, ex);
               }
               // Any failure is reported against this delete element, and the loop moves on to the
               // next one. Resources of this element not yet reached when it failed are not
               // deleted.
               messages.add(new WMessage(1, 118, -1,
                     ApiResources
                        .getBundleMessage(9901419,
                              new Object[] { pathString, ex.getMessage() })));
            }
         }
         else {
            addUnknownElementMessage(messages, name);
         }
      }
   }

   /**
    * Determines which resources are effectively deleted by the
    * deletion of the argument resource. Resources that cannot be
    * deleted are left out of the result.
    *
    * @param resource
    *           The resource to determine the effectively deleted resources for.
    * @return The effectively deleted resources.
    */
   private static Resource[] determineEffectivelyDeletedResources(Resource resource)
   {
      List<Resource> result = new ArrayList<Resource>();
      Path resourcePath = resource.getPath();
      // Deleting the services root expands two levels and keeps the two system service paths out
      // of the result.
      if (NamespaceConstants.PATH_SERVICES.equals(resourcePath))
      {
         Set<Path> filter = new HashSet<Path>();
         filter.add(NamespaceConstants.PATH_SYSTEM_DATASERVICE);
         filter.add(NamespaceConstants.PATH_WEBSERVICES_SYSTEM);

         // Filtering compares exact paths, so these two are dropped only if the two-level
         // expansion yields them as entries.
         result = filter(explode(resource, 2), filter);
      }
      else if (NamespaceConstants.PATH_SERVICES.isAncestorOf(resourcePath))
      {
         // This handles direct children of the services path.
         if (resourcePath.getNumParts() == 2)
         {
            if (NamespaceConstants.PATH_DATABASES.equals(resourcePath))
            {
               Set<Path> filter = new HashSet<Path>();
               filter.add(NamespaceConstants.PATH_SYSTEM_DATASERVICE);

               result = filter(explode(resource, 1), filter);
            }
            else if (NamespaceConstants.PATH_WEBSERVICES.equals(resourcePath))
            {
               Set<Path> filter = new HashSet<Path>();
               filter.add(NamespaceConstants.PATH_WEBSERVICES_SYSTEM);

               result = filter(explode(resource, 1), filter);
            }
            else
            {
               result.add(resource);
            }
         }
         else
         {
            // These paths and everything under them are never included in the result.
            if (NamespaceConstants.PATH_SYSTEM_DATASERVICE.equals(resourcePath)
                     || NamespaceConstants.PATH_SYSTEM_DATASERVICE.isAncestorOf(resourcePath)
                     || NamespaceConstants.PATH_WEBSERVICES_SYSTEM.equals(resourcePath)
                     || NamespaceConstants.PATH_WEBSERVICES_SYSTEM.isAncestorOf(resourcePath))
            {
               // == SKIP or not deletable
            }
            else
            {
               result.add(resource);
            }
         }
      }
      else
      {
         // Nothing at or under the lib path is ever deleted.
         if (NamespaceConstants.PATH_LIB.equals(resourcePath) || NamespaceConstants.PATH_LIB.isAncestorOf(resourcePath))
         {
            // == SKIP or not deletable
         }
         else
         {
            if (NamespaceConstants.PATH_SYSTEM.equals(resourcePath) || NamespaceConstants.PATH_SYSTEM.isAncestorOf(resourcePath))
            {
               // Under the system path, only the connector subtree can be deleted.
               if (NamespaceConstants.PATH_SYSTEM_CONNECTOR.equals(resourcePath)
                        || NamespaceConstants.PATH_SYSTEM_CONNECTOR.isAncestorOf(resourcePath))
               {
                  result.add(resource);
               }
               else
               {
                  // == SKIP or not deletable
               }
            }
            else
            {
               if (NamespaceConstants.PATH_SECURITY_HOME.equals(resourcePath))
               {
                  // The home and shared roots themselves are not deleted, only their children.
                  result = explode(resource, 1);
               }
               else if (NamespaceConstants.PATH_SHARED.equals(resourcePath))
               {
                  result = explode(resource, 1);
               }
               else if (NamespaceConstants.PATH_USERS.equals(resourcePath)
                        || NamespaceConstants.PATH_USERS.isAncestorOf(resourcePath))
               {
                  int depth = resourcePath.getNumParts();

                  if (depth > 3)
                  {
                     result.add(resource);
                  }
                  else
                  {
                     // Containers are expanded so the result reaches four path parts. A 2-part
                     // path explodes 2 levels and a 3-part path explodes 1. Children that are not
                     // containers stop early and are kept at their own depth.
                     result = explode(resource, 4 - depth);
                  }
               }
               else
               {
                  result.add(resource);
               }
            }
         }
      }
      return result.toArray(new Resource[0]);
   }

   /**
    * Explodes the argument resource to the desired level of explosion.
    * Data sources and containers are replaced by their children, down to the
    * given level; other resources are included as they are.
    *
    * @param resource
    *           The argument resource to explode.
    * @param level
    *           The explosion level.
    * @return The results of the explosion.
    */
   private static List<Resource> explode(Resource resource, int level)
   {
      List<Resource> result = new ArrayList<Resource>();
      List<Resource> todo = new ArrayList<Resource>();

      todo.add(resource);

      explode(todo, result, level);

      return result;
   }

   private static void explode(List<Resource> resources, List<Resource> result, int level)
   {
      for (Resource resource : resources)
      {
         if (isDataSourceOrContainer(resource))
         {
            List<Resource> children = resource.getChildren();

            if (children == null || children.isEmpty())
            {
               return; // Unable to delete this resource.
            }
            else if (level > 1)
            {
               explode(children, result, level - 1);
            }
            else
            {
               for (Iterator it = children.iterator(); it.hasNext();)
               {
                  Resource child = (Resource) it.next();

                  // Results are prepended, so the list comes out in the reverse of the order the
                  // resources were visited.
                  result.add(0, child);
               }
            }
         }
         else
         {
            result.add(0, resource);
         }
      }
   }

   private static boolean isDataSourceOrContainer(Resource resource)
   {
      short type = resource.getType();

      // Only these two types are expanded by explode. Every other type is kept whole.
      return type == 1 || type == 8;
   }

   /**
    * Filter out unwanted items from the argument collection.
    *
    * @param resources
    *           The resources to filter; matching entries are removed from it.
    * @param filter
    *           The paths of the resources to remove.
    * @return The filtered resources.
    */
   private static List<Resource> filter(List<Resource> resources, Set<Path> filter)
   {
      Iterator<Resource> it = resources.iterator();

      while (it.hasNext())
      {
         if (filter.contains(it.next().getPath()))
         {
            // This removes entries from the caller's list in place and returns that same list.
            // Matching is exact Path equality, so descendants of a filtered path are kept.
            it.remove();
         }
      }
      return resources;
   }
}
