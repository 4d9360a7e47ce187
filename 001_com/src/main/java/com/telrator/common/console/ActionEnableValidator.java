package com.telrator.common.console;

/**
 * Names the rule by which the monitor client enables a console action; the server sends the
 * class name with the action's data type. This one enables the action whenever it is shown.
 */
public class ActionEnableValidator {
}
