/*
 * Adds WSDL definitions to Tuscany's per-contribution WSDL resolver. A definition that has no
 * parsed WSDL yet and a location in the cis scheme is first read with WSDL4J from the URL that
 * ServiceRegistry.newURL gives, without following its imports, and each of its inline schemas
 * becomes a resolved XSDefinition. Every definition then goes to the superclass, except when that
 * reading fails.
 */
package com.telrator.server.soa.runtime.core;

import com.telrator.server.soa.model.assembly.ServiceRegistry;

import java.net.URL;

import javax.wsdl.Definition;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.xml.WSDLReader;

import org.apache.tuscany.sca.contribution.Contribution;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLDefinition;
import org.apache.tuscany.sca.interfacedef.wsdl.xml.WSDLModelResolver;
import org.apache.tuscany.sca.xsd.XSDFactory;
import org.apache.tuscany.sca.xsd.XSDefinition;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.xml.sax.InputSource;

/**
 * Resolves WSDL definitions (and what they import) within a contribution. A definition kept in
 * the repository (a "cis" location, see ServiceRegistry) is read when it is added, with its inline
 * schemas, through the URL's own handler.
 */
public class CisWSDLModelResolver extends WSDLModelResolver {

    /**
     * Taken from the contribution's model factories and used to create the XSDefinitions for
     * inline schemas.
     */
    private XSDFactory xsdFactory;

    public CisWSDLModelResolver(Contribution contribution, ModelFactoryExtensionPoint modelFactories) {
        super(contribution, modelFactories);
        xsdFactory = modelFactories.getFactory(XSDFactory.class);
    }

    @Override
    public void addModel(Object resolved) {
        WSDLDefinition definition = (WSDLDefinition) resolved;
        // A definition that is already parsed, has no location or uses another scheme passes
        // straight to the superclass.
        if (definition.getDefinition() == null && definition.getLocation() != null
                && "cis".equals(definition.getLocation().getScheme())) {
            try {
                URL url = ServiceRegistry.newURL(definition.getLocation());
                javax.wsdl.factory.WSDLFactory wsdl4jFactory = javax.wsdl.factory.WSDLFactory.newInstance();
                WSDLReader reader = wsdl4jFactory.newWSDLReader();
                reader.setFeature("javax.wsdl.verbose", false);
                // With importDocuments off, only this one document is read, and its imported WSDLs
                // are not fetched.
                reader.setFeature("javax.wsdl.importDocuments", false);
                reader.setExtensionRegistry(wsdl4jFactory.newPopulatedExtensionRegistry());
                // The URL string serves as the document's base URI, while the bytes come from the
                // stream that the URL's own handler opens.
                Definition wsdl = reader.readWSDL(url.toString(), new InputSource(url.openStream()));
                definition.setDefinition(wsdl);
                if (wsdl.getTypes() != null) {
                    for (Object ext : wsdl.getTypes().getExtensibilityElements()) {
                        if (ext instanceof Schema) {
                            // Each inline schema gets a new collection of its own, so each
                            // XSDefinition's schema is read into the collection stored with it.
                            XmlSchemaCollection schemas = new XmlSchemaCollection();
                            XSDefinition xsd = xsdFactory.createXSDefinition();
                            xsd.setSchemaCollection(schemas);
                            xsd.setSchema(schemas.read(((Schema) ext).getElement()));
                            xsd.setUnresolved(false);
                            definition.getXmlSchemas().add(xsd);
                        }
                    }
                }
                // Set only after the WSDL and all its inline schemas are attached.
                definition.setUnresolved(false);
            } catch (Exception e) {
                // A read failure throws before super.addModel, so the definition is never added.
                throw new IllegalArgumentException(e);
            }
        }
        super.addModel(definition);
    }
}
