/*
 * Holds an action's name, attribute definitions and annotation text, all set once in the
 * constructor, and builds a readable help text from them.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;

import java.util.Iterator;

public class ServerActionDef{
    protected String name;
    protected AttributeDefList attributeDefs;
    protected String annotation;

    public ServerActionDef(String name, AttributeDefList attributeDefs, String annotation) {
        super();
        this.annotation = annotation;
        this.attributeDefs = attributeDefs;
        this.name = name;
    }

    public String getAnnotation() {
        return this.annotation;
    }

    public AttributeDefList getAttributeDefs() {
        return attributeDefs;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Builds the annotation, a blank line and an "Attributes:" heading, then one
     * four-space-indented line per attribute annotation in list order. A null or empty list gives
     * the single line "    N/A". A null annotation is appended as the text "null", as StringBuffer
     * does for null strings.
     */
    public String getFullAnnotation() {
        StringBuffer buff = new StringBuffer();
        buff.append(getAnnotation());
        buff.append("\n\n");

        buff.append("Attributes:\n");
        if (attributeDefs == null || attributeDefs.size() == 0) {
            buff.append("    N/A" + "\n");
        }
        else {
            for (Iterator iter = attributeDefs.iterator(); iter.hasNext();) {
                AttributeDef def = (AttributeDef)iter.next();
                buff.append("    ");
                buff.append(def.getAnnotation());
                buff.append("\n");
            }
        }

        return buff.toString();
    }
}
