package com.telrator.cdms.datasource;

/**
 * Message codes used by data source management.
 */
public interface DataSourceCodes {

	/**
	 * Interface fields are implicitly public, static and final, so this value is as constant as
	 * the rest even without the keyword, and the explicit final on the fields below adds nothing.
	 * Each value is a compile-time constant that javac copies into every class that reads it, so
	 * after changing a number those classes must be recompiled or they keep the old one.
	 */
	int	GENERIC_WARNING								= 3600000;

	/*** Complete management exception codes **********************************************************************************/
	final int	CODE_GENERIC_EXCEPTION					= -1;							// Generic exception code

	// || Common
	final int	CODE_NOT_SUPPORTED_EXCEPTION			= 2900001;						// The operation is not supported by this implementation

	// || Management
	final int	CODE_ADD_DS_EXCEPTION					= 3910000;						// Add the data source definition
	final int	CODE_MISSING_DS_NAME_EXCEPTION			= 3910001;						// Incorrect data source information: missing data source name
	/**
	 * Source order here is not numeric order: 3910003 is listed before 3910002, and 3910010
	 * follows. Pick a new code by checking the values already used, not by adding one to the line
	 * above.
	 */
	final int	CODE_LICENSE_DS_ADAPTER_EXCEPTION		= 3910003;
	final int	CODE_EDIT_DS_EXCEPTION					= 3910002;						// Update the data source definition
	final int	CODE_CHECK_DS_NAME_EXCEPTION			= 2910005;						// Validation of the data source name
	final int	CODE_DUPLICATE_DS_NAME_EXCEPTION			= 3910010;						// Duplicate data source name

	// || Introspection
	final int	CODE_NO_INTROSPECTOR_CLASS_EXCEPTION	= 2910013;						// Introspector class not found  /  No introspector class for this data source
	final int	CODE_INTROSPECTOR_INSTANTIATE_EXCEPTION				= 2910014;						// Introspector class instantiate
	final int	CODE_INTROSPECT_FAILURE_EXCEPTION		= 2910015;						// Introspection operation failure
	final int	CODE_INTROSPECT_WRONG_PARENT_EXCEPTION	= 2910016;						// Incorrect name of parent object

	// || Persistence
	final int	CODE_PERSIST_REPOSITORY_EXCEPTION		= 2910020;						// Error saving the resource repository
	final int	CODE_ADD_RESOURCES_EXCEPTION			= 2910025;						// Error saving the resource objects to repository
	final int	CODE_CREATE_REPOSITORY_EXCEPTION		= 2910030;						// Error loading or creating a resource repository

	// || Basic Properties
	final int   CODE_INVALID_CHARACTER_SET              = 2910031;                      // Invalid character set (environment)

	final int	CODE_INCORRECT_DATASOURCE_TYPE			= 2910040;						// Incorrect data source type for driver
	final int	CODE_INCORRECT_DATASOURCE_DRIVER		= 2910041;						// Incorrect JDBC/ODBC driver


	// || JDBC
	final int	CODE_JDBC_INTROSPECT_CATALOGS_EXCEPTION = 2911000;						// Runtime exception while getting JDBC catalogs
	/**
	 * JDBC introspection codes step by five from 2911000: catalogs 000, schemas 005, tables 010,
	 * columns 015, foreign keys 020, procedures 025, parameters 030. The vendor groups below reuse
	 * the same last two digits in their own hundred: Access 29113xx, Excel 29114xx, MySQL 29115xx,
	 * ODBC 29116xx, Oracle 29117xx, SQL Server 29118xx and LDAP 29121xx.
	 */
	final int	CODE_JDBC_INTROSPECT_SCHEMAS_EXCEPTION	= 2911005;						// Runtime exception while getting JDBC schemas
	final int	CODE_JDBC_INTROSPECT_TABLES_EXCEPTION	= 2911010;						// Runtime exception while getting JDBC tables
	final int	CODE_JDBC_INTROSPECT_COLUMNS_EXCEPTION	= 2911015;						// Runtime exception while getting JDBC columns
	final int	CODE_JDBC_INTROSPECT_FOREIGN_KEYS_EXCEPTION	= 2911020;						// External exception while getting JDBC foreign keys
	final int	CODE_JDBC_INTROSPECT_PROCEDURES_EXCEPTION= 2911025;						// External exception while getting JDBC procedures
	final int	CODE_JDBC_INTROSPECT_PARAMETERS_EXCEPTION	= 2911030;						// External exception while getting JDBC procedure parameters
	/**
	 * This continues the step-of-five run above (035, then 040, 050, 055), although the value
	 * starts with 39 instead of 29.
	 */
	final int	CODE_JDBC_INTROSPECT_CAPABILITIES_CONN_EXCEPTION	= 3911035;						// Definition of the JDBC capabilities was failed: it was impossible to connect to the source
	final int	CODE_JDBC_INTROSPECT_UNSUPPORTED_OS_EXCEPTION	= 2911040;						// JDBC introspection - unsupported OS
	final int	CODE_JDBC_INTROSPECT_CURSOR_NOT_FOUND_EXCEPTION	= 2911050;						// JDBC introspection - cursor column not found
    final int   CODE_JDBC_INTROPSECT_CURCOL_AFTER_SCALAR_EXCEPTION = 2911055;           // JDBC introspection - scalar column before cursor column (JDBC2 mode)

