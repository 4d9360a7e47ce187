package com.telrator.server.customproc.resources;

/**
 * Keys of the messages in the CustomProcMessages bundle.
 */
public interface CustomProcMessageKeys
{
    /** {0}: the data source path. */
    String DATASOURCE_DOES_NOT_EXIST = "DatasourceDoesNotExist";

    /** {0}: the user name, {1}: the data source path. */
    String INSUFFICIENT_DATASOURCE_PRIVILEGE = "InsufficientDatasourcePrivilege";

    /** {0}: the number of arguments given, {1}: the index of the first one missing. */
    String INCORRECT_ARG_COUNT = "IncorrectArgCount";
}
