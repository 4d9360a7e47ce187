/*
 * Creates the sql definition set in the library types folder and fills it with the data types and
 * constants drawn from JdbcDataTypes, all sharing one annotation. The steps match the extended SQL
 * set. It creates the set, grants an explicit privilege on its id, defines each non-null type and
 * then each non-null constant, with no exception handling. Type extraction also receives an array
 * of four JdbcDataTypes values: XML, OTHER, ARRAY and NULL.
 */
package com.telrator.server.api.types;

import com.telrator.common.definition.CisTypeDefinitions;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.data.DataType;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.ApiDefinitionSet;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;

import java.util.List;

public class SqlTypeDefinitions extends ApiDefinitionSet
{
    public static final Logger logger = Logger.getLogger(SqlTypeDefinitions.class);

    public static final String DEFSET_NAME = "sql";

    public static void createDefinitionSet(RepositoryConnection repoConn)
    {
        Container types = (Container)repoConn.getResource(NamespaceConstants.PATH_LIB_TYPES, (short)1);
        DefinitionSet defSet = (DefinitionSet)types.createMetadata(DEFSET_NAME, (short)10, (short)-122);
        String defSetPath = defSet.getPath().toString();
        AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
        azm.setExplicitPrivilege(repoConn, defSet.getId(), 2, 1);

        String annotation = "Built-in base data types for use in Composite SQL.";

        // The new set's path and the array of four types are passed to the extractor together with
        // the class.
        List<DataType> dataTypes = CisTypeDefinitions.extractDataTypes(defSetPath, JdbcDataTypes.class, new DataType[] { JdbcDataTypes.XML, JdbcDataTypes.OTHER, JdbcDataTypes.ARRAY, JdbcDataTypes.NULL });
        List<CisTypeDefinitions.NameValue> constants = CisTypeDefinitions.extractConstants(JdbcDataTypes.class);

        for (DataType dataType : dataTypes)
        {
        	if (dataType == null) continue;
            defineType(defSet, dataType.getName(), dataType, annotation);
        }

        for (CisTypeDefinitions.NameValue constant : constants)
        {
        	// Constants are defined only after all types, and null entries are skipped.
        	if (constant == null) continue;
            defineConstant(defSet, constant, annotation);
        }
    }
}
