/*
 * Static helpers that the common service coders share for reading and writing XML fragments in the
 * service namespace. Each reader walks the children of the current element, keeps recognised text
 * in locals and passes any other child to handleUnexpectedElement; each writer emits a start
 * element, its children and the matching end element in that order. Most of the code converts data
 * types. readDataType dispatches to readSqlDataType or readXmlDataType, and writeDataType produces
 * the matching sqlType or xmlType element, sometimes with a base64 proprietaryModel that the
 * readers use in preference to the plain fields. SQL-type models are plain UTF-8 XML, while
 * XML-type models are zipped in one entry named proprietaryModel.
 */
package com.telrator.server.api.ws.common;

import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.common.api.AbstractCoder;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.archive.UnclosableInputStream;
import com.telrator.common.logging.Logger;
import com.telrator.data.ArrayDataType;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.data.coder.XmlDataTypeCoder;
import com.telrator.data.types.ExtendedDataTypes;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;
import com.telrator.xml.xsd.XsdCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

/**
 * Class that contains some common coder functionality used by other coders.
 *
 */
public class CommonCoder extends AbstractCoder {

    private static final Logger logger = Logger.getLogger(CommonCoder.class);

    // ------------------------------------------------------------------------
    // CONSTANTS
    // ------------------------------------------------------------------------

    protected static final String NAMESPACE = "http://www.telrator.com/services/system/util/common";
    /**
     * These are the local names of child elements; every one is read and written in NAMESPACE,
     * whatever namespace the wrapper element uses.
     */
    protected static final String E_CODE = "code";
    protected static final String E_DEFINITION = "definition";
    protected static final String E_DETAIL = "detail";
    protected static final String E_ENTRY = "entry";
    protected static final String E_MESSAGE = "message";
    protected static final String E_NAME = "name";
    protected static final String E_NAMESPACE = "namespace";
    protected static final String E_NATIVE_TYPE = "nativeType";
    protected static final String E_REFERENCE_PATH = "referencePath";
    protected static final String E_REFERENCE_TYPE_NAME = "referenceTypeName";
    protected static final String E_SCHEMA = "schema";
    protected static final String E_SEVERITY = "severity";
    protected static final String E_SQL_TYPE = "sqlType";
    protected static final String E_XML_TYPE = "xmlType";

    // Element carrying the full encoded data type model
    protected static final String E_PROPRIETARY_MODEL = "proprietaryModel";
    protected static final String E_TRAILING_SPACES = "trailingSpaces";


