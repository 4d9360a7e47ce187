/*
 * Holds the string constants used when reading restful web service descriptor files: a namespace
 * URI, the names of XML elements and the names of XML attributes. Because it is an interface with
 * only static final fields, code either refers to the constants directly or implements it to
 * inherit them, and it has no behaviour of its own.
 */
package com.telrator.server.ws;

/**
 * Constants for this restful web service implementation.
 * 
 */
public interface RestfulConstant {

    /** The universal namespace URI constant **/
    public static final String  NS_URI_REST10       =  "http://www.telrator.com/rest/";
    /**
     * Holds the same URI as NS_URI_REST10, so code that compares against either constant sees the
     * same namespace.
     */
    public static final String  NS_URI_REST         =  "http://www.telrator.com/rest/";
    
    /** XML element names needed to process restful web service descriptor files **/
    public static final String E_APPLICATION      =  "application";
    public static final String E_IMPORT           =  "import";
    public static final String E_INCLUDE          =  "include";
    public static final String E_GRAMMERS         =  "grammars";
    public static final String E_RESOURCES        =  "resources";
    public static final String E_RESOURCE         =  "resource";
    public static final String E_PARAMETER        =  "parameter";
    /**
     * Element names are plain lower case strings with no namespace prefix.
     */
    public static final String E_REQUEST 	        =  "request";
    public static final String E_RESPONSE		      =  "response";
    public static final String E_PART		          =  "part";
    public static final String E_ELEMENT_NAME     =  "elementname";
    
    /** XML attribute names needed to process restful web service descriptor files **/
    public static final String A_TARGET_NAMESPACE = "targetNamespace";
    /**
     * Attribute names are kept exactly as written, so their casing matters: most are all lower
     * case, while targetNamespace, baseURL and schemaLocation use camel case.
     */
    public static final String A_PATH_TEMPLATE    = "pathtemplate";
    public static final String A_NAMESPACE        = "namespace";
    public static final String A_ENDPOINTURL      = "endpointurl";
    public static final String A_BASE_URL         = "baseURL";
    public static final String A_PACKAGENAME      = "packagename";
    public static final String A_BINDINGSTYLE     = "bindingstyle";
    public static final String A_PARAMETER_STYLE  = "parameterstyle";
	  public static final String A_QUERY_NAME       = "queryname";
	  public static final String A_NAME             = "name";
    public static final String A_TYPE             = "type";
	  public static final String A_RESOURCE_TYPE    = "resourcetype";
    public static final String A_REQUEST_WRAPPER_NAME    = "requestwrappername";
    public static final String A_RESPONSE_WRAPPER_NAME    = "responsewrappername";
    public static final String A_PATH             = "path";
	  public static final String A_HTTPVERB         = "httpverb";
    public static final String A_SCHEMA_LOCATION  = "schemaLocation";
    public static final String A_ENTITY_PARAMETER_STYLE 
    																							= "entityparameterstyle";
 	
}
