package com.telrator.cdms.services.parser.sqlscript;

import java.util.List;

/**
 * PATH path, ...: the containers searched for unqualified names; each path (a String[]) with the
 * place (x line, y column) it is written at.
 */
public class PathStatement extends ScriptStatement {

    private final List paths;
    private final List coordinates;

    public PathStatement(List paths, List coordinates) {
        this.paths = paths;
        this.coordinates = coordinates;
    }

    public List getPaths() {
        return paths;
    }

    public List getCoordinates() {
        return coordinates;
    }
}
