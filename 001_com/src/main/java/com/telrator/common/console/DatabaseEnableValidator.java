package com.telrator.common.console;

/**
 * Enables a console action of the data source table only while the selected rows are databases.
 */
public class DatabaseEnableValidator extends TableActionEnableValidator {
}
