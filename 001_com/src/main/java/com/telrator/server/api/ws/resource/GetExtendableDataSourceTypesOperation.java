/*
 * Serves the getExtendableDataSourceTypes request. The flow matches the plain data source type
 * listing, but the types come from DataSourceApi.getExtendableDataSourceTypes. invokeInternal
 * takes one detail element, converts it to an int, and skips the repository when that int is 0. It
 * passes the detail and the types as a two-element array to writeResponseNoThread. writeResponse
 * sorts the types by name and writes name and type for each one, plus its attribute list when
 * detail is 2.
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

public class GetExtendableDataSourceTypesOperation extends ApiOperation {

   private static final String REQUEST_NAME = "getExtendableDataSourceTypes";
   private static final String RESPONSE_NAME = "getExtendableDataSourceTypesResponse";
   private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

   private static final String E_DATA_SOURCE_TYPE = "dataSourceType";
   private static final String E_DATA_SOURCE_TYPES = "dataSourceTypes";
   private static final String E_DETAIL = "detail";
   private static final String E_NAME = "name";
   private static final String E_TYPE = "type";

   /**
    * The comparator has no fields, so a single static instance can serve every sort.
    */
   private static final DataSourceTypeComparator dataSourceTypeComparator = new DataSourceTypeComparator();

   public GetExtendableDataSourceTypesOperation() {}

   @Override
   public BuiltInProcedureInfo getBuiltInProcedureInfo() {
      return createInfo(REQUEST_NAME, RESPONSE_NAME,
                        ResourceSchema.GET_EXTENDABLE_DATA_SOURCE_TYPES_REQUEST,
                        ResourceSchema.GET_EXTENDABLE_DATA_SOURCE_TYPES_RESPONSE,
                        3);
   }

   @Override
   public int invokeInternal(Request request, TransactionContext tcontext,
         Value[] args, Value[] outValues) throws XmlException {
      String detailString = null;

      XmlReader reader = args[0].getXmlReader();
      testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

      // Only a detail child in the operation's namespace is captured, and a repeated one
      // overwrites the earlier value. Every other child goes to handleUnexpectedElement.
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

      // At this point the reader is closed and detailString is null if no detail element was sent.
      testNullObject(detailString, E_DETAIL, NAMESPACE);

      int detail = ConvertApi.convertDetailStringToInt(detailString);

      DataSourceType[] dataSourceTypes = null;
      // For detail 0 the response lists no types at all. For example, detail 1 fetches the
      // extendable types and writes only their name and type.
      if (detail == 0) {
         dataSourceTypes = new DataSourceType[0];
      } else {
         RepositoryConnection repoConn = tcontext.getRepositoryConnection();
         dataSourceTypes = DataSourceApi.getExtendableDataSourceTypes(repoConn);
      }
      
      // The order matters: writeResponse reads params[0] as the Integer detail and params[1] as
      // the DataSourceType array.
      Object[] params = new Object[] { new Integer(detail), dataSourceTypes };
      writeResponseNoThread(outValues, params);
      return 0;
   }

   @Override
   protected void writeResponse(XmlWriter writer, Object data) throws XmlException {
      Object[] params = (Object[]) data;
      int detail = ((Integer) params[0]).intValue();
      DataSourceType[] dataSourceTypes = (DataSourceType[]) params[1];
      
      // Arrays.sort reorders the array it is given in place, using the null-first name order of
      // the comparator below.
      Arrays.sort(dataSourceTypes, dataSourceTypeComparator);

      writeNamespace(writer, NAMESPACE);
      // The common namespace is needed only when attribute lists are emitted, which happens only
      // for detail 2.
      if (detail == 2) {
         writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
      }
      writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
      writer.writeStartElement(E_DATA_SOURCE_TYPES, NAMESPACE);
      for (int i = 0; i < dataSourceTypes.length; i++) {
         writer.writeStartElement(E_DATA_SOURCE_TYPE, NAMESPACE);
         writer.writeElement(E_NAME, NAMESPACE, dataSourceTypes[i].getName());
         writer.writeElement(E_TYPE, NAMESPACE, dataSourceTypes[i].getType());
         // getAttributes is called per type and sortOnName runs on it before ApiAttributeCoder
         // writes it under an attributes element.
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
    * Sorts by getName with nulls first. Two nulls are equal, and otherwise String.compareTo
    * decides, so "Zeta" sorts before "alpha" and "a" before "ab".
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
