/*
 * Converts single attribute values to and from XML for archives. encodeAttribute asks
 * ApiAttributeCoder for a numeric type code and writes it as a type attribute, along with an
 * optional name attribute. It then writes the value as text, as repeated child elements, or
 * through nested calls to itself for list, set and map contents. decodeAttribute reads that type
 * attribute back from the reader's current element and rebuilds a matching Java object, recursing
 * for nested values. Both sides must agree on the child element names held in the constants, and
 * the ArchiveSecurity password rules only affect encoding.
 */
package com.telrator.server.api.core;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.archive.ArchiveMetadataCoderUtil;
import com.telrator.common.repository.NameTypePair;
import com.telrator.common.security.EncryptedString;
import com.telrator.server.api.ws.common.CommonSchema;
import com.telrator.xml.AbstractXmlReader;
import com.telrator.xml.SourceTextFomatter;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.dom.DomUtils;
import com.telrator.xml.xsd.XsdCoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

/**
 * Has only static methods and constants; each call works on the writer or reader its caller passes
 * in.
 */
public class ArchiveAttributeCoder implements ApiConstants {

  // ==========================================================================
  // CONSTANTS 
  // ==========================================================================
  protected static final String E_NAME = "name";
  protected static final String E_TYPE = "type";

  /**
   * Array, set and map entries all use the child name "item", while list entries use "list";
   * decoding matches these exact names and skips any other child element.
   */
  protected static final String E_ARRAY_ITEM = "item";
  protected static final String E_LIST_ITEM = "list";
  protected static final String E_SET_ITEM = "item";
  protected static final String E_MAP_ITEM = "item";
  /**
   * Each map entry nests one key child and one value child, each encoded as a full attribute with
   * its own type attribute.
   */
  protected static final String E_MAP_KEY = "key";
  protected static final String E_MAP_VALUE = "value";
  /**
   * Child names for the two fields of a NameTypePair; the type is written with Short.toString and
   * read back through ArchiveMetadataCoderUtil.decodeType.
   */
  protected static final String E_NTP_NAME = "name";
  protected static final String E_NTP_TYPE = "type";
  
  
  
