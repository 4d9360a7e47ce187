/*
 * Reads and writes the <implementation.cis> element of an SCA composite as a CisImplementation
 * model, and resolves that model later. read takes the required location attribute, skips the
 * element's content and returns the model marked unresolved. resolve runs a CisIntrospector built
 * from the three objects held since construction, and clears the unresolved flag only if
 * introspection reports success. write emits the element again with just its location, while
 * getArtifactType and getModelType give the element name and model class this processor handles.
 */
package com.telrator.server.soa.runtime.implementation.cis.xml;

import com.telrator.server.soa.runtime.implementation.cis.CisImplementation;
import com.telrator.server.soa.runtime.implementation.cis.CisImplementationFactory;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.tuscany.sca.assembly.AssemblyFactory;
import org.apache.tuscany.sca.contribution.processor.StAXArtifactProcessor;
import org.apache.tuscany.sca.contribution.resolver.ModelResolver;
import org.apache.tuscany.sca.contribution.service.ContributionReadException;
import org.apache.tuscany.sca.contribution.service.ContributionResolveException;
import org.apache.tuscany.sca.contribution.service.ContributionWriteException;
import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLFactory;

/**
 * Artifact processor for CIS implementations.
 */
public class CisImplementationProcessor implements StAXArtifactProcessor<CisImplementation>
{
    // constants for XML qnames/names
    private static final String LOCATION = "location";
    private static final String IMPLEMENTATION_CIS = "implementation.cis";
    /**
     * Element name in the Tuscany SCA 1.0 namespace; read compares end tags against it and
     * getArtifactType returns it.
     */
    private static final QName IMPLEMENTATION_CIS_QNAME =
        new QName("http://tuscany.apache.org/xmlns/sca/1.0", IMPLEMENTATION_CIS);

    // Error message strings.
    private static final String MSG_LOCATION_MISSING = "Reading implementation.cis - location attribute missing";

    /**
     * These three are used only to build the CisIntrospector in resolve; read and write do not
     * touch them.
     */
    private AssemblyFactory assemblyFactory;
    private WSDLFactory wsdlFactory;
    private ExtensionPointRegistry registry;


    /**
     * Constructs a new implementation processor.
     * @param assemblyFactory
     * @param wsdlFactory
     * @param registry
     */
    public CisImplementationProcessor(AssemblyFactory assemblyFactory,
                                   WSDLFactory wsdlFactory, ExtensionPointRegistry registry)
    {
        this.assemblyFactory = assemblyFactory;
        this.wsdlFactory = wsdlFactory;
        this.registry = registry;
    }

    /* (non-Javadoc)
     * @see org.apache.tuscany.sca.contribution.processor.StAXArtifactProcessor#getArtifactType()
     */
    public QName getArtifactType()
    {
        return IMPLEMENTATION_CIS_QNAME;
    }

    /* (non-Javadoc)
     * @see org.apache.tuscany.sca.contribution.processor.StAXArtifactProcessor#read(javax.xml.stream.XMLStreamReader)
     */
    @Override
    public CisImplementation read(XMLStreamReader reader) throws ContributionReadException, XMLStreamException
    {
        // A null namespace argument makes StAX match the attribute by local name alone, whatever
        // its namespace.
        String location = reader.getAttributeValue(null, LOCATION);
        if (location == null)
        {
            // if the location attribute does not exist report an error
            throw new ContributionReadException(MSG_LOCATION_MISSING);
        }

        // Create a new CISImplementation model object
        CisImplementation cisImplementation =
        	CisImplementationFactory.INSTANCE.createCisImplementation();
        // The model comes from the interface's shared INSTANCE, not from any factory passed to
        // this processor's constructor.
        cisImplementation.setLocation(location);

        // Skip to the end of the <implementation.cis> element
        while (reader.hasNext())
        {
            // Consumes every event up to the end tag, so nested content is ignored and the reader
            // is left on </implementation.cis>; with one nested <foo/> child the events are END
            // foo, then END implementation.cis, where the loop stops.
            int event = reader.next();
            if (event == XMLStreamConstants.END_ELEMENT && IMPLEMENTATION_CIS_QNAME.equals(reader.getName()))
            {
                break;
            }
        }

        // read does not check that the location leads anywhere; the model stays unresolved until
        // resolve succeeds.
        cisImplementation.setUnresolved(true);

        return cisImplementation;
    }

    /* (non-Javadoc)
     * @see org.apache.tuscany.sca.contribution.processor.StAXArtifactProcessor#write(java.lang.Object, javax.xml.stream.XMLStreamWriter)
     */
    @Override
    public void write(CisImplementation cisImplementation, XMLStreamWriter writer) throws ContributionWriteException, XMLStreamException
    {
        // Writes the namespace and element name that read accepts; a null location is left out,
        // and such output would then fail read with MSG_LOCATION_MISSING.
        writer.writeStartElement("http://tuscany.apache.org/xmlns/sca/1.0", IMPLEMENTATION_CIS);
        if (cisImplementation.getLocation() != null)
        {
            writer.writeAttribute(LOCATION, cisImplementation.getLocation());
        }
        writer.writeEndElement();
    }

    /* (non-Javadoc)
     * @see org.apache.tuscany.sca.contribution.processor.ArtifactProcessor#getModelType()
     */
    public Class<CisImplementation> getModelType()
    {
        return CisImplementation.class;
    }

    /* (non-Javadoc)
     * @see org.apache.tuscany.sca.contribution.processor.ArtifactProcessor#resolve(java.lang.Object, org.apache.tuscany.sca.contribution.resolver.ModelResolver)
     */
    @Override
    public void resolve(CisImplementation cisImplementation, ModelResolver resolver) throws ContributionResolveException
    {
        // The introspection result decides the resolved flag; it adds the implementation's
        // service, named and typed from the web service at the location.
        CisIntrospector introspector = new CisIntrospector(assemblyFactory, wsdlFactory, registry);
        boolean success;
        // Any exception from introspection, checked or runtime, is wrapped, so resolve reports
        // failures only as ContributionResolveException.
        try {
            success = introspector.introspect(cisImplementation);
        } catch (Exception e) {
            throw new ContributionResolveException(e);
        }

        // A false result is not an error: no exception is thrown and the model simply stays
        // unresolved.
        if (success)
        {
            cisImplementation.setUnresolved(false);
        }
    }
}
