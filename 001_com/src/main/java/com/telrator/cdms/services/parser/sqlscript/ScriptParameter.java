package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.ParsedObject;

public class ScriptParameter extends ParsedObject {
}
