package com.telrator.server.soa.runtime.core;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tuscany.sca.contribution.Contribution;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.xsd.DefaultXSDFactory;
import org.apache.tuscany.sca.xsd.XSDefinition;
import org.apache.tuscany.sca.xsd.xml.XSDModelResolver;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Resolves XML schema definitions within a contribution, and aggregates several into one.
 */
public class CisXSDModelResolver extends XSDModelResolver {

    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    public CisXSDModelResolver(Contribution contribution, ModelFactoryExtensionPoint modelFactories) {
        super(contribution, modelFactories);
    }

    /**
     * One definition for several: its document is a schema importing each of them (by namespace
     * and location), read into one schema collection.
     *
     * @param load true to read the definitions that have a document but no schema yet
     */
    public XSDefinition loadAggregated(List<XSDefinition> definitions, boolean load) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().newDocument();
        Element schema = doc.createElementNS(XSD_NS, "xsd:schema");
        doc.appendChild(schema);
        XmlSchemaCollection collection = new XmlSchemaCollection();
        for (XSDefinition definition : definitions) {
            String location = definition.getLocation() == null ? null : definition.getLocation().toString();
            if (load && definition.getSchema() == null && definition.getDocument() != null) {
                definition.setSchema(collection.read(definition.getDocument(), location, null));
            }
            Element imp = doc.createElementNS(XSD_NS, "xsd:import");
            if (definition.getNamespace() != null) {
                imp.setAttribute("namespace", definition.getNamespace());
            }
            if (location != null) {
                imp.setAttribute("schemaLocation", location);
            }
            schema.appendChild(imp);
        }
        XSDefinition aggregated = new DefaultXSDFactory().createXSDefinition();
        aggregated.setAggregatedDefinitions(definitions);
        aggregated.setDocument(doc);
        aggregated.setSchemaCollection(collection);
        aggregated.setSchema(collection.read(doc, null));
        return aggregated;
    }
}