    /**
     * Collects the text of every name child of the current element in document order, keeping
     * duplicates, and passes any other child to handleUnexpectedElement. An element with no
     * children gives an empty list.
     */
    public static List readNameList(XmlReader reader) throws XmlException {
        List names = new ArrayList();
        for ( boolean hasNext = reader.firstChildElement(); hasNext; hasNext = reader.nextSiblingElement() ) {
            if ( NAMESPACE.equals(reader.getNamespaceURI()) ) {
                if ( E_NAME.equals(reader.getName()) ) {
                    names.add(reader.getAllCharacters());
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        return names;
    }


    // TODO these should probably go into some kind of base class that all these like MessageEntry can use
    public static void writeMessageEntryList(XmlWriter writer, String name,
                                             String namespace, List messages) throws XmlException {
        // The wrapper uses the caller's name and namespace, but each item is written as an entry
        // element in NAMESPACE. Every list item must be a MessageEntry, or the cast throws
        // ClassCastException.
        writer.writeNamespace(NAMESPACE);
        writer.writeStartElement(name, namespace);
        for ( Iterator it = messages.iterator(); it.hasNext(); ) {
            MessageEntry message = (MessageEntry) it.next();
            writeMessageEntry(writer, E_ENTRY, NAMESPACE, message);
        }
        writer.writeEndElement(name, namespace);
    }


    /**
     * code and name are always present, as empty elements when null, while message, detail and
     * severity are left out entirely when null.
     */
    public static void writeMessageEntry(XmlWriter writer, String name,
                                         String namespace, MessageEntry message) throws XmlException {
        writer.writeNamespace(NAMESPACE);
        writer.writeStartElement(name, namespace);
        if ( message.getCode() == null ) {
            writer.writeEmptyElement(E_CODE, NAMESPACE);
        } else {
            writer.writeElement(E_CODE, NAMESPACE, message.getCode());
        }
        if ( message.getName() == null ) {
            writer.writeEmptyElement(E_NAME, NAMESPACE);
        } else {
            writer.writeElement(E_NAME, NAMESPACE, message.getName());
        }
        writeElementUnlessNull(writer, E_MESSAGE, NAMESPACE, message.getMessage());
        // TODO need to handle nulls better
        writeElementUnlessNull(writer, E_DETAIL, NAMESPACE, message.getDetail());
        writeElementUnlessNull(writer, E_SEVERITY, NAMESPACE, message.getSeverity());
        writer.writeEndElement(name, namespace);
    }


    /**
     * Each string becomes a message element in NAMESPACE. The list must not be null, because
     * iteration starts without a check.
     */
    public static void writeMessageList(XmlWriter writer, String name,
                                        String namespace, List messages) throws XmlException {
        writer.writeNamespace(NAMESPACE);
        writer.writeStartElement(name, namespace);
        for ( Iterator it = messages.iterator(); it.hasNext(); ) {
            String message = (String) it.next();
            writer.writeElement(E_MESSAGE, NAMESPACE, message);
        }
        writer.writeEndElement(name, namespace);
    }


    /**
     * A null list still produces the wrapper element, with no name children.
     */
    public static void writeNameList(XmlWriter writer, String name,
                                     String namespace, List names) throws XmlException {
        writer.writeNamespace(NAMESPACE);
        writer.writeStartElement(name, namespace);
        if ( names != null ) {
            for ( Iterator it = names.iterator(); it.hasNext(); ) {
                String tmpName = (String) it.next();
                writer.writeElement(E_NAME, NAMESPACE, tmpName);
            }
        }
        writer.writeEndElement(name, namespace);
    }


    /**
     * Read a data type from the {@link #E_SQL_TYPE} or {@link #E_XML_TYPE} child element
     * of the reader's current element. Exactly one of them must be present.
     *
     * @param reader reader positioned at the element containing the data type
     * @return the decoded data type
     * @throws XmlException exception if an io problem occurs
     */
    public static DataType readDataType(final XmlReader reader) throws XmlException {
        DataType datatype = null;

        // typeCount counts sqlType and xmlType children together, so the checks after the loop can
        // tell a missing type from a repeated one. When children are repeated, datatype holds the
        // last one read.
        int typeCount = 0;
        for ( boolean hasNext = reader.firstChildElement(); hasNext; hasNext = reader.nextSiblingElement() ) {
            if ( NAMESPACE.equals(reader.getNamespaceURI()) ) {
                if ( E_SQL_TYPE.equals(reader.getName()) ) {
                    datatype = readSqlDataType(reader);
                    typeCount++;
                } else if ( E_XML_TYPE.equals(reader.getName()) ) {
                    datatype = readXmlDataType(reader);
                    typeCount++;
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        // With no type child, the error carries a QName whose local part is sqlType|xmlType to
        // name both alternatives. Two or more children are rejected, including two sqlType
        // children.
        if ( typeCount == 0 ) {
            throw new ApiException("ProtocolError", 9901203,
                                   new Object[] { new QName(NAMESPACE, E_SQL_TYPE + '|' + E_XML_TYPE) });
        } else if ( typeCount > 1 ) {
            throw new ApiException("NotAllowed", 9901042);
        }
        return datatype;
    }


    /**
     * Reads an sqlType element. If a proprietaryModel child is present, the whole type is decoded
     * from it and every other child is ignored; otherwise the type is parsed from the definition
     * text and the optional fields are applied to it.
     */
    public static DataType readSqlDataType(final XmlReader reader) throws XmlException {
        String definition = null;
        String nativeType = null;
        // Reference path and reference type name are only used together
        String referencePath = null;
        String referenceTypeName = null;
        // Base64-encoded full model of the data type
        String modelString = null;
        String name = null;
        Boolean trailingSpaces = null;

        // A repeated child overwrites the earlier value. Children outside NAMESPACE, or with
        // unknown names, go to handleUnexpectedElement.
        for ( boolean hasNext = reader.firstChildElement(); hasNext; hasNext = reader.nextSiblingElement() ) {
            if ( NAMESPACE.equals(reader.getNamespaceURI()) ) {
                if ( E_DEFINITION.equals(reader.getName()) ) {
                    definition = reader.getAllCharacters();
                } else if ( E_NATIVE_TYPE.equals(reader.getName()) ) {
                    nativeType = reader.getAllCharacters();
                } else if ( E_NAME.equals(reader.getName()) ) {
                    name = reader.getAllCharacters();
                } else if ( E_TRAILING_SPACES.equals(reader.getName()) ) {
                    trailingSpaces = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
                } else if ( E_REFERENCE_PATH.equals(reader.getName()) ) {
                    referencePath = reader.getAllCharacters();
                } else if ( E_REFERENCE_TYPE_NAME.equals(reader.getName()) ) {
                    referenceTypeName = reader.getAllCharacters();
                } else if ( E_PROPRIETARY_MODEL.equals(reader.getName()) ) {
                    modelString = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        if ( null != modelString ) {
            // The model is a base64-encoded UTF-8 xml document
            byte[] array = XsdCoder.decodeBase64(modelString);
            try {
                modelString = new String(array, "UTF-8");
            } catch ( UnsupportedEncodingException e ) {
                throw new XmlException(1900016, new Object[] { "UTF-8" }, e);
            }

            // The decoded text is parsed through a fresh StreamReader, and any failure from
            // XmlDataTypeCoder is wrapped in an XmlException.
            XmlReader tempReader = new StreamReader(null, null, new StringReader(modelString));
            try {
                return XmlDataTypeCoder.decode(tempReader);
            } catch ( Exception e ) {
                throw new XmlException(1900016, new Object[] { "UTF-8" }, e);
            }
        } else {
            // Without a model, definition is mandatory: null or an empty string raises
            // IllegalArgument naming the definition element.
            if ( null == definition || definition.length() == 0 ) {
                throw new ApiException("IllegalArgument", 9901203,
                    new Object[] { new QName(NAMESPACE, E_DEFINITION) });
            }
            // The next two fields must either both be null or both be not null otherwise we don't know what
            // to do with them
            if ( !(referencePath == referenceTypeName || (null != referencePath && null != referenceTypeName)) ) {
                // The first operand is true when both values are null. The error is therefore
                // raised exactly when one is set and the other is not, for example a path without
                // a type name.
                throw new ApiException("NotAllowed", 9901040,
                    new Object[] { definition });
            }
            // A null result from the parser is reported as NotAllowed, carrying the definition
            // text.
            DataType datatype = ParserImpl.parseDataType(definition, null);
            if ( datatype == null ) {
                throw new ApiException("NotAllowed", 9901041,
                    new Object[] { definition });
            }
            // nativeType and name replace whatever the parsed type carries.
            if ( null != nativeType ) {
                datatype.setExtendedName(nativeType);
            }
            if ( null != name ) {
                datatype.setName(name);
            }
            // trailingSpaces is applied by casting the parsed type to PrimitiveDataType, so it
            // needs a definition that parses to one.
            if ( null != trailingSpaces ) {
                ((PrimitiveDataType) datatype).setTrailingSpaces(trailingSpaces);
            }
            // The earlier pair check means both reference values are present or both absent here,
            // so they are always set together.
            if ( null != referencePath && null != referenceTypeName ) {
                datatype.setReferenceDefinitionSet(referencePath);
                datatype.setReferenceType(referenceTypeName);
            }
            return datatype;
        }
    }


    /**
     * This first unzips the incoming byte array into a readable xml file, and then calls the XmlDataTypeCoder class
     * to return the correct datatype.
     */
    public static DataType uncompressDataType(byte[] array) throws IOException, XmlException {
        // Only the first zip entry is examined, and it must be named proprietaryModel.
        ByteArrayInputStream bis = new ByteArrayInputStream(array);
        ZipInputStream zis = new ZipInputStream(bis);
        ZipEntry entry = zis.getNextEntry();
        // An empty archive, or one whose first entry has another name, falls through to close the
        // stream and throw.
        if ( null != entry ) {
            String entryName = entry.getName();
            if ( entryName.equals("proprietaryModel") ) {
                // The XML is read straight from the entry through an UnclosableInputStream wrapper
                // around the zip stream, and firstChildElement is called once before decoding.
                XmlReader xmlReader = new StreamReader(null, null, new UnclosableInputStream(zis));
                xmlReader.firstChildElement();
                try {
                    return XmlDataTypeCoder.decode(xmlReader);
                } catch ( Exception e ) {
                    throw new XmlException(1900016, new Object[] { "UTF-8" }, e);
                }
            }
        }
        zis.close();
        // No proprietaryModel entry in the archive
        throw new IllegalArgumentException();
    }


    /**
     * Reads an xmlType element. As with SQL types, a proprietaryModel child takes precedence; here
     * it is base64 of a zip archive passed to uncompressDataType, and any failure is wrapped with
     * the element name. Otherwise name and namespace must both be non-empty, and name is checked
     * first.
     */
    public static DataType readXmlDataType(final XmlReader reader) throws XmlException {
        String name = null;
        String namespace = null;
        String schema = null;
        String referencePath = null;

        // Base64-encoded zipped full model of the data type
        String modelString = null;

        for ( boolean hasNext = reader.firstChildElement(); hasNext; hasNext = reader.nextSiblingElement() ) {
            if ( NAMESPACE.equals(reader.getNamespaceURI()) ) {
                if ( E_NAME.equals(reader.getName()) ) {
                    name = reader.getAllCharacters();
                } else if ( E_NAMESPACE.equals(reader.getName()) ) {
                    namespace = reader.getAllCharacters();
                } else if ( E_SCHEMA.equals(reader.getName()) ) {
                    schema = reader.getAllCharacters();
                } else if ( E_REFERENCE_PATH.equals(reader.getName()) ) {
                    referencePath = reader.getAllCharacters();
                } else if ( E_PROPRIETARY_MODEL.equals(reader.getName()) ) {
                    modelString = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        if ( null != modelString ) {
            try {
                return uncompressDataType(XsdCoder.decodeBase64(modelString));
            } catch ( Exception e ) {
                throw new XmlException(1900016, new Object[] { E_PROPRIETARY_MODEL }, e);
            }
        } else if ( name == null || name.length() == 0 ) {
            throw new ApiException("IllegalArgument", 9901203,
                new Object[] { new QName(NAMESPACE, E_NAME) });
        } else if ( namespace == null || namespace.length() == 0 ) {
            throw new ApiException("IllegalArgument", 9901203,
                new Object[] { new QName(NAMESPACE, E_NAMESPACE) });
        } else {
            // The type is built from name and schema, where schema may be null. The namespace and
            // the optional reference path are set on it afterwards.
            DataType datatype = DataTypeFactory.createXmlType(name, null, schema);
            datatype.setNamespace(namespace);
            if ( null != referencePath ) {
                datatype.setReferenceDefinitionSet(referencePath);
            }
            return datatype;
		}
    }

    /**
     * Appends the text VECTOR with its item type in parentheses, with a leading space. An item of
     * base type 4098 is cast to RecordDataType and rendered by rowToString, which calls back here
     * for vector members, so nested structures recurse. A primitive item named T gives the text
     * space VECTOR (T).
     */
    private static void vectorToString(StringBuffer buffer, ArrayDataType adt) {
        // The item type is either a row or a single type
        buffer.append(" VECTOR ").append('(');
        if ( adt.getItemType().getBaseType() == 4098 ) {
            rowToString(buffer, (RecordDataType) adt.getItemType());
        } else {
            // Just a regular (primitive)
            buffer.append(ParserUtil.getBestDataTypeName(adt.getItemType()));
        }
        buffer.append(')');

    }

    /**
     * Appends the text ROW, then name and type pairs separated by a comma and space, then a
     * closing parenthesis. Names go through ParserUtil.convert, and members of base type 4100 are
     * expanded by vectorToString. Two elements with converted names a and b and type names X and Y
     * give the text space ROW (a X, b Y).
     */
    public static void rowToString(StringBuffer buffer, RecordDataType rdt) {
        buffer.append(" ROW (");
        RecordElement[] elements = rdt.getElements();
        for ( int j = 0; j < elements.length; j++ ) {
            String elementName = ParserUtil.convert(elements[j].getName());
            DataType data = elements[j].getDataType();
            buffer.append(elementName);
            buffer.append(' ');
            if ( data.getBaseType() == 4100 ) {
                vectorToString(buffer, (ArrayDataType) data);
            } else {
                buffer.append(ParserUtil.getBestDataTypeName(data));
            }
            if ( (j + 1) < elements.length ) {
                buffer.append(", ");
            }
        }
        buffer.append(')');
    }

    // Writes the given datatype including its reference information.
    public static void writeDataType(XmlWriter writer, String name,
                                     String namespace, DataType datatype) throws XmlException {
        CommonCoder.writeDataType(writer, name, namespace, datatype, true);
    }


    /**
     * Wraps the type in the caller's element as an xmlType child for base type 269 and as an
     * sqlType child for every other type. The children written are the ones that readXmlDataType
     * and readSqlDataType accept. writeReferenceInfo controls only whether the reference path and
     * reference type name children are written.
     */
    public static void writeDataType(XmlWriter writer, String name, String namespace, DataType datatype, boolean writeReferenceInfo)
            throws XmlException {
        writer.writeStartElement(name, namespace);
        if ( datatype.getBaseType() == 269 ) {
            writer.writeStartElement(E_XML_TYPE, NAMESPACE);
            // name is always written, while namespace becomes an empty element when null.
            writer.writeElement(E_NAME, NAMESPACE, datatype.getName());
            if ( datatype.getNamespace() == null ) {
                writer.writeEmptyElement(E_NAMESPACE, NAMESPACE);
            } else {
                writeElementUnlessNull(writer, E_NAMESPACE, NAMESPACE, datatype.getNamespace());
            }
            if ( datatype.getBaseType() == 269 ) {
                writeElementUnlessNull(writer, E_SCHEMA, NAMESPACE, ((XmlDataType) datatype).getSchemaString());
            }
            // Record information about any references
            if ( writeReferenceInfo ) {
                writeElementUnlessNull(writer, E_REFERENCE_PATH, NAMESPACE, datatype.getReferenceDefinitionSet());
            }

            // The full model is written as a zipped, base64-encoded xml document.
            try {
                // The model goes into a zip archive with one entry named proprietaryModel, the
                // layout uncompressDataType expects, and the archive bytes are then
                // base64-encoded.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ZipOutputStream zos = new ZipOutputStream(bos);

                ZipEntry zipEntry = new ZipEntry("proprietaryModel");
                zos.putNextEntry(zipEntry);
                OutputStreamWriter osw = new OutputStreamWriter(zos, "UTF-8");
                XmlWriter w = new StreamWriter(osw, "UTF-8", true);

                try {
                    XmlDataTypeCoder.encode(w, datatype);
                } catch ( Exception e ) {
                    throw new XmlException(1900015, new Object[] { "xml" }, e);
                }
                // Flushing the XmlWriter and then the OutputStreamWriter moves all buffered
                // characters into the entry before it is closed. Closing the zip stream writes the
                // archive's trailing data, so toByteArray returns a complete archive.
                w.flush();
                osw.flush();
                zos.closeEntry();
                zos.close();

                byte[] bytes = bos.toByteArray();

                String encoded = XsdCoder.encodeBase64(bytes);

                bytes = null;
                writeElementUnlessNull(writer, E_PROPRIETARY_MODEL, NAMESPACE, encoded);
            } catch ( Exception e ) {
                throw new XmlException(1900015, new Object[] { "base64" }, e);
            }
            writer.writeEndElement(E_XML_TYPE, NAMESPACE);
        } else {
            writer.writeStartElement(E_SQL_TYPE, NAMESPACE);
            String sqlType = null;
            // For base type 4097 the definition is CURSOR alone when the record has no elements,
            // and otherwise lists each member, so elements a and b with type names X and Y give
            // CURSOR (a X, b Y). Unlike rowToString, this branch does not expand vector members.
            if ( datatype.getBaseType() == 4097 ) {
                RecordDataType rdt = (RecordDataType) datatype;
                RecordElement[] elements = rdt.getElements();
                if ( elements.length == 0 ) {
                    sqlType = "CURSOR";
                } else {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("CURSOR (");
                    for ( int j = 0; j < elements.length; j++ ) {
                        String elementName = ParserUtil.convert(elements[j].getName());
                        DataType data = elements[j].getDataType();
                        buffer.append(elementName);
                        buffer.append(' ');
                        buffer.append(ParserUtil.getBestDataTypeName(data));
                        if ( (j + 1) < elements.length ) {
                            buffer.append(", ");
                        }
                    }
                    buffer.append(')');
                    sqlType = buffer.toString();
                }

            } else if ( datatype.getBaseType() == 4100 ) {
                // Special handling for VECTOR types
                ArrayDataType adt = (ArrayDataType) datatype;
                // A vector whose items have base type 4098 is spelled out as VECTOR ROW (...),
                // each member rendered as in rowToString with vector members expanded through
                // vectorToString. Any other vector uses the best extended type name.
                if ( adt.getItemType().getBaseType() == 4098 ) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("VECTOR ROW (");
                    RecordDataType rdt = (RecordDataType) adt.getItemType();
                    RecordElement[] elements = rdt.getElements();
                    for ( int j = 0; j < elements.length; j++ ) {
                        String elementName = ParserUtil.convert(elements[j].getName());
                        DataType data = elements[j].getDataType();
                        buffer.append(elementName);
                        buffer.append(' ');
                        if ( data.getBaseType() == 4100 ) {
                            vectorToString(buffer, (ArrayDataType) data);
                        } else {
                            buffer.append(ParserUtil.getBestDataTypeName(data));
                        }
                        if ( (j + 1) < elements.length ) {
                            buffer.append(", ");
                        }
                    }
                    buffer.append(')');
                    sqlType = buffer.toString();
                } else {
                    sqlType = ExtendedDataTypes.getBestExtendedDataTypeName(datatype);
                }
            } else {
                sqlType = ExtendedDataTypes.getBestExtendedDataTypeName(datatype);
            }
            // definition is always written, while nativeType and the reference children are left
            // out when null.
            writer.writeElement(E_DEFINITION, NAMESPACE, sqlType);
            writeElementUnlessNull(writer, E_NATIVE_TYPE, NAMESPACE, datatype.getExtendedName());
            if (writeReferenceInfo){
                writeElementUnlessNull(writer, E_REFERENCE_PATH, NAMESPACE, datatype.getReferenceDefinitionSet());
                writeElementUnlessNull(writer, E_REFERENCE_TYPE_NAME, NAMESPACE, datatype.getReferenceType());
            }

            // For these types the full model is also written, base64-encoded but not zipped.
            if ( datatype.getSubType() == 15 ||
                 datatype.getBaseType() == 4097 ||
                 datatype.getBaseType() == 4098 ) {

                // These types also carry the full model, which readSqlDataType decodes in
                // preference to the definition when the element is read back.
                StringWriter sw = new StringWriter(1024);
                XmlWriter w = new StreamWriter(sw, "utf-8", true);

                try {
                    XmlDataTypeCoder.encode(w, datatype);
                } catch ( Exception e ) {
                    throw new XmlException(1900015, new Object[] { "xml" }, e);
                }
                w.flush();
                String xmlString = sw.toString();
                try {
                    byte[] bytes = xmlString.getBytes("UTF-8");
                    // Next encode the string
                    String encoded = XsdCoder.encodeBase64(bytes);
                    writeElementUnlessNull(writer, E_PROPRIETARY_MODEL, NAMESPACE, encoded);
                } catch ( UnsupportedEncodingException e ) {
                    throw new XmlException(1900015, new Object[] { "base64" }, e);
                }
            }

            // name comes after the model here, but readSqlDataType accepts the children in any
            // order.
            writeElementUnlessNull(writer, E_NAME, NAMESPACE, datatype.getName());

            // Writing this for primitive types currently
            // TODO: At some point it may need to be expanded for
            // complex types that have primitive members...
            if ( datatype.getBaseType() == 267 && datatype instanceof PrimitiveDataType ) {
                // When the element is absent, readSqlDataType never calls setTrailingSpaces, so
                // the parsed type keeps whatever value its definition gives it.
                PrimitiveDataType p = (PrimitiveDataType) datatype;
                if ( !p.hasTrailingSpaces() ) { // only write it if it's false
                    writer.writeElement(E_TRAILING_SPACES, NAMESPACE, Boolean.toString(p.hasTrailingSpaces()));
                }
            }
            writer.writeEndElement(E_SQL_TYPE, NAMESPACE);
        }
        // Closes the caller's wrapper element after either branch has closed its own type element.
        writer.writeEndElement(name, namespace);
    }

}
