/*
 * Mutable record of one event whose text setters normalize input so blanks become "N/A" and tabs
 * and newlines become spaces, which keeps the tab-separated toString line aligned. Attributes are
 * held as parallel key and value arrays that can be rendered as comma-separated text, a
 * URL-encoded query string, or an internal CSV form that setAttributesFromInternalProperties reads
 * back.
 */
package com.telrator.server.event;

import com.telrator.common.StringUtil;
import com.telrator.common.event.EventType;
import com.telrator.common.event.EventTypeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

/**
 * Represents an event entry.
 *
 */

public class EventEntry {
	private long id = -1;
	private EventType type;
	private String severity = "N/A";
	private int typeId = -1;
	private String status;
	private long parentId;
	private String description;
	private long time;
	private int userId;
	/**
	 * Parallel with attrValues: index i of each holds one attribute, so attrValues must be at
	 * least as long as attrKeys for the string builders below.
	 */
	private String[] attrKeys;
	private String[] attrValues;
	private int exposure;

	/**
	 * Maps null, empty or single-space input to "N/A" and replaces each tab and newline with a
	 * space, e.g. "a\tb\nc" becomes "a b c".
	 */
	public String formatString(String s) {
		if ( s == null || "".equals(s) || " ".equals(s) )
			return "N/A";
		String formattedString = s.replace('\t',' ');
		formattedString = formattedString.replace('\n',' ');
		return formattedString;
	}
	
	public EventEntry() {
		type = EventType.INVALID;
		status = "N/A";
		parentId = -1;
		description = "N/A";
		time = 0;
		userId = -1;
		attrKeys = null;
		attrValues = null;
	}
	
	public long getEventId() { return id; }
	public void setEventId(long eventId) { this.id = eventId; }
	
	public String getSeverity() { return severity; }
	public void setSeverity(String severity) {
		if ( severity == null || "".equals(severity) || " ".equals(severity) )
			this.severity = "N/A";
		else
			this.severity = formatString(severity);
	}

	public int getTypeId() { return typeId; }
	public void setTypeId(int typeId) { this.typeId = typeId; }
	
	public EventType getType() { return type; }
	public void setType(EventType type ) { this.type = type; }

	public String getStatus() { return status; }
	public void setStatus(String status) {
		if ( status== null || "".equals(status) || " ".equals(status) )
			this.status = "N/A";
		else
			this.status = formatString(status);
	}
	
	public long getParentId() {	return parentId;}
	public void setParentId(long parentId) { this.parentId = parentId; }
	
	public String getDescription() { return description; }
	public void setDescription(String description) {
		if ( description == null || "".equals(description) || " ".equals(description) )
			this.description = "N/A";
		else
			this.description = formatString(description);
	}
	
	public long getTime() { return time;}
	public void setTime(long time) { this.time = time; }

	public int getUserId() { return userId;	}
	public void setUserId(int userId) { this.userId = userId; }
	
	public String[] getAttributeKeys()  {	
		if ( attrKeys == null ) 
			return null;
		return attrKeys; 
	}
	public void setAttributeKeys(String[] attrKeys) { 
		if ( attrKeys == null )
			this.attrKeys = null;
		else
			this.attrKeys = attrKeys;
	}
	public String[] getAttributeValues() {	 
		if ( attrValues == null ) 
			return null;
		return attrValues; 
	}
	public void setAttributeValues(String[] attrValues) { 
		if ( attrValues == null )
			this.attrValues = null;
		else
			this.attrValues = attrValues;
	}	

	/**
	 * Stores the type found for an SNMP id rather than the id; getSnmpId reads it back from the
	 * type, and typeId is left untouched.
	 */
	public void setSnmpId(int typeId) { type = EventTypeUtil.getTypeFromSnmpId(typeId); }
	public int getSnmpId() { return type.getSnmpId(); }
	
	public int getExposure() { return exposure; }
	public void setExposure(int exposure) { this.exposure = exposure; }
	
	/**
	 * One tab-separated line ending in a newline, with the time formatted by EventLogger.
	 */
	public String toString() {
		Date d = new Date(time);
		int snmpTrapId = 999;
		String snmpTrapName = null;
		return EventLogger.format(d)+"\t"+id+"\t"+parentId+"\t"+severity+"\t"+status+"\t"+userId+"\t"+snmpTrapId+"\t"+snmpTrapName+"\t"+description+"\n";
	}
	
	public String getAttributesString() {
		return getAttributesString(",");
	}
	
	/**
	 * Joins key=value pairs with the separator, printing null values as empty: keys {a,b} and
	 * values {1,null} give "a=1,b=". Returns null when there are no keys.
	 */
	public String getAttributesString(String separator) {
		if ( attrKeys == null || attrKeys.length == 0 )
			return null;
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < attrKeys.length; i++) {
			String val = attrValues[i];
			if ( val == null )
				val = "";
			sb.append(attrKeys[i]).append("=").append(val);
			if ( i != attrKeys.length - 1 )
				sb.append(separator);
		}
		return sb.toString();
	}
	
	/**
	 * Like getAttributesString with "&" but encodes each key and value as UTF-8 form data and
	 * returns "" instead of null when there are no keys; the catch is never reached because every
	 * Java platform supports UTF-8.
	 */
	public String getAttributesStringURLEncoded() {
		if ( attrKeys == null || attrKeys.length == 0 )
			return "";
		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < attrKeys.length; i++) {
			String val = attrValues[i];
			if ( val == null )
				val = "";
			try {
				sb.append(URLEncoder.encode(attrKeys[i],"UTF-8")).append("=").append(URLEncoder.encode(val,"UTF-8"));
			} catch (UnsupportedEncodingException uee) {}
			if ( i != attrKeys.length - 1 )
				sb.append("&");
		}
		return sb.toString();		
	}
	
	public String getAttributesInternalString() {
		if ( attrKeys == null || attrKeys.length == 0 )
			return null;
		// Flattens pairs into key, value, key, value order for CSV formatting, so two attributes
		// fill four slots.
		String[] sArray = new String[2*attrKeys.length];
		for ( int i = 0, j = 0; i < sArray.length; i += 2, j++ ) {
			String val = attrValues[j];
			if ( val == null )
				val = "";
			sArray[i] = attrKeys[j];
			sArray[i+1] = val;
		}
		return StringUtil.formatCsv(sArray);		
	}

	/**
	 * Without input both arrays become empty rather than null. Parsed fields are read in pairs, so
	 * the CSV must hold an even count: fields k1,v1,k2,v2 give keys {k1,k2} and values {v1,v2}.
	 */
	public void setAttributesFromInternalProperties(String s) {
		if ( s == null || s.length() == 0 || s.equals("") ) {
			attrKeys = new String[0];
			attrValues = new String[0];
			return;
		}
		String[] sArray = StringUtil.parseCsv(s);
		attrKeys = new String[sArray.length/2];
		attrValues = new String[sArray.length/2];
		for ( int i = 0, j = 0; i < sArray.length; i += 2, j++ ) {
			attrKeys[j] = sArray[i];
			attrValues[j] = sArray[i+1];
		}
	}
}
