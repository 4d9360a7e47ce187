/*
 * Serves the getDependentResources request. invokeInternal requires path, type and detail
 * elements, converts each one, and asks ResourceApi for the resources dependent on that path and
 * type through the transaction's repository connection. Each returned Resource is wrapped in an
 * ApiResourceRef. The connection id, the refs and the detail then go to writeResponse, which does
 * not use the transaction: it opens its own read-only connection for that id, encodes the refs and
 * closes the connection.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ApiResourceRef;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GetDependentResourcesOperation extends ApiOperation {


   private static final String REQUEST_NAME = "getDependentResources";
   private static final String RESPONSE_NAME = "getDependentResourcesResponse";
   private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

   private static final String E_RESOURCES = "resources";

   public GetDependentResourcesOperation() {
   }

   @Override
   public BuiltInProcedureInfo getBuiltInProcedureInfo() {
      return createInfo(REQUEST_NAME, RESPONSE_NAME,
                        ResourceSchema.GET_DEPENDENT_RESOURCES_REQUEST,
                        ResourceSchema.GET_DEPENDENT_RESOURCES_RESPONSE,
                        3);
   }

   @Override
   public int invokeInternal(Request request, TransactionContext tcontext,
         Value[] args, Value[] outValues) throws XmlException {
      String pathString = null;
      String typeString = null;
      String detailString = null;

      XmlReader reader = args[0].getXmlReader();
      testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
      // Each of path, type and detail keeps the text of its last occurrence. Any other child, or
      // any child outside the operation's namespace, goes to handleUnexpectedElement.
      for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
         if (NAMESPACE.equals(reader.getNamespaceURI())) {
            if ("path".equals(reader.getName())) {
               pathString = reader.getAllCharacters();
            } else if ("type".equals(reader.getName())) {
               typeString = reader.getAllCharacters();
            } else if ("detail".equals(reader.getName())) {
               detailString = reader.getAllCharacters();
            } else {
               handleUnexpectedElement(reader);
            }
         } else {
            handleUnexpectedElement(reader);
         }
      }
      reader.close();
      // Each value is still null here if its element never appeared. All three are checked before
      // any conversion is attempted.
      testNullObject(pathString, "path", NAMESPACE);
      testNullObject(typeString, "type", NAMESPACE);
      testNullObject(detailString, "detail", NAMESPACE);
      Path path = ConvertApi.convertPathString(pathString);
      short type = ConvertApi.convertTypeStringToMetadataType(typeString);
      Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));
      // The list is untyped, and every element is cast to Resource below, so any other object in
      // it fails there with ClassCastException.
      List resources = ResourceApi.getDependentResources(tcontext.getRepositoryConnection(), path, type);

      // Only the numeric id of the transaction's connection is kept. The response step opens a
      // separate read-only connection with it.
      Integer cid = new Integer(tcontext.getRepositoryConnection().getCid());

      List<ApiResourceRef> refs = new ArrayList<ApiResourceRef>();
      // Every Resource is converted to an ApiResourceRef here, so the response step works only
      // from refs.
      for (Iterator iter = resources.iterator(); iter.hasNext();) {
         Resource metaItem = (Resource) iter.next();
         refs.add(new ApiResourceRef(metaItem));
      }
      writeResponseNoThread(outValues, new Object[] { cid, refs, detail });
      return 0;
   }

   // data holds { cid, refs, detail }
   @Override
   public void writeResponse(XmlWriter writer, Object data) throws XmlException {
      Object[] response = (Object[]) data;

      // The schema-instance namespace is declared on the writer directly. The resource and common
      // namespaces go through the inherited helper.
      writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
      writeNamespace(writer, NAMESPACE);
      writeNamespace(writer, "http://www.telrator.com/services/system/util/common");

      writer.writeStartElement(RESPONSE_NAME, NAMESPACE);

      int cid = ((Integer) response[0]).intValue();   
      @SuppressWarnings("unchecked") List<ApiResourceRef> refs = (List<ApiResourceRef>) response[1];
      Integer detail = (Integer) response[2];

      RepositoryConnection repoConn = null;
      try {
         // The connection is opened inside try so that the finally block releases it even when
         // writeResources throws.
         repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection(cid);
         ResourceCoder.writeResources(writer, E_RESOURCES, NAMESPACE, detail.intValue(), false, repoConn, refs);
      } finally {
         // repoConn stays null if getReadOnlyConnection throws, and a connection that is already
         // closed is left alone, so close runs at most once.
         if (repoConn != null && !repoConn.isClosed()) repoConn.close(true);
      }

      writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
   }

}