	// || Microsoft Access
	final int	CODE_ACCESS_INTROSPECT_TABLES_EXCEPTION	= 2911310;						// Introspection access tables exception
	/**
	 * Columns take suffix 15 inside the Access hundred, matching JDBC columns at 2911015.
	 */
	final int	CODE_ACCESS_INTROSPECT_COLUMNS_EXCEPTION= 2911315;						// Introspection access columns exception

	// || Microsoft Excel
	final int	CODE_EXCEL_INTROSPECT_TABLES_EXCEPTION	= 2911410;						// Introspection excel tables exception

	// || MySQL
	final int	CODE_MYSQL_INTROSPECT_CATALOGS_EXCEPTION= 2911500;						// Introspection MySQL catalogs exception
	/**
	 * Foreign keys take suffix 20, matching JDBC at 2911020, inside the MySQL hundred 2911500.
	 */
	final int	CODE_MYSQL_INTROSPECT_FOREIGN_KEYS_EXCEPTION = 2911520;						// Introspection MySQL foreign keys exception

	// || ODBC
	final int	CODE_ODBC_INTROSPECT_TABLES_EXCEPTION	= 2911610;						// Introspection ODBC tables exception
	final int	CODE_ODBC_INTROSPECT_COLUMNS_EXCEPTION  = 2911615;						// Introspection ODBC columns exception

	// || Oracle
	final int	CODE_ORACLE_INTROSPECT_SCHEMAS_EXCEPTION= 2911705;						// Introspection Oracle schemas exceptions
	/**
	 * Schemas 05 and columns 15, matching JDBC 2911005 and 2911015.
	 */
	final int	CODE_ORACLE_INTROSPECT_COLUMNS_EXCEPTION= 2911715;						// Introspection Oracle columns exception

	// || Microsoft SQL Server
	final int	CODE_SQLSERV_INTROSPECT_CATALOGS_EXCEPTION = 2911800;					// Introspection Microsoft SQL Server catalogs exceptions
	/**
	 * Catalogs 00 and foreign keys 20, the same suffixes as the JDBC catalogs and foreign keys
	 * codes.
	 */
	final int	CODE_SQLSERV_INTROSPECT_FOREIGN_KEYS_EXCEPTION = 2911820;				// Introspection Microsoft SQL Server foreign keys exception

	// || LDAP
	final int	CODE_LDAP_INTROSPECT_TABLES_EXCEPTION	= 2912110;						// Introspection ldap tables exception
	/**
	 * The LDAP hundred is 2912100, outside the 2911300 to 2911800 run, with tables at 10 and
	 * columns at 15.
	 */
	final int	CODE_LDAP_INTROSPECT_COLUMNS_EXCEPTION	= 2912115;						// Introspection ldap columns exception

