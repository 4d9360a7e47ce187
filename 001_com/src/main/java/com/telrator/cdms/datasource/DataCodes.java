package com.telrator.cdms.datasource;

/**
 * DataCodes establishes the range of error codes for the Data Node users.
 */
public interface DataCodes {

    // generic exception messages

    /* General exceptions that are thrown by Data Node implementations.
     *
     */
    public static final int CODE_GENERIC_EXCEPTION              = 2900000;
    /**
     * Interface fields are compile-time constants, so compiled callers hold the number itself;
     * changing a value leaves already compiled callers using the old one until they are rebuilt.
     */
    public static final int CODE_NOT_SUPPORTED_EXCEPTION        = 2900001;

    /* The following block corresponds to the Iaf Connection implementations.
     * The format is as follows for core IafConnection: 2910MTT where,
     *    M = Manager code (IO, RA, META, XSQL, Call, DATA, Procedure)
     *    TT = The method specific unique code.
     */
    public static final int CODE_CREATE_IAF_CONN_EXCEPTION               = 2910000;
    /**
     * Under the 2910MTT layout 2910010 reads M=0, TT=10, so it shares manager digit 0 with the
     * create code 2910000.
     */
    public static final int CODE_CLOSED_IAF_CONN_EXCEPTION               = 2910010;
    /**
     * 2910100 to 2910104 all have M=1; only TT, 00 to 04, separates the container fetch and column
     * codes.
     */
    public static final int CODE_CONTINER_FETCH_EXCEPTION                = 2910100;
    public static final int CODE_UNKONWN_COLUMN_ID                       = 2910101;
    public static final int CODE_CONTAINER_LOAD_COLUMNS_EXCEPTION        = 2910102;
    public static final int CODE_CONTAINER_NULL_COLUMN_EXCEPTION         = 2910103;
    public static final int CODE_CONTAINER_CREATE_COLIDENTIFIER_EXCEPIION= 2910104;
    /**
     * All procedure-call codes have M=2; 2910210 to 2910213 differ only in TT, 10 to 13.
     */
    public static final int CODE_CALL_PROCEDURE_EXCEPTION                = 2910200;
    public static final int CODE_OBTIAN_PARAMETERS_EXCEPTION             = 2910210;
    public static final int CODE_NOT_OUTPUT_PARAM_EXCEPTION              = 2910211;
    public static final int CODE_NULL_PROCEDURE_OUTPUT_PARAM_EXCEPTION   = 2910212;
    public static final int CODE_NULL_OUTPUT_PARAM_EXCEPTION             = 2910213;
    /**
     * Update, insert, delete, create container, delete container, commit and rollback each take
     * their own M, 3 through 9, with TT=00. M is one digit, so 2910900 uses the last manager digit
     * this layout has.
     */
    public static final int CODE_UPDATE_TUPLES_EXCEPTION                 = 2910300;
    public static final int CODE_INSERT_TUPLE_EXCEPTION                  = 2910400;
    public static final int CODE_DELETE_TUPLES_EXCEPTION                 = 2910500;
    public static final int CODE_CREATE_CONTAINER_EXCEPTION              = 2910600;
    public static final int CODE_DELETE_CONTAINER_EXCEPTION              = 2910700;
    public static final int CODE_COMMIT_EXCEPTION                        = 2910800;
    public static final int CODE_ROLLBACK_EXCEPTION                      = 2910900;



    /* The following block corresponds to the Relational (JDBC) Connection ...
     * 
     */
    public static final int CODE_JDBC_CREATE_JDBC_CONN_EXCEPTION  = 2911000;
    /**
     * Codes in this block start at 2911000, above every 2910MTT code, the highest of which is
     * 2910900.
     */
    public static final int CODE_JDBC_OBTAIN_SQL_CONN_EXCEPTION   = 2911001;
    public static final int CODE_JDBC_NULL_SQL_CONN_EXCEPTION     = 2911002;
    public static final int CODE_JDBC_CLOSE_SQL_CONN_EXCEPTION    = 2911003;
    public static final int CODE_JDBC_SQL_CONN_AUTOCOMMIT_OFF_EXCEPTION  = 2911004;
    public static final int CODE_JDBC_SQL_CONN_AUTOCOMMIT_ON_EXCEPTION   = 2911005;
    public static final int CODE_JDBC_OBTAIN_PASS_THRU_DS_CONN_EXCEPTION = 2911006;
    public static final int CODE_JDBC_COMMIT_SQL_CONN_EXCEPTION   = 2911010;
    public static final int CODE_JDBC_ROLLBACK_SQL_CONN_EXCEPTION = 2911011;


