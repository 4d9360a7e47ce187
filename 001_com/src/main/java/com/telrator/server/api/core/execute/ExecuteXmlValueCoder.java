/*
 * Converts Value objects to and from XML through XmlWriter and XmlReader, and picks the
 * representation from the value's base type. encode writes one enclosing element for each value
 * and calls itself for table rows and list items, so nested values become nested elements. decode
 * fills a Value that already carries its data type, and calls itself the same way for child
 * elements. Byte content is carried as lowercase hexadecimal through encodeHex and decodeHex, and
 * XmlValueCoder formats and parses date, time and date-time text. A null value is marked with the
 * xsi:nil attribute, which decode checks before it looks at the type.
 */
package com.telrator.server.api.core.execute;

import com.telrator.common.Empty;
import com.telrator.data.DataRuntimeException;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordData;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.TableData;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.data.coder.XmlValueCoder;
import com.telrator.data.internal.DataResources;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.dom.DomUtils;
import com.telrator.xml.util.ElementReader;
import com.telrator.xml.xs.XsConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * This class provides the two methods to encode and decode a data
 * value to/from XML form.
 *
 * Null values are written as empty elements carrying an xsi:nil attribute,
 * tables as a sequence of "row" elements holding "value" elements, and
 * lists as a sequence of "item" elements.
 */
@SuppressWarnings({"unchecked", "serial"})
public class ExecuteXmlValueCoder implements XsConstants
{
	// Property keys
	public static final String DOTNET_1_1_COMPATABILITY  = ".NET11";

	// element names
	static final String E_ROW = "row";
	// Child element names: each table row is a "row" element, each column inside a row is a
	// "value" element, and each list element is an "item" element.
	static final String E_ITEM = "item";
	static final String E_VALUE = "value";


	// Lowercase hexadecimal digits indexed by a nibble value from 0 to 15; encodeHex looks up each
	// half-byte here, so its output is always lowercase.
	static final char [] DIGITS =
	{
		'0' , '1' , '2' , '3' , '4' , '5' ,
		'6' , '7' , '8' , '9' , 'a' , 'b' ,
		'c' , 'd' , 'e' , 'f'
	};

	/**
	 * Coder-specific function to serialize a value into XML form into a writer.
	 * 
	 * @param stream 	stream to write
	 * @param elementName    name of the enclosing element
	 * @param elementNamespace namespace for the enclosing element
	 * @param value		value to be serialized
	 */