	// || Web Service
	final int	CODE_CANNOT_OPEN_WSDL_FILE				= 2990000;						// Cannot open WSDL file at <URL>
	final int	CODE_CANNOT_OPEN_URL_CONNECTION			= 2990001;						// Cannot open a URL connection
	final int	CODE_INVALID_URL						= 2990002;						// Invalid URL : <URL>
	final int	CODE_CANNOT_OPEN_URL_CONNECTION_WITH_REASON		= 2990003;					// Cannot open a URL connection due to %1
	final int	CODE_PARSE_WSDL													= 2990004;		// Cannot parse WSDL file
	final int	CODE_INVALID_SCHEMA_ELEMENT										= 2990005;		// Invalid schema element -  %1
	final int	CODE_PARSE_SCHEMA												= 2990006;		// Cannot parse schema - %1
	final int	CODE_CONVERT_MESSAGE_PART_HEADER								= 2990014;		// Convert message parts from op %1 port %2 service %3.  An internal code error is entered.
	final int	CODE_UNSUPPORTED_BINDING										= 2990015;		// Unsupported binding - %1 -- Fault protocol name %2
	final int	CODE_UNSUPPORTED_BINDING_OPERATION								= 2990017;		// Unsupported binding operation : %1
	final int	CODE_UNSUPPORTED_ENCODING										= 2990018;		// op %1 uses an unsupported or unspecified encoding
	final int	CODE_UNSUPPORTED_OVERLOADED_OPERATION							= 2990019;		// Operation %1 is overloaded.  This is not a supported function.
	final int	CODE_PORT_HAS_NO_SUPPORTED_BINDING								= 2990020;		// port %1 has no supported binding
	final int	CODE_OPERATION_HAS_NO_SUPPORTED_BINDING							= 2990022;		// binding operation %1 has no supported binding
	final int	CODE_UNDEFINED_TYPE												= 2990023;		// At WSDL:  Message part %1, type %2 type not defined
	final int	CODE_UNDEFINED_ELEMENT											= 2990024;		// At WSDL:  Message part %1, element %2 element not defined
	final int	CODE_WSDL_FILE_NOT_FOUND										= 2990025;		// Cant find file  name %1
	final int	CODE_ILLEGAL_PART_NAME											= 2990026;		// Illegal name for a part ::%1
	final int	CODE_WSDL_KEYSTORE_EXCEPTION									= 2990027;		// Keystore error while processing WSDL
	final int	CODE_UNDEFINED_OPERATION										= 2990028;		// Cant find operation %1  in WSDL %2
	final int	CODE_NO_TRANSPORT												= 2990030;
	final int	CODE_UNSUPPORTED_TRANSPORT										= 2990031;
	final int	CODE_NO_SUPPORTED_BINDING										= 2990032;
	final int	CODE_NO_VERB													= 2990033;
	final int	CODE_UNSUPPORTED_VERB											= 2990034;
	final int	CODE_NO_LOCATION												= 2990035;
	final int	CODE_UNSUPPORTED_INPUT_BINDING									= 2990036;		// The binding %1 has an unsupported input binding.
	final int	CODE_UNSUPPORTED_OUTPUT_BINDING									= 2990037;		// The binding %1 has an unsupported output binding.
	final int	CODE_UNDEFINED_PART												= 2990038;		// At WSDL: Part %1 not defined	
	final int	CODE_CONVERT_TYPE												= 2990039;		// Cant convert type %1
	final int	CODE_CONVERT_ELEMENT											= 2990040;		// Cant convert element %1
	final int	CODE_CONVERT_TYPES												= 2990041;		// Convert type %1 %2
	final int	CODE_CONVERT_ELEMENTS											= 2990042;		// Convert element %1 %2
	final int	CODE_MISSING_REQUIRED_PROPERTY									= 2990050;		// Missing value for '%1' required property.
	final int	CODE_INVALID_REST_METADATA										= 2990051;
	final int	CODE_CANNOT_OPEN_SCHEMA											= 2990052;
	final int	CODE_SCHEMA_NOT_FOUND											= 2990053;
	final int	CODE_INVALID_REST_OPERATIONS									= 2990054;
	final int	CODE_ILLEGAL_ENTITY_BINDING										= 2990055;
	final int	CODE_UNSUPPORTED_INPUT_ENTITY_BINDING							= 2990056;
	final int	CODE_INVALID_URL_PARAMETER										= 2990057;		// Url template is not consistent with parameters
	final int	CODE_PARAMETERS_NOT_MATCH										= 2990058;		// Parameters doesn't match with url content
	final int	CODE_PARAMETERS_NAME_EMPTY										= 2990059;		// Parameters name is empty
	// JMS
	final int	CODE_UNSUPPORTED_JMS_DESTINATION_STYLE							= 2991000;
	/**
	 * JMS address and location codes count up from 2991000, each WITH_DEFAULT code directly
	 * following its plain counterpart. The connection pool codes restart at 2991050 within the
	 * same thousand.
	 */
	final int	CODE_NO_JMS_ADDRESS_ATTRIBUTE									= 2991001;
	final int	CODE_NO_JMS_ADDRESS_ATTRIBUTE_WITH_DEFAULT						= 2991002;
	final int	CODE_UNPARSED_JMS_PORT_LOCATION									= 2991003;
	final int	CODE_UNPARSED_JMS_PORT_LOCATION_WITH_DEFAULT					= 2991004;
	final int	CODE_CREATE_JMSPOOL_EXCEPTION									= 2991050;		// It was impossible to create JMS Connection Pool
	final int	CODE_NO_JMSPOOL_EXCEPTION										= 2991051;		// JMS Connection Pool not found
	// SOAP
	final int	CODE_CREATE_SOAP_BINDING_EXCEPTION								= 2992000;		// It was impossible to create Soap Binding
	final int	CODE_NO_SOAP_BINDING_EXCEPTION									= 2992001;		// Soap Binding not found
	final int	CODE_NO_SOAP_DEFINITION_EXCEPTION								= 2992002;		// Soap definition not found
	