    /* The following block corresponds to the TableCursor implementations used within
     * the Relational data source connection.
     *
     */
    public static final int CODE_JDBC_SQL_FETCH_STATEMENT_EXCEPTION        = 2911020;
    /**
     * Cursor codes run from 2911020; 2911024 and 2911025 are not assigned between the result set
     * codes and the capabilities code.
     */
    public static final int CODE_JDBC_SQL_FETCH_RESULTSET_EXCEPTION        = 2911021;
    public static final int CODE_JDBC_CONTAINER_FETCH_STATEMENT_EXCEPTION  = 2911022;
    public static final int CODE_JDBC_CONTAINER_FETCH_RESULTSET_EXCEPTION  = 2911023;
    public static final int CODE_JDBC_CONTAINER_LOAD_DS_CAPABILITIES_EXCEPTION = 2911026;
    public static final int CODE_JDBC_CONTAINER_LOAD_COLUMN_METADATA_EXCEPTION = 2911027;

    /**
     * 2911030 to 2911034 cover preparing, clearing, batching and executing statements, one step
     * apart.
     */
    public static final int CODE_JDBC_PREPARE_STATEMENT_EXCEPTION          = 2911030;
    public static final int CODE_JDBC_CLEAR_PREPARED_STATEMENT_PARAMETERS_EXCEPTION = 2911031;
    public static final int CODE_JDBC_ADD_BATCH_EXCEPTION                  = 2911032;
    public static final int CODE_JDBC_EXCECUTE_BATCH_EXCEPTION             = 2911033;
    public static final int CODE_PREPARED_WORK_CLOSED_EXCEPTION            = 2911034;

    /* The following block corresponds to the Procedure implementations used within
     * the Relational data source connection for callables.
     *
     */
    public static final int CODE_JDBC_PROCEDURE_INVOKE_EXCEPTION          = 2911039;

    /**
     * Callable codes run without gaps from 2911039 to 2911065; 2911066 to 2911069 stay unassigned
     * before the streaming block starts at 2911070.
     */
    public static final int CODE_JDBC_CALL_PREPARE_EXCEPTION                          = 2911040;
    public static final int CODE_JDBC_CALL_EXECUTE_EXCEPTION                          = 2911041;
    public static final int CODE_JDBC_CALL_LOAD_PROCEDURE_EXCEPTION                   = 2911042;
    public static final int CODE_JDBC_CALL_NULL_PROCEDURE_EXCEPTION                   = 2911043;
    public static final int CODE_JDBC_CALL_LOAD_PARAMETERS_EXCEPTION                  = 2911044;
    public static final int CODE_JDBC_CALL_BUILD_CALLABLE_WITH_PARAM_META_EXCEPTION   = 2911045;
    public static final int CODE_JDBC_CALL_BUILD_CALLABLE_WITH_PROC_META_EXCEPTION    = 2911046;
    public static final int CODE_JDBC_CALL_BUILD_CALLABLE_WITH_CAPABILITIES_EXCEPTION = 2911047;
    public static final int CODE_JDBC_CALL_REGISTER_PARAM_EXCEPTION                   = 2911048;
    public static final int CODE_JDBC_CALL_PREPARE_CALLABLE_WITH_PARAM_META_EXCEPTION = 2911049;

