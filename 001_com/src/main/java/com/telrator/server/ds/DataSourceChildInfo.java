/*
 * Mutable holder describing one child of a data source: its repository path, a numeric type code
 * and an introspection state, all set by the constructor and changeable afterward through setters.
 */
package com.telrator.server.ds;

import com.telrator.common.repository.Path;

public class DataSourceChildInfo {
    Path    path;
    short   type;
    int     introspectState;
    
    public DataSourceChildInfo(Path path,short type,int ints) {
        this.path = path;
        this.type = type;
        this.introspectState = ints;
    }

    public Path getPath() {return path;}
    public void setPath(Path path) {this.path = path;}
    public short getType() {return type;}
    public void setType(short type) {this.type = type;}
    public int getIntrospectState() {return introspectState;}
    public void setIntrospectState(int introspectState) {this.introspectState = introspectState;}
    
}