	public static void encode (XmlWriter stream, String elementName, String elementNamespace, Value value)
	    throws XmlException
	{
		// Passes an empty property map, so the compatibility branch is never taken and every null
		// value gets the nil attribute.
		encode (stream, elementName, elementNamespace, value, Collections.EMPTY_MAP);
	}

	
	public static void encode (XmlWriter stream, String elementName, String elementNamespace, Value value,
	                           Map properties)
	    throws XmlException
	{
		// Both arguments are checked before anything is written, so a rejected call leaves the
		// stream untouched.
		if (stream == null)
			throw new IllegalArgumentException (DataResources.getBundle().getMessage (
							1900003, new Object[] {"stream"}));
		if (value == null)
			throw new IllegalArgumentException (DataResources.getBundle().getMessage (
							1900003, new Object[] {"value"}));

		// Check for null
		if (value.isNull()) {
			// When the properties contain the .NET11 key, only null values of base type 267 carry
			// the nil attribute; nulls of every other type become a bare empty element.
			if (properties.containsKey (DOTNET_1_1_COMPATABILITY)) {
				if (value.getBaseType() == 267)
					stream.writeAttribute ("nil", "http://www.w3.org/2001/XMLSchema-instance", "true");
				stream.writeEmptyElement (elementName, elementNamespace);
			}
			else {
				stream.writeAttribute ("nil", "http://www.w3.org/2001/XMLSchema-instance", "true");
				stream.writeEmptyElement (elementName, elementNamespace);
			}
			// A null value ends here with no end element, because the empty element is already
			// complete.
			return;
		} else {
			// The start element is written before the type switch, so each case writes only the
			// content, and the end element follows the switch.
			stream.writeStartElement (elementName, elementNamespace);
		}

		// Do the encoding
		switch (value.getBaseType()) {
			case 257:
			case 258:
			case 270: {
				InputStream is = null;
				// Base type 258 is streamed from its input stream, while 257 and 270 are wrapped
				// from their byte array. In both cases the bytes are copied in chunks of up to
				// 1024 and each chunk is hex-encoded, so the bytes 0x01 0xFF 0x10 become "01ff10".
				if (value.getBaseType() != 257 && value.getBaseType() != 270)
					is = value.getInputStream();
				else 
					is = new ByteArrayInputStream (value.getByteArray());
				byte[] buf = new byte[1024];
				int count = 0;
				try {
					while ((count = is.read (buf)) != -1)
						stream.writeCharacters (encodeHex (buf, 0, count));
				}
				catch (IOException e) {
					// Read failures are rethrown as an XmlException; the finally block still
					// closes the stream, and a failure while closing is ignored.
					throw new XmlException (new DataRuntimeException (e, 1900053, e.getMessage()));
				}
				finally {
					try {
						if (is != null)
							is.close();
					}
					catch (IOException e) {
					}
				}
				break;
			}

			case 259:
			case 263:
			case 264:
			case 265:
			case 267:
			case 271:
			case 272:
				// These types are written as the text of toString().
				stream.writeCharacters (value.toString());
				break;

			case 260: {
				// A null reader writes no content, which leaves an empty element.
				Reader r = value.getCharacterStream();
				if (r != null) {
					char buf[] = new char[1024];
					int n = 0;
					try {
						while ((n = r.read (buf)) != -1)
							stream.writeCharacters (buf, 0, n);
						r.close();
					}
					catch (IOException e) {
						throw new XmlException (new DataRuntimeException (e, 1900053, e.getMessage()));
					}
					finally {
						try {
							r.close();
						}
						catch (IOException e) {
						}
					}
				}
				break;
			}

			case 269: {
				Source ss = value.getTrAXSource();
				// A stream source is copied as characters from its reader. Any other source is
				// parsed to a DOM and written as its string form, so in both cases the XML ends up
				// as character content of the element.
				if (ss instanceof StreamSource) {
					Reader r = ((StreamSource) ss).getReader();
					char buf[] = new char[1024];
					int n = 0;
					try {
						while ((n = r.read (buf)) != -1)
							stream.writeCharacters (buf, 0, n);
					}
					catch (IOException e) {
						throw new XmlException (new DataRuntimeException (e, 1900069, e.getMessage()));
					}
				}
				else {
					stream.writeCharacters (DomUtils.toString (DomUtils.parse (ss)));
				}
				break;
			}

			case 261:
			{
			    // Date, date-time and time values are formatted by XmlValueCoder, the same class
			    // that decodeDate, decodeDateTime and decodeTime use to parse them.
			    String s = XmlValueCoder.encodeDate (value);
				stream.writeCharacters (s);
			    break;
			}

			case 262:
			{
			    String s = XmlValueCoder.encodeDateTime (value);
				stream.writeCharacters (s);
			    break;
			}

			case 268:
			{
			    String s = XmlValueCoder.encodeTime (value);
				stream.writeCharacters (s);
			    break;
			}

			case 4097:
			case 4098: {
				// The cursor fills the same cols array for each row. Each row becomes one "row"
				// element, and each column inside it is encoded recursively as a "value" element
				// in the namespace the record type gives for that column index.
				TableCursor tc = value.getTableCursor();
				RecordDataType dt = tc.getDataType();
				Value[] cols = tc.createValueArray();
				try {
					while (tc.next (cols)) {
						stream.writeStartElement (E_ROW);
						for (int i = 0; i < cols.length; i++) {
							encode (stream, E_VALUE, dt.getElementNamespace (i),
									cols[i], properties);
						}
						stream.writeEndElement (E_ROW);
					}
				}
				finally {
					// The cursor is closed even when encoding a column throws.
					tc.close();
				}
				break;
			}

			case 4100:
				// Each list element is encoded recursively as an "item" element with no namespace.
				for (int i = 0; i < value.getNumElements(); i++) 
					encode (stream, E_ITEM, null, value.getValue (i), properties);
				break;

			default:
				// Base types not listed above are rejected, with the type number in the message.
				throw new IllegalArgumentException (DataResources.getBundle().getMessage (
								1900001, new Object[] {new Integer (value.getBaseType())}));
		}

		stream.writeEndElement (elementName, elementNamespace);
	}

