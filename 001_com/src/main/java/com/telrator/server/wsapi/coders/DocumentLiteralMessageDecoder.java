/*
 * Decodes the parts of a document/literal message, read in order from one shared XML reader, into
 * lazily filled values, one per element of the record type. getValues must be called first: it
 * builds the array of DeferredValue proxies that realizeValue indexes. When a proxy is first used,
 * realizeValue reads its part, and any earlier unread parts are copied into memory first.
 * currentIndex holds the next part the reader will reach, so each part is read once.
 */
package com.telrator.server.wsapi.coders;

import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.ValueProxy;
import com.telrator.xml.XmlEventReader;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.events.XmlEvent;
import com.telrator.xml.util.ElementReader;
import com.telrator.xml.util.RamQueue;
import com.telrator.xml.util.XmlQueue;
import com.telrator.xml.util.XmlQueueReader;
import com.telrator.xml.xsd.XsdValueCoder;

public class DocumentLiteralMessageDecoder {
	XmlReader reader;
	RecordDataType messageType;
	int currentIndex;
	
	DeferredValue values[];

	public DocumentLiteralMessageDecoder(XmlReader reader, RecordDataType messageType) {
		this.reader = reader;
		this.messageType = messageType;
	}

	public Value[] getValues() {
		values = new DeferredValue[messageType.getNumElements()];
		for (int i = 0; i < values.length; i++) {
			values[i] = new DeferredValue(messageType.getElementType(i), i);
			values[i].makeDurable();
		}
		return values;
	}

	public void realizeValue(int index, Value value, boolean buffer) {
		try {
			// A part that has already been read is skipped here; its proxy already got its value
			// when it was read.
			if (index < currentIndex) {
				return;
			}
			// Earlier values are read first and buffered, since the reader is sequential
			while (index > currentIndex) {
				// Each call realizes values[currentIndex] with buffering and, through the nested
				// realizeValue call, moves currentIndex up by one; asking for index 2 at
				// currentIndex 0 buffers parts 0 and 1 first.
				values[currentIndex].initializeInternalValue(true);
			}
			if (index == currentIndex) {
				// The reader stands on the end of the part before: move on to this part
				if (index > 0) {
					reader.nextSiblingElement();
				}
				if (value.getBaseType() == 269) {
					// Buffering copies every event of the current element into an in-memory queue,
					// so the value stays readable after the shared reader moves on; unbuffered,
					// the value reads straight from the shared reader.
					if (buffer) {
						XmlEventReader eventReader = new XmlEventReader(new ElementReader(reader, true));
						XmlQueue queue = new RamQueue();
						XmlEvent event = null;
						while((event = eventReader.next()) != null) {
							queue.enqueue(event);
						}
						queue.setComplete();
						value.setXmlReader(new XmlQueueReader(queue));					
					} else {
						value.setXmlReader(new ElementReader(reader, true));
					}
				} else {
					// Values of other base types take the element's text and decode it with the
					// XSD lexical rules.
					String lexicalValue = reader.getAllCharacters();
					XsdValueCoder.decode(lexicalValue, value);
				}
				currentIndex++;
			}
		} catch (XmlException e) {
			throw new DataRuntimeException(e);
		}
	}
	
	/**
	 * Proxy whose value is made and read only when first needed; the no-argument initializer reads
	 * without buffering.
	 */
	class DeferredValue extends ValueProxy {
		int index;
		
		public DeferredValue(DataType dataType, int index) {
			super(dataType);
			this.index = index;
		}
		
		public void initializeInternalValue() {
			initializeInternalValue(false);
		}
		
		public void initializeInternalValue(boolean buffer) {
			v = getDataType().createValue();
			realizeValue(index, v, buffer);
		}
		
		public void setInternalValue(Value v) {
			this.v= v;
		}
		
	}
}