    public static final int CODE_JDBC_CALL_TOO_FEW_INPUTS_EXCEPTION                   = 2911050;
    public static final int CODE_JDBC_CALL_TOO_MANY_INPUTS_EXCEPTION                  = 2911051;
    public static final int CODE_JDBC_CALL_INVALID_PARAM_DATATYPE_EXCEPTION           = 2911052;
    public static final int CODE_JDBC_CALL_SET_INPUT_VALUE_EXCEPTION                  = 2911053;
    public static final int CODE_JDBC_CALL_BUILD_RESULT_METADATA_EXCEPTION            = 2911054;
    public static final int CODE_JDBC_CALL_GET_CALLABLE_VALUE_EXCEPTION               = 2911055;
    public static final int CODE_JDBC_CALL_PARAM_NO_DIRECTION_EXCEPTION               = 2911056;
    public static final int CODE_JDBC_CALL_CURSOR_METADATA_EXCEPTION                  = 2911057;
    public static final int CODE_JDBC_CALL_CURSOR_COLUMN_DATATYPE_EXCEPTION           = 2911058;
    public static final int CODE_JDBC_CALL_GET_CURSOR_EXCEPTION                       = 2911059;
    public static final int CODE_JDBC_CALL_NO_CURSOR_DEFINED_EXCEPTION                = 2911060;
    public static final int CODE_JDBC_CALL_INVALID_CURSOR_COLUMN_DATATYPE_EXCEPTION   = 2911061;
    public static final int CODE_JDBC_CALL_GET_CURSOR_RESULT_EXCEPTION                = 2911062;
    public static final int CODE_JDBC_CALL_GET_CURSOR_COLUMN_VALUE_EXCEPTION          = 2911063;
    public static final int CODE_JDBC_CALL_CURSOR_NO_DEFINITION_EXCEPTION             = 2911064;
	public static final int CODE_JDBC_CALL_CURSOR_SIGNATURE_MISMATCH_EXCEPTION        = 2911065;

	
    /* The following block corresponds to the Relational Connection operations for Executes
     * using streaming result sets.
     *
     */
    public static final int CODE_JDBC_EXEC_NO_NATIVE_STATEMENT_EXCEPTION   = 2911070;
    public static final int CODE_JDBC_EXEC_STATEMENT_EXCEPTION             = 2911071;
    public static final int CODE_JDBC_EXEC_STATEMENT_EXCEPTION_SQL_EX      = 2911072;



    /* The following block corresponds to the Relational Connection operations for updates.
     *
     */
    public static final int CODE_JDBC_UPDATE_TOO_MANY_VALUES_EXCEPTION        = 2911080;
    /**
     * The update block skips 2911087 to 2911089 between the metadata codes and the no-columns code
     * 2911090.
     */
    public static final int CODE_JDBC_UPDATE_NOT_ENOUGH_VALUES_EXCEPTION      = 2911081;
    public static final int CODE_JDBC_UPDATE_INCORRECT_DATATYPE_EXCEPTION     = 2911082;
    public static final int CODE_JDBC_UPDATE_UNSUPPORTED_DATATYPE_EXCEPTION   = 2911083;
    public static final int CODE_JDBC_UPDATE_NOT_NULLABLE_EXCEPTION           = 2911084;
    public static final int CODE_JDBC_UPDATE_CHECK_METADATA_EXCEPTION         = 2911085;
    public static final int CODE_JDBC_UPDATE_DATATYPE_METADATA_EXCEPTION      = 2911086;
    public static final int CODE_JDBC_UPDATE_NO_COLUMNS_EXCEPTION             = 2911090;
    public static final int CODE_JDBC_UPDATE_NO_VALUES_EXCEPTION              = 2911091;
    public static final int CODE_JDBC_UPDATE_INVALID_INPUTS_EXCEPTION         = 2911092;
    public static final int CODE_JDBC_UPDATE_BUILD_SQL_METADATA_EXCEPTION     = 2911093;
    public static final int CODE_JDBC_UPDATE_SET_VALUE_SQL_EXCEPTION          = 2911094;
    public static final int CODE_JDBC_UPDATE_EXEC_EXCEPTION                   = 2911095;

    /**
     * 2911096 follows the last update code 2911095, so it sits in the update range even though it
     * concerns clearing a batch.
     */
    public static final int CODE_JDBC_CLEAR_BATCH_EXCEPTION                   = 2911096;


    
    // Oracle specific DataCodes

    public static final int CODE_ORACLE_CALL_REGISTER_PARAM_EXCEPTION                 = 2911248;
    /**
     * This block keeps the last two digits of the generic callable codes, offset by 200: 2911048 +
     * 200 = 2911248 for the register failure, 2911050 + 200 = 2911250 for too few inputs.
     */
    public static final int CODE_ORACLE_CALL_PREPARE_CALLABLE_WITH_PARAM_META_EXCEPTION = 2911249;
    public static final int CODE_ORACLE_CALL_TOO_FEW_INPUTS_EXCEPTION                  = 2911250;
    public static final int CODE_ORACLE_CALL_TOO_MANY_INPUTS_EXCEPTION                 = 2911251;
    public static final int CODE_ORACLE_UNABLE_TO_CREATE_STATEMENT                     = 2911252;

    
    

    // Access specific DataCodes

    public static final int CODE_ACCESS_SQL_FETCH_STATEMENT_EXCEPTION = 2911820;
    /**
     * The result set code repeats the JDBC one offset by 800: 2911021 + 800 = 2911821.
     */
    public static final int CODE_ACCESS_SQL_FETCH_RESULTSET_EXCEPTION = 2911821;