	/*
	 * Encode all bytes to Base16 form
	 */
	static String encodeHex (byte[] bytes, int offset, int length)
	{
		// Each input byte yields two characters, so the writer is sized to twice the length.
		StringWriter sw = new StringWriter (length * 2);
		while (length > 0) {
			// Masking with 0xf0 before the unsigned shift keeps the high nibble in 0–15 even
			// though Java bytes are signed. For example, byte 0xA5 (-91) gives 0xA0 >>> 4 = 10,
			// digit 'a', and its low nibble 5 gives digit '5'.
			sw.write (DIGITS[(0xf0 & bytes[offset]) >>> 4]);
			sw.write (DIGITS[0x0f & bytes[offset]]);
			offset++;
			length--;
		}
		return sw.toString();
	}

	/*
	 * Decode from Base16 form to bytes
	 */
	static byte[] decodeHex (String hex)
	{
		// Empty string gives an empty array
		if (hex.length() == 0) {
			return Empty.BYTE_ARRAY;
		}

		// Valid hex string will be even length
		if ((hex.length() & 1) != 0) {
			// An odd length cannot be split into pairs, so input such as "abc" is rejected and
			// quoted in the message.
			throw new IllegalArgumentException (DataResources.getBundle().getMessage (
							1900055, new Object[] {hex}));
		}
	
		// Compute the output array size
		byte[] bytes = new byte [hex.length() / 2];
	
		for (int i = 0, j = 0; i < bytes.length; i++) {
			// Character.digit returns -1 for a non-hex character, which makes n negative whether
			// the bad character comes first (-1 << 4 = -16) or second (-1 OR'd in). For example,
			// "a5" gives 10 << 4 | 5 = 165, stored as byte -91. Upper and lower case digits are
			// both accepted.
			int n = Character.digit (hex.charAt (j++), 16) << 4;
			n |= Character.digit (hex.charAt (j++), 16);
			if (n < 0)
				throw new IllegalArgumentException (DataResources.getBundle().getMessage (
								1900055, new Object[] {hex}));
			bytes[i] = (byte) n;
		}
		return bytes;
	}

