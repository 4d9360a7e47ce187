package com.telrator.cdms.services.parser;

/**
 * USE SOURCE path: the statements that follow act on that data source.
 */
public class UseSource extends DdlStatement {

    private final String[] path;

    public UseSource(String[] path) {
        this.path = path;
    }

    public String[] getPath() {
        return path;
    }

    public String toString() {
        return "USE SOURCE " + ParserUtil.toPath(path);
    }
}
