package com.telrator.cdms.function.hive;

import com.telrator.cdms.function.PushOnlyFunction;

public class IfFunction extends PushOnlyFunction {
    public IfFunction(int identifier) {
        // Supplies only the identifier and the name "if"; all behaviour comes from
        // PushOnlyFunction.
        super(identifier, "if");
    }

}
