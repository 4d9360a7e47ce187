/*
 * Adds a license from an addLicenses request and answers with the licenses that the license
 * manager reports back for it, each paired with a validity flag. invokeInternal reads the
 * licenseText element and checks the session and an effective right. It then passes the text to
 * LicenseManager.addLicense and looks up each returned encrypted string among all installed
 * licenses. The matched licenses and their flags go into two parallel lists wrapped in an Object
 * array, which writeResponse casts back and serializes index by index. Any failure from the
 * license manager is rethrown as an ApiException carrying the original message.
 */
package com.telrator.server.api.ws.server;

import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.api.ws.common.CommonSchema;
import com.telrator.server.license.CompositeLicenseException;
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

public class AddLicensesOperation extends ApiOperation
{
   private static final String REQUEST_NAME = "addLicenses";
   private static final String RESPONSE_NAME = "addLicensesResponse";
   private static final String NAMESPACE = ServerSchema.DEFSET_NAMESPACE;

   @Override
   public BuiltInProcedureInfo getBuiltInProcedureInfo()
   {
      return createInfo(REQUEST_NAME, RESPONSE_NAME, ServerSchema.ADD_LICENSES_REQUEST,
                        ServerSchema.ADD_LICENSES_RESPONSE, 3);
   }

   @Override
   public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
      throws XmlException
   {
      XmlReader reader = args[0].getXmlReader();
      testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
      String encryptedLicense = null;
      // Only children in the operation namespace are examined, and children in any other namespace
      // are skipped without error. If licenseText appears more than once, the last one wins; if it
      // is absent, encryptedLicense stays null.
      for (boolean b = reader.firstChildElement(); b; b = reader.nextSiblingElement())
      {
         if (NAMESPACE.equals(reader.getNamespaceURI()))
         {
            if ("licenseText".equals(reader.getName()))
            {
               encryptedLicense = reader.getAllCharacters();
            }
            else
            {
               handleUnexpectedElement(reader);
            }
         }
      }
      reader.close();

      // The reader is fully consumed and closed before the session and right checks, so a
      // malformed request is reported ahead of an authorization failure.
      ServerApi.verifySession(tcontext);

      AuthorizationManager.Provider.getInstance()
         .verifyEffectiveRight(tcontext.getRepositoryConnection(), 129);
      
      List<CswLicense> l = new ArrayList<CswLicense>();
      List<Boolean> valid = new ArrayList<Boolean>();
      
      // l and valid are filled in step, so index j in one matches index j in the other, and
      // writeResponse relies on that pairing.
      Object[] objects = new Object[] {l, valid};
      try
      {
         LicenseManager lm = (LicenseManager) LicenseManager.Provider.getInstance(new Object[0]);
         String[] encryptedLicenses = lm.addLicense(encryptedLicense);
         //we need to do this because licenses may not come back in the
         //order we wrote them in.
         List<? extends CswLicense> list = lm.getAllLicenses();
         // Returned strings with no matching installed license are dropped, so the response can
         // list fewer licenses than addLicense returned, and break keeps only the first match per
         // string. For example, if two strings come back and only the second matches, the response
         // holds one license.
         for (String licenseString : encryptedLicenses)
         {
            for (CswLicense foundLicense : list)
            {
               if (foundLicense.getEncryptedLicense().equals(licenseString))
               {
                  l.add(foundLicense);
                  valid.add(Boolean.valueOf(lm.isValidLicense(foundLicense)));
                  break;
               }
            }
         }
      }
      catch (CompositeLicenseException e)
      {
         throw new ApiException(e, "IllegalArgument",
                                9901476,
                                new Object[] { e.getMessage() });                                
      }
      catch (Throwable e)
      {
         throw new ApiException(e, "IllegalArgument",
                                9901476,
                                new Object[] { e.getMessage() });                                
      }
      this.writeResponseNoThread(outValues, objects);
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
      {
         writer.writeStartElement("licenses", NAMESPACE);
         // result must be the two-element array built in invokeInternal, with licenses at index 0
         // and validity flags at index 1.
         List<CswLicense> list = (List<CswLicense>) (((Object[])result)[0]);
         List<Boolean> valid = (List<Boolean>) (((Object[])result)[1]);
         for (int j = 0; j < list.size(); j++)
         {
            LicenseSerializer.seralizeLicense(NAMESPACE, writer, list.get(j), valid.get(j));
         }
         writer.writeEndElement("licenses", NAMESPACE);
      }
      writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
   }
}