	/**
	 * Coder-specific function to deserialize a byte sequence into a value object. 
	 * 
	 * @param reader   Xml reader containing serialized value
	 * @param value    value object
	 */
	public static boolean decode (XmlReader reader, Value value)
		throws XmlException
	{
		// The argument checks mirror those in encode.
		if (reader == null)
			throw new IllegalArgumentException (DataResources.getBundle().getMessage (
							1900003, new Object[] {"stream"}));
		if (value == null)
			throw new IllegalArgumentException (DataResources.getBundle().getMessage (
							1900003, new Object[] {"value"}));

		// Check if null
		if (reader.isExhausted())
			return false;
		// A nil attribute of "true" or "1" makes the value null whatever its type, and no content
		// is read. The method returns false only when the reader is already exhausted; every other
		// path that does not throw returns true.
		String isNull = reader.getAttributeValue ("nil", "http://www.w3.org/2001/XMLSchema-instance");
		if ("true".equals (isNull) || "1".equals (isNull)) {
			value.setNull();
			return true;
		}

		switch (value.getBaseType()) {
			case 257:
			case 258:
			case 270: {
				String enc = reader.getAllCharacters();
				// Hex text is turned back into bytes, and decodeHex throws on an odd length or a
				// non-hex character. If the reader returns no characters, the value keeps its
				// previous content.
				if (enc != null)
					value.setByteArray (decodeHex (enc));
				return true;
			}
 
			case 259:
			case 260:
			case 263:
			case 264:
			case 267:
			case 271:
			case 272: {
				String enc = reader.getAllCharacters();
				if (enc != null)
					value.setString (enc);
				return true;
			}

			case 265: {
				String enc = reader.getAllCharacters();
				PrimitiveDataType pdt = (PrimitiveDataType) value.getDataType();
				// A type whose maximum integer value is 1 is read as a flag: "true" or "1", in any
				// case, give 1 and any other text gives 0. Types with other maxima take the text
				// as a string.
				if (pdt.getMaxIntegerValue() == 1) {
					if (enc != null) {
						if ("true".equalsIgnoreCase (enc) || "1".equalsIgnoreCase (enc))
							value.setInteger (1, true);
						else 
							value.setInteger (0, true);
					}
				}
				else
					value.setString (enc);
				return true;
			}

			case 266: {
				String enc = reader.getAllCharacters();
				// This type accepts no content: any character text raises an
				// IllegalStateException, and with none the value is left unchanged.
				if (enc != null)
					throw new IllegalStateException (DataResources.getBundle().getMessage (
									1900024, new Object[] {"NULL", value.getDataType().getName()}));
				return true;
			}
	    
			case 261: {
				String enc = reader.getAllCharacters();
				if (enc != null)
					decodeDate (enc, value);
				return true;
			}

			case 262: {
				String enc = reader.getAllCharacters();
				if (enc != null)
					decodeDateTime (enc, value);
				return true;
			}

			case 268: {
				String enc = reader.getAllCharacters();
				if (enc != null)
					decodeTime (enc, value);
				return true;
			}

			case 269: {
				// Only the first child element becomes the value. An ElementReader over that
				// element is attached, and makeDurable buffers it while the reader still points
				// there. The loop then moves over the remaining sibling elements without reading
				// them.
				if (reader.firstChildElement()) {
					value.setXmlReader (new ElementReader (reader, true));
					value.makeDurable(); // buffer contents to string
					while (reader.nextSiblingElement());
				}
				return true;
			}

			case 4097: {
				RecordDataType dt = (RecordDataType) value.getDataType();
				TableData table = new TableData (dt);
				Value[] cols = table.createValueArray();
				boolean check = reader.firstChildElement();
				// No rows: the value is left as it is
				if (!check)
					return true;
				for (; check; check = reader.nextSiblingElement()) {
					// Each child must be a "row" element; anything else aborts the decode.
					if (! reader.getName().equals (E_ROW))
						throw new IllegalStateException (DataResources.getBundle().getMessage (
										1900025, new Object[] {E_ROW}));
					int i = 0;
					cols = table.createValueArray();
					// Children of a row are matched to record elements by position, so the i-th
					// child must carry the i-th element name. Children beyond the record's element
					// count are skipped without being decoded, so a row with 4 children for a
					// 3-column record decodes only the first 3.
					for (boolean check2 = reader.firstChildElement(); check2; check2 = reader.nextSiblingElement()) {
						if (i < dt.getNumElements()) {
							String expected = dt.getElementName (i);
							if (! expected.equals (reader.getName()))
								throw new IllegalStateException (DataResources.getBundle().getMessage (
										1900025, new Object[] {expected}));
							decode (reader, cols[i]);
							i++;
						}
					}
					// cols is refilled with fresh values for every row, and each row is copied before it is stored.
					table.addRow (ValueFactory.copyValueArray (cols));
				}
				// The decoded rows replace the value's content only when at least one row was
				// read.
				value.setTableCursorFactory (table);
				return true;
			}

			case 4098: {
				RecordDataType dt = (RecordDataType) value.getDataType();
				int n = dt.getNumElements();
				RecordData tree = new RecordData (dt);
				for (boolean check = reader.firstChildElement();
						 check;
						 check = reader.nextSiblingElement()) {
					int i = 0;
					// Each child is matched by name against every record element, so order does
					// not matter. The first element with that name gives the type of a fresh
					// value, which is added under the reader's name and namespace. A name that
					// appears twice is decoded and added twice, and a name not in the record
					// throws.
					for (; i < n && !dt.getElementName (i).equals (reader.getName());
							i++);
					if (i < n) {
						Value v = dt.getElementType (i).createValue();
						decode (reader, v);
						tree.add (reader.getName(), reader.getNamespaceURI(), v);
					}
					else
						throw new IllegalStateException (DataResources.getBundle().getMessage (
										1900025, new Object[] {reader.getName()}));
				}
				value.setTreeCursorFactory (tree);
				return true;
			}

			case 4100: {
				// Process items
				value.setNumElements (0);
				int i = 0;
				for (boolean check = reader.firstChildElement(); check; check = reader.nextSiblingElement()) {
					if (E_ITEM.equals (reader.getName())) {
						value.setNumElements (i + 1);
						decode (reader, value.getValue (i));
						i++;
					}
				}
				return true;
			}

			default:
				throw new IllegalArgumentException (DataResources.getBundle().getMessage (
				                1900001, new Object[] {new Integer (value.getBaseType())}));
		}
	}

	/* XML Schema date/time parsing routines. */
	
	public static void decodeDateTime (String enc, Value v)
	{
		// These three methods pass their arguments unchanged to XmlValueCoder, the parser that
		// decode uses for date, date-time and time text.
		XmlValueCoder.decodeDateTime(enc, v);
	}
		
	public static void decodeDate (String enc, Value v)
	{
		XmlValueCoder.decodeDate(enc, v);
	}
    
	public static void decodeTime (String enc, Value v)
	{
		XmlValueCoder.decodeTime(enc, v);
	}
}