    /* The following block corresponds to the ODBC Connection ...
     *
     */
    public static final int CODE_ODBC_OBTAIN_SQL_CONN_EXCEPTION   = 2913001;
    /**
     * These end in the same digits as the JDBC connection codes, 001, 002, 004 and 005, under the
     * 2913 prefix; 2913003 is not assigned.
     */
    public static final int CODE_ODBC_NULL_SQL_CONN_EXCEPTION     = 2913002;
    public static final int CODE_ODBC_SQL_CONN_AUTOCOMMIT_OFF_EXCEPTION  = 2913004;
    public static final int CODE_ODBC_SQL_CONN_AUTOCOMMIT_ON_EXCEPTION   = 2913005;



    /* The following block corresponds to the EXCEL (JDBC) Connection ...
     *
     */
    public static final int CODE_EXCEL_SQL_FETCH_STATEMENT_EXCEPTION        = 2913120;
    /**
     * Like the other fetch pairs, the statement code ends in 20 and the result set code in 21.
     */
    public static final int CODE_EXCEL_SQL_FETCH_RESULTSET_EXCEPTION        = 2913121;



    /* The following block corresponds to the LDAP Connection ...
     */
    public static final int CODE_LDAP_OBTAIN_CONNECTION_EXCEPTION         = 2914100;
    /**
     * Declaration order differs from numeric order: 2914500 is declared before 2914110. Only the
     * value is reported, so order in the file has no effect.
     */
    public static final int CODE_LDAP_CLOSE_CONNECTION_EXCEPTION         = 2914500;
    public static final int CODE_LDAP_CONTEXT_CREATE_NAMING_EXCEPTION     = 2914110;



    /* The following block corresponds to the IO Connection ...
     */
    public static final int CODE_IO_EXCEPTION             = 2915042;
    /**
     * IO codes are consecutive from 2915042 to 2915057; JMS codes start at 2915100, leaving
     * 2915058 to 2915099 unassigned.
     */
    public static final int    CODE_PARSE_REPLY             = 2915043;
    public static final int    CODE_MISSING_ENVELOPE_ELEMENT= 2915044;
    public static final int    CODE_MISSING_BODY_ELEMENT    = 2915045;
    public static final int    CODE_SOAP_FAULT              = 2915046;
    public static final int    CODE_INSTANTIATE_TRANSFORM   = 2915047;
    public static final int    CODE_EXECUTE_TRANSFORM       = 2915048;
    public static final int    CODE_IO_EXCEPTION_AT_ENDPOINT= 2915049;
    public static final int    CODE_WRONG_NUM_PIPELINE_ARS  = 2915050;
    public static final int    CODE_JMS_BINDING_RUNTIME_EXCEPTION = 2915051;
    public static final int    CODE_MISSING_SOAP_OPERATION_MODEL = 2915052;
    public static final int    CODE_MISSING_SOAP_SERVICE_OR_DEFINITION = 2915053;
    public static final int    CODE_MISSING_SOAP_DEFINITION_SOURCE = 2915054;
    public static final int    CODE_EXECUTE_SOAP			   = 2915055;
    public static final int    CODE_MISSING_SOAP_PORT         = 2915056;
    public static final int    CODE_MISSING_HTTP_OPERATION_MODEL = 2915057;

    /* The following block corresponds to the REST Response.
     */
    public static final int    CODE_REST_RESPONSE_INVALID_DATATYPE = 2918000;
    /**
     * REST codes open a separate 2918 range, well above the IO and JMS codes.
     */
    public static final int    CODE_MISSING_REST_OPERATION_MODEL	   = 2918001;

    
    /* The following block corresponds to the JMS Connection ...
     * The format for JMS connection is in 291510X where,
     *    X = The method specific unique code.
     */
    public static final int CODE_JMS_OBTAIN_CONNECTION_EXCEPTION   =  2915100;
    /**
     * In the 291510X layout X is one digit: 2915100 has X=0 and 2915101 has X=1, so the layout
     * holds at most ten JMS codes.
     */
    public static final int CODE_JMS_CLOSE_CONN_EXCEPTION          =  2915101;


