/*
 * Turns a CIS Value into a StAX reader, choosing the path by the value's base type. Table values
 * are streamed through a composite reader over their cursor. Values of the XML type are adapted
 * from their own XmlReader. All other values are encoded to a string by XmlValueCoder, under the
 * name of one element of a response record type, and then parsed again. The constructors build
 * that record type, either from a procedure's output-direction parameters or from a cursor's row
 * type. setParamIdx chooses which element names an encoded value, and setNamespace applies to both
 * the table path and the encoded path.
 */
package com.telrator.server.soa.runtime.databinding;

import com.telrator.common.logging.Logger;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.coder.XmlValueCoder;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.stream.StreamWriter;
import com.telrator.xml.util.CompositeXmlStreamReader;
import com.telrator.xml.util.XmlReader2StAXReader;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.tuscany.sca.databinding.PullTransformer;
import org.apache.tuscany.sca.databinding.TransformationContext;
import org.apache.tuscany.sca.databinding.TransformationException;
import org.apache.tuscany.sca.databinding.xml.String2XMLStreamReader;
import org.apache.tuscany.sca.interfacedef.util.XMLType;

public class CISValue2XmlStreamReaderTransformer implements PullTransformer<Value, XMLStreamReader>
{

    private RecordDataType outputMessageType;
    /**
     * Kept between calls; transform sets JAXB20 to TRUE before every encode.
     */
    private Map properties = new HashMap();
    /**
     * Starts at -1. It must be set through setParamIdx before a non-table, non-XML value is
     * encoded, because that index selects the element.
     */
    private int idxParam = -1;

    private DataType inputPartSchemaType = null;

    private org.apache.tuscany.sca.interfacedef.DataType<XMLType> targetDataType;

    private String namespace;

    private static Logger logger = Logger.getLogger(CISValue2XmlStreamReaderTransformer.class);


    /**
     * Constructor with procedure.
     */
    public CISValue2XmlStreamReaderTransformer(Procedure procedure)
    {

        procedure.getSignatureDataType();
        outputMessageType = DataTypeFactory.createProcedureDataType(procedure.getName() + "response");
        for (int i = 0; i < procedure.getNumParameters(); i++)
        {
            Parameter param = procedure.getParameter(i);
            // The 0xe mask keeps parameters that have any of bits 1 to 3 set. For example, a
            // direction of 2 or 4 is kept, and a direction of 1 alone is skipped.
            if ((param.getDirection() & 0xe) > 0)
            {
                // Elements are added in parameter order, so an element index counts only the
                // parameters that were kept.
                RecordElement re = outputMessageType.addElement(param.getName(), param.getDataType(), param.getNullable());
                re.setDirection(param.getDirection());
            }
        }
    }

    /**
     * Constructor with table cursor.
     */
    public CISValue2XmlStreamReaderTransformer(TableCursor cursor)
    {
        RecordDataType signDataType = cursor.getDataType();
        outputMessageType = DataTypeFactory.createProcedureDataType("response");
        // The whole cursor becomes a single element named result, which is the only element and
        // sits at index 0.
        RecordElement re = outputMessageType.addElement("result", signDataType, (byte) 2);
        re.setDirection(4);
    }

    public void setParamIdx(int idxParam)
    {
        this.idxParam = idxParam;
    }

    public void setTargetDataType(org.apache.tuscany.sca.interfacedef.DataType<XMLType> targetDataType)
    {
        this.targetDataType = targetDataType;

    }

    public void setNamespace(String namespace)
    {
        this.namespace = namespace;
    }


    /**
     * @see org.apache.tuscany.sca.databinding.Transformer#transform(java.lang.Object, org.apache.tuscany.sca.databinding.TransformationContext)
     */
    public XMLStreamReader transform(Value value, TransformationContext transformationContext)
    {
        // Any base type with bit 0x1000 set takes the cursor path, whatever its low bits are.
        if ((value.getBaseType() & 0x1000) > 0)
        {
            TableCursor tcursor = value.getTableCursor();
            CompositeXmlStreamReader reader = new CompositeXmlStreamReader(tcursor);
            reader.setNameSpace(this.namespace);
            return reader;
        }
        else if (value.getBaseType() == 269)
        {
            if (value.getXmlReader() != null)
            {
                XmlReader reader = value.getXmlReader();
                return new XmlReader2StAXReader(reader);
            }
            else
            {
                return null;
            }

        }
        else
        {
            String2XMLStreamReader transformer = new String2XMLStreamReader();
            // The element chosen by idxParam supplies the tag name that wraps the encoded value.
            RecordElement element = outputMessageType.getElement(idxParam);
            StringWriter writer = new StringWriter();
            StreamWriter streamWriter = new StreamWriter(writer, "UTF-8", true, "1.1");
            try
            {
                properties.put("JAXB20", Boolean.TRUE);
                // Writes the value as an element with that name, in the configured namespace, into
                // the in-memory writer.
                XmlValueCoder.encode(streamWriter, element.getName(), namespace, value, properties);
            }
            catch (XmlException e)
            {
                logger.log("Error encoding value", e);
                // The error is logged here and then rethrown unchecked, so callers see it as a
                // TransformationException.
                throw new TransformationException(e);
            }

            // The finished string is parsed by Tuscany's String2XMLStreamReader, with no
            // transformation context passed.
            return transformer.transform(writer.toString(), null);
        }
    }

    /**
     * @see org.apache.tuscany.sca.databinding.Transformer#getSourceDataBinding()
     */
    public String getSourceDataBinding()
    {
        // The binding names are null and the weight is 0, as in the other transformers of this
        // package.
        return null;
    }

    /**
     * @see org.apache.tuscany.sca.databinding.Transformer#getTargetDataBinding()
     */
    public String getTargetDataBinding()
    {
        return null;
    }

    /**
     * @see org.apache.tuscany.sca.databinding.Transformer#getWeight()
     */
    public int getWeight()
    {
        return 0;
    }

}
