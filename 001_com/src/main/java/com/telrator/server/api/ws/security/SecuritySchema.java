/*
 * Creates a repository definition set for the security web service operations from an XSD bundled
 * on the classpath, then caches one DataType per schema element in public static fields.
 * createDefinitionSet runs the steps in a fixed order. It creates the metadata object, grants
 * privileges on it, loads and defines the XSD text, and then resolves each element by name. Every
 * element lookup goes through the private helper, which pins the definition set name and
 * namespace. The static fields are null until createDefinitionSet has run, so it must be called
 * before any caller reads them.
 */
package com.telrator.server.api.ws.security;

import com.telrator.common.api.ws.security.SecuritySchemaConstants;
import com.telrator.data.DataType;
import com.telrator.server.api.ApiDefinitionSet;
import com.telrator.server.api.BuiltInResourceLoader;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlEntityResolver;

/**
 * SecuritySchema is the built-in XSD definition set for the security web service operations.
 */
public class SecuritySchema extends ApiDefinitionSet
                           implements SecuritySchemaConstants {

   /**
    * Repository path of the definition set. The helper passes it to every element lookup, and it
    * also forms the schema location below, so a change here moves both.
    */
   public static final String DEFSET_NAME            = "/services/webservices/system/util/security/operations/SecuritySchema";
   public static final String DEFSET_SCHEMA_LOCATION = "cis://" + DEFSET_NAME;
   /**
    * Namespace passed, together with DEFSET_NAME, to every element lookup made by the helper.
    */
   public static final String DEFSET_NAMESPACE       = "http://www.telrator.com/services/system/util/security";
   /**
    * Absolute classpath path of the XSD resource that BuiltInResourceLoader reads in
    * createDefinitionSet.
    */
   public static final String XSD_FILE               = "/com/telrator/server/api/ws/security/security.xsd";


   /**
    * Cached element types, mostly in request/response pairs. They are deliberately non-final
    * because createDefinitionSet assigns them after the schema is defined. Each one stays null
    * until that call completes the matching assignment.
    */
   public static DataType LICENSE_TOKEN              = null;
   public static DataType SESSION_TOKEN              = null;
   public static DataType GET_GENERAL_SETTINGS       = null;
   public static DataType GET_GENERAL_SETTINGS_RESPONSE       = null;
   public static DataType UPDATE_GENERAL_SETTINGS       = null;
   public static DataType UPDATE_GENERAL_SETTINGS_RESPONSE       = null;
   public static DataType GET_SECURITY_BUNDLE_LIST       = null;
   public static DataType GET_SECURITY_BUNDLE_LIST_RESPONSE       = null;
   public static DataType GET_SECURITY_BUNDLE       = null;
   public static DataType GET_SECURITY_BUNDLE_RESPONSE       = null;
   public static DataType UPDATE_SECURITY_BUNDLE       = null;
   public static DataType UPDATE_SECURITY_BUNDLE_RESPONSE       = null;
   public static DataType REMOVE_SECURITY_BUNDLE       = null;
   public static DataType REMOVE_SECURITY_BUNDLE_RESPONSE       = null;
   public static DataType GET_LOGIN_MODULE_LIST       = null;
   public static DataType GET_LOGIN_MODULE_LIST_RESPONSE       = null;
   public static DataType UPDATE_LOGIN_MODULE_LIST       = null;
   public static DataType UPDATE_LOGIN_MODULE_LIST_RESPONSE       = null;
   public static DataType ADD_LOGIN_MODULE       = null;
   public static DataType ADD_LOGIN_MODULE_RESPONSE       = null;
   public static DataType GET_LOGIN_MODULE       = null;
   public static DataType GET_LOGIN_MODULE_RESPONSE       = null;
   public static DataType UPDATE_LOGIN_MODULE       = null;
   public static DataType UPDATE_LOGIN_MODULE_RESPONSE       = null;
   public static DataType REMOVE_LOGIN_MODULE       = null;
   public static DataType REMOVE_LOGIN_MODULE_RESPONSE       = null;
   public static DataType GET_LOGIN_MODULE_DEFAULT_PROPERTIES       = null;
   public static DataType GET_LOGIN_MODULE_DEFAULT_PROPERTIES_RESPONSE       = null;
   public static DataType GET_AVAILABLE_LOGIN_MODULE_NAMES       = null;
   public static DataType GET_AVAILABLE_LOGIN_MODULE_NAMES_RESPONSE       = null;
   public static DataType ADD_PRINCIPAL_MAPPING       = null;
   public static DataType ADD_PRINCIPAL_MAPPING_RESPONSE       = null;
   public static DataType GET_PRINCIPAL_MAPPING_LIST       = null;
   public static DataType GET_PRINCIPAL_MAPPING_LIST_RESPONSE       = null;
   public static DataType GET_PRINCIPAL_MAPPING       = null;
   public static DataType GET_PRINCIPAL_MAPPING_RESPONSE       = null;
   public static DataType UPDATE_PRINCIPAL_MAPPING       = null;
   public static DataType UPDATE_PRINCIPAL_MAPPING_RESPONSE       = null;
   public static DataType REMOVE_PRINCIPAL_MAPPING       = null;
   public static DataType REMOVE_PRINCIPAL_MAPPING_RESPONSE       = null;

   /**
    * Element types for the rbs operations. They follow the same request/response pairing and are
    * assigned after the other groups in createDefinitionSet.
    */
   public static DataType RBS_IS_ENABLED              = null;
   public static DataType RBS_IS_ENABLED_RESPONSE              = null;
   public static DataType RBS_SET_ENABLED              = null;
   public static DataType RBS_SET_ENABLED_RESPONSE              = null;
   public static DataType RBS_GET_FILTER_POLICY_LIST              = null;
   public static DataType RBS_GET_FILTER_POLICY_LIST_RESPONSE              = null;
   public static DataType RBS_GET_FILTER_POLICY              = null;
   public static DataType RBS_GET_FILTER_POLICY_RESPONSE              = null;
   public static DataType RBS_WRITE_FILTER_POLICY              = null;
   public static DataType RBS_WRITE_FILTER_POLICY_RESPONSE              = null;
   public static DataType RBS_DELETE_FILTER_POLICY              = null;
   public static DataType RBS_DELETE_FILTER_POLICY_RESPONSE              = null;
   public static DataType RBS_ASSIGN_FILTER_POLICY              = null;
   public static DataType RBS_ASSIGN_FILTER_POLICY_RESPONSE              = null;


   /**
    * Builds the definition set inside the given container and fills every static DataType field.
    * The resolver is only handed to defineXsdContent. Any failure propagates as an Exception.
    * Because the fields are assigned one after another, a failure partway leaves the later fields
    * with whatever value they held before the call.
    */
   public static void createDefinitionSet(Container util,
                                   XmlEntityResolver resolver) throws Exception {
      // The metadata is created under the simple class name, "SecuritySchema". The result is cast
      // to DefinitionSet, so the container must return that type for these arguments, or a
      // ClassCastException ends the method before anything else happens.
      DefinitionSet xsdLib =
            (DefinitionSet) util.createMetadata(SecuritySchema.class.getSimpleName(),
                                                (short) 10,
                                                (short) -123);

      // Obtains the authorization manager from its provider with an empty argument array. The new
      // definition set's own connection is then used to record privileges against its id.
      AuthorizationManager azm = AuthorizationManager.Provider.getInstance(new Object []{});
      RepositoryConnection repoConn = xsdLib.getConnection();
      // Three explicit privileges are set on the new definition set before any schema content is
      // defined. All three calls share the same connection, the same id and the same final
      // argument.
      azm.setExplicitPrivilege(repoConn, xsdLib.getId(), 2, 1);
      azm.setExplicitPrivilege(repoConn, xsdLib.getId(), 3, 1);
      azm.setExplicitPrivilege(repoConn, xsdLib.getId(), -1976, 1);


      // Loads the XSD text and defines it under the cis schema location. This must happen before
      // the lookups below, because they resolve elements from the content defined here.
      String xsdText = BuiltInResourceLoader.readResourceContents(XSD_FILE);
      defineXsdContent(xsdLib, DEFSET_SCHEMA_LOCATION, xsdText, resolver);

      // Get the element definition types
      LICENSE_TOKEN  = getElementDefinitionType(xsdLib, "licenseToken");
      // Each element name matches its field in camel case. For example,
      // "getGeneralSettingsResponse" fills GET_GENERAL_SETTINGS_RESPONSE. A new operation
      // therefore needs a field, a line here, and a matching element in the XSD.
      SESSION_TOKEN  = getElementDefinitionType(xsdLib, "sessionToken");
      GET_GENERAL_SETTINGS  = getElementDefinitionType(xsdLib, "getGeneralSettings");
      GET_GENERAL_SETTINGS_RESPONSE  = getElementDefinitionType(xsdLib, "getGeneralSettingsResponse");
      UPDATE_GENERAL_SETTINGS  = getElementDefinitionType(xsdLib, "updateGeneralSettings");
      UPDATE_GENERAL_SETTINGS_RESPONSE  = getElementDefinitionType(xsdLib, "updateGeneralSettingsResponse");
      GET_SECURITY_BUNDLE_LIST  = getElementDefinitionType(xsdLib, "getSecurityBundleList");
      GET_SECURITY_BUNDLE_LIST_RESPONSE  = getElementDefinitionType(xsdLib, "getSecurityBundleListResponse");
      GET_SECURITY_BUNDLE  = getElementDefinitionType(xsdLib, "getSecurityBundle");
      GET_SECURITY_BUNDLE_RESPONSE  = getElementDefinitionType(xsdLib, "getSecurityBundleResponse");
      UPDATE_SECURITY_BUNDLE  = getElementDefinitionType(xsdLib, "updateSecurityBundle");
      UPDATE_SECURITY_BUNDLE_RESPONSE  = getElementDefinitionType(xsdLib, "updateSecurityBundleResponse");
      REMOVE_SECURITY_BUNDLE  = getElementDefinitionType(xsdLib, "removeSecurityBundle");
      REMOVE_SECURITY_BUNDLE_RESPONSE  = getElementDefinitionType(xsdLib, "removeSecurityBundleResponse");
      GET_LOGIN_MODULE_LIST  = getElementDefinitionType(xsdLib, "getLoginModuleList");
      GET_LOGIN_MODULE_LIST_RESPONSE  = getElementDefinitionType(xsdLib, "getLoginModuleListResponse");
      UPDATE_LOGIN_MODULE_LIST  = getElementDefinitionType(xsdLib, "updateLoginModuleList");
      UPDATE_LOGIN_MODULE_LIST_RESPONSE  = getElementDefinitionType(xsdLib, "updateLoginModuleListResponse");
      ADD_LOGIN_MODULE  = getElementDefinitionType(xsdLib, "addLoginModule");
      ADD_LOGIN_MODULE_RESPONSE  = getElementDefinitionType(xsdLib, "addLoginModuleResponse");
      GET_LOGIN_MODULE  = getElementDefinitionType(xsdLib, "getLoginModule");
      GET_LOGIN_MODULE_RESPONSE  = getElementDefinitionType(xsdLib, "getLoginModuleResponse");
      UPDATE_LOGIN_MODULE  = getElementDefinitionType(xsdLib, "updateLoginModule");
      UPDATE_LOGIN_MODULE_RESPONSE  = getElementDefinitionType(xsdLib, "updateLoginModuleResponse");
      REMOVE_LOGIN_MODULE  = getElementDefinitionType(xsdLib, "removeLoginModule");
      REMOVE_LOGIN_MODULE_RESPONSE  = getElementDefinitionType(xsdLib, "removeLoginModuleResponse");
      GET_LOGIN_MODULE_DEFAULT_PROPERTIES = getElementDefinitionType(xsdLib, "getLoginModuleDefaultProperties");
      GET_LOGIN_MODULE_DEFAULT_PROPERTIES_RESPONSE = getElementDefinitionType(xsdLib, "getLoginModuleDefaultPropertiesResponse");
      GET_AVAILABLE_LOGIN_MODULE_NAMES = getElementDefinitionType(xsdLib, "getAvailableLoginModuleNames");
      GET_AVAILABLE_LOGIN_MODULE_NAMES_RESPONSE = getElementDefinitionType(xsdLib, "getAvailableLoginModuleNamesResponse");
      ADD_PRINCIPAL_MAPPING = getElementDefinitionType(xsdLib, "addPrincipalMapping");
      ADD_PRINCIPAL_MAPPING_RESPONSE = getElementDefinitionType(xsdLib, "addPrincipalMappingResponse");
      GET_PRINCIPAL_MAPPING_LIST = getElementDefinitionType(xsdLib, "getPrincipalMappingList");
      GET_PRINCIPAL_MAPPING_LIST_RESPONSE = getElementDefinitionType(xsdLib, "getPrincipalMappingListResponse");
      GET_PRINCIPAL_MAPPING = getElementDefinitionType(xsdLib, "getPrincipalMapping");
      GET_PRINCIPAL_MAPPING_RESPONSE = getElementDefinitionType(xsdLib, "getPrincipalMappingResponse");
      UPDATE_PRINCIPAL_MAPPING = getElementDefinitionType(xsdLib, "updatePrincipalMapping");
      UPDATE_PRINCIPAL_MAPPING_RESPONSE = getElementDefinitionType(xsdLib, "updatePrincipalMappingResponse");
      REMOVE_PRINCIPAL_MAPPING = getElementDefinitionType(xsdLib, "removePrincipalMapping");
      REMOVE_PRINCIPAL_MAPPING_RESPONSE = getElementDefinitionType(xsdLib, "removePrincipalMappingResponse");

      // The rbs elements use the same lookup path as the earlier groups, so they depend on the
      // same defined XSD content.
      RBS_IS_ENABLED = getElementDefinitionType(xsdLib, "rbsIsEnabled");
      RBS_IS_ENABLED_RESPONSE = getElementDefinitionType(xsdLib, "rbsIsEnabledResponse");
      RBS_SET_ENABLED = getElementDefinitionType(xsdLib, "rbsSetEnabled");
      RBS_SET_ENABLED_RESPONSE = getElementDefinitionType(xsdLib, "rbsSetEnabledResponse");
      RBS_GET_FILTER_POLICY_LIST = getElementDefinitionType(xsdLib, "rbsGetFilterPolicyList");
      RBS_GET_FILTER_POLICY_LIST_RESPONSE = getElementDefinitionType(xsdLib, "rbsGetFilterPolicyListResponse");
      RBS_GET_FILTER_POLICY = getElementDefinitionType(xsdLib, "rbsGetFilterPolicy");
      RBS_GET_FILTER_POLICY_RESPONSE = getElementDefinitionType(xsdLib, "rbsGetFilterPolicyResponse");
      RBS_WRITE_FILTER_POLICY = getElementDefinitionType(xsdLib, "rbsWriteFilterPolicy");
      RBS_WRITE_FILTER_POLICY_RESPONSE = getElementDefinitionType(xsdLib, "rbsWriteFilterPolicyResponse");
      RBS_DELETE_FILTER_POLICY = getElementDefinitionType(xsdLib, "rbsDeleteFilterPolicy");
      RBS_DELETE_FILTER_POLICY_RESPONSE = getElementDefinitionType(xsdLib, "rbsDeleteFilterPolicyResponse");
      RBS_ASSIGN_FILTER_POLICY = getElementDefinitionType(xsdLib, "rbsAssignFilterPolicy");
      RBS_ASSIGN_FILTER_POLICY_RESPONSE = getElementDefinitionType(xsdLib, "rbsAssignFilterPolicyResponse");
   }



   /**
    * Fixes the definition set name and namespace so callers give only the local element name. For
    * example, "rbsIsEnabled" is resolved with DEFSET_NAME and DEFSET_NAMESPACE. The call delegates
    * to the four-argument overload inherited from ApiDefinitionSet, because this class declares
    * only this two-argument form.
    */
   private static DataType getElementDefinitionType(DefinitionSet xsdLib, String elemName) {
      return getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, elemName);
   }
}
