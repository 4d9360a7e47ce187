/*
 * Writes server action definitions as XML in the admin server namespace: writeActionDefs wraps a
 * list of definitions in one actions element and delegates each entry to writeActionDef, which
 * writes its name, attribute definitions and full annotation in that order.
 */
package com.telrator.server.api.ws.server;

import com.telrator.common.api.AbstractCoder;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.server.api.core.serveraction.ServerActionDef;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.util.Iterator;
import java.util.List;

public class ServerCoder extends AbstractCoder {

    static final String NAMESPACE = "http://www.telrator.com/services/system/admin/server";

    static final String E_ACTION        = "action";
    static final String E_ACTIONS       = "actions";
    static final String E_ANNOTATION    = "annotation";
    static final String E_ATTRIBUTE_DEFS = "attributeDefs";
    static final String E_NAME          = "name";

    public static void writeActionDefs(
            final XmlWriter writer,
            final List actionDefs)
                    throws XmlException
    {
        writer.writeStartElement(E_ACTIONS, NAMESPACE);
        // The list is raw, so each element is cast to ServerActionDef and any other type fails
        // with ClassCastException; an empty list yields an empty actions element.
        for (Iterator iter=actionDefs.iterator();iter.hasNext();) {
            ServerActionDef def = (ServerActionDef) iter.next();
            writeActionDef(writer, def);
        }
        writer.writeEndElement(E_ACTIONS, NAMESPACE);
    }

    public static void writeActionDef(
            final XmlWriter writer,
            ServerActionDef def)
                    throws XmlException
    {
        writer.writeStartElement(E_ACTION, NAMESPACE);
        writer.writeElement(E_NAME, NAMESPACE, def.getName());
        // Attribute definitions are written by ApiAttributeCoder under an attributeDefs element in
        // this namespace.
        ApiAttributeCoder.writeAttributeDefsList(writer, E_ATTRIBUTE_DEFS, NAMESPACE, def.getAttributeDefs());
        writer.writeElement(E_ANNOTATION, NAMESPACE, def.getFullAnnotation());
        writer.writeEndElement(E_ACTION, NAMESPACE);
    }
}
