/*
 * Builds a CisComponentType from annotation text, one declaration per line. Each trimmed line that
 * is wholly a declaration gives its kind and its quoted attributes; the kind chooses whether a
 * service, reference or property is added, and other lines are skipped.
 */
package com.telrator.server.soa.runtime.implementation.xquery.xml;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the component type from the annotation lines of an XQuery implementation, one declaration
 * a line:
 * <pre>
 * (:@service name="s" interface="ns#wsdl.interface(PortType)":)
 * (:@reference name="r" interface="ns#wsdl.interface(PortType)":)
 * (:@property name="p" type="java" class="java.lang.String":)
 * (:@property name="q" type="xml" qname="{ns}local":)
 * </pre>
 */
class XQueryAnnotationParser {

    /**
     * Group one is the kind and group two the text up to the closing ":)"; matches() needs the
     * whole trimmed line, so a declaration with text after it is skipped.
     */
    private static final Pattern DECLARATION = Pattern.compile("\\(:@\\s*(\\w+)(.*?):\\)");
    /**
     * Only double-quoted values are read, and a value cannot contain a double quote; other
     * attribute text is ignored.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

    static CisComponentType parse(String annotation) {
        CisComponentType componentType = new CisComponentType();
        // Splits on "\n" only; a trailing "\r" is removed by trim.
        for (String line : annotation.split("\n")) {
            Matcher m = DECLARATION.matcher(line.trim());
            if (!m.matches()) {
                continue;
            }
            Map<String, String> attrs = new HashMap<String, String>();
            // For the line (:@service name="s" interface="ns#wsdl.interface(P)":), this gives name
            // "s" and interface "ns#wsdl.interface(P)"; a repeated attribute keeps its last value.
            for (Matcher a = ATTRIBUTE.matcher(m.group(2)); a.find();) {
                attrs.put(a.group(1), a.group(2));
            }
            String kind = m.group(1);
            String name = attrs.get("name");
            // Name is the one attribute checked; a missing interface, type, class or qname is
            // stored as null.
            if (name == null) {
                throw new IllegalArgumentException("Annotation without a name: " + line);
            }
            if ("service".equals(kind)) {
                componentType.getServices().add(new CisService(name, attrs.get("interface")));
            } else if ("reference".equals(kind)) {
                componentType.getReferences().add(new CisReference(name, attrs.get("interface")));
            } else if ("property".equals(kind)) {
                componentType.getProperties().add(
                    new CisProperty(name, attrs.get("type"), attrs.get("class"), attrs.get("qname")));
            } else {
                // A well-formed declaration of any other kind stops the whole parse instead of
                // being skipped.
                throw new IllegalArgumentException("Unknown annotation " + kind + ": " + line);
            }
        }
        return componentType;
    }
}
