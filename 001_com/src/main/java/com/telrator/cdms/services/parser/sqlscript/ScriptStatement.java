package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.ParsedObject;

public abstract class ScriptStatement extends ParsedObject {
}
