package com.telrator.cdms.function.date;

/**
 * <p>Alias of the DATE_TRUNC function.</p>
 */
public class DateTruncAliasFunction extends DateTruncFunction {

    /**
     * Behaves exactly as DATE_TRUNC. Only the identifier passed to the constructor sets it apart.
     */
    public DateTruncAliasFunction(int identifier) {
        super(identifier);
    }   
}
