/*
 * Creates the xmlSchema2001 definition set in the library types folder and stores in it the text
 * of the XML Schema schema. XmlEntityResolver looks that schema up by its namespace URI. The set
 * is created and given its explicit privilege first; only then is the schema read and the
 * annotation, text, external URL and schema location set. Any error in that second part, including
 * a missing schema, is logged and swallowed. The set can therefore remain in the repository
 * without its text.
 */
package com.telrator.server.api.types;

import com.telrator.common.IO;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.server.api.ApiDefinitionSet;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlEntityResolver;

import java.io.FileNotFoundException;
import java.io.Reader;

public class XmlSchema2001Definitions extends ApiDefinitionSet
{
    public static final Logger logger = Logger.getLogger(XmlSchema2001Definitions.class);

    public static final String DEFSET_NAME = "xmlSchema2001";
    public static final String DEFSET_SCHEMA_LOCATION = "cis://lib/types/xmlSchema2001";

    public static void createDefinitionSet(RepositoryConnection repoConn)
    {
        Container typesFolder = (Container)repoConn.getResource(NamespaceConstants.PATH_LIB_TYPES, (short)1);
        DefinitionSet defSet = (DefinitionSet)typesFolder.createMetadata(DEFSET_NAME, (short)10, (short)-123);
        AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
        azm.setExplicitPrivilege(repoConn, defSet.getId(), 2, 1);

        XmlEntityResolver resolver = new XmlEntityResolver();

        try
        {
            String namespaceUri = "http://www.w3.org/2001/XMLSchema";
            Reader reader = resolver.resolveEntityByNamespace(namespaceUri);

            // A null reader means the resolver found no schema for the URI. The exception thrown
            // here is caught below and only logged.
            if (reader == null)
                throw new FileNotFoundException("The schema for '" + namespaceUri + "' is not present in the " + "classpath");

            String xsdText = IO.readContentsToString(reader, 16384);

            defSet.setAnnotation("XML Schema 2001");
            defSet.setText(xsdText);
            defSet.setExternalUrl(namespaceUri);
            defSet.setSchemaLocation(DEFSET_SCHEMA_LOCATION);
        }
        catch (Throwable e)
        {
            logger.log(e);
        }
    }
}
