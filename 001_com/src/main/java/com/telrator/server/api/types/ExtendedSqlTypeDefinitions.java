/*
 * Creates the extendedSql definition set in the library types folder and fills it with the data
 * types and constants taken from ExtendedDataTypes, all carrying one annotation.
 * createDefinitionSet works in a single pass. It creates the set, grants an explicit privilege on
 * its id, then defines every type before any constant. Nothing is caught here, so a failure from
 * the repository, authorization or extraction calls reaches the caller.
 */
package com.telrator.server.api.types;

import com.telrator.common.definition.CisTypeDefinitions;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.data.DataType;
import com.telrator.data.types.ExtendedDataTypes;
import com.telrator.server.api.ApiDefinitionSet;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;

import java.util.List;

public class ExtendedSqlTypeDefinitions extends ApiDefinitionSet
{
    public static final Logger logger = Logger.getLogger(ExtendedSqlTypeDefinitions.class);

    private static final String DEFSET_NAME = "extendedSql";

    public static void createDefinitionSet(RepositoryConnection repoConn)
    {
        Container types = (Container)repoConn.getResource(NamespaceConstants.PATH_LIB_TYPES, (short)1);
        DefinitionSet defSet = (DefinitionSet)types.createMetadata(DEFSET_NAME, (short)10, (short)-122);
        String defSetPath = defSet.getPath().toString();
        AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
        // The privilege is granted on the new set's id before any type or constant is added to it.
        azm.setExplicitPrivilege(repoConn, defSet.getId(), 2, 1);

        String annotation = "Built-in base data types for use in Composite Extended SQL.";

        List<DataType> dataTypes = CisTypeDefinitions.extractDataTypes(defSetPath, ExtendedDataTypes.class);
        List<CisTypeDefinitions.NameValue> constants = CisTypeDefinitions.extractConstants(ExtendedDataTypes.class);

        for (DataType dataType : dataTypes)
        {
        	// Null entries in either extracted list are skipped instead of being defined.
        	if (dataType == null) continue;
            defineType(defSet, dataType.getName(), dataType, annotation);
        }

        for (CisTypeDefinitions.NameValue constant : constants)
        {
        	if (constant == null) continue;
            defineConstant(defSet, constant, annotation);
        }
    }
}
