/*
 * Streams an XML input into rows of an output record type without holding the whole document. Each
 * link of the transform model maps a source path to one output column, and a Xerces pull parser
 * fires SAX callbacks into this class one parse step at a time. An element stack collects the
 * values found in each open element. When an element closes, its values are either hoisted to its
 * parent or merged with its ancestors' values and appended to a row buffer, which keeps the first
 * rows in memory and spills the rest to temporary files. Once no mapped column under the current
 * path is still pending, a buffer cursor is opened; next() hands those rows out and then discards
 * them before parsing resumes.
 */
package com.telrator.server.transform;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.TempFileUtil;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.oldtransform.OldTransformModel;
import com.telrator.common.repository.Path;
import com.telrator.data.DataRuntimeException;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.data.coder.BinaryValueCoder;
import com.telrator.data.coder.XmlValueCoder;
import com.telrator.data.cursor.AbstractTableCursor;
import com.telrator.xml.xsd.XsdValueCoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.parsers.XML11Configuration;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLConfigurationException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class StreamTransformTableCursor extends AbstractTableCursor implements ContentHandler
{
    private static final Logger logger = Logger.getLogger(StreamTransformTableCursor.class);

    private static final String DIR_NAME = "streamtransform";


    static final int NOT_PROJECTED = -1;
    static final long NULL_VALUE = -1;
    /**
     * These markers are written into the index file in place of value offsets, and readRow turns
     * both into null values; update uses the unrealized case to keep a row's earlier offset for a
     * column.
     */
    static final long UNREALIZED_VALUE = -2;
    /**
     * This is only the field default; the RowBuffer constructor replaces it with the configured
     * size.
     */
    static final int RAM_BUFFER_SIZE = 1000;

    /**
     * Runs once when the class is loaded: it empties and recreates the spill directory, so index
     * and value files left in it earlier are removed.
     */
    static
    {
        TempFileUtil.clearTempDirectory(DIR_NAME);
        TempFileUtil.createTempDirectory(DIR_NAME);
    }


    /**
     * There is one Projection per output column. sourcePathElements is the resolved source path,
     * or null when no link targets the column. qualfiedParentPath is used by endElement to decide
     * whether buffered rows can be flushed.
     */
    class Projection
    {
        RecordElement[] sourcePathElements;
        Path qualfiedParentPath;

        /**
         * The kind tests compare the leaf's category: isAttribute tests 1, isCDATA 3 and
         * isSimpleContent 5. Each test is false for an unmapped projection.
         */
        boolean isAttribute()
        {
            RecordElement se = getSourceElement();
            return (se != null && se.getCategory() == 1);
        }

        public boolean isCDATA()
        {
            RecordElement se = getSourceElement();
            return (se != null && se.getCategory() == 3);
        }

        public boolean isSimpleContent() 
        {
            RecordElement se = getSourceElement();
            return (se != null && se.getCategory() == 5);
        }

        /**
         * For simple content the leaf stands for the text of its enclosing element, so the
         * occurrence limit is taken from that parent path element.
         */
        public int getMaxOccurs()
        {
            if(!isSimpleContent())
                return getSourceElement().getMaxOccurs();
            else
                return getParentSourceElement().getMaxOccurs();
        }

        RecordElement getSourceElement()
        {
            return (sourcePathElements != null && sourcePathElements.length >= 1) ? sourcePathElements[sourcePathElements.length - 1] : null;
        }

        RecordElement getParentSourceElement()
        {
            return (sourcePathElements != null && sourcePathElements.length >= 2) ? sourcePathElements[sourcePathElements.length - 2] : null;
        }

        boolean isMapped()
        {
            return (sourcePathElements != null);
        }
    }

    /**
     * A frame for one open XML element. projValues and projRealized are indexed by output column,
     * and a realized flag means the column got a value inside this element or was hoisted into it.
     * projectionIndexes lists the columns read from this element's text when it ends. firstRowId
     * is the buffer's next row id when the element opened, so rows from that id on were emitted
     * while it was open.
     */
    class Element
    {
        String qname;

        List projectionIndexes; //< list of Integer projection indexes
        boolean[] projRealized;
        Value[] projValues;
        StringBuffer chars;
        long firstRowId;
        boolean emitRow;

        Element(String qname)
        {
            this.qname = qname;
            this.projectionIndexes = new ArrayList();
            // dataType is the output record type held by the superclass, giving one Value per
            // output column.
            this.projValues = dataType.createValueArray();
            this.projRealized = new boolean[projValues.length];
            this.emitRow = false;
        }
    }

    /**
     * Frames are pooled: the array is prefilled with Element objects and pop resets a frame
     * instead of discarding it, so the Value objects inside are reused across elements.
     */
    class ElementStack
    {
        Element[] elements = new Element[10];
        int size;

        ElementStack()
        {
            for(int i=0; i<elements.length; i++)
                elements[i] = new Element(null);
        }

        Element push(String qname, long firstRowId)
        {
            // The array doubles when full; pushing an 11th element grows it from 10 to 20 slots.
            // Only the new slots get fresh frames.
            if(size == elements.length)
            {
                Element[] a = new Element[elements.length * 2];
                System.arraycopy(elements, 0, a, 0, size);
                elements = a;

                for(int i=size; i < elements.length; i++)
                    elements[i] = new Element(null);
            }

            elements[size].qname = qname;
            elements[size].firstRowId = firstRowId;
            return elements[size++];
        }

        /**
         * Every field is reset so a reused frame starts empty. Callers must not pop an empty
         * stack.
         */
        void pop()
        {
            size--;
            elements[size].qname = null;
            elements[size].chars = null;

            for(int i=0; i<elements[size].projValues.length; i++)
            {
                elements[size].projValues[i].setNull();
                elements[size].projRealized[i] = false;
            }

            elements[size].projectionIndexes.clear();
            elements[size].firstRowId = -1;
            elements[size].emitRow = false;
        }

        Element current()
        {
            return (size > 0) ? elements[size - 1] : null;
        }

        Element parent()
        {
            return (size > 1) ? elements[size - 2] : null;
        }

        Element get(int i)
        {
            return elements[i];
        }

        int size()
        {
            return size;
        }

        void clear()
        {
            size = 0;
        }

        /**
         * Builds the names of the open elements from root to current, in the "{uri}local" form
         * stored by startElement.
         */
        Path getPath()
        {
            Path p = new Path();
            for(int i=0; i<size; i++)
                p.append(elements[i].qname);
            return p;
        }
    }


    /**
     * Row ids start at 0 and grow through append until a cursor close resets them. Rows with an id
     * below ramBufferCapacity live as Value arrays in ramBuffer. Later rows spill to two temp
     * files: the index file holds one 8-byte offset per column for each row, pointing into the
     * value file of binary-encoded values. Example: with 3 columns and capacity 1000, row 1002's
     * index record starts at (1002 - 1000) * 24 = 48.
     */
    class RowBuffer
    {
        File indexFile;
        RandomAccessFile rafIndex;
        File valueFile;
        RandomAccessFile rafValue;

        long nextRowId;
        int ramBufferCapacity = RAM_BUFFER_SIZE;
        List ramBuffer;

        RowBuffer() 
          throws IOException
        {
            // The configured size is clamped to at least 1, so the first row of a range always
            // goes to memory.
            ramBufferCapacity = Math.max(1, NewConfig.getInteger("/sources/transformation/streamBufferSize"));
            ramBuffer = new ArrayList(ramBufferCapacity);
        }

        /**
         * Files are deleted only if they were created. Close errors are ignored so that deletion
         * is still attempted.
         */
        void close()
        {
            if(rafIndex != null)
            {
                try { rafIndex.close(); } catch(IOException ignore) { }
                indexFile.delete();
            }

            if(rafValue != null)
            {
                try { rafValue.close(); } catch(IOException ignore) { }
                valueFile.delete();
            }
        }

        void createFiles() 
          throws IOException
        {
            indexFile = TempFileUtil.createTempFile(DIR_NAME, "index", "");
            rafIndex = new RandomAccessFile(indexFile, "rw");
            valueFile = TempFileUtil.createTempFile(DIR_NAME, "value", "");
            rafValue = new RandomAccessFile(valueFile, "rw");
        }

        /**
         * In memory only the values are copied, not the realized flags. A spilled row appends its
         * values to the end of the value file and its index record to the end of the index file.
         * The temp files are created lazily on the first spill.
         */
        void append(boolean[] projectionRealized, Value[] projectionValues) 
          throws IOException
        {
            if(ramBuffer.size() < ramBufferCapacity)
            {
                Value[] a = dataType.createValueArray();
                for(int i=0; i<projectionValues.length; i++)
                    a[i].copyFrom(projectionValues[i]);
                ramBuffer.add(a);
            }
            else
            {
                if(rafIndex == null || rafValue == null)
                    createFiles();

                long[] valueOffsets = new long[projections.length];
                for(int i=0; i<projectionValues.length; i++)
                    valueOffsets[i] = writeValue(rafValue.length(), projectionRealized[i], projectionValues[i]);
                writeRow(rafIndex.length(), valueOffsets);
            }
            nextRowId++;
        }

        /**
         * Overlays every column realized in the frame onto each buffered row from firstRowId to
         * the end. firstRowId serves as the loop counter, so after the memory rows it points at
         * the first spilled row. When memory is not full, the counter stops below capacity and
         * there are no spilled rows to touch.
         */
        void update(long firstRowId, boolean[] projectionRealized, Value[] projectionValues)
          throws IOException
        {
            while(firstRowId < ramBuffer.size())
            {
                Value[] a = (Value[]) ramBuffer.get((int)firstRowId);
                for(int i=0; i<projectionRealized.length; i++)
                {
                    if(projectionRealized[i])
                        a[i].copyFrom(projectionValues[i]);
                }
                ++firstRowId;
            }

            if(firstRowId >= ramBufferCapacity)
            {
                if(rafIndex == null || rafValue == null)
                    createFiles();

                long[] valueOffsets = new long[projections.length];
                long indexOffset = (firstRowId - ramBufferCapacity) * (projections.length * 8);
                rafIndex.seek(indexOffset);
                // For each spilled row the new values are appended first; then the row's old index
                // entries are read back so unrealized columns keep their stored offset, and the
                // record is rewritten in place.
                for(long i=firstRowId; i<nextRowId; i++)
                {
                    for(int j=0; j<projectionValues.length; j++)
                        valueOffsets[j] = writeValue(rafValue.length(), projectionRealized[j], projectionValues[j]);
                    rafIndex.seek(indexOffset);
                    for(int j=0; j<valueOffsets.length; j++)
                    {
                        long held = rafIndex.readLong();
                        if(!projectionRealized[j])
                            valueOffsets[j] = held;
                    }
                    writeRow(indexOffset, valueOffsets);
                    indexOffset += projections.length * 8;
                }
            }
        }

        /**
         * Returns a marker or the offset where the value was encoded. Callers pass the current
         * value file length, so values are always appended.
         */
        private long writeValue(long valueOffset, boolean realized, Value value) 
          throws IOException
        {
            if(!realized)
                return UNREALIZED_VALUE;
            else if(value.isNull())
                return NULL_VALUE;
            else 
            {
                rafValue.seek(valueOffset);
                BinaryValueCoder.encode(rafValue, value);
            }
            return valueOffset;
        }

        private void writeRow(long indexOffset, long[] valueOffsets) 
          throws IOException
        {
            rafIndex.seek(indexOffset);
            for(int i=0; i<valueOffsets.length; i++)
                rafIndex.writeLong(valueOffsets[i]);
        }

        /**
         * Returns the smallest value offset the row points to, or Long.MAX_VALUE when every entry
         * is a marker. RowBufferCursor uses it to find where the values of discarded rows begin.
         */
        private long readRow(long indexOffset, Value[] values) 
          throws IOException
        {
            long minOffset = Long.MAX_VALUE;

            rafIndex.seek(indexOffset);
            for(int i=0; i<values.length; i++)
            {
                long off = rafIndex.readLong();
                if(off == NULL_VALUE || off == UNREALIZED_VALUE)
                    values[i].setNull();
                else
                {
                    minOffset = Math.min(minOffset, off);
                    rafValue.seek(off);
                    BinaryValueCoder.decode(rafValue, values[i]);
                }
            }
            return minOffset;
        }

        public long getNextRowId() 
        {
            return nextRowId;
        }

        public RowBufferCursor getCursor(long firstRowId) 
        {
            return new RowBufferCursor(firstRowId);
        }

        public RowBufferCursor getCursor(long firstRowId, boolean[] projectionRealized, Value[] projectionValues) 
        {
            return new RowBufferCursor(firstRowId, projectionRealized, projectionValues);
        }

        /**
         * Reads rows from firstRowId up to the buffer's current nextRowId. When built with merge
         * arrays, realized merge columns override the stored values on every row, so values known
         * only at the end of an enclosing element reach rows emitted earlier inside it.
         */
        class RowBufferCursor
        {
            long rowId;
            long firstRowId;
            long minValueOffset = Long.MAX_VALUE;

            boolean[] mergeRealized;
            Value[] mergeValues;

            public RowBufferCursor(long rowId)
            {
                this.firstRowId = rowId;
                this.rowId = rowId;
            }

            public RowBufferCursor(long rowId, boolean[] mergeRealized, Value[] mergeValues)
            {
                this(rowId);
                this.mergeRealized = mergeRealized;
                this.mergeValues = mergeValues;
            }

            void next(Value[] values) 
              throws IOException
            {
                if(!hasNext())
                    throw new IllegalStateException();

                if(rowId < ramBufferCapacity)
                {
                    Value[] a = (Value[]) ramBuffer.get((int)rowId);
                    if(mergeRealized != null)
                    {
                        for(int i=0; i<mergeRealized.length; i++)
                        {
                            // In memory, unrealized merge columns fall back to the stored row; on
                            // the file path below, readRow has already filled them.
                            if(mergeRealized[i])
                                values[i].copyFrom(mergeValues[i]);
                            else
                                values[i].copyFrom(a[i]);

                        }
                    }
                    else
                    {
                        for(int i=0; i<values.length; i++)
                            values[i].copyFrom(a[i]);
                    }
                }
                else
                {
                    long valueOffset = readRow((rowId - ramBufferCapacity) * (8 * projections.length), values);
                    if(mergeRealized != null)
                    {
                        for(int i=0; i<mergeRealized.length; i++)
                        {
                            if(mergeRealized[i])
                                values[i].copyFrom(mergeValues[i]);
                        }
                    }
                    // Tracks the lowest value offset read so that close can cut the value file
                    // back to it.
                    minValueOffset = Math.min(valueOffset, minValueOffset);
                }
                rowId++;
            }

            boolean hasNext() 
            {
                return (rowId < nextRowId);
            }

            /**
             * Discards every row from firstRowId on, whether read or not, so those ids are reused.
             * Example: capacity 1000, 2 columns, firstRowId 1005 cuts the index file to 5 * 16 =
             * 80 bytes. If no spilled row was read, minValueOffset stays at Long.MAX_VALUE and the
             * value file keeps its length.
             */
            void close()
              throws IOException
            {
                if(firstRowId < ramBufferCapacity)
                {
                    while(ramBuffer.size() > firstRowId)
                        ramBuffer.remove(ramBuffer.size() - 1);

                    // A nextRowId above capacity means rows were spilled, so the files exist.
                    // Since the range starts in memory, every spilled row is dropped by emptying
                    // both files.
                    if(nextRowId > ramBufferCapacity)
                    {
                        rafIndex.setLength(0);
                        rafValue.setLength(0);
                    }
                }
                else
                {
                    long indexOffset = (firstRowId - ramBufferCapacity) * (projections.length * 8);
                    rafIndex.setLength(indexOffset);

                    if(minValueOffset < rafValue.length())
                        rafValue.setLength(minValueOffset);
                }

                nextRowId = firstRowId;
            }
        }
    }


    OldTransformModel model;

    ElementStack elementStack;

    Projection[] projections;
    /**
     * Scratch values, one per column, typed as the column's source leaf. setProjectionValue
     * decodes text into them and then copies the result into the frame.
     */
    Value[] sourceValues;

    /**
     * Driven one step at a time by parse(false) in next(); streamExhausted records when a step
     * reports no more input.
     */
    XML11Configuration pullParser;
    boolean streamExhausted;
    boolean stateChanged;

    RowBuffer rowBuffer;
    /**
     * Holds rows ready to hand out. While it is non-null, next() drains it before parsing further.
     */
    RowBuffer.RowBufferCursor rowBufferCursor;



    public StreamTransformTableCursor(InputSource is, OldTransformModel model, RecordDataType dataType)
    {
        super(dataType);

        this.model = model;

        this.elementStack = new ElementStack();

        sourceValues = dataType.createValueArray();
        projections = new Projection[dataType.getNumElements()];
        for(int i=0; i<projections.length; i++)
            projections[i] = new Projection();

        // Link paths resolve against the input signature for sources and the output signature for
        // targets.
        RecordDataType it = model.getInputSignature();
        RecordDataType ot = model.getOutputSignature();

        for(Iterator li=model.getLinkIterator(); li.hasNext(); )
        {
            OldTransformModel.Link link = (OldTransformModel.Link) li.next();

            Path sq = link.getSourcePath();
            sq.remove(0); // remove root db

            // Links whose source path cannot be resolved map nothing.
            RecordElement[] se = it.getPathElements(sq);
            if(se == null  ||  se.length == 0)
                continue; // invalid path
            // todo: log

            Path tq = link.getTargetPath();
            tq.remove(0); // remove root db

            RecordElement[] tp = ot.getPathElements(tq);
            if(tp == null)
                continue;
            // The column is the target name's index within the record type of its parent path
            // element. A later link to the same column replaces an earlier one.
            int projIndex = ((RecordDataType)tp[tp.length - 2].getDataType()).getElementIndex(tq.getName());
            if(projIndex >= 0)
            {
                projections[projIndex].sourcePathElements = se;

                sourceValues[projIndex] = se[se.length - 1].getDataType().createValue();
            }
        }

        // The parent path takes the source path elements except the leaf, stopping early at the
        // first category-5 element. The qualified name is preferred over the plain name, as in
        // matchProjection. Example: source path order/item/price yields order/item.
        for(int i=0; i<projections.length; i++)
        {
            if(projections[i].isMapped())
            {
                Path qpp = new Path();
                for(int j=0; j<projections[i].sourcePathElements.length - 1 && projections[i].sourcePathElements[j].getCategory() != 5; j++)
                {
                    String qn = projections[i].sourcePathElements[j].getQualifiedName();
                    if (qn == null)
                        qn = projections[i].sourcePathElements[j].getName();
                    qpp.append(qn);
                }
                projections[i].qualfiedParentPath = qpp;
            }
        }

        // Create row buffer:
        try { rowBuffer = new RowBuffer();
        } catch(IOException e) { throw new CompositeRuntimeException(e); }

        // Create XML event generator:
        pullParser = new XML11Configuration();
        // The SAXParser wraps the configuration, so its events reach this object's ContentHandler
        // methods while next() drives the configuration directly.
        SAXParser parser = new SAXParser(pullParser);

        // The public and system ids are copied, together with whichever of the byte or character
        // stream the caller set.
        XMLInputSource xis = new XMLInputSource(is.getPublicId(), is.getSystemId(), null);

        xis.setByteStream(is.getByteStream());
        xis.setCharacterStream(is.getCharacterStream());

        try {
            // With external general and parameter entities and external DTD loading turned off,
            // parsing reads only the given stream.
            pullParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            pullParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            pullParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            pullParser.setInputSource(xis);
        } catch(XMLConfigurationException e) { throw new CompositeRuntimeException(e); 
        } catch(IOException e) { throw new CompositeRuntimeException(e); }

        parser.setContentHandler(this);
        parser.reset();
    }

    boolean matchProjection(Projection p)
    {
        if(!p.isMapped())
            return false;

        int elementsToCompare = p.sourcePathElements.length;
        if(p.isAttribute() || p.isCDATA() || p.isSimpleContent())
            elementsToCompare--;

        if(elementsToCompare != elementStack.size())
            return false;

        for(int i=elementsToCompare - 1; i>=0; i--)
        {
            Element e = elementStack.get(i);
            String qn = null;	    	
            // try the XML Qualified Name
            if (p.sourcePathElements[i].getQualifiedName() != null)
                qn = p.sourcePathElements[i].getQualifiedName();
            else 
                qn = p.sourcePathElements[i].getName();

            // The path name must equal the "{uri}local" string startElement built, so an
            // unprefixed name matches only elements without a namespace.
            if(!qn.equals(e.qname))
                return false;
        }

        return true;
    }

    /**
     * The column is marked realized even when the value is null, so a missing value still counts
     * as known for merging and for the flush test.
     */
    void setProjectionValue(Element e, String v, int projectionIndex)
    {
        e.projRealized[projectionIndex] = true;

        if(v == null)
        {
            e.projValues[projectionIndex].setNull();
            return;
        }

        // For base type 267 the text is decoded as is. All other types are trimmed first, and
        // empty text gives a null value.
        if(sourceValues[projectionIndex].getBaseType() != 267)
        {
            // in case we have leading / trailing whitespace:
            v = v.trim();
            if(v.length() > 0)
            {
                // Base types 261, 262 and 268 go to XmlValueCoder's date, dateTime and time
                // decoders; all others go to XsdValueCoder.
                switch(sourceValues[projectionIndex].getBaseType())
                {
                case 261:
                    XmlValueCoder.decodeDate(v, sourceValues[projectionIndex]);
                    break;
                case 262:
                    XmlValueCoder.decodeDateTime(v, sourceValues[projectionIndex]);
                    break;
                case 268:
                    XmlValueCoder.decodeTime(v, sourceValues[projectionIndex]);
                    break;
                default:
                    XsdValueCoder.decode(v, sourceValues[projectionIndex]);
                    break;
                }
            }
            else
                sourceValues[projectionIndex].setNull();
        }
        else 
            XsdValueCoder.decode(v, sourceValues[projectionIndex]);

        e.projValues[projectionIndex].copyFrom(sourceValues[projectionIndex]);
    }


    //
    // TableCursor:
    //

    public void cancel()
    {
        // todo: implement
    }


    //
    // Cursor:
    //

    public void close()
    {
        // Each cleanup step has its own catch, so a failure is logged and the later steps still
        // run. The cursor is closed before the buffer because closing the cursor truncates the
        // buffer's files, which rowBuffer.close then closes and deletes.
        try { super.close(); } 
        catch(Exception e) { logger.log(e); }

        if(pullParser != null)
        {
            try { pullParser.cleanup(); } 
            catch(Exception e) { logger.log(e); }
        }

        if(rowBufferCursor != null)
        {
            try { rowBufferCursor.close(); } 
            catch(Exception e) { logger.log(e); }
        }

        if(rowBuffer != null)
        {
            try { rowBuffer.close(); } 
            catch(Exception e) { logger.log(e); }
        }
    }



    public boolean next(Value[] values)
    {
        checkClosed();

        try
        {
            // Alternates between draining and parsing. A parse step may fire element callbacks,
            // and endElement is where rowBufferCursor gets set. The loop ends only when the stream
            // is exhausted and no cursor is pending.
            while(rowBufferCursor != null || !streamExhausted)
            {
                // Try to read a buffered record:
                if(rowBufferCursor != null)
                {
                    if(rowBufferCursor.hasNext())
                    {
                        rowBufferCursor.next(values);
                        return true;
                    }
                    else
                    {
                        // Closing the drained cursor discards the delivered rows and rewinds the
                        // buffer's row ids before parsing resumes.
                        rowBufferCursor.close();
                        rowBufferCursor = null;
                    }
                }

                // Drive the parser:
                if(!streamExhausted)
                    streamExhausted = !pullParser.parse(false);
            }
        }
        catch(XNIException e) { throw new CompositeRuntimeException(e); }
        catch(IOException e) { throw new CompositeRuntimeException(e); }

        return false;
    }


    //
    // ContentHandler
    //

    public void setDocumentLocator(Locator locator)
    {
    }

    public void startDocument()
      throws SAXException
    {
    }

    public void endDocument()
      throws SAXException
    {
    }

    public void startPrefixMapping(String prefix, String uri)
      throws SAXException
    {
    }

    public void endPrefixMapping(String prefix)
      throws SAXException
    {
    }

    public void startElement(String uri, String localName, String name, Attributes atts)
      throws SAXException
    {
        // Get the quallified path (string) of the existing element ...
        String proposedQName = new QName(uri, localName).toString();

        // The frame records the next row id so that rows emitted while this element is open can be
        // merged or flushed when it closes.
        Element e = elementStack.push(proposedQName, rowBuffer.getNextRowId());

        // Identify projections that match this element:
        for(int i=0; i<projections.length; i++)
        {
            if(!matchProjection(projections[i]))
                continue;

            // Attribute columns are read at once. The stored name is parsed with QName.valueOf, so
            // a "{uri}local" name yields the namespace and local part for the lookup. A missing
            // attribute gives a realized null.
            if(projections[i].isAttribute())
            {
                String attrName = projections[i].getSourceElement().getQualifiedName();
                if(attrName == null)
                    attrName = projections[i].getSourceElement().getName();
                QName attrQName = QName.valueOf(attrName);
                setProjectionValue(e, atts.getValue(attrQName.getNamespaceURI(), attrQName.getLocalPart()), i);
                e.emitRow = true;
            }
            else
                e.projectionIndexes.add(new Integer(i));
        }
    }

    /**
     * Text goes only to the innermost open element and is accumulated across calls, since SAX may
     * split one text run. Elements without text columns keep none.
     */
    public void characters(char[] ch, int start, int length) 
      throws SAXException
    {
        Element e = elementStack.current();

        if(e.projectionIndexes.size() == 0)
            return;

        if(e.chars == null)
            e.chars = new StringBuffer(length);

        e.chars.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
      throws SAXException
    {
    }

    public void processingInstruction(String target, String data)
      throws SAXException
    {
    }

    public void skippedEntity(String name)
      throws SAXException
    {
    }

    public void endElement(String uri, String localName, String name)
      throws SAXException
    {
        Element e = elementStack.current();

        if(e.projectionIndexes.size() > 0)
        {
            for(int i=0; i<e.projectionIndexes.size(); i++)
            {
                int projectionIndex = ((Integer)e.projectionIndexes.get(i)).intValue();

                // Text columns take the accumulated text, or null when none arrived.
                if(!projections[projectionIndex].isAttribute())
                    setProjectionValue(e, e.chars != null 
                                       ? e.chars.toString() 
                                       : null, projectionIndex);

                // A column that occurs at most once and is not simple content moves up to the
                // parent, which then emits the row. Example: in
                // <order><id>5</id><item/><item/></order>, with id limited to one, id's value
                // becomes part of order's frame. At the root there is no parent, so nothing is
                // hoisted.
                if(projections[projectionIndex].getMaxOccurs() == 1 && !projections[projectionIndex].isSimpleContent()) 
                {
                    // Try to hoist up:
                    Element parent = elementStack.parent();
                    if (parent != null) {
                        parent.emitRow = true;
                        parent.projValues[projectionIndex].copyFrom(e.projValues[projectionIndex]);
                        parent.projRealized[projectionIndex] = e.projRealized[projectionIndex];
                    }
                } else {
                    e.emitRow = true;
                }
            }
        }

        if(e.emitRow) {
            // Merge over earlier unemitted work:
            for(int i=elementStack.size()-1; i>=0; i--)
            {
                Element p = elementStack.get(i);
                for(int j=0; j<e.projRealized.length; j++)
                {
                    if(p.projRealized[j])
                    {
                        e.projRealized[j] = true;
                        e.projValues[j].copyFrom(p.projValues[j]);
                    }
                }
            }
        }

        boolean flushBuffer = true;

        // In order to write the buffered row, we need to check whether any mapped projection
        // has a common parent path with the current elementStack.
        // If a projection is not realized, but it has a common mapped path, we are not able
        // to flush. However, we can make an exception for projections that were realized
        // before the first row of this element, and are (ostensibly) constant for the
        // duration of the element.
        for(int i=0; i<projections.length; i++)
        {
            Integer pi = new Integer(i);
            // Columns read from this element's own text are excluded from the test.
            if(!e.projectionIndexes.contains(pi) 
               && projections[i].isMapped() && !e.projRealized[i]
              && projections[i].qualfiedParentPath.isAncestorOf(elementStack.getPath()))
                flushBuffer = false;
        }

        if(e.emitRow) 
        {
            try
            {
                // The row is appended before any cursor is opened, so the range from firstRowId
                // includes this element's own row. When flushing, the cursor merges this frame's
                // realized values over every row of the range. Otherwise update writes them into
                // the buffered rows now, since the frame is about to be popped.
                rowBuffer.append(e.projRealized, e.projValues);
                if(flushBuffer) 
                {
                    rowBufferCursor = rowBuffer.getCursor(e.firstRowId, e.projRealized, e.projValues);
                    // Resetting the flag keeps the plain cursor below from replacing the merging
                    // one.
                    flushBuffer = false;
                }
                else
                    rowBuffer.update(e.firstRowId, e.projRealized, e.projValues);
            } 
            catch(IOException ioe)
            {
                // todo: add descriptive message
                throw new DataRuntimeException(ioe);
            }
        }

        // An element that emitted nothing may still close off rows buffered inside it. If none
        // were emitted since it opened, the cursor is empty and next() closes it at once.
        if(flushBuffer)
            rowBufferCursor = rowBuffer.getCursor(e.firstRowId);

        // Popped last because everything above reads the frame's data.
        elementStack.pop();
    }
}
