/*
 * Holds the IF EXISTS, CASCADE and RESTRICT flags shared by every DROP statement and renders the
 * trailing option for their toString.
 */
package com.telrator.cdms.services.parser;

/**
 * DROP ... [IF EXISTS] ... [CASCADE | RESTRICT].
 */
public abstract class DropStatement extends DdlStatement {

    private boolean ifExists;
    private boolean cascade;
    private boolean restrict;

    public boolean isIfExists() {
        return ifExists;
    }

    public void setIfExists(boolean ifExists) {
        this.ifExists = ifExists;
    }

    public boolean isCascade() {
        return cascade;
    }

    public void setCascade(boolean cascade) {
        this.cascade = cascade;
    }

    public boolean isRestrict() {
        return restrict;
    }

    public void setRestrict(boolean restrict) {
        this.restrict = restrict;
    }

    protected String optionsToString() {
        // CASCADE takes precedence: if both flags are set only " CASCADE" is printed, and with
        // neither the result is empty.
        return cascade ? " CASCADE" : restrict ? " RESTRICT" : "";
    }
}