	// || Custom Adapter
	final int	CODE_ADAPTER_INVALID_URL_EXCEPTION		= 3981000;						// Invalid URL
	/**
	 * Custom adapter codes step by ten from 3981000.
	 */
	final int	CODE_ADAPTER_INVALID_CLASS_NAMES_EXCEPTION	= 3981010;						// Invalid package/class name

	// || Custom Procedure
	final int	CODE_CUSTOMPROC_INVALID_URL_EXCEPTION	= 3982000;						// It was impossible to find a jar into the specified URL

	// || DS Factory
	final int	CODE_LOAD_DS_WITH_ID_EXCEPTION			= 2940000;						// Load data source with a given id exception
	/**
	 * Load by name is 2940005, five above load by id at 2940000.
	 */
	final int	CODE_LOAD_DS_WITH_NAME_EXCEPTION		= 2940005;						// Load data source with a given name exception

	final int	CODE_DS_CLASS_NOT_FOUND_EXCEPTION		= 2941000;						// It was impossible to instantiate the specified data source: its class was not found in classpath
	final int	CODE_DS_INSTANTIATE_EXCEPTION			= 2941005;						// It was impossible to instantiate the specified data source
	final int	CODE_MUTATOR_INVOKE_EXCEPTION			= 3941006;						// The mutator method can't be invoked
	final int	CODE_GET_BEANINFO_EXCEPTION				= 3941010;						// It was impossible to retrieve data source bean info
	final int	CODE_NULL_BEANINFO_EXCEPTION			= 3941015;						// The provided bean info is null
	final int	CODE_NULL_PROP_DESCRIPTOR_EXCEPTION		= 3941020;						// There is a null property descriptor for the data source
	final int	CODE_NULL_WRITE_METHOD_EXCEPTION		= 3941025;						// There is no write method for a mandatory property
	/**
	 * Data shipping checks number consecutively from 3941026 to 3941049, and the Excel range code
	 * continues the run at 3941050. The next free value here is 3941051, because the accessor code
	 * jumps to 3941500.
	 */
	final int	CODE_DATASHIP_EMPTY_SCHEMA_NAME	= 3941026;						// No schema name was entered for top-level.database
	final int	CODE_DATASHIP_EMPTY_TEMP_TABLE_PREFIX	= 3941027;						// No temp table prefix was entered
	final int	CODE_DATASHIP_EMPTY_SCHEMA_NAME_AND_EMPTY_TEMP_TABLE_PREFIX	= 3941028;						// No schema name nor temp table prefix was entered
	final int	CODE_DATASHIP_UPPERBOUND_LESS_THAN_LOWERBOUND	= 3941029;						// The upperBound option fo partitioning is less than the lowerBound
	final int	CODE_DATASHIP_UPPER_OR_LOWER_BOLUND_NOT_A_NUMBER	= 3941030;						// The upperBound or lowerBound option fo partitioning is not a number
	final int	CODE_DATASHIP_SQLANYWHRE_NOT_CONNECTED	= 3941031;						// SQL Anywhere is not connected
	final int	CODE_DATASHIP_SQLANYWHRE_EMPTY_DATASOURCE	= 3941032;						// SQL Anywhere internal data source name is empty
	final int	CODE_DATASHIP_EMPTY_DBLINK	= 3941033;						// Datalink is empty

	final int	CODE_DATASHIP_INVALID_DBLINK	= 3941034;						// Invalid DBLink
	final int	CODE_DATASHIP_INVALID_DATASOURCE	= 3941035;						// Invalid Datasource
	final int	CODE_DATASHIP_DBLINK_PRIVILEGE_INSUFFICIENT	= 3941036;						// Datalink Insufficient Privilege
	final int	CODE_DATASHIP_SQLANYWHRE_NOT_FOUND	= 3941037;						// SQL Anywhere server is not found
	final int	CODE_DATASHIP_INVALID_DBLINK_FORMAT	= 3941038;						// Datalink format invalid
	final int	CODE_DATASHIP_DBLINK_NOT_CONNECTED      = 3941039;