    /* The following block corresponds to the Adapter Connection ...
     */
    public static final int CODE_ADAPTER_GET_EXEC_RESULT_EXCEPTION            = 2919000;
    /**
     * Adapter codes step by 10, from 2919000 to 2919040.
     */
    public static final int CODE_ADAPTER_GET_ADAPTER_ID_EXCEPTION             = 2919010;
    public static final int CODE_ADAPTER_GET_ADAPTER_GENERIC_EXCEPTION        = 2919020;
    public static final int CODE_ADAPTER_NULL_ADAPTER_EXCEPTION               = 2919030;
    public static final int CODE_ADAPTER_XML_PARSING_EXCEPTION                = 2919040;



    /* The following block corresponds to the DataSet implementation ...
     * The format for IafDataSet connection is in 2920XX Y where,
     *    XX = The method specific unique code.
     *    Y  = Connection.
     */
    // DataSetImpl exceptions
    public static final int	CODE_DATASET_CLOSED_EXCEPTION                    = 2920100;
    /**
     * Under the 2920XX Y layout 2920120 reads XX=12, Y=0; every code in this block ends in Y=0.
     */
    public static final int CODE_DATASET_CANCELLED_EXCEPTION                 = 2920120;
    public static final int CODE_DATASET_FINSHED_PUSH_EXCEPTION              = 2920140;


    /* The following block corresponds to the DatasetMetadata implementations ...
     * The format for DatasetMetadata connection is in 2921XXX where,
     *    XXX = The method specific unique code.
     */
    public static final int CODE_DATASET_METADATA_INVALID_COLUMN_ID_EXCEPTION    = 2921000;


    /* The following block corresponds to the TableDataSet implementation ...
     * The format for IafDataSet connection is in 2921 XXX where,
     *    XXX = The method specific unique code.
     */
    public static final int CODE_TABLE_DATASET_BUFFER_EMPTY_EXCEPTION     = 2921020;
    /**
     * Table dataset codes share the 2921 prefix with the metadata code 2921000 and differ only in
     * XXX: 000 there, 020 and above here.
     */
    public static final int	CODE_TABLE_DATASET_NO_MORE_ROW_EXCEPTION      = 2921021;
    public static final int CODE_TABLE_DATASET_NEXT_INTERRUPTED_EXCEPTION = 2921022;
    public static final int CODE_TABLE_DATASET_PUSH_INTERRUPTED_EXCEPTION = 2921040;
    public static final int CODE_TABLE_DATASET_NO_SCROLLABLE_EXCEPTION    = 2921060;

    
    /* The following block corresponds to the FunctionDataSet implementations ...
     * The format for IafDataSet connection is in 2922 XXX where,
     *    XXX = The method specific unique code.
     */
    public static final int	CODE_FUNCTIONDATASET_COMPUTE_NEXT_EXCEPTION = 2922000;


    /* The following block corresponds to the JDBCDataSet implementations ...
     */
    public static final int	CODE_JDBC_DATASET_NEXT_EXCEPTION                = 3923000;
    public static final int	CODE_JDBC_DATASET_TIMEOUT_OCCURED_EXCEPTION      = 3923010;
    /**
     * From here the codes step by 10, from 2923010 to 2923080.
     */
    public static final int CODE_JDBC_DATASET_PREVIOUS_EXCEPTION             = 2923010;
    public static final int CODE_JDBC_DATASET_FIRST_EXCEPTION                = 2923020;
    public static final int CODE_JDBC_DATASET_IS_FIRST_EXCEPTION             = 2923030;
    public static final int CODE_JDBC_DATASET_LAST_EXCEPTION                 = 2923040;
    public static final int CODE_JDBC_DATASET_IS_LAST_EXCEPTION              = 2923050;
    public static final int CODE_JDBC_DATASET_INVALID_POS_EXCEPTION          = 2923060;
    public static final int CODE_JDBC_DATASET_GET_VALUE_EXCEPTION            = 2923070;
    public static final int CODE_JDBC_DATASET_DECODE_VALUE_EXCEPTION         = 2923080;

    /* The following block corresponds to the LDAPDataSet implementations ...
     * The format for IafDataSet connection is in 2924XX Y where,
     *    XX = The method specific unique code.
     *    Y  = Connection.
     */
    public static final int CODE_LDAP_DATASET_OBTAIN_RESULTS_EXCEPTION                = 2924100;
    /**
     * In the 2924XX Y layout the naming-exception variant sets Y=1: 2924101 is XX=10, Y=1, paired
     * with 2924100 where Y=0.
     */
    public static final int CODE_LDAP_DATASET_OBTAIN_RESULTS_NAMING_EXCEPTION         = 2924101;
    public static final int CODE_LDAP_DATASET_NEXT_RESULT_EXCEPTION                   = 2924110;
    public static final int CODE_LDAP_DATASET_NEXT_RESULT_NAMING_EXCEPTION            = 2924111;
    public static final int CODE_LDAP_DATASET_FETCH_RESULT_EXCEPTION                  = 2924130;
    public static final int CODE_LDAP_DATASET_FETCH_RESULT_NAMING_EXCEPTION           = 2924131;
    public static final int CODE_LDAP_DATASET_FETCH_NULL_RESULT_EXCEPTION             = 2924132;

