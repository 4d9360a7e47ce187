/*
 * Converts between the binding.rest XML element and the RestBinding model in both directions: read
 * builds a binding through the injected factory and collects one Operation for each nested
 * operation element, and write emits the same attributes back. resolve has nothing to look up,
 * because the model refers to no other artifacts.
 */
package com.telrator.server.soa.runtime.binding.rest.impl;

import com.telrator.server.soa.runtime.binding.rest.RestBinding;
import com.telrator.server.soa.runtime.binding.rest.RestBindingFactory;

import javax.ws.rs.core.MediaType;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.tuscany.sca.contribution.processor.StAXArtifactProcessor;
import org.apache.tuscany.sca.contribution.resolver.ModelResolver;
import org.apache.tuscany.sca.contribution.service.ContributionReadException;

/**
 * Reads and writes a binding.rest element:
 * <pre>
 * &lt;binding.rest uri="/employees" name="..."&gt;
 *   &lt;operation name="getEmployee" uri="{id}" method="GET" mime="application/xml application/json"
 *              rowLimit="100" rowLimitQueryParameter="max" whereFilterQueryParameter="filter"/&gt;
 * &lt;/binding.rest&gt;
 * </pre>
 */
public class RestBindingProcessor implements StAXArtifactProcessor<RestBinding> {

    public static final QName BINDING_REST_QNAME = new QName("http://www.telrator.com/xmlns/sca/1.0", "binding.rest");
    private static final String OPERATION = "operation";

    private final RestBindingFactory restBindingFactory;

    public RestBindingProcessor(RestBindingFactory restBindingFactory) {
        this.restBindingFactory = restBindingFactory;
    }

    /**
     * The artifact processor extension point dispatches elements with this QName to this
     * processor.
     */
    public QName getArtifactType() {
        return BINDING_REST_QNAME;
    }

    public Class<RestBinding> getModelType() {
        return RestBinding.class;
    }

    /**
     * Expects the reader to sit on the binding.rest start element, since the binding's own
     * attributes are taken before the loop advances.
     */
    public RestBinding read(XMLStreamReader reader) throws ContributionReadException, XMLStreamException {
        RestBinding binding = restBindingFactory.createRestBinding();
        binding.setURI(reader.getAttributeValue(null, "uri"));
        binding.setName(reader.getAttributeValue(null, "name"));
        while (reader.hasNext()) {
            int event = reader.next();
            // Operation elements are matched by local name only, in any namespace; other elements
            // and text are skipped.
            if (event == XMLStreamConstants.START_ELEMENT && OPERATION.equals(reader.getLocalName())) {
                binding.getOperations().add(readOperation(reader));
            } else if (event == XMLStreamConstants.END_ELEMENT && BINDING_REST_QNAME.equals(reader.getName())) {
                break;
            }
        }
        return binding;
    }

    private RestBinding.Operation readOperation(XMLStreamReader reader) throws ContributionReadException {
        RestBinding.Operation op = new RestBinding.Operation();
        op.setOperationName(reader.getAttributeValue(null, "name"));
        // The name is the only required attribute; without it the whole contribution read fails.
        if (op.getOperationName() == null) {
            throw new ContributionReadException("binding.rest operation without a name");
        }
        op.setUri(reader.getAttributeValue(null, "uri"));
        String method = reader.getAttributeValue(null, "method");
        // Normalized so " post " becomes POST; when the attribute is absent the Operation keeps
        // its GET default.
        if (method != null) {
            op.setMethod(method.trim().toUpperCase());
        }
        String rowLimit = reader.getAttributeValue(null, "rowLimit");
        if (rowLimit != null) {
            try {
                // Surrounding blanks are allowed: " 100 " gives 100, while "100rows" raises a
                // ContributionReadException that names the operation.
                op.setRowLimit(Integer.parseInt(rowLimit.trim()));
            } catch (NumberFormatException e) {
                throw new ContributionReadException("Illegal rowLimit " + rowLimit + " of operation " + op.getOperationName());
            }
        }
        op.setRowLimitQueryParameter(reader.getAttributeValue(null, "rowLimitQueryParameter"));
        op.setWhereFilterQueryParameter(reader.getAttributeValue(null, "whereFilterQueryParameter"));
        String mime = reader.getAttributeValue(null, "mime");
        // Without a mime attribute the list holds only application/xml; otherwise the tokens are
        // split on runs of whitespace, so "application/xml  application/json" yields two types in
        // that order.
        for (String type : (mime == null ? "application/xml" : mime).trim().split("\\s+")) {
            op.getMime().add(MediaType.valueOf(type));
        }
        return op;
    }

    public void write(RestBinding binding, XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement(BINDING_REST_QNAME.getNamespaceURI(), BINDING_REST_QNAME.getLocalPart());
        if (binding.getURI() != null) {
            writer.writeAttribute("uri", binding.getURI());
        }
        if (binding.getName() != null) {
            writer.writeAttribute("name", binding.getName());
        }
        for (RestBinding.Operation op : binding.getOperations()) {
            writer.writeStartElement(BINDING_REST_QNAME.getNamespaceURI(), OPERATION);
            writer.writeAttribute("name", op.getOperationName());
            if (op.getUri() != null) {
                writer.writeAttribute("uri", op.getUri());
            }
            // The method and mime attributes are always written, even when they hold the defaults.
            writer.writeAttribute("method", op.getMethod());
            StringBuilder mime = new StringBuilder();
            for (MediaType type : op.getMime()) {
                // Joins the types with single spaces, the form that readOperation splits apart
                // again.
                mime.append(mime.length() == 0 ? "" : " ").append(type);
            }
            writer.writeAttribute("mime", mime.toString());
            // A limit of 0 means no limit and is left out; reading the element back then restores
            // 0.
            if (op.getRowLimit() > 0) {
                writer.writeAttribute("rowLimit", Integer.toString(op.getRowLimit()));
            }
            if (op.getRowLimitQueryParameter() != null) {
                writer.writeAttribute("rowLimitQueryParameter", op.getRowLimitQueryParameter());
            }
            if (op.getWhereFilterQueryParameter() != null) {
                writer.writeAttribute("whereFilterQueryParameter", op.getWhereFilterQueryParameter());
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    public void resolve(RestBinding binding, ModelResolver resolver) {
    }
}
