/*
 * Lists every installed license together with its validity. After checking the request's root
 * element and an effective right, invokeInternal fetches all licenses from the license manager and
 * asks it whether each one is valid. It stores the license list and the validity list in a
 * two-element array. writeResponse reads the array back and serializes each license with the flag
 * at the same index inside a licenses element.
 */
package com.telrator.server.api.ws.server;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.ws.common.CommonSchema;
import com.telrator.server.license.CswLicense;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.license.LicenseSerializer;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class GetLicensesOperation extends ApiOperation
{
   private static final String REQUEST_NAME = "getLicenses";
   private static final String RESPONSE_NAME = "getLicensesResponse";
   private static final String NAMESPACE = ServerSchema.DEFSET_NAMESPACE;

   @Override
   public BuiltInProcedureInfo getBuiltInProcedureInfo()
   {
      return createInfo(REQUEST_NAME, RESPONSE_NAME, ServerSchema.GET_LICENSES_REQUEST,
                        ServerSchema.GET_LICENSES_RESPONSE, 3);
   }

   @Override
   public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
      throws XmlException
   {
      XmlReader reader = args[0].getXmlReader();
      testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
      // The request carries no parameters. Children in the operation namespace are ignored, and
      // only children from other namespaces go to handleUnexpectedElement.
      for (boolean b = reader.firstChildElement(); b; b = reader.nextSiblingElement())
      {
         if (!NAMESPACE.equals(reader.getNamespaceURI()))
            handleUnexpectedElement(reader);
      }
      reader.close();

      // The right is checked after the request is read and before any license is fetched, so a
      // caller without it receives no license data.
      AuthorizationManager.Provider.getInstance()
         .verifyEffectiveRight(tcontext.getRepositoryConnection(), 65);
      
      Object[] result = new Object[2];
      LicenseManager lm = (LicenseManager) LicenseManager.Provider.getInstance(new Object[0]);
      List<? extends CswLicense> licenses = lm.getAllLicenses();
      result[0] = licenses;
      // The list is sized to the license count and filled in the same order, so valid.get(j)
      // belongs to licenses.get(j). With no licenses, both lists are empty and the licenses
      // element is written with no children.
      List<Boolean> valid = new ArrayList<Boolean>(licenses.size());
      for (CswLicense license : licenses)
      {
         valid.add(Boolean.valueOf(lm.isValidLicense(license)));
      }
      result[1] = valid;
      
      writeResponseNoThread(outValues, result); 
      return 0;
   }

   @SuppressWarnings("unchecked")
   @Override
   public void writeResponse(XmlWriter writer, Object result)
      throws XmlException
   {
      writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
      writeNamespace(writer, NAMESPACE);
      writeNamespace(writer, CommonSchema.DEFSET_NAMESPACE);
      writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
      writer.writeStartElement("licenses", NAMESPACE);
      
      // Index 0 holds the licenses and index 1 the validity flags, matching the array built in
      // invokeInternal.
      Object[] results = (Object[]) result;
      List<CswLicense> list = (List<CswLicense>) results[0];
      List<Boolean> valid = (List<Boolean>) results[1];
      for (int j = 0; j < list.size(); j++)
      {
         LicenseSerializer.seralizeLicense(NAMESPACE, writer, list.get(j), valid.get(j));
      }
      writer.writeEndElement("licenses", NAMESPACE);
      writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
   }
}