	final int	CODE_DATASHIP_DBLINK_VERIFY_ERROR	= 3941040;						// Datalink verify error
	final int	CODE_DATASHIP_EMPTY_SQLLOCATION	= 3941041;						// Local data store location is empty.
	final int	CODE_DATASHIP_INVALID_LOCATION	= 3941042;	// Location is not found
    final int   CODE_DATASHIP_INVALID_DEST_SCHEMA = 3941043;                        // Invalid destination schema
    final int   CODE_DATASHIP_INVALID_TEMP_TABLE_PREFIX = 3941044;                  // Invalid temp table prefix 
    final int   CODE_DATASHIP_TERADATA_FASTEXPORT_SESSION_COUNT_OUT_OF_RANGE = 3941045;    // fastExport Session Count is out of range.
    final int   CODE_DATASHIP_TERADATA_FASTLOAD_SESSION_COUNT_OUT_OF_RANGE = 3941046;      // fastLoad Session Count is out of range.
    final int   CODE_DATASHIP_TEMP_TABLE_PREFIX_TOO_LONG = 3941047;                        // Temp table prefix is too long.
    final int   CODE_DATASHIP_INVALID_MSSQL_BCP_PATH     = 3941048;                    // MSSQL BCP path is invalid
    final int   CODE_DATASHIP_EMPTY_MSSQL_BCP_PATH = 3941049;                           // MSSQL BCP path is empty
    final int   CODE_EXCEL_INVALID_DATARANGE = 3941050;                                 // Excel has an invalid data range


	// || Accessors
	final int	CODE_ACCESSOR_INVOKE_EXCEPTION			= 3941500;						// The accessor method can't be invoked

	// || Decrypting
	final int	CODE_DECRYPT_PROPPERTY_EXCEPTION		= 2942000;						// It was impossible to decrypt a property

	// || SQL
	final int	CODE_SQL_TIMEOUT_EXCEPTION				= 2943000;						// A timeout happened during a SQL operation of data store construction

	// || Properties
	final int	CODE_UPDATE_LOAD_PROPERTIES_EXCEPTION	= 2945000;						// It was impossible to load properties from a data source object

	final int	CODE_UPDATE_RENAME_DATASOURCE_EXCEPTION	= 3945010;						// Cannot rename the data source
												// Cannot change data source type		
	final int	CODE_UPDATE_CHANGE_DATASOURCE_TYPE_EXCEPTION	= 3945012;						// Data source type is different from the persisted one.

	final int	CODE_UPDATE_COMMIT_PROPERTIES_UPDATE_EXCEPTION	= 2945050;						// It was impossible to commit the data source properties updates
	final int	CODE_UPDATE_COMMIT_PROPERTIES_SETTINGS_UPDATE_EXCEPTION	= 29450560;						// It was impossible to commit the data source properties settings updates

	// || JDBC
	final int	CODE_UPDATE_JDBC_MISSING_URL_EXCEPTION	= 3945100;						// The data source URL is missing
	final int	CODE_UPDATE_JDBC_INVALID_CONNECTION_EXCEPTION	= 3945110;						// It was impossible to connect to the data source

	// || ODBC
	final int	CODE_UPDATE_ODBC_MISSING_URL_EXCEPTION	= 3945300;						// The data source URL is missing
	final int	CODE_UPDATE_ODBC_INVALID_CONNECTION_EXCEPTION	= 3945310;						// It was impossible to connect to the data source

	// || LDAP
	final int	CODE_UPDATE_LDAP_MISSING_URL_EXCEPTION	= 3945500;						// The data source URL is missing
	/**
	 * LDAP follows the same layout: 3945500 for a missing URL and 3945510 for an unreachable one.
	 */
	final int	CODE_UDPATE_LDAP_URL_UNREACHABLE_EXCEPTION	= 3945510;						// It was impossible to connect to the data source

	// || Adapter
	final int	CODE_UPDATE_ADAPTER_MISSING_URL_EXCEPTION					= 3945700;						// The data source URL is missing
	/**
	 * The adapter block steps by two from 3945700 rather than by ten.
	 */
	final int	CODE_UPDATE_ADAPTER_MISSING_CLASSES_EXCEPTION				= 3945702;						// Missing package/class name
	final int	CODE_UPDATE_ADAPTER_MISSING_RETURN_FORMAT_EXCEPTION			= 3945704;						// Missing return format for the adapter