  /**
   * Writes attrValue as an element called name in namespace, with name and type attributes written
   * first. Nested collection entries reuse this method with a null attrName, so only the outermost
   * element carries a name attribute. An empty array, list, set or map yields a start and end
   * element with no children.
   */
  public static void encodeAttribute( XmlWriter writer, String name, String namespace, String attrName, Object attrValue ) throws XmlException {
    // Write the attribute name, if provided
    if( attrName != null ) {
      writer.writeAttribute( E_NAME, attrName );
    }

    // The numeric code picks the case below, and its string form is written so that
    // decodeAttribute can reverse it.
    int type = ApiAttributeCoder.determineAttributeType( attrValue );

    String typeString = ConvertApi.convertAttributeTypeIntToString( type );
    writer.writeAttribute( E_TYPE, typeString );

    switch( type ) {
      // These codes carry no content: an empty element is written here, and decodeAttribute
      // returns null for them.
      case 0:
      case 38:
        writer.writeEmptyElement( name, namespace );
        break;

      case 1:
      case 2:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 35:
      case 36:
        // Scalars are written with toString. When stripping is on, only an attribute whose name
        // equals "password" ignoring case is blanked; entries nested in collections have a null
        // name and are never blanked here.
        if( ArchiveSecurity.shouldStripPasswords() && "password".equalsIgnoreCase( attrName ) ) 
          writer.writeElement( name, namespace, "" );
        else
          writer.writeElement( name, namespace, attrValue.toString() );
        break;

      case 3: {
        // The cast means this code is only reached with a Date; XsdCoder turns it into dateTime
        // text, which decodeDateTime parses back.
        String content = XsdCoder.encodeDateTime((Date)attrValue);
        writer.writeElement( name, namespace, content );
      }
        break;

      case 21:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
        writer.writeStartElement( name, namespace );

        // All these codes share this loop through an Object[] cast. Each non-null entry is written
        // with toString, so the element type is recovered only from the type code when decoding.
        // For example, Integer {1, null, 3} becomes three item children, the second marked
        // nil="true".
        Object[] arr = (Object[])attrValue;

        for(int i = 0; i < arr.length; i++){
          if( arr[i] == null ) {
            // The nil marker is written before the empty item element, the same order used for the
            // name and type attributes at the top of this method.
            writer.writeAttribute( "nil", "http://www.w3.org/2001/XMLSchema-instance", "true" );
            writer.writeEmptyElement( E_ARRAY_ITEM, namespace );
          } else {
            writer.writeElement( E_ARRAY_ITEM, namespace, arr[i].toString() );
          }
        }

        writer.writeEndElement( name, namespace );
        break;

      case 22: {
        // Byte arrays go out as one base64 text element rather than as item children.
        String content = XsdCoder.encodeBase64((byte[])attrValue);
        writer.writeElement( name, namespace, content );
      }
        break;

      case 23:
        writer.writeStartElement( name, namespace );

        // Date arrays need their own loop because each entry is formatted with encodeDateTime
        // instead of toString.
        Date[] da = (Date[])attrValue;

        for(int i = 0; i < da.length; i++){
          if( da[i] == null ) {
            writer.writeAttribute( "nil", "http://www.w3.org/2001/XMLSchema-instance", "true" );
            writer.writeEmptyElement( E_ARRAY_ITEM, namespace );
          } else {
            String content = XsdCoder.encodeDateTime(da[i]);
            writer.writeElement( E_ARRAY_ITEM, namespace, content );
          }
        }

        writer.writeEndElement( name, namespace );
        break;

      case 30:
        // Serializable values become text through XsdCoder.encodeSerializable and are read back
        // with XsdCoder.decodeObject.
        String content = XsdCoder.encodeSerializable( (Serializable)attrValue );
        writer.writeElement( name, namespace, content );
        break;

      case 31:
        writer.writeStartElement( name, namespace );

        List list = (List)attrValue;
        Iterator attrIter = list.iterator();

        while( attrIter.hasNext() ) {
          // Each element is encoded recursively as a list child with no name attribute but with
          // its own type, so lists may mix types and nest further collections.
          encodeAttribute( writer, E_LIST_ITEM, namespace, null, attrIter.next() );
        }
        writer.writeEndElement( name, namespace );
        break;

      case 32:
        writer.writeStartElement( name, namespace );

        Map map = (Map)attrValue;
        Set entrySet = map.entrySet();

        // Entries are written in the map's own iteration order; the LinkedHashMap used on decode
        // keeps that order.
        for( Iterator it = entrySet.iterator(); it.hasNext(); ) {
          Map.Entry entry = (Map.Entry) it.next();

          writer.writeStartElement( E_MAP_ITEM, namespace );
          encodeAttribute( writer, E_MAP_KEY, namespace, null, entry.getKey() );
          encodeAttribute( writer, E_MAP_VALUE, namespace, null, entry.getValue() );
          writer.writeEndElement( E_MAP_ITEM, namespace );
        }

        writer.writeEndElement( name, namespace );
        break;

      case 33:
        writer.writeStartElement( name, namespace );

        Set set = (Set)attrValue;
        // attrIter is declared in the list case but scoped to the whole switch block; this case
        // assigns it before use.
        attrIter = set.iterator();

        while( attrIter.hasNext() ) {
          encodeAttribute( writer, E_SET_ITEM, namespace, null, attrIter.next() );
        }
        writer.writeEndElement( name, namespace );
        break;

      case 34:
        NameTypePair ntp = (NameTypePair)attrValue;
        writer.writeStartElement( name, namespace );
        writer.writeElement( E_NTP_NAME, namespace, ntp.name );
        // The short type is written as decimal text.
        writer.writeElement( E_NTP_TYPE, namespace, Short.toString( ntp.type ) );
        writer.writeEndElement( name, namespace );
        break;

      case 37:
        // Unlike the scalar cases, this value is blanked whenever stripping is on, whatever the
        // attribute's name.
        if( ArchiveSecurity.shouldStripPasswords() )
          writer.writeElement( name, namespace, "" );
        else {
          EncryptedString encryptedString = null;
          try {
            // The value's toString form is passed to getEncryptedString and written in encrypted
            // form; any failure is rethrown as an XmlException.
            encryptedString = EncryptedString.getEncryptedString( attrValue.toString() );
          } catch( Exception e ) {
            throw new XmlException( e );
          }
          writer.writeElement( name, namespace, encryptedString.getEncrypted() );
        }
        break;

      default:
        // Codes not listed above fall back to toString text.
        writer.writeElement( name, namespace, attrValue.toString() );
    }
  }



