package com.telrator.server.api.ws.common;

import com.telrator.data.DataType;
import com.telrator.server.api.ApiDefinitionSet;
import com.telrator.server.api.BuiltInResourceLoader;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlEntityResolver;

/**
 * Defines the common.xsd schema as a definition set in the repository.
 */
public class CommonSchema extends ApiDefinitionSet
{

 /** Definition set path. */
  static final String DEFSET_NAME = "/services/webservices/system/util/common/operations/CommonSchema";

  /** The API namespace. */
  public static final String DEFSET_NAMESPACE = "http://www.telrator.com/services/system/util/common";

  /** The name of the XSD file. */
  public static final String XSD_FILE = "/com/telrator/server/api/ws/common/common.xsd";
  
  /**
   * The URI of the definition set schema file.
   */
  public static final String DEFSET_SCHEMA_LOCATION =  "cis://services/webservices/system/util/common/operations/CommonSchema";

  /** The data type of exception elements. */
  public static DataType FAULT;

  /** The type of the batch request. */
  static DataType BATCH_REQUEST;

  /** The type of the batch response. */
  static DataType BATCH_RESPONSE;

  /**
   * Assigned only by createDefinitionSet; stays null until that method has run.
   */
  static DataType CANCEL_SERVER_TASK_REQUEST;

  static DataType CANCEL_SERVER_TASK_RESPONSE;


  /** The fault code of the "IllegalArgument" exception. */
  static String FAULT_ILLEGAL_ARGUMENT = "IllegalArgument";

  /** The fault code of the "SessionAlreadyOpen" exception. */
  static String FAULT_SESSION_ALREADY_OPEN = "SessionAlreadyOpen";

  /** The fault code of the "SessionNotOpen" exception. */
  static String FAULT_SESSION_NOT_OPEN = "SessionNotOpen";

  /** The fault code of the "TransactionAlreadyOpen" exception. */
  static String FAULT_TRANSACTION_ALREADY_OPEN = "TransactionAlreadyOpen";

  /** The fault code of the "TransactionFailure" exception. */
  static String FAULT_TRANSACTION_FAILURE = "TransactionFailure";

  /** The fault code "TransactionNotOpen" exception. */
  static String FAULT_TRANSACTION_NOT_OPEN = "TransactionNotOpen";


  /**
   * Creates the "CommonSchema" XML schema definition set in the repository.
   * @param util   The container in which to create the definition set.
   * @param resolver   The XML entity resolver used to resolve the XML includes and imports.
   * @throws Exception
   */
  public static void createDefinitionSet(Container util, XmlEntityResolver resolver)
      throws Exception
  {
    // Create the definition set
    DefinitionSet xsdLib = (DefinitionSet)util.createMetadata("CommonSchema", (short) 10, (short) -123);

    // The same authorization manager and repository connection are used for all three privilege
    // grants below.
    AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
    RepositoryConnection repoConn = xsdLib.getConnection();
    // Grant explicit privileges on the definition set
    azm.setExplicitPrivilege(repoConn, xsdLib.getId(), 2, 1);
    azm.setExplicitPrivilege(repoConn, xsdLib.getId(), 3, 1);
    // Each grant uses a different privilege argument with the same final argument, so all three
    // apply to the new definition set's id.
    azm.setExplicitPrivilege(repoConn, xsdLib.getId(), -1976, 1);

    // Read and define the XML schema
    String xsdText = BuiltInResourceLoader.readResourceContents(XSD_FILE);
    // The schema text must be defined before the element types below are looked up, because they
    // are read back from this definition set.
    defineXsdContent(xsdLib, DEFSET_SCHEMA_LOCATION, xsdText, resolver);

    // Save data type definitions of the schema elements that are used in the
    // implementation of particular methods.
    
    // Elements used by error handling:
    FAULT = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "fault");

    // These lookups use the same definition set path and namespace as FAULT. Each run of this
    // method overwrites the static fields.
    CANCEL_SERVER_TASK_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "cancelServerTask");
    CANCEL_SERVER_TASK_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "cancelServerTaskResponse");

  }

}