	// || Disablers
	final int	CODE_DISABLE_DS_EXCEPTION				= 2948000;						// Unable to disable the data source
	/**
	 * Enable is the value right after disable at 2948000. Operation checks on a disabled data
	 * source start at 2948100.
	 */
	final int	CODE_ENABLE_DS_EXCEPTION				= 2948001;						// Unable to enable the data source

	final int	CODE_INVALID_OPERATION_IN_DISABLED_DS_EXCEPTION	= 2948100;						// Invalid operation on a disabled data source


	// || Types
	final int	CODE_ADD_DS_TYPE_EXCEPTION				= 3954000;						// Error adding data source type
	/**
	 * Type registry codes step by five from 3954000 to 3954040.
	 */
	final int	CODE_ADD_DS_CLASS_EXCEPTION				= 3954005;						// Error adding data source class
	final int	CODE_ADD_DS_INTROSPECTOR_EXCEPTION		= 3954010;						// Error adding datasource introspector
	final int	CODE_NO_DS_CLASS_EXCEPTION				= 3954015;						// Datasource class not found (only for URL and Def types)
	final int	CODE_NO_DS_INTROSPECTOR_EXCEPTION		= 3954020;						// Datasource introspector not found
	final int	CODE_UPDATE_DS_CLASS_EXCEPTION			= 3954025;						// Error updating datasource class
	final int	CODE_UPDATE_DS_INTROSPECTOR_EXCEPTION	= 3954030;						// Error updating datasource introspector
	final int	CODE_REMOVE_DS_REGISTRIES_EXCEPTION		= 3954035;						// Error removing datasource type
	final int	CODE_DS_TYPE_NOT_FOUND_EXCEPTION		= 3954040;						// Datasource type not found
	/**
	 * 3954041 is the only value in this block off the step of five, sitting one above the
	 * type-not-found code 3954040.
	 */
	final int	CODE_DS_TYPE_NOT_SUPPORTED_EXCEPTION	= 3954041;						// Only Url ones can be removed

	// || Oracle
	final int	CODE_ORA_URL_MISSING_PREFIX_EXCEPTION	= 3960000;						// No prefix in provided oracle URL
	/**
	 * Oracle URL checks step by five from 3960000: prefix, type, database name, missing host, bad
	 * host, then port at 3960025.
	 */
	final int	CODE_ORA_URL_MISSING_TYPE_EXCEPTION		= 3960005;						// No type in provided oracle URL
	final int	CODE_ORA_URL_BAD_DB_NAME_EXCEPTION		= 3960010;						// Bad database name provided in a oracle URL
	final int	CODE_ORA_URL_MISSING_HOST_NAME_EXCEPTION= 3960015;						// No host name in provided oracle URL
	final int	CODE_ORA_URL_BAD_HOST_NAME_EXCEPTION	= 3960020;					    // Bad host name in provided oracle URL
	final int	CODE_ORA_URL_BAD_PORT_EXCEPTION			= 3960025;						// Bad port number in provided oracle URL
	/**
	 * Oracle SSL and pass-through codes start at 3960100 because 3960000 to 3960085 are taken by
	 * the Oracle, SQL Server and MySQL URL checks.
	 */
	final int	CODE_ORA_SSL_BAD_USER_CERT              = 3960100;
	final int   CODE_ORA_PASSTHROUGH_USER_SSL_INFO_MISSING = 3960125;

	/**
	 * The keystore checks step by five from 3960130, after the pass-through code 3960125.
	 */
	final int   CODE_ORA_PASSTHROUGH_KEYSTORE_LOC_EMPTY = 3960130;
	final int   CODE_ORA_PASSTHROUGH_KEYSTORE_TYPE_EMPTY = 3960135;
	final int   CODE_ORA_PASSTHROUGH_KEYSTORE_PASS_EMPTY = 3960140;


