package com.telrator.cdms.services.parser;

/**
 * An aggregate with a KEEP (DENSE_RANK FIRST|LAST ORDER BY ...) clause; one with a WITHIN GROUP
 * (ORDER BY ...) clause is a plain KeepSpecificationFunction.
 */
public class KeepSpecification extends KeepSpecificationFunction {

    public KeepSpecification(String name) {
        super(name);
    }
}
