package com.telrator.server.api.ws.resource;

import com.telrator.cdms.datasource.AbstractIntrospector;
import com.telrator.cdms.datasource.introspect.IntrospectionAction;
import com.telrator.cdms.datasource.introspect.IntrospectionChangeEntry;
import com.telrator.client.data.admin.resource.CaResource;
import com.telrator.client.internal.CaDerivedTypeFactory;
import com.telrator.client.internal.CaJavaXmlCoder;
import com.telrator.common.api.AbstractCoder;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.api.Schedule;
import com.telrator.common.api.ScheduleWithRecurrenceRestriction;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.ws.common.CommonCoder;
import com.telrator.server.ds.DataSourceChildInfo;
import com.telrator.server.qe.stats.CachedResourceStatisticsConfig;
import com.telrator.server.qe.stats.DataSourceStatisticsConfig;
import com.telrator.server.qe.stats.ResourceStatisticsConfig;
import com.telrator.server.qe.stats.Scheduled;
import com.telrator.server.repository.Metadata;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.xsd.XsdCoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ResourceCoder extends AbstractCoder {
	// ---------- xml reader --------------------------------------------------

	public static Schedule readSchedule(XmlReader reader) throws XmlException {
		// Parses a schedule from the child elements of the current element. Children may come in
		// any order, and a repeated element overwrites the earlier value. Any element outside the
		// resource namespace, or with an unknown name, goes to handleUnexpectedElement. Only mode
		// is required overall; which other fields are required depends on the mode.
		String modeString = null;
		// If startTime is absent, it stays at 0, the epoch in milliseconds.
		long startTime = 0;
		Integer interval = null;
		String periodString = null;
		Integer count = null;
		Long fromTimeInADay = null;
		Long endTimeInADay = null;
		Integer recurringDay = null;
		Boolean isCluster = null;

		for(boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
			if("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
				if("mode".equals(reader.getName())) {
					modeString = reader.getAllCharacters();
					if(!("INTERVAL".equals(modeString) ||
							"CALENDAR".equals(modeString) ||
							"NONE".equals(modeString)))
					{
						handleUnexpectedElement(reader);
					}
				} else if("startTime".equals(reader.getName())) {
					try {
						Calendar cal = XsdCoder.decodeDateTime(reader.getAllCharacters());
						Date d = cal.getTime();
						startTime = d.getTime();
					} catch(Exception ex) {
						handleUnexpectedElement(reader);
					}
				} else if("interval".equals(reader.getName())) {
					try {
						interval = new Integer(reader.getAllCharacters());
					} catch(Exception ex) {
						handleUnexpectedElement(reader);
					}
					// Negative intervals are rejected, but zero is accepted.
					if(interval < 0) {
						handleUnexpectedElement(reader);
					}
				} else if("count".equals(reader.getName())) {
					try {
						count = new Integer(reader.getAllCharacters());
					} catch(Exception ex) {
						handleUnexpectedElement(reader);
					}
					// Negative counts are rejected, but zero is accepted.
					if(count< 0) {
						handleUnexpectedElement(reader);
					}
				} else if("period".equals(reader.getName())) {
					periodString = reader.getAllCharacters();
				} else if("fromTimeInADay".equals(reader.getName())) {
					try {
						fromTimeInADay = new Long(reader.getAllCharacters());
					} catch(Exception ex) {
						handleUnexpectedElement(reader);
					}
				} else if("endTimeInADay".equals(reader.getName())) {
					try {
						endTimeInADay = new Long(reader.getAllCharacters());
					} catch(Exception ex) {
						handleUnexpectedElement(reader);
					}
				} else if("recurringDay".equals(reader.getName())) {
					try {
						recurringDay = new Integer(reader.getAllCharacters());
					} catch(Exception ex) {
						handleUnexpectedElement(reader);
					}
				} else if("isCluster".equals(reader.getName())) {
					isCluster = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
				} else {
					handleUnexpectedElement(reader);
				}
			} else {
				handleUnexpectedElement(reader);
			}
		}
		testNullObject(modeString, "mode", "http://www.telrator.com/services/system/admin/resource");

		ScheduleWithRecurrenceRestriction s = null;
		// A value of -1 marks fromTimeInADay, endTimeInADay and recurringDay as absent.
		// writeSchedule writes these values back unchanged, so -1 is what a client sees when one
		// was never sent.
		long fromTimeInADayT = -1;
		long endTimeInADayT = -1;
		int recurringDayT = -1;
		if(recurringDay!=null)
			recurringDayT = recurringDay;
		if(fromTimeInADay!=null)
			fromTimeInADayT = fromTimeInADay;
		if(endTimeInADay!=null)
			endTimeInADayT = endTimeInADay;

		// INTERVAL needs interval, and CALENDAR needs count plus period. Optional values that
		// belong to the other mode are ignored for these two modes.
		if("INTERVAL".equals(modeString)) {
			testNullObject(interval, "interval", "http://www.telrator.com/services/system/admin/resource");
			s = new ScheduleWithRecurrenceRestriction(startTime, 0, interval.intValue(), fromTimeInADayT, endTimeInADayT, recurringDayT);
			if(isCluster!=null)
		    	s.setIsCluster(isCluster);
		} else if("CALENDAR".equals(modeString)) {
			testNullObject(count, "count", "http://www.telrator.com/services/system/admin/resource");
			testNullObject(periodString, "period", "http://www.telrator.com/services/system/admin/resource");
			int period = ConvertApi.convertFromSchedulePeriodString(periodString);
			s = new ScheduleWithRecurrenceRestriction(startTime, 0, count.intValue(), period, fromTimeInADayT, endTimeInADayT, recurringDayT);
			if(isCluster!=null)
				s.setIsCluster(isCluster);
		} else if("NONE".equals(modeString)) {
			// NONE keeps whatever interval, period and count were sent, but writeSchedule does not
			// write them back for this mode.
			s = new ScheduleWithRecurrenceRestriction();
			if(interval!=null)
				s.setInterval(interval);
			if(periodString!=null)
				s.setPeriod(ConvertApi.convertFromSchedulePeriodString(periodString));
			if(count!=null)
				s.setCount(count);
			s.setMode("NONE");
			s.setStartTime(startTime);
			s.setFromTimeInADay(fromTimeInADayT);
			s.setEndTimeInADay(endTimeInADayT);
			s.setRecurringDay(recurringDayT);
			if(isCluster!=null)
		    	s.setIsCluster(isCluster);
	    } else {
	    	// Only reached if a mode value other than the three accepted above gets past the check
	    	// on the mode element.
	    	throw new IllegalStateException("Unknown mode "+modeString);
	    }
		return s;
	}

	// ---------- xml writer --------------------------------------------------

	/**
	 * Writes the schedule data type
	 * @param writer XML writer
	 * @param schedule the schedule object to write
	 * @throws XmlException if there are problems writing XML.
	 */
    public static void writeSchedule(XmlWriter writer, Schedule schedule) throws XmlException {
	    // Writes mode and startTime even when mode is null. new Date(...) is never null, so
	    // startTime is always written, as the epoch when it was never set. Period and count are
	    // written only for CALENDAR, and interval only for INTERVAL. The recurrence fields are
	    // written for any non-null mode when the schedule carries them.
	    writer.writeElement("mode", "http://www.telrator.com/services/system/admin/resource", schedule.getMode());
	    writeElementUnlessNull(writer, "startTime", "http://www.telrator.com/services/system/admin/resource", new Date(schedule.getStartTime()));
	    if(schedule.getMode()!=null) {
		    if(schedule.getMode().equals("CALENDAR")) {
				writer.writeElement("period", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertSchedulePeriodToString(schedule.getPeriod()));
			    writer.writeElement("count", "http://www.telrator.com/services/system/admin/resource", ""+schedule.getCount());
		    } else if(schedule.getMode().equals("INTERVAL")) {
			    writer.writeElement("interval", "http://www.telrator.com/services/system/admin/resource", ""+schedule.getInterval());
			}
		    if(schedule instanceof ScheduleWithRecurrenceRestriction) {
				writer.writeElement("fromTimeInADay", "http://www.telrator.com/services/system/admin/resource", ""+((ScheduleWithRecurrenceRestriction)schedule).getFromTimeInADay());
				writer.writeElement("endTimeInADay", "http://www.telrator.com/services/system/admin/resource", ""+((ScheduleWithRecurrenceRestriction)schedule).getEndTimeInADay());
				writer.writeElement("recurringDay", "http://www.telrator.com/services/system/admin/resource", ""+((ScheduleWithRecurrenceRestriction)schedule).getRecurringDay());
			}
		    // isCluster is always written as "true" or "false" once mode is non-null, so
		    // readSchedule's null case does not occur for output written here.
		    writer.writeElement("isCluster", "http://www.telrator.com/services/system/admin/resource", (schedule.getIsCluster()?"true":"false"));
    	}
    }

	// ---------- xml writer --------------------------------------------------

	/**
	 * Write a re-introspect report
	 * @throws XmlException if there are problems writing XML.
	 */
	public static void writeReintrospectReport(XmlWriter writer, Collection<IntrospectionChangeEntry> changeEntries) throws XmlException {
		// Writes one changeEntry element per message, not one per change entry. Entries marked
		// SKIP and entries whose message list is null produce no output. The report element is
		// always written, so an empty collection still gives an empty report.
		writer.writeStartElement("reintrospectReport", "http://www.telrator.com/services/system/admin/resource");
		for(IntrospectionChangeEntry changeEntry : changeEntries) {
			if(changeEntry.getAction()==IntrospectionAction.SKIP) {
				continue;
			}

			if(changeEntry.getMessages()!=null) {
				for(MessageEntry messageEntry : changeEntry.getMessages()){
					writer.writeStartElement("changeEntry", "http://www.telrator.com/services/system/admin/resource");
					// code and name are always present, written empty when null or ""; message,
					// detail and path are omitted when null. These children use the common
					// namespace, while changeEntry itself uses the resource namespace.
					if(messageEntry.getCode()==null || messageEntry.getCode().equals("")) {
						writer.writeEmptyElement("code", "http://www.telrator.com/services/system/util/common");
					} else {
						writer.writeElement("code", "http://www.telrator.com/services/system/util/common", messageEntry.getCode());
					}
					if(messageEntry.getName()==null || messageEntry.getName().equals("")) {
						writer.writeEmptyElement("name", "http://www.telrator.com/services/system/util/common");
					} else {
						writer.writeElement("name", "http://www.telrator.com/services/system/util/common", messageEntry.getName());
					}				
					writeElementUnlessNull(writer, "message", "http://www.telrator.com/services/system/util/common", messageEntry.getMessage());
					writeElementUnlessNull(writer, "detail", "http://www.telrator.com/services/system/util/common", messageEntry.getDetail());
					writeElementUnlessNull(writer, "path", "http://www.telrator.com/services/system/util/common", changeEntry.getPath());
					writer.writeEndElement("changeEntry", "http://www.telrator.com/services/system/admin/resource");
				}
			}
		}
		writer.writeEndElement("reintrospectReport", "http://www.telrator.com/services/system/admin/resource");
	}

	// ---------- private writer ----------------------------------------------

	private static void writeSignature(XmlWriter writer, ResourceRef ref) throws XmlException {
		// Assumes getSignature() returns a RecordDataType for tables and procedures; any other
		// type throws ClassCastException. A reference that reports both isTable and isProcedure
		// writes both blocks.
		if(ref.isTable()) {
			writer.writeStartElement("columns", "http://www.telrator.com/services/system/admin/resource");
			RecordDataType rdt = (RecordDataType) ref.getSignature();
			for(int i=0; i<rdt.getNumElements(); ++i) {
				writer.writeStartElement("column", "http://www.telrator.com/services/system/admin/resource");
				writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", rdt.getElementName(i));
				CommonCoder.writeDataType(writer, "dataType", "http://www.telrator.com/services/system/admin/resource", rdt.getElementType(i));
				writer.writeEndElement("column", "http://www.telrator.com/services/system/admin/resource");
			}
			writer.writeEndElement("columns", "http://www.telrator.com/services/system/admin/resource");
		}
		if(ref.isProcedure()) {
			writer.writeStartElement("parameters", "http://www.telrator.com/services/system/admin/resource");
			RecordDataType rdt = (RecordDataType) ref.getSignature();
			for(int i=0; i<rdt.getNumElements(); ++i) {
				writer.writeStartElement("parameter", "http://www.telrator.com/services/system/admin/resource");
				RecordElement element = rdt.getElement(i);
				writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", element.getName());
				CommonCoder.writeDataType(writer, "dataType", "http://www.telrator.com/services/system/admin/resource", element.getDataType());
				writer.writeElement("direction", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertParameterDirectionToString(element.getDirection()));
				writer.writeElement("isNullable", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertNullableToString(element.isNullable()));
				writer.writeEndElement("parameter", "http://www.telrator.com/services/system/admin/resource");
			}
			writer.writeEndElement("parameters", "http://www.telrator.com/services/system/admin/resource");
		}
	}

	/**
	 * Merge the given attributes into the metadata object. Does not remove
	 * existing attributes that are not in the list of attributes passed.
	 */
	public static void mergeAttributes(Metadata meta, AttributeList attributes) {
		// Attributes not named in the list stay untouched. An unset attribute clears the metadata
		// entry instead of storing a value. If a name appears twice, the later entry wins.
		for(@SuppressWarnings("rawtypes")
		Iterator it = attributes.iterator(); it.hasNext(); ) {
			Attribute at = (Attribute) it.next();
			if(at.isUnset()) {
				meta.clearAttribute(at.getName());
			} else {
			    meta.setAttribute(at.getName(), at.getValue());
			}
		}
	}

	/**
	 * Reads a list of data source child info objects.
	 * 
	 * @param reader the XML reader
	 * @return a list of child info objects
	 * @throws XmlException when an error occurs reading the xml
	 */
	public static List<DataSourceChildInfo> readDataSourceChildInfoList(XmlReader reader) throws XmlException {
		List<DataSourceChildInfo> childInfoList = new ArrayList<DataSourceChildInfo>();
		for(boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
			if("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
				if("childInfo".equals(reader.getName())) {
					DataSourceChildInfo childInfo = readDataSourceChildInfo(reader);
					childInfoList.add(childInfo);
				} else {
					handleUnexpectedElement(reader);
				}
			} else {
				handleUnexpectedElement(reader);
			}
		}
		return childInfoList;
	}

	/**
	 * Creates a DataSourceChildInfo from xml.
	 * 
	 * @param reader the XML reader
	 * @return the data source child info
	 * @throws XmlException when an error occurs reading the xml
	 */
	public static DataSourceChildInfo readDataSourceChildInfo(XmlReader reader) throws XmlException {
		// path, type and introspectState are all required. The string conversions run only after
		// the null checks, so they never see a missing value.
		Path path = null;
		String typeString = null;
		short type;
		String introspectStateString = null;
		int introspectState;

		for(boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
			if("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
				if("path".equals(reader.getName())) {
					path = ConvertApi.convertPathString(reader.getAllCharacters());
				} else if("type".equals(reader.getName())) {
					typeString = reader.getAllCharacters();
				} else if("introspectState".equals(reader.getName())) {
					introspectStateString = reader.getAllCharacters();
				} else {
					handleUnexpectedElement(reader);
				}
			} else {
				handleUnexpectedElement(reader);
			}
		}
		// Checked in this order, so the reported missing element is the first absent one of path,
		// type, introspectState.
		testNullObject(path, "path", "http://www.telrator.com/services/system/admin/resource");
		testNullObject(typeString, "type", "http://www.telrator.com/services/system/admin/resource");
		testNullObject(introspectStateString, "introspectState", "http://www.telrator.com/services/system/admin/resource");

		type = ConvertApi.convertTypeStringToMetadataType(typeString);
		introspectState = ConvertApi.convertIntrospectStateStringToInt(introspectStateString);

		return new DataSourceChildInfo(path, type, introspectState);
	}

	/**
	 * Converts the selection state of a given metadata entry into an
	 * introspect state string.
	 * 
	 * <pre>
	 * User      Selection          Introspect      
	 * deleted   state      Cid != 0  state           
	 * ------------------------------------------------
	 * yes       any        any       IGNORED
	 * no        null or 0  any       NEW
	 * no        any        F         NEW
	 * no        2          T         SELF_AND_CHILDREN
	 * no        other      T         SELF
	 * ------------------------------------------------
	 *  where T means True and F means False
	 * </pre>
	 * 
	 * @param metadata the metadata object
	 * @return the introspect state string
	 */
	public static String convertDataSourceSelectionStateToIntrospectStateString(Metadata metadata) {
		// The user-deleted check comes first, so a deleted entry reports IGNORED whatever its
		// selection state.
		if(AbstractIntrospector.isUserDeleted(metadata.getParent(), metadata.getName(), metadata.getType())) {
			return "IGNORED";
		}
		// The attribute must hold an Integer, or the cast throws ClassCastException.
		Integer selectionState = (Integer) metadata.getAttribute("selectionState");
		
		// A cid of 0 gives NEW even when selectionState is 2.
		if(selectionState==null || selectionState.intValue()==0 || metadata.getCid() == 0) {
			return "NEW";
		}
		if(selectionState.intValue()==2) {
			return "SELF_AND_CHILDREN";			
		}
		return "SELF";
	}
	
	/**
	 * Writes the dataSourceStatisticsConfig element to a given XmlWriter.
	 * 
	 * @param writer the writer
	 * @param dsConfig the data source statistics config with all the details
	 * 
	 * @throws XmlException if there is an XML error
	 */
	public static void writeDataSourceStatsConfig(XmlWriter writer, DataSourceStatisticsConfig dsConfig) throws XmlException {
		String ns = "http://www.telrator.com/services/system/admin/resource";
		// When not configured, only configured=false is written inside the element, and every
		// other setting is left out.
		writer.writeStartElement("dataSourceStatisticsConfig", ns);
		writer.writeElement("configured", ns, Boolean.toString(dsConfig.isConfigured()));
		if(!dsConfig.isConfigured()) {
			writer.writeEndElement("dataSourceStatisticsConfig", ns);
			return;
		}
		writer.writeElement("useEnabled", ns, Boolean.toString(dsConfig.isUseEnabled()));
		writer.writeElement("tableGatherDefault", ns, ConvertApi.convertStatsDSDefaultToXsd(dsConfig.getTableDefault()));
		writer.writeElement("numThreads", ns, Integer.toString(dsConfig.getNumThreads()));
		writer.writeElement("maxTime", ns, Integer.toString(dsConfig.getMaxTime()));
		writeStatsSchedule(writer, dsConfig);
		writer.writeEndElement("dataSourceStatisticsConfig", ns);
	}

	/**
	 * The refresh mode is always written. The schedule element is written only when a schedule
	 * exists, and writeSchedule fills its children.
	 */
	private static void writeStatsSchedule(XmlWriter writer, Scheduled config) throws XmlException {
		String ns = "http://www.telrator.com/services/system/admin/resource";

		writer.writeStartElement("refresh", ns);
		writer.writeElement("mode", ns, config.getRefreshMode());
		if(config.getSchedule()!=null) {
			writer.writeStartElement("schedule", ns);
			writeSchedule(writer, config.getSchedule());
			writer.writeEndElement("schedule", ns);
		}
		writer.writeEndElement("refresh", ns);
	}

	/**
	 * Writes the statisticsConfig element to a given XmlWriter.
	 * 
	 * @param writer the writer
	 * @param resConfig the resource statistics config with all the details
	 * 
	 * @throws XmlException if there is an XML error
	 */
	public static void writeResourceStatsConfig(XmlWriter writer, ResourceStatisticsConfig resConfig) throws XmlException {
		String ns = "http://www.telrator.com/services/system/admin/resource";

		writer.writeStartElement("statisticsConfig", ns);
		writeResourceStatsConfig2(writer, resConfig);
		writer.writeEndElement("statisticsConfig", ns);
	}

	/**
	 * Shared by the plain and cached statistics writers, so both give the same element order for
	 * these fields. Cardinalities below 0 are treated as unset and omitted, while 0 is written.
	 * maxTime is always written, so getStatsMaxTime() must not be null.
	 */
	private static void writeResourceStatsConfig2(XmlWriter writer, ResourceStatisticsConfig resConfig) throws XmlException {
		String ns = "http://www.telrator.com/services/system/admin/resource";

		if(resConfig.getCardMin()!=null && resConfig.getCardMin().intValue()>-1)
			writer.writeElement("cardinalityMin", ns, resConfig.getCardMin().toString());
		if(resConfig.getCardMax()!=null && resConfig.getCardMax().intValue()>-1)
			writer.writeElement("cardinalityMax", ns, resConfig.getCardMax().toString());
		if(resConfig.getCardExp()!=null && resConfig.getCardExp().intValue()>-1)
			writer.writeElement("cardinalityExpected", ns, resConfig.getCardExp().toString());
		writer.writeElement("gatherEnabled", ns, ConvertApi.convertStatsGatherToXsd(resConfig.getStatsGatherEnabled()));
		writer.writeElement("maxTime", ns, resConfig.getStatsMaxTime().toString());
		List<ResourceStatisticsConfig.ColumnInfo> cols = resConfig.getColumnInfo();
		// The columns element is left out entirely for a null or empty list, rather than written
		// empty.
		if(cols!=null && cols.size()>0) {
			writer.writeStartElement("columns", ns);
			for(ResourceStatisticsConfig.ColumnInfo c : cols) {
				writer.writeStartElement("column", ns);
				writer.writeElement("name", ns, c.getName());
				writer.writeElement("flags", ns, c.getCfg());
				if(c.getMinValue()!=null)
					writer.writeElement("columnMin", ns, c.getMinValue().toString());
				if(c.getMaxValue()!=null)
					writer.writeElement("columnMax", ns, c.getMaxValue().toString());
				if(c.getDistinctValue()!=null)
					writer.writeElement("columnDistinct", ns, c.getDistinctValue().toString());
				// name, flags and enableColumnOverride are always written per column; min, max and
				// distinct only when non-null.
				writer.writeElement("enableColumnOverride", ns, c.enableColumnOverrides().toString());
				writer.writeEndElement("column", ns);
			}
			writer.writeEndElement("columns", ns);
		}
	}

	/**
	 * Writes the cachedStatisticsConfig element to a given XmlWriter.
	 * 
	 * @param writer the writer
	 * @param resConfig the cached resource statistics config with all the details
	 * 
	 * @throws XmlException if there is an XML error
	 */
	public static void writeCachedResourceStatsConfig(XmlWriter writer, CachedResourceStatisticsConfig resConfig) throws XmlException {
		String ns = "http://www.telrator.com/services/system/admin/resource";

		// When not configured, only configured=false is written, as for data sources.
		writer.writeStartElement("cachedStatisticsConfig", ns);
		writer.writeElement("configured", ns, Boolean.toString(resConfig.isConfigured()));
		if(!resConfig.isConfigured()) {
			writer.writeEndElement("cachedStatisticsConfig", ns);
			return;
		}
		writer.writeElement("useEnabled", ns, Boolean.toString(resConfig.isUseEnabled()));
		writeResourceStatsConfig2(writer, resConfig);
		// A refresh schedule is written only when statistics are not gathered on cache refresh.
		// Statistics tied to the cache refresh have no schedule of their own.
		writer.writeElement("onCacheRefresh", ns, Boolean.toString(resConfig.onCacheRefresh()));
		if(!resConfig.onCacheRefresh()) {
			writeStatsSchedule(writer, resConfig);
		}
		writer.writeEndElement("cachedStatisticsConfig", ns);
	}

    public static List<CaResource> readResources(XmlReader reader) throws XmlException {
        // Every child must be a resource element in the resource namespace; anything else goes to
        // handleUnexpectedElement. No children gives an empty list.
        List<CaResource> list = new ArrayList<CaResource>();
        for(boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            if("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                if("resource".equals(reader.getName())) {
                    list.add(readResource(reader));
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        return list;
    }

    public static CaResource readResource(XmlReader reader) throws XmlException {
        // The factory chooses the concrete type from the reader, and parseXml then fills it from
        // the same element.
        CaJavaXmlCoder entry = CaDerivedTypeFactory.newInstance(CaResource.class, reader);
        entry.parseXml(reader);
        // The cast goes through Object so it compiles however the two types are related. It still
        // throws ClassCastException at run time if the instance is not a CaResource.
        return (CaResource) (Object) entry;
    }

}
