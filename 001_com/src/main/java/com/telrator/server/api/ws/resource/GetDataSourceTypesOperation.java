/*
 * Serves the getDataSourceTypes request. invokeInternal reads the detail element from the request,
 * converts it to an int and, unless that int is 0, fetches the data source types through the
 * transaction's repository connection. It passes the detail and the types to writeResponseNoThread
 * as a two-element array. writeResponse casts that array back, sorts the types by name and writes
 * one dataSourceType element per type, adding attribute lists only when detail is 2.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.ds.DataSourceType;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.Arrays;
import java.util.Comparator;

//AttributeList specifications:
//    detail   effects
//    -------  --------
//    minimal  returns null
//    summary  returns null
//    full     returns the attributelist for the type
public class GetDataSourceTypesOperation extends ApiOperation {

   private static final String REQUEST_NAME = "getDataSourceTypes";
   private static final String RESPONSE_NAME = "getDataSourceTypesResponse";
   private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

   private static final String E_DATA_SOURCE_TYPE = "dataSourceType";
   private static final String E_DATA_SOURCE_TYPES = "dataSourceTypes";
   private static final String E_DETAIL = "detail";
   private static final String E_NAME = "name";
   private static final String E_TYPE = "type";

   /**
    * The comparator holds no state, so this one static instance is shared by every writeResponse
    * call.
    */
   private static final DataSourceTypeComparator dataSourceTypeComparator = new DataSourceTypeComparator();

   public GetDataSourceTypesOperation() {}

   @Override
   public BuiltInProcedureInfo getBuiltInProcedureInfo() {
      return createInfo(REQUEST_NAME, RESPONSE_NAME,
                        ResourceSchema.GET_DATA_SOURCE_TYPES_REQUEST,
                        ResourceSchema.GET_DATA_SOURCE_TYPES_RESPONSE,
                        3);
   }

   @Override
   public int invokeInternal(Request request, TransactionContext tcontext,
         Value[] args, Value[] outValues) throws XmlException {
      String detailString = null;

      XmlReader reader = args[0].getXmlReader();
      testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

      // Walks the direct children of the document element. If detail appears more than once, the
      // last value wins. Any element that is not detail in the operation's namespace goes to
      // handleUnexpectedElement.
      for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
         if (NAMESPACE.equals(reader.getNamespaceURI())) {
            if (E_DETAIL.equals(reader.getName())) {
               detailString = reader.getAllCharacters();
            } else {
               handleUnexpectedElement(reader);
            }
         } else {
            handleUnexpectedElement(reader);
         }
      }
      reader.close();

      // detailString is still null here when the request had no detail element. The check runs
      // only after the whole request has been read and the reader closed.
      testNullObject(detailString, E_DETAIL, NAMESPACE);

      int detail = ConvertApi.convertDetailStringToInt(detailString);

      DataSourceType[] dataSourceTypes = null;
      // A detail of 0 never touches the repository and yields an empty array, so the response
      // carries an empty dataSourceTypes element; any other value fetches every type.
      if (detail == 0) {
         dataSourceTypes = new DataSourceType[0];
      } else {
         RepositoryConnection repoConn = tcontext.getRepositoryConnection();
         dataSourceTypes = DataSourceApi.getDataSourceTypes(repoConn);
      }
      
      // writeResponse casts data back with this layout: index 0 is the boxed detail and index 1 is
      // the type array. Change both together.
      Object[] params = new Object[] { new Integer(detail), dataSourceTypes };
      writeResponseNoThread(outValues, params);
      return 0;
   }

   @Override
   protected void writeResponse(XmlWriter writer, Object data) throws XmlException {
      Object[] params = (Object[]) data;
      int detail = ((Integer) params[0]).intValue();
      DataSourceType[] dataSourceTypes = (DataSourceType[]) params[1];
      
      // Arrays.sort reorders the array in place by name. For example, names B, null and a come out
      // as null, B, a.
      Arrays.sort(dataSourceTypes, dataSourceTypeComparator);

      writeNamespace(writer, NAMESPACE);
      // The common namespace is declared only for detail 2, which is the same case in which
      // attribute lists are written below.
      if (detail == 2) {
         writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
      }
      writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
      writer.writeStartElement(E_DATA_SOURCE_TYPES, NAMESPACE);
      for (int i = 0; i < dataSourceTypes.length; i++) {
         writer.writeStartElement(E_DATA_SOURCE_TYPE, NAMESPACE);
         writer.writeElement(E_NAME, NAMESPACE, dataSourceTypes[i].getName());
         writer.writeElement(E_TYPE, NAMESPACE, dataSourceTypes[i].getType());
         if (detail == 2) {
            AttributeList attributes = dataSourceTypes[i].getAttributes();
            attributes.sortOnName();
            ApiAttributeCoder.writeAttributeList(writer, "attributes",
                  NAMESPACE, attributes);
         }

         writer.writeEndElement(E_DATA_SOURCE_TYPE, NAMESPACE);
      }
      writer.writeEndElement(E_DATA_SOURCE_TYPES, NAMESPACE);
      writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
   }

   /**
    * Orders types by getName. Two null names are equal, and a null name sorts before any non-null
    * one. Non-null names fall back to String.compareTo, which compares character codes, so "Zeta"
    * sorts before "alpha".
    */
   protected static class DataSourceTypeComparator implements Comparator {
      public int compare(Object o1, Object o2) {
         DataSourceType dst1 = (DataSourceType) o1;
         DataSourceType dst2 = (DataSourceType) o2;
         return compareStrings(dst1.getName(), dst2.getName());
      }

      public int compareStrings(String str1, String str2) {
         if (str1 == null && str2 == null) {
            return 0;
         }
         if (str1 == null) {
            return -1;
         }
         if (str2 == null) {
            return 1;
         }
         return str1.compareTo(str2);
      }
   }

}
