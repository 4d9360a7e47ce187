package com.telrator.common.console;

/**
 * Enables a console action of a table only while rows of the table are selected.
 */
public class TableActionEnableValidator extends ActionEnableValidator {
}
