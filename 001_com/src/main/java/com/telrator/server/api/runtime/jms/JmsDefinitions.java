/*
 * Declares the MapValue tree type that the JMS procedures use for map bodies and message
 * properties. The static block configures it once, and createDefinitionSet registers it in a new
 * Jms definition set. SendMapMessage and SetMessageProperties both declare their map parameter
 * with this type.
 */
package com.telrator.server.api.runtime.jms;

import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.server.api.ApiDefinitionSet;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;

public class JmsDefinitions extends ApiDefinitionSet {

    public static final String DEFSET_PATH       = "/lib/jms/Jms";

    public static final String NAME_MAP_VALUE    = "MapValue";
    /**
     * Created here as a tree type; the static block below gives it subtype 17, case-sensitive
     * names and a reference back to DEFSET_PATH under NAME_MAP_VALUE.
     */
    public static RecordDataType TYPE_MAP_VALUE    = DataTypeFactory.createTreeDataType( NAME_MAP_VALUE );

    static {
        TYPE_MAP_VALUE.setSubType( 17 );
        TYPE_MAP_VALUE.setCaseSensitive( true );
        TYPE_MAP_VALUE.setReferenceDefinitionSet( DEFSET_PATH );
        TYPE_MAP_VALUE.setReferenceType( NAME_MAP_VALUE );
    }

    public static void createDefinitionSet(RepositoryConnection repoConn ) throws Exception {
        Container util = (Container) repoConn.getResource( NamespaceConstants.PATH_LIB_JMS, (short) 1);
        DefinitionSet utilLib = (DefinitionSet) util.createMetadata( "Jms", (short) 10, (short) -122);

        // All three explicit privileges are set on the id of the definition set created just
        // above, so that creation must come first.
        AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
        azm.setExplicitPrivilege( repoConn , utilLib.getId(), 2, 1);
        azm.setExplicitPrivilege( repoConn , utilLib.getId(), 3, 1);
        azm.setExplicitPrivilege( repoConn , utilLib.getId(), -1976, 1);
        
        // Only one type is defined in this set, and no exceptions.
        defineType(utilLib, NAME_MAP_VALUE, TYPE_MAP_VALUE,    "This data type is used with procedures in the /lib/util folder.");
    }
}