  /**
   * Used for nested entries: with no attribute name, the name-specific string handling in the full
   * overload never applies.
   */
  public static Object decodeAttribute( XmlReader reader, Map header ) throws XmlException {
    return decodeAttribute( reader, null, header );
  }



  /**
   * Passes ignoreDecodeErrors as false, so a failing item inside a set propagates.
   */
  public static Object decodeAttribute( XmlReader reader, String attributeName, Map header ) throws XmlException {
    return decodeAttribute( reader, attributeName, header, false );
  }

  /**
   * Reads the current element's type attribute and returns the value it describes, so the reader
   * must be positioned on that element. ignoreDecodeErrors only affects the direct items of a set,
   * because nested calls go through the overloads that pass false.
   */
  public static Object decodeAttribute( XmlReader reader, String attributeName, Map header, boolean ignoreDecodeErrors ) throws XmlException {
    // Attribute types must exist for all attributes.
    //
    String typeString = reader.getAttributeValue( E_TYPE );
    // A missing type attribute is a protocol error rather than a fallback to plain text.
    if( typeString == null ) {
      throw new ApiException( "ProtocolError", 9901213, new Object[] { E_TYPE } );
    }

    int type = -1; // unknown type is -1
    try {
      type = ConvertApi.convertAttributeTypeStringToInt( typeString );
    } catch( ApiException ignore ) {
      // unknown type is -1, will return reader.getAllCharacters()
    }

    switch( type ) {
      case 0:
      case 38:
        return null;
      case 1:
        // new Boolean yields true only for "true" in any case, and false for anything else,
        // including null text.
        return new Boolean( reader.getAllCharacters() );
      case 2:
        // Numeric text that does not parse makes the wrapper constructor throw
        // NumberFormatException, which is not caught here.
        return new Byte( reader.getAllCharacters() );
      case 3:
        // The parsed Calendar is reduced to a Date, matching the Date that encodeAttribute expects
        // for this code.
        Calendar calendar = XsdCoder.decodeDateTime(reader.getAllCharacters());
        return calendar.getTime();
      case 4:
        return new Double( reader.getAllCharacters() );
      case 5:
        return new Float( reader.getAllCharacters() );
      case 6:
        return new Integer( reader.getAllCharacters() );
      case 7:
        return new Long( reader.getAllCharacters() );
      case 8:
        return new Short( reader.getAllCharacters() );
      case 9:
      case 35:
      case 36:
        // Three branches choose how the text is read. The named transform attributes and
        // sourceText use getAllCharacters(false) on AbstractXmlReader instances; other values
        // depend on whether the header has a resourceAttrsEncode key.
        String st = null;
        if(    ( "transformModel".equals( attributeName )
            || "xslt".equals( attributeName )
            || "oldnamespace".equals( attributeName ) )
            && reader instanceof AbstractXmlReader ) {
          // don't parse and validate transform models
          st = reader.getAllCharacters(false);
        } else if( "sourceText".equals( attributeName ) 
                   && reader instanceof AbstractXmlReader ) {
          // source text is formatted when it is XML
          st = reader.getAllCharacters(false);
          if( st == null ) {
            // we don't have any text
            return "";
          }

          try {
            // If the text parses as a DOM document, it is replaced by its formatted form; any
            // parse or format failure leaves the raw text.
            Document doc = DomUtils.parse(st,true,false,null);
            st = SourceTextFomatter.getFormatXML( doc, false );
          } catch( java.lang.Exception e ) {
            // not XML, keep the text as it is
          }
        } else {
            // A null header is allowed and behaves as if the key were absent.
            if ( header != null && header.containsKey( "resourceAttrsEncode" ) ) {
              st = reader.getAllCharacters(false);
            } else {
              st = reader.getAllCharacters();
            }
        }
        // Every string branch returns "" instead of null, so callers never get null for these
        // codes.
        if( st == null )
          st = "";
        return st;

      case 21: {
        List list = new ArrayList();
        boolean next;
        // The array cases walk the child elements of the current element and skip children with
        // other names, so the returned array length equals the number of item children.
        for( next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
          if( reader.getName().equals(E_ARRAY_ITEM) ) {
            String s = reader.getAttributeValue( "nil", "http://www.w3.org/2001/XMLSchema-instance" );
            // Only the exact value "true" marks a null entry.
            if( s != null && "true".equals(s) ) {
              list.add(null);
            } else {
              list.add( new Boolean( reader.getAllCharacters() ) );
            }
          }
        }
        // The typed array is built from the collected list, so an element with no item children
        // yields an empty Boolean[].
        return (Boolean[])list.toArray( new Boolean[list.size()] );
      }

      case 22:
        return XsdCoder.decodeBase64(reader.getAllCharacters());

      case 23: {
        List list = new ArrayList();
        boolean next;
        for( next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
          if( reader.getName().equals(E_ARRAY_ITEM) ) {
            String s = reader.getAttributeValue( "nil", "http://www.w3.org/2001/XMLSchema-instance" );
            if( s != null && "true".equals(s) ) {
              list.add(null);
            } else {
              Calendar cal = XsdCoder.decodeDateTime(reader.getAllCharacters());
              list.add(cal.getTime());
            }
          }
        }
        return (Date[])list.toArray(new Date[list.size()]);
      }

      case 24: {
        List list = new ArrayList();
        boolean next;
        for( next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
          if( reader.getName().equals(E_ARRAY_ITEM) ) {
            String s = reader.getAttributeValue( "nil", "http://www.w3.org/2001/XMLSchema-instance" );
            if( s != null && "true".equals(s) ) {
              list.add(null);
            } else {
              list.add( new Double( reader.getAllCharacters() ) );
            }
          }
        }
        return (Double[])list.toArray( new Double[list.size()] );
      }

      case 25: {
        List list = new ArrayList();
        boolean next;
        for( next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
          if( reader.getName().equals(E_ARRAY_ITEM) ) {
            String s = reader.getAttributeValue( "nil", "http://www.w3.org/2001/XMLSchema-instance" );
            if( s != null && "true".equals(s) ) {
              list.add(null);
            } else {
              list.add( new Float( reader.getAllCharacters() ) );
            }
          }
        }
        return (Float[])list.toArray( new Float[list.size()] );
      }

      case 26: {
        List list = new ArrayList();
        boolean next;
        for( next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
          if( reader.getName().equals(E_ARRAY_ITEM) ) {
            String s = reader.getAttributeValue( "nil", "http://www.w3.org/2001/XMLSchema-instance" );
            if( s != null && "true".equals(s) ) {
              list.add(null);
            } else {
              list.add( new Integer( reader.getAllCharacters() ) );
            }
          }
        }
        return (Integer[])list.toArray( new Integer[list.size()] );
      }

      case 27: {
        List list = new ArrayList();
        boolean next;
        for( next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
          if( reader.getName().equals(E_ARRAY_ITEM) ) {
            String s = reader.getAttributeValue( "nil", "http://www.w3.org/2001/XMLSchema-instance" );
            if( s != null && "true".equals(s) ) {
              list.add(null);
            } else {
              list.add( new Long( reader.getAllCharacters() ) );
            }
          }
        }
        return (Long[])list.toArray( new Long[list.size()] );
      }

      case 28: {
        List list = new ArrayList();
        boolean next;
        for( next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
          if( reader.getName().equals(E_ARRAY_ITEM) ) {
            String s = reader.getAttributeValue( "nil", "http://www.w3.org/2001/XMLSchema-instance" );
            if( s != null && "true".equals(s) ) {
              list.add(null);
            } else {
              list.add( new Short( reader.getAllCharacters() ) );
            }
          }
        }
        return (Short[])list.toArray( new Short[list.size()] );
      }

      case 29: {
        List list = new ArrayList();
        boolean next;
        for( next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
          if( reader.getName().equals(E_ARRAY_ITEM) ) {
            String s = reader.getAttributeValue( "nil", "http://www.w3.org/2001/XMLSchema-instance" );
            if( s != null && "true".equals(s) ) {
              list.add(null);
            } else {
              String string = reader.getAllCharacters();
              // Empty item text gives "" here, while nil items stay null.
              list.add( (string==null) ? "" : string );
            }
          }
        }
        return (String[])list.toArray( new String[list.size()] );
      }

      case 30:
        return XsdCoder.decodeObject( reader.getAllCharacters() );
  
      case 31: {
        List list = new ArrayList();
        StringBuffer listValues = null;
        // List decoding scans events rather than children. Non-blank text is gathered. On event
        // type 10, every sibling element named list is decoded recursively. Any other event ends
        // the scan.
        while( reader.next() ) {
          if ( reader.getEventType() == 1 ){
            String chars = reader.getCharacters();
            if( chars.trim().length() > 0 ) {
              if( listValues == null ) {
                listValues = new StringBuffer();
              }
              listValues.append( chars );
            }
          } else if ( reader.getEventType() == 10 ) {
            do {
              String elemName = reader.getName();
              if( E_LIST_ITEM.equals( elemName ) ) {
                list.add( decodeAttribute( reader, header ) );
              }
            } while( reader.nextSiblingElement() );
            // Once the siblings are consumed the loop stops, so text after the list children is
            // not gathered.
            break;
          } else {
            break;
          }
        }
        if( listValues != null ) {
          // Gathered text is split on brackets and commas, and each piece is trimmed and added as
          // a String: "[a, b,c]" gives "a", "b", "c". These strings come after any decoded
          // children.
          StringTokenizer tokenizer = new StringTokenizer( listValues.toString(), "[]," );
          while( tokenizer.hasMoreTokens() ) {
            list.add( tokenizer.nextToken().trim() );
          }
        }
        return list;
      }
  
      case 32: {
        Map map = new LinkedHashMap();
        boolean next;
        for( next = reader.firstChildElement(); next; next = reader.nextSiblingElement() ) {
          String elemName = reader.getName();
          if( elemName.equals( E_MAP_ITEM ) ) {
            Object key = null;
            Object value = null;
            boolean next2;
            for( next2 = reader.firstChildElement(); next2; next2 = reader.nextSiblingElement() ) {
              String elemName2 = reader.getName();
              if( E_MAP_KEY.equals( elemName2 ) ) {
                key = decodeAttribute( reader, header );
              } else if( E_MAP_VALUE.equals( elemName2 ) ) {
                value = decodeAttribute( reader, header );
              }
            }
            // Each item must contain a key child that decodes to non-null; a missing value child
            // simply stores null.
            if( key == null ) {
              throw new ApiException( "ProtocolError", 9901203, new Object[] { new QName( CommonSchema.DEFSET_NAMESPACE, E_MAP_KEY ) } );
            }
            // A repeated key replaces the earlier value, so items k->1 then k->2 yield the single
            // entry k->2.
            map.put( key, value );
          }
        }
        return map;
      }
  
      case 33: {
        Set set = new LinkedHashSet();
        boolean next;
        for( next = reader.firstChildElement(); next; next = reader.nextSiblingElement() ) {
          String elemName = reader.getName();
          try {
            if( E_SET_ITEM.equals( elemName ) ) {
              // The LinkedHashSet keeps items in document order and drops later items equal to an
              // earlier one.
              set.add( decodeAttribute( reader, header ) );
            }
          } catch( XmlException ex ) {
            // With ignoreDecodeErrors set, a failing item is dropped and the remaining items are
            // still read.
            if( ! ignoreDecodeErrors ) {
              throw ex;
            } // else ignore the error and continue
          }
        }
        return set;
      }
  
      case 34: {
        String name = null;
        // Without a type child the pair keeps -1. Without a name child the name stays null, while
        // an empty name element gives "".
        short type2 = -1;
        boolean next;
        for( next = reader.firstChildElement(); next; next = reader.nextSiblingElement() ) {
          String elemName = reader.getName();
          if( E_NTP_NAME.equals( elemName ) ) {
            name = reader.getAllCharacters();
            if( name == null ) {
              name = "";
            }
          } else if( E_NTP_TYPE.equals( elemName ) ) {
            type2 = ArchiveMetadataCoderUtil.decodeType( reader.getAllCharacters() );
          }
        }
        return new NameTypePair( name, type2 );
      }

      case 37:
        EncryptedString encryptedString = null;
        try {
          // The element text goes to getEncryptedString, the same call encoding uses, and the
          // EncryptedString itself is returned rather than a plain String.
          encryptedString = EncryptedString.getEncryptedString( reader.getAllCharacters() );
        } catch( Exception e ) {
          throw new XmlException( e );
        }
        return encryptedString;

      default:
        // Unknown (-1) and any unlisted codes return the raw element text.
        return reader.getAllCharacters();
    }
  }
  
  
}
