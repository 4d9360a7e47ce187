/*
 * Lists the XML function classes in a fixed order, where each entry's position matches the index
 * noted beside it, so reordering the entries changes which class sits at each index.
 */
package com.telrator.cdms.function.xml;

public interface XmlFunctions extends XmlMetadata {
    public static final Class[] functions = {
        XPathFunction.class,            // 0
        XsltFunction.class,             // 1
        XmlConcatFunction.class,        // 2
        XmlElementFunction.class,       // 3
        XmlAttributesFunction.class,    // 4
        XmlTextFunction.class,          // 5
        XmlForestFunction.class,        // 6
        XmlQueryFunction.class,         // 7
        XmlDocumentFunction.class,      // 8
        XmlNamespacesFunction.class,    // 9
        XmlCommentFunction.class,       // 10
        XmlPiFunction.class };          // 11
}
