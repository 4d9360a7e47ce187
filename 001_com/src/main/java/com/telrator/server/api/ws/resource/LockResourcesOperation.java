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

/**
 * LockResourcesOperation - locks array of resources
 */
public class LockResourcesOperation extends ApiOperation {
  private static final String REQUEST_NAME = "lockResources";
  private static final String RESPONSE_NAME = "lockResourcesResponse";
  private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";


  /**
   * Returns the built in procedure info that describes this operation's inputs
   * and outputs as defined in the Server API WSDL.
   */
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
        ResourceSchema.LOCK_RESOURCES_REQUEST,
        ResourceSchema.LOCK_RESOURCES_RESPONSE,
        3);
  }


  /**
   * Invoke the built in procedure logic.
   * 
   * @param req The request.
   * @param tcontext The request transaction context.
   * @param args The input arguments to the procedure.
   * @param outValues The output values for the procedure that the logic for 
   * this procedure must fill in.
   * @return The total number of records that were produced by this invocation.
   * In other words, any records that were produced but failed conversion into
   * the output xml format.
   */
  @SuppressWarnings("unchecked")
  public int invokeInternal(Request req, TransactionContext tcontext,
      Value[] args, Value[] outValues) throws XmlException {

    // entries starts as null, so a request with no entries element is rejected as missing it.
    List<String[]> entries = null;
    String detailName = null;
    // Decode inputs from XML
    XmlReader r = args[0].getXmlReader();
    testDocumentElement(r, REQUEST_NAME, NAMESPACE);
    for (boolean cont = r.firstChildElement(); cont; cont = r.nextSiblingElement()) {    
      if (NAMESPACE.equals(r.getNamespaceURI())) {
        // A repeated entries element replaces the list read earlier.
        if ("entries".equals(r.getName())) 
          entries = getResourceEntries(r);
        else if ("detail".equals(r.getName())) 
          detailName = r.getAllCharacters();
        else 
          handleUnexpectedElement(r);
      } else
        handleUnexpectedElement(r);
    }
    r.close();
    if (entries == null)
      throwMissingElementException(NAMESPACE, "entries");
    
    List<PathTypePair> nativeResources = new ArrayList<PathTypePair>();
    for (Iterator iter = entries.iterator(); iter.hasNext();) {
      // Each entry is a two-slot array: slot 0 is the path and slot 1 the type. A slot stays null
      // when its element is absent.
      String[] re = (String[]) iter.next();
      // The first incomplete entry stops the whole request before ResourceApi.lockResources is
      // called.
      testNullObject(re[0], "path", NAMESPACE);
      testNullObject(re[1], "type", NAMESPACE);
      PathTypePair entry = new PathTypePair();
      entry.path = ConvertApi.convertPathString(re[0]);
      entry.type = ConvertApi.convertTypeStringToMetadataType(re[1]);
      // Converted pairs keep the order in which the entries appeared in the request.
      nativeResources.add(entry);
    }

    // Detail is checked after the entries, so an entry error is reported first.
    testNullObject(detailName, "detail", NAMESPACE);
    Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailName));
    List<Resource> response = ResourceApi.lockResources(tcontext, nativeResources);

    // Turn outputs into XML
    writeResponseNoThread(outValues, new Object[] { response, detail });
    // We handled all records
    return 0;
  }
  
  /**
   * Reads the children of the entries element. Only entry elements in the resource namespace are
   * accepted, and each is read in document order.
   */
  private List<String[]> getResourceEntries(XmlReader r) throws XmlException {
    List<String[]> resources = new ArrayList<String[]>();
    for (boolean cont = r.firstChildElement(); cont; cont = r.nextSiblingElement()) {    
      if (NAMESPACE.equals(r.getNamespaceURI())) {
        if ("entry".equals(r.getName())) 
          resources.add(getResourceEntry(r));
        else 
          handleUnexpectedElement(r);
      } else
        handleUnexpectedElement(r);
    }
    return resources;
  }
  
  /**
   * Reads one entry into a path/type pair of strings. A repeated path or type overwrites the
   * earlier one, and missing ones stay null.
   */
  private String[] getResourceEntry(XmlReader r) throws XmlException {
    String[] resourceEntry = new String[2];
    for (boolean cont = r.firstChildElement(); cont; cont = r.nextSiblingElement()) {    
      if (NAMESPACE.equals(r.getNamespaceURI())) {
        if ("path".equals(r.getName())) 
          resourceEntry[0] = r.getAllCharacters();
        else if ("type".equals(r.getName())) 
          resourceEntry[1] = r.getAllCharacters();
        else 
          handleUnexpectedElement(r);
      } else
        handleUnexpectedElement(r);
    }
    return resourceEntry;
  }


  /**
   * Write the contents of the serialized response object to the writer. This is
   * the application specific logic that builds results xml.
   */
  @SuppressWarnings("unchecked")
  public void writeResponse(XmlWriter w, Object resp) throws XmlException {
    writeNamespace(w, "http://www.telrator.com/services/system/util/common");
    Object[] array = (Object[]) resp;
    w.writeStartElement(RESPONSE_NAME, NAMESPACE);
    // Index 0 is the list of locked resources and index 1 the detail level, matching the array
    // built in invokeInternal.
    ResourceCoder.writeResources(w, (Integer) array[1], (Collection<Resource>) array[0]);
    w.writeEndElement(RESPONSE_NAME, NAMESPACE);
  }
}