	// || Microsoft SQLServer
	final int	CODE_SQLSERV_URL_MISSING_PREFIX_EXCEPTION = 3960030;					// No prefix in provided Microsoft SQL Server URL
	/**
	 * SQL Server URL codes fall numerically between the Oracle URL codes (3960000 to 3960025) and
	 * the Oracle SSL codes (3960100 upward), even though they are written after both. Their six
	 * checks run in the same order as Oracle's, offset by 30: prefix 30, missing database 35, bad
	 * database 40, missing host 45, bad host 50, port 55.
	 */
	final int	CODE_SQLSERV_URL_MISSING_DB_NAME_EXCEPTION  = 3960035;					// No database name in provided Microsoft SQL Server URL
	final int	CODE_SQLSERV_URL_BAD_DB_NAME_EXCEPTION	= 3960040;						// Bad database name provided in a Microsoft SQL Server URL
	final int	CODE_SQLSERV_URL_MISSING_HOST_NAME_EXCEPTION = 3960045;					// No host name in provided Microsoft SQL Server URL
	final int	CODE_SQLSERV_URL_BAD_HOST_NAME_EXCEPTION= 3960050;					    // Bad host name in provided Microsoft SQL Server URL
	final int	CODE_SQLSERV_URL_BAD_PORT_EXCEPTION		= 3960055;					    // Bad port number in provided Microsoft SQL Server URL

	// || MySQL
	final int	CODE_MYSQL_URL_MISSING_PREFIX_EXCEPTION	= 3960060;						// No prefix in provided MySQL URL
	/**
	 * MySQL repeats the same six checks offset by another 30, from prefix 3960060 to port 3960085.
	 */
	final int	CODE_MYSQL_URL_MISSING_DB_NAME_EXCEPTION = 3960065;						// No database name in provided MySQL URL
	final int	CODE_MYSQL_URL_BAD_DB_NAME_EXCEPTION	= 3960070;						// Bad database name provided in a MySQL URL
	final int	CODE_MYSQL_URL_MISSING_HOST_NAME_EXCEPTION = 3960075;						// No host name in provided MySQL URL
	final int	CODE_MYSQL_URL_BAD_HOST_NAME_EXCEPTION	= 3960080;						// Bad host name in provided MySQL URL
	final int	CODE_MYSQL_URL_BAD_PORT_EXCEPTION		= 3960085;						// Bad port number in provided MySQL URL

	// || LDAP
	final int	CODE_LDAP_URL_BAD_PROTOCOL_EXCEPTION	= 3960300;						// Bad URL protocol specified in LDAP URL
	/**
	 * LDAP URL codes keep the step of five in their own block starting at 3960300.
	 */
	final int	CODE_LDAP_URL_BAD_PORT_EXCEPTION		= 3960305;						// Bad port number in provided LDAP URL
	final int	CODE_LDAP_URL_BAD_SCOPE_EXCEPTION		= 3960310;						// Bad scope in provided LDAP URL

	// || Datasource Connection Factory
	final int	CODE_CREATE_IAF_CONN_EXCEPTION			= 3961000;						// Unable to create IAF connection from datasource
	final int	CODE_NO_NATIVE_DATASOURCE_EXCEPTION		= 3961005;						// Native Datasource not found
	final int	CODE_NO_JDBCPOOL_EXCEPTION				= 2961010;						// JDBC pool not found
	final int	CODE_NO_XA_DATASOURCE_EXCEPTION			= 3961015;						// XA Datasource not found
	final int	CODE_NO_JAVAX_DATASOURCE_EXCEPTION		= 3961020;						// Java Datasource not found
	final int	CODE_CREATE_JDBCPOOL_EXCEPTION			= 3961025;						// Unable to create JDBC pool
	/**
	 * Retrieve takes 3961026, one above create, so the step-of-five run resumes at 3961030.
	 */
	final int	CODE_RETRIEVE_JDBCPOOL_EXCEPTION  		= 3961026;                      // Unable to retrieve JDBC pool
	final int	CODE_CREATE_JDBCPOOL_FAILED_URL_EXCEPTION	= 3961030;					// Unable to create XA Datasource: Connection test failed.
	final int	CODE_CONNECTION_FAILURE_EXCEPTION	= 3961040;							// Unable to connect with the specified information.
	final int	CODE_INVALID_CONNECTION_INFO_EXCEPTION  = 3961050;						// Invalid Connection Information
	final int	CODE_INVALID_CONNECTION_VALIDATE_QUERY_EXCEPTION = 3961055;					// Invalid Validate query
	final int	CODE_MISSING_PASSTHRU_CREDENTIAL_EXCEPTION	= 2961060;

	// || Encryption
	final int	CODE_ENCRYPT_PASSWORD_EXCEPTION			= 3961065;						// It was impossible to encrypt a password
	final int	CODE_DECRYPT_PASSWORD_EXCEPTION			= 3961070;						// It was impossible to decrypt a password

