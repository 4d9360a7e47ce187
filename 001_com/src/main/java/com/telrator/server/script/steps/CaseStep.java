/*
 * Renders a case step for tracing as CASE WHEN followed by the first branch's condition, reusing
 * IfStep's branches.
 */
package com.telrator.server.script.steps;

public class CaseStep extends IfStep {

    @Override
    public String trace() {
        StringBuffer buf = new StringBuffer();

        buf.append("CASE WHEN ");
        IfBranch b;
        if (branches.get(0) != null) {
            b = (IfBranch) branches.get(0);
            buf.append(b.condition.toString());
        }
        return buf.toString();
    }

}
