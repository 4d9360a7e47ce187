/*
 * Handles unlockResources, which unlocks many resources in one request. It reads an entries list
 * of path and type pairs, a detail level and an optional comment from the request XML. It unlocks
 * each pair in order through ResourceApi and writes every resource that came back non-null.
 * getResourceEntries walks the entries element, and getResourceEntry reads one entry into a
 * two-slot array with the path at 0 and the type at 1. Parsing, validation and unlocking run as
 * separate passes, so every entry is checked before any resource is unlocked.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class UnlockResourcesOperation extends ApiOperation {
  private static final String REQUEST_NAME = "unlockResources";
  private static final String RESPONSE_NAME = "unlockResourcesResponse";
  private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
        ResourceSchema.UNLOCK_RESOURCES_REQUEST, ResourceSchema.UNLOCK_RESOURCES_RESPONSE,
        3);
  }

  @Override
  public int invokeInternal(Request request, TransactionContext tcontext,
      Value[] args, Value[] outValues) throws XmlException {

    // Starts as null, so a request without an entries element is reported as missing. A second
    // entries element replaces the first.
    List entries = null;
    // Both stay null until read, and a repeated element replaces the earlier value. The comment is
    // optional and may reach unlockResource as null.
    String detailString = null;
    String comment = null;

    // Parse request element
    XmlReader reader = args[0].getXmlReader();
    testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

    boolean goNext = reader.firstChildElement();
    while (goNext) {
      if (NAMESPACE.equals(reader.getNamespaceURI())) {
        if ("entries".equals(reader.getName())) {
          entries = getResourceEntries(reader);
        } else if ("detail".equals(reader.getName())) {
          detailString = reader.getAllCharacters();
        } else if ("comment".equals(reader.getName())) {
          comment = reader.getAllCharacters();
        } else
          handleUnexpectedElement(reader);
      } else
        handleUnexpectedElement(reader);
      goNext = reader.nextSiblingElement();
    }
    reader.close();

    // Handle required element
    if (entries == null)
      throwMissingElementException(NAMESPACE, "entries");

    // Convert remaining string elements
    List<PathTypePair> nativeResources = new ArrayList<>();

    // Each raw String[2] becomes a PathTypePair. A slot left null by a missing path or type fails
    // its check here, before detail is checked. For example, with two entries where the second
    // lacks a type, the second entry fails the type check and no resource has been unlocked yet.
    Iterator iter = entries.iterator();
    while (iter.hasNext()) {
      String re[] = (String[]) iter.next();
      testNullObject(re[0], "path", NAMESPACE);
      testNullObject(re[1], "type", NAMESPACE);
      PathTypePair entry = new PathTypePair();
      entry.path = ConvertApi.convertPathString(re[0]);
      entry.type = ConvertApi.convertTypeStringToMetadataType(re[1]);

      nativeResources.add(entry);
    }

    // Handle required element
    testNullObject(detailString, "detail", NAMESPACE);

    // Convert remaining string elements
    Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));

    // Unlocks follow entry order, and a null result from unlockResource is skipped. The response
    // can therefore list fewer resources than the request named: three entries with one null
    // result give two resources.
    List<Resource> unlockedResources = new ArrayList<>();
    Iterator pairIterator = nativeResources.iterator();
    while (pairIterator.hasNext()) {
      PathTypePair entry = (PathTypePair) pairIterator.next();
      Resource resource = ResourceApi.unlockResource(tcontext, entry.path, entry.type, comment);
      if (resource != null)
        unlockedResources.add(resource);
    }

    // Write response
    writeResponseNoThread(outValues, new Object[] { unlockedResources, detail });
    return 0;
  }

  /**
   * Reads the children of an entries element, turning each entry child into one String[2] in
   * document order. An entries element with no children yields an empty list rather than null, so
   * it passes the missing-element check and unlocks nothing.
   */
  private List<String[]> getResourceEntries(XmlReader reader) throws XmlException {
    String[] resourceEntry;
    List<String[]> resources = new ArrayList<>();
    boolean goNext = reader.firstChildElement();

    while (goNext) {
      if (NAMESPACE.equals(reader.getNamespaceURI())) {
        if ("entry".equals(reader.getName())) {
          resourceEntry = getResourceEntry(reader);
          resources.add(resourceEntry);
        } else {
          handleUnexpectedElement(reader);
        }
      } else
        handleUnexpectedElement(reader);
      goNext = reader.nextSiblingElement();
    }
    return resources;
  }

  /**
   * Reads the path and type children of one entry into slots 0 and 1. An absent child leaves its
   * slot null for the caller to check, and a repeated child overwrites its slot.
   */
  private String[] getResourceEntry(XmlReader reader) throws XmlException {
    String[] resourceEntry = new String[2];
    boolean goNext = reader.firstChildElement();
    while (goNext) {
      if (NAMESPACE.equals(reader.getNamespaceURI())) {
        if ("path".equals(reader.getName())) {
          resourceEntry[0] = reader.getAllCharacters();
        } else if ("type".equals(reader.getName())) {
          resourceEntry[1] = reader.getAllCharacters();
        } else
          handleUnexpectedElement(reader);
      } else
        handleUnexpectedElement(reader);
      goNext = reader.nextSiblingElement();
    }
    return resourceEntry;
  }

  @Override
  public void writeResponse(XmlWriter writer, Object arg) throws XmlException {
    writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
    Object[] array = (Object[]) arg;
    writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
    // Index 0 holds the list of unlocked resources and index 1 the detail level, matching the
    // array built in invokeInternal.
    ResourceCoder.writeResources(writer, ((Integer) array[1]).intValue(), (Collection) array[0]);
    writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
  }
}