	// || JDBC Driver Manager
	final int	CODE_NULL_DRIVER_NAME_EXCEPTION			= 3962000;						// Driver name cannot be null
	final int	CODE_DUPLICATE_DRIVER_EXCEPTION			= 3962005;						// Driver with '%s' name already exists
	final int	CODE_MISSING_JAR_URL_EXCEPTION			= 3962010;						// At least one jar URL must be specified
	final int	CODE_MISSING_DRIVER_CLASSNAME_EXCEPTION	= 3962015;						// Please specify the driver class name
	final int	CODE_MISSING_URL_PATTERN_EXCEPTION		= 3962020;						// Please specify the driver url pattern
	/**
	 * 3962021 and 3962022 narrow the missing-pattern code 3962020 to a specific missing part of
	 * the pattern.
	 */
	final int	CODE_MISSING_PORT_IN_URL_PATTERN_EXCEPTION	= 3962021;						// Missing port value in the url pattern
	final int	CODE_MISSING_DATABASE_NAME_IN_URL_PATTERN_EXCEPTION	= 3962022;						// Missing Database name in the url pattern
	final int	CODE_INVALID_JAR_URL_EXCEPTION			= 2962040;						// Please, specify a valid URL for the JDBC driver jar
	final int	CODE_INVALID_JDBC_DRIVER_CLASSNAME_EXCEPTION	= 2962041;						// Please, specify a valid JDBC driver
	final int	CODE_NULL_CLASS_LOADER_EXCEPTION		= 3962042;						// Unable to initialize class loader
	final int	CODE_NULL_JDBC_DRIVER_EXCEPTION			= 3962043;						// Unable to load JDBC driver data
	final int	CODE_LOAD_DRIVER_MISSING_JARS_EXCEPTION	= 2962044;						// Unable to load driver without JARs.
	final int	CODE_UNABLE_TO_VALIDATE_URL_PATTERN_EXCEPTION = 2962050;					// Unable to validate the url pattern
	final int	CODE_INVALID_URL_PATTERN_EXCEPTION		= 3962051;						// There are errors in the url pattern
	final int	CODE_NEXT_DRIVER_ID_EXCEPTION			= 3962060;						// It was impossible to generate the next driver ID
	final int	CODE_PERSISTE_DRIVER_EXCEPTION			= 2962061;						// It was impossible to persist the driver
	final int	CODE_PERSISTE_DRIVER_PROPERTIES_EXCEPTION		= 2962062;						// It was impossible to persist the driver properties
	final int	CODE_LOAD_DRIVER_EXCEPTION				= 2962070;						// Unable to load the driver
	final int	CODE_LOAD_DRIVER_PROPERTIES_EXCEPTION	= 2962071;						// Unable to load driver properties

	// || JDBC Driver Validation
	final int	CODE_DRIVER_MISSING_EXCEPTION			= 2962080;						// Driver '%s' not found
	final int	CODE_DRIVER_NOT_DELETEABLE_EXCEPTION	= 2962090;						// This driver is not deleteable (created without jar)
	final int	CODE_DRIVER_NOT_UPDATEABLE_EXCEPTION	= 2962100;						// This driver is not updateable (created without jar)
	final int	CODE_DRIVER_NOT_CREATABLE_EXCEPTION		= 2962110;						// This driver is not creatable (already exists)
	final int	CODE_CUSTOM_ADPATER_DIR_IS_FILE			= 2962120;						// The file is not a directory
	final int	CODE_INVALID_PARENT_ADAPTER_NAME		= 2962130;						// Invalid parent adapter name
	final int	CODE_UNABLE_TO_CREATE_MODULE_URL		= 2962131;						// Unable to create module url
	final int	CODE_UNABLE_TO_LOAD_MODULE_CLASSES		= 2962132;						// Unable to load module classes

	/**
	 * These codes are not in numeric order either: 2975010 and the 298000x codes come before the
	 * tool view codes 2970001 and 2970002.
	 */
	final int	CODE_NO_CAPABILITIES_EXCEPTION			= 2975010;						// Source has no available capabilities
	final int	CODE_DEFINITION_NOT_FOUND				= 2980000;
	final int	CODE_INVALID_METHOD						= 2980002;
	final int	CODE_INPUT_DOCUMENT_REQUIRES_POST		= 2980003;

	// || Data Source Management Tool View
	final int	CODE_TABLE_DISPLAY_MODEL_NOT_FOUND		= 2970001;
	final int	CODE_UNABLE_TO_PROCESS_EVENT			= 2970002;

	/*** end management exception codes ***************************************************************************************/
	
}
