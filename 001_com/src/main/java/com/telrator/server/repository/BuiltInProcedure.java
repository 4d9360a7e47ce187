/*
 * Exposes a procedure's implementation class name, kept as the "ClassName" attribute of the
 * decorated metadata, through a typed getter and setter.
 */
package com.telrator.server.repository;

public class BuiltInProcedure extends ProcedureDecorator {

    public BuiltInProcedure(Metadata metadata) {
        super(metadata);
    }

    public String getImplementationClassName () {
        return (String) getAttribute("ClassName");
    }

    public void setImplementationClassName (String className) {
        setAttribute("ClassName", className);
    }
    
}