    /* The following block corresponds to the ADAPTERDataSet implementations ...
     * The format for IafDataSet connection is in 2929 XXX where,
     *    XXX = The method specific unique code.
     */
    public static final int CODE_ADAPTER_DATASET_MISSING_ENVELOPE_EXCEPTION = 2929000;
    public static final int CODE_ADAPTER_DATASET_MISSING_BODY_EXCEPTION     = 2929001;

    /* The following block corresponds to the Data Value factory exceptions
     * that were created for all Data Node users.
     */
    public static final int CODE_VALUE_EXCEPTION                      = 2940000;
    /**
     * Creation codes are grouped by tens: 2941010 to 2941013 integers, 2941020 to 2941024 floating
     * and decimal, 2941030 to 2941032 date and time, 2941040 boolean, 2941050 binary.
     */
    public static final int CODE_CREATE_VALUE_EXCEPTION               = 2941000;
    public static final int CODE_CREATE_INTEGER_VALUE_EXCEPTION       = 2941010;
    public static final int CODE_CREATE_SMALLINT_VALUE_EXCEPTION      = 2941011;
    public static final int CODE_CREATE_TINYINT_VALUE_EXCEPTION       = 2941012;
    public static final int CODE_CREATE_LONG_VALUE_EXCEPTION          = 2941013;
    public static final int CODE_CREATE_FLOAT_VALUE_EXCEPTION         = 2941020;
    public static final int CODE_CREATE_REAL_VALUE_EXCEPTION          = 2941021;
    public static final int CODE_CREATE_DOUBLE_VALUE_EXCEPTION        = 2941022;
    public static final int CODE_CREATE_DECIMAL_VALUE_EXCEPTION       = 2941023;
    public static final int CODE_CREATE_NUMERIC_VALUE_EXCEPTION       = 2941024;
    public static final int CODE_CREATE_DATE_VALUE_EXCEPTION          = 2941030;
    public static final int CODE_CREATE_TIMESTAMP_VALUE_EXCEPTION     = 2941031;
    public static final int CODE_CREATE_TIME_VALUE_EXCEPTION          = 2941032;
    public static final int CODE_CREATE_BOOLEAN_VALUE_EXCEPTION       = 2941040;
    public static final int CODE_CREATE_BINARY_DECODE_VALUE_EXCEPTION = 2941050;

    /**
     * Comparison codes use the 2942 prefix; most step by 10, with 2942001 next to the base
     * 2942000.
     */
    public static final int CODE_COMPARE_VALUE_EXCEPTION                    =  2942000;
    public static final int CODE_COMPARE_VALUE_NOT_SUPPORTED_EXCEPTION      =  2942001;
    public static final int CODE_INCORRECT_DATETYPE_VALUE_COMPARISION_EXCEPTION = 2942010;
    public static final int CODE_NO_VALUE_EXCEPTION                         =  2942020;
    public static final int CODE_NO_DATATYPE_VALUE_EXCEPTION                =  2942030;
    public static final int CODE_COMPARE_INVALID_LIKE_PATTERN_EXCEPTION     = 2942040; 
    
    /* The following block corresponds to the Custom Procedure exceptions
     * that were created for all Data Node users.
     */
    public static final int CODE_CUSTOMPROC_DATASOURCE_MISMATCH      = 2950000;
    public static final int CODE_CUSTOMPROC_CLASSNOTFOUND             = 2950001;


    /* The following block corresponds to Predicate Query 
     * 
     */
    public static final int CODE_PQ_INVALID_PARAMS      = 2960001;
    public static final int CODE_PQ_INVALID_SUBST_PARAM = 2960002;
    
    
    // Processor codes
    public static final int CODE_DATASHIP_NOT_SUPPORTED	     = 2980001;
    /**
     * Processor codes run consecutively from 2980001.
     */
    public static final int CODE_DATASHIP_NOT_INITIALIZED    = 2980002;
    public static final int CODE_COST_ESTIMATE_FAILED        = 2980003;
}
