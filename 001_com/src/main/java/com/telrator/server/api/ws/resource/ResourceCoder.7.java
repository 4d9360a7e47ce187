package com.telrator.server.api.ws.resource;

import com.telrator.client.CaStreamingAttributeMap;
import com.telrator.client.data.admin.resource.CaColumn;
import com.telrator.client.data.admin.resource.CaParameter;
import com.telrator.client.data.admin.resource.CaSchedule;
import com.telrator.client.data.util.common.CaAttribute;
import com.telrator.client.data.util.common.CaAttributeTypeValue;
import com.telrator.common.api.AbstractCoder;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.api.Schedule;
import com.telrator.common.api.ScheduleWithRecurrenceRestriction;
import com.telrator.common.repository.NameTypePair;
import com.telrator.data.DataType;
import com.telrator.server.api.core.ApiColumn;
import com.telrator.server.api.core.ApiParameter;
import com.telrator.server.api.ws.common.CommonCoder;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ResourceCoder extends AbstractCoder {

    /**
     * Converts web-service attributes into an AttributeList, keeping their order and names. A null
     * list gives null and an empty list gives an empty AttributeList. The XML type string of each
     * attribute maps to an integer code that picks the shape of the value. Parse failures from the
     * Integer, Long, Double, Float and Short parsers propagate as NumberFormatException and abort
     * the whole conversion.
     */
    @SuppressWarnings("unchecked")
    public static AttributeList convertCaAttributes(List<CaAttribute> ca) {

        if (ca == null)
            return null;

        AttributeList out = new AttributeList();

        for (CaAttribute e : ca) {

            int apiType = ConvertApi.convertAttributeTypeStringToInt( e.getType().getXmlString() );

            Object v = null;

            switch (apiType) {
                case 26: {
                    List<String> valueArray = e.getValueArray();
                    if (valueArray == null)
                        break;
                    int ai[] = new int[valueArray.size()];
                    int i = 0;
                    for (String s : valueArray) {
                        ai[i++] = Integer.parseInt(s);
                    }
                    v = ai;
                    break;
                }
                case 27: {
                    List<String> valueArray = e.getValueArray();
                    if (valueArray == null)
                        break;
                    long al[] = new long[valueArray.size()];
                    int i = 0;
                    for (String s : valueArray) {
                        al[i++] = Long.parseLong(s);
                    }
                    v = al;
                    break;
                }
                case 29: {
                    List<String> valueArray = e.getValueArray();
                    if (valueArray == null)
                        break;
                    String as[] = new String[valueArray.size()];
                    valueArray.toArray(as);
                    v = as;
                    break;
                }
                case 23: {
                    List<String> valueArray = e.getValueArray();
                    if (valueArray == null)
                        break;
                    // Each element goes through the same decoder as a single value, with scalar
                    // type code 3 instead of the array's own code. Array elements therefore follow
                    // the scalar encoding.
                    Object ad[] = new Date[valueArray.size()];
                    int i = 0;
                    for (String s : valueArray) {
                        ad[i++] = ApiAttributeCoder.decodeValueFromString("attribute", s, 3);
                    }
                    v = ad;
                    break;
                }
                case 24: {
                    List<String> valueArray = e.getValueArray();
                    if (valueArray == null)
                        break;
                    double ad[] = new double[valueArray.size()];
                    int i = 0;
                    for (String s : valueArray) {
                        ad[i++] = Double.parseDouble(s);
                    }
                    v = ad;
                    break;
                }
                case 25: {
                    List<String> valueArray = e.getValueArray();
                    if (valueArray == null)
                        break;
                    float af[] = new float[valueArray.size()];
                    int i = 0;
                    for (String s : valueArray) {
                        af[i++] = Float.parseFloat(s);
                    }
                    v = af;
                    break;
                }
                case 21: {
                    List<String> valueArray = e.getValueArray();
                    if (valueArray == null)
                        break;
                    boolean ab[] = new boolean[valueArray.size()];
                    int i = 0;
                    for (String s : valueArray) {
                        ab[i++] = ConvertApi.convertBooleanStringToBoolean(s);
                    }
                    v = ab;
                    break;
                }
                case 28: {
                    List<String> valueArray = e.getValueArray();
                    if (valueArray == null)
                        break;
                    short as[] = new short[valueArray.size()];
                    int i = 0;
                    for (String s : valueArray) {
                        as[i++] = Short.parseShort(s);
                    }
                    v = as;
                    break;
                }
                // The list, map and set codes recurse through convertCaAttributeTypeValue, so
                // their elements may themselves be arrays, lists, maps or sets. A missing list or
                // map leaves the value null.
                case 31:
                    if(e.getValueList() != null)
                        v = convertCaAttributeTypeValueList(e.getValueList());
                    break;
                case 32:
                	if(e.getValueMap() != null)
                		v = convertCaAttributeTypeValueMap(e.getValueMap());
                	break;
                case 33:
                	if(e.getValueList() != null)
                		v = new HashSet<Object>(convertCaAttributeTypeValueList(e.getValueList()));
                	break;
                // Every other code is a scalar, decoded from the single value string.
                default :
                    v = ApiAttributeCoder.decodeValueFromString("attribute", e.getValue(), apiType);
                    break;
            }
            
            // The userDeletedSet list is rewritten into a set of NameTypePair after decoding. Each
            // entry is split at its last comma: the text before it is the name and the text after
            // it is the metadata type string. Splitting at the last comma lets the name itself
            // contain commas, e.g. "a,b,T" gives name "a,b" and type string "T". Duplicate entries
            // collapse in the set.
            if(apiType == 31 
            		&& "userDeletedSet".equals(e.getName())){
            	//Replaces the attribute list with a set NameTypePairs with valid type values.
            	Set<NameTypePair> userDeletedVersions = new HashSet<NameTypePair>();
            	// Here v is the list built by the type code 31 branch above, so the cast matches
            	// what that branch stores.
            	List<String> userDeleted = (List<String>)v;
            	for(String userDel : userDeleted){
            		int index = userDel.lastIndexOf(',');
            		NameTypePair ntp = new NameTypePair(userDel.substring(0, index), ConvertApi.convertTypeStringToMetadataType(userDel.substring(index + 1)));
            		userDeletedVersions.add(ntp);
            	}
            	v = userDeletedVersions;
            }
            
            // The attribute is added even when v is null, for example when an array code has no
            // value array. Its name and type survive without a value.
            out.add(e.getName(), apiType, v);
        }

        return out;
    }
    
    /**
     * Both keys and values are decoded. When two keys decode to equal objects, the later entry
     * replaces the earlier one.
     */
    @SuppressWarnings("unchecked")
	private static Map convertCaAttributeTypeValueMap(CaStreamingAttributeMap valueMap) {
    	Map map = new HashMap();
    	Iterator<Entry<CaAttributeTypeValue, CaAttributeTypeValue>> iterator = valueMap.entrySet().iterator();
    	Entry<CaAttributeTypeValue, CaAttributeTypeValue> entry;
    	while(iterator.hasNext()){
    		entry = iterator.next();
    		map.put(convertCaAttributeTypeValue(entry.getKey()), convertCaAttributeTypeValue(entry.getValue()));
    	}
		return map;
	}

    /**
     * The list must not be null; null checks are left to the callers.
     */
    @SuppressWarnings("unchecked")
    public static List convertCaAttributeTypeValueList(List<CaAttributeTypeValue> ca){
        List out = new ArrayList();

        for (CaAttributeTypeValue e : ca)
            out.add(convertCaAttributeTypeValue(e));
        return out;
    }

    /**
     * Uses the same type-code mapping as convertCaAttributes but returns the value. A missing
     * value array returns null.
     */
    public static Object convertCaAttributeTypeValue(CaAttributeTypeValue e) {
    	  int apiType = ConvertApi.convertAttributeTypeStringToInt( e.getType().getXmlString() );

          switch (apiType) {
              case 26: {
                  List<String> valueArray = e.getValueArray();
                  if (valueArray == null)
                      return null;
                  int ai[] = new int[valueArray.size()];
                  int i = 0;
                  for (String s : valueArray) {
                      ai[i++] = Integer.parseInt(s);
                  }
                  return ai;
              }
              case 27: {
                  List<String> valueArray = e.getValueArray();
                  if (valueArray == null)
                      return null;
                  long al[] = new long[valueArray.size()];
                  int i = 0;
                  for (String s : valueArray) {
                      al[i++] = Long.parseLong(s);
                  }
                  return al;
              }
              case 29: {
                  List<String> valueArray = e.getValueArray();
                  if (valueArray == null)
                      return null;
                  String as[] = new String[valueArray.size()];
                  // toArray fills the presized array and returns that same array.
                  return valueArray.toArray(as);
              }
              case 23: {
                  List<String> valueArray = e.getValueArray();
                  if (valueArray == null)
                      return null;
                  Object ad[] = new Date[valueArray.size()];
                  int i = 0;
                  for (String s : valueArray) {
                      ad[i++] = ApiAttributeCoder.decodeValueFromString("attribute", s, 3);
                  }
                  return ad;
              }
              case 24: {
                  List<String> valueArray = e.getValueArray();
                  if (valueArray == null)
                      return null;
                  double ad[] = new double[valueArray.size()];
                  int i = 0;
                  for (String s : valueArray) {
                      ad[i++] = Double.parseDouble(s);
                  }
                  return ad;
              }
              case 25: {
                  List<String> valueArray = e.getValueArray();
                  if (valueArray == null)
                      return null;
                  float af[] = new float[valueArray.size()];
                  int i = 0;
                  for (String s : valueArray) {
                      af[i++] = Float.parseFloat(s);
                  }
                  return af;
              }
              case 21: {
                  List<String> valueArray = e.getValueArray();
                  if (valueArray == null)
                      return null;
                  boolean ab[] = new boolean[valueArray.size()];
                  int i = 0;
                  for (String s : valueArray) {
                      ab[i++] = ConvertApi.convertBooleanStringToBoolean(s);
                  }
                  return ab;
              }
              case 28: {
                  List<String> valueArray = e.getValueArray();
                  if (valueArray == null)
                      return null;
                  short as[] = new short[valueArray.size()];
                  int i = 0;
                  for (String s : valueArray) {
                      as[i++] = Short.parseShort(s);
                  }
                  return as;
              }
              case 31:
                  return convertCaAttributeTypeValueList(e.getValueList());
              case 32:
              	return convertCaAttributeTypeValueMap(e.getValueMap());
              case 33:
            	return new HashSet(convertCaAttributeTypeValueList(e.getValueList()));
              default:
            	  return  ApiAttributeCoder.decodeValueFromString("attribute", e.getValue(), apiType);
          }
    }

    /**
     * Each parameter must carry direction, name, dataType and isNullable, and all four are tested
     * before any conversion runs. A null input list gives null. Attributes are converted with
     * convertCaAttributes, so missing attributes stay null.
     */
    public static List<ApiParameter> convertCaParameters(List<CaParameter> inputs) {
        if (inputs == null)
            return null;

        List<ApiParameter> outputs = new ArrayList<ApiParameter>(inputs.size());

        for (CaParameter in : inputs) {
            ApiParameter p = new ApiParameter();
            outputs.add(p);

            testNullObject(in.getDirection(), "direction", "http://www.telrator.com/services/system/admin/resource");
            testNullObject(in.getName(), "name", "http://www.telrator.com/services/system/admin/resource");
            testNullObject(in.getDataType(), "dataType", "http://www.telrator.com/services/system/admin/resource");
            testNullObject(in.getIsNullable(), "isNullable", "http://www.telrator.com/services/system/admin/resource");

            p.setDatatype( convertCaDataType(in.getDataType()) );
            p.setName(in.getName());
            p.setNullable( ConvertApi.convertNullableToByte(in.getIsNullable().getXmlString()) );
            p.setDirection( ConvertApi.convertParameterDirectionToInt(in.getDirection().getXmlString()) );
            p.setAttributes(convertCaAttributes(in.getAttributes()));
            p.setAnnotation(in.getAnnotation());
        }

        return outputs;
    }

    /**
     * Reads parameter children of the current element. Every child must be in the resource
     * namespace. The four required fields are checked after the inner loop. When no attributes
     * element is present the parameter gets an empty AttributeList, not null. A missing annotation
     * stays null.
     */
    public static List<ApiParameter> readParameters(XmlReader r) throws XmlException {
        List<ApiParameter> list = new ArrayList<ApiParameter>();

        for (boolean matched = r.firstChildElement(); matched; matched = r.nextSiblingElement()) {

            if (!"http://www.telrator.com/services/system/admin/resource".equals(r.getNamespaceURI()) || !"parameter".equals(r.getName()))
                handleUnexpectedElement(r);

            String nameString = null, direction = null, isNullable = null;
            DataType datatype = null;
            String annotation = null;
            AttributeList attrList = new AttributeList();

            for (boolean matched2 = r.firstChildElement(); matched2; matched2 = r.nextSiblingElement()) {

                if ("http://www.telrator.com/services/system/admin/resource".equals(r.getNamespaceURI())) {
                    if ("name".equals(r.getName()))
                        nameString = r.getAllCharacters();
                    else if ("isNullable".equals(r.getName()))
                        isNullable = r.getAllCharacters();
                    else if ("dataType".equals(r.getName())){
                        // The name is checked at the moment dataType is met, so a parameter whose
                        // dataType element comes before its name element fails this check. Name
                        // must therefore precede dataType in the document, while the other
                        // children may come in any order.
                        testNullObject(nameString, "name", "http://www.telrator.com/services/system/admin/resource");
                        datatype = CommonCoder.readDataType(r);
                    }
                    else if ("attributes".equals(r.getName()))
                        attrList = ApiAttributeCoder.readAttributeList(r);
                    else if ("direction".equals(r.getName()))
                        direction = r.getAllCharacters();
                    else if ("annotation".equals(r.getName()))
                        annotation = r.getAllCharacters();
                    else
                        handleUnexpectedElement(r);
                }
                else
                    handleUnexpectedElement(r);

            }
            testNullObject(direction, "direction", "http://www.telrator.com/services/system/admin/resource");
            testNullObject(nameString, "name", "http://www.telrator.com/services/system/admin/resource");
            testNullObject(datatype, "dataType", "http://www.telrator.com/services/system/admin/resource");
            testNullObject(isNullable, "isNullable", "http://www.telrator.com/services/system/admin/resource");

            ApiParameter p = new ApiParameter();
            p.setDatatype( datatype );
            p.setName( nameString );
            p.setNullable( ConvertApi.convertNullableToByte(isNullable) );
            p.setDirection( ConvertApi.convertParameterDirectionToInt(direction) );
            p.setAttributes(attrList);
            p.setAnnotation(annotation);
            list.add(p);
        }

        return list;
    }

    /**
     * A null or empty list writes a single empty outer element. Each parameter is written with
     * name, dataType, direction and isNullable only. Attributes and annotation are not written
     * here.
     */
    public static void writeParameters(XmlWriter w, String outerTag, String namespace, List<ApiParameter> params) throws XmlException {
        if (params == null  ||  params.size() == 0) {
            w.writeEmptyElement(outerTag, namespace);
            return;
        }

        w.writeStartElement(outerTag, namespace);

        for (ApiParameter param : params) {
            w.writeStartElement("parameter", namespace);

            w.writeElement("name", namespace, param.getName());
            CommonCoder.writeDataType(w, "dataType", namespace, param.getDatatype());
            w.writeElement("direction", namespace, ConvertApi.convertParameterDirectionToString(param.getDirection()));
            w.writeElement("isNullable", namespace, ConvertApi.convertNullableToString(param.getNullable()));
            w.writeEndElement("parameter", namespace);
        }

        w.writeEndElement(outerTag, namespace);
    }

    /**
     * A null input gives an immutable empty list, not null, unlike convertCaParameters. A missing
     * primary-key flag becomes false.
     */
    public static List<ApiColumn> convertCaColumns(List<CaColumn> in) {

        if (in == null)
            return Collections.emptyList();

        List<ApiColumn> out = new ArrayList<ApiColumn>();

        for (CaColumn ca : in) {

            ApiColumn api = new ApiColumn();
            api.name  = ca.getName();
            api.attributes = convertCaAttributes(ca.getAttributes());
            api.isPrimaryKey = (ca.getIsPrimaryKey() == null) ? false : ca.getIsPrimaryKey();
            api.dataType = convertCaDataType(ca.getDataType());
            // A missing nullability becomes byte 1.
            api.nullable = (ca.getIsNullable() != null) ? ConvertApi.convertNullableToByte(ca.getIsNullable().getXmlString()) : 1;
            api.annotation = ca.getAnnotation();

            out.add(api);
        }

        return out;
    }

    /**
     * Reads column children in namespace ns. No field is required, and any child that is absent
     * leaves the ApiColumn field at its default. The column is added to the list before its
     * children are read.
     */
    public static List<ApiColumn> readColumns(XmlReader r, String ns) throws XmlException {

        List<ApiColumn> list = new ArrayList<ApiColumn>();

        for (boolean matched = r.firstChildElement(); matched; matched = r.nextSiblingElement()) {

            if (!ns.equals(r.getNamespaceURI()) || !"column".equals(r.getName()))
                handleUnexpectedElement(r);

            ApiColumn c = new ApiColumn();
            list.add(c);

            for (boolean matched2 = r.firstChildElement(); matched2; matched2 = r.nextSiblingElement()) {

                if (ns.equals(r.getNamespaceURI())) {
                    if ("name".equals(r.getName()))
                        c.name = r.getAllCharacters();
                    else if ("dataType".equals(r.getName()))
                        c.dataType = CommonCoder.readDataType(r);
                    else if ("isPrimaryKey".equals(r.getName()))
                        c.isPrimaryKey = Boolean.parseBoolean( r.getAllCharacters() );
                    else if ("attributes".equals(r.getName()))
                        c.attributes = ApiAttributeCoder.readAttributeList(r);
                    else if ("isNullable".equals(r.getName()))
                        c.nullable = ConvertApi.convertNullableToByte(r.getAllCharacters());
                    else if ("annotation".equals(r.getName()))
                        c.annotation = r.getAllCharacters();
                    else
                        handleUnexpectedElement(r);
                }
                else
                    handleUnexpectedElement(r);

            }
        }

        return list;
    }

    /**
     * Only the outer tag uses the namespace argument. Column children are always written in the
     * resource namespace. Nullability and annotation are not written.
     */
    public static void writeColumns(XmlWriter w, String outerTag, String namespace, List<ApiColumn> columns) throws XmlException {
        if (columns == null  ||  columns.size() == 0) {
            w.writeEmptyElement(outerTag, namespace);
            return;
        }

        w.writeStartElement(outerTag, namespace);

        for (ApiColumn column : columns) {

            w.writeStartElement("column", "http://www.telrator.com/services/system/admin/resource");
            w.writeElement("name", "http://www.telrator.com/services/system/admin/resource", column.getName());
            CommonCoder.writeDataType(w, "dataType", "http://www.telrator.com/services/system/admin/resource", column.getDataType());
            // The isPrimaryKey element is written only when the flag is true, so a false flag
            // produces no element.
            if ( column.isPrimaryKey() ) {
                w.writeElement("isPrimaryKey", "http://www.telrator.com/services/system/admin/resource", Boolean.toString(column.isPrimaryKey()));
            }
            if (column.getAttributes() != null)
                ApiAttributeCoder.writeAttributeList(w, "attributes", "http://www.telrator.com/services/system/admin/resource", column.getAttributes());
            w.writeEndElement("column", "http://www.telrator.com/services/system/admin/resource");
        }
        w.writeEndElement(outerTag, namespace);
    }

    /**
     * Converts a web-service schedule. A null schedule gives null. The mode must be INTERVAL,
     * CALENDAR or NONE; anything else throws IllegalStateException. INTERVAL requires an interval
     * and CALENDAR requires count and period. Both of those modes dereference the start time
     * without a check, so it must be present. In NONE mode every field is optional.
     */
    public static Schedule convertCaSchedule(CaSchedule ca) {

        if (ca == null)
            return null;

        ScheduleWithRecurrenceRestriction s = null;

        String mode = ca.getMode().getXmlString();

        if ("INTERVAL".equals(mode)) {

            testNullObject(ca.getInterval(), "interval", "http://www.telrator.com/services/system/admin/resource");

            // The Calendar start time becomes epoch milliseconds. The interval is a constructor
            // argument here, while period and count are optional setters.
            s = new ScheduleWithRecurrenceRestriction(
                    ca.getStartTime().getTime().getTime(), 0L, ca.getInterval().intValue());

            if (ca.getPeriod() != null)
                s.setPeriod(ConvertApi.convertFromSchedulePeriodString(ca.getPeriod().getXmlString()));
            if (ca.getCount() != null)
                s.setCount(ca.getCount());
            if (ca.getFromTimeInADay() != null)
                s.setFromTimeInADay(ca.getFromTimeInADay());
            if (ca.getEndTimeInADay() != null)
                s.setEndTimeInADay(ca.getEndTimeInADay());
            if (ca.getRecurringDay() != null)
                s.setRecurringDay(ca.getRecurringDay());
            if (ca.getIsCluster() != null)
                s.setIsCluster(ca.getIsCluster());

        } else if ("CALENDAR".equals(mode)) {

            testNullObject(ca.getCount(), "count", "http://www.telrator.com/services/system/admin/resource");
            testNullObject(ca.getPeriod(), "period", "http://www.telrator.com/services/system/admin/resource");

            // In CALENDAR mode the period is a constructor argument, so it is converted first. The
            // interval becomes an optional setter.
            int period = ConvertApi.convertFromSchedulePeriodString(ca.getPeriod().getXmlString());
            s = new ScheduleWithRecurrenceRestriction(
                    ca.getStartTime().getTime().getTime(), 0L, ca.getCount().intValue(), period);

            if (ca.getInterval() != null)
                s.setInterval(ca.getInterval());
            if (ca.getFromTimeInADay() != null)
                s.setFromTimeInADay(ca.getFromTimeInADay());
            if (ca.getEndTimeInADay() != null)
                s.setEndTimeInADay(ca.getEndTimeInADay());
            if (ca.getRecurringDay() != null)
                s.setRecurringDay(ca.getRecurringDay());
            if (ca.getIsCluster() != null)
                s.setIsCluster(ca.getIsCluster());

        } else if ("NONE".equals(mode)) {

            s = new ScheduleWithRecurrenceRestriction();
            // The no-arg constructor does not take a mode, so NONE is set explicitly.
            s.setMode("NONE");

            if (ca.getInterval() != null)
                s.setInterval(ca.getInterval());
            if (ca.getPeriod() != null)
                s.setPeriod(ConvertApi.convertFromSchedulePeriodString(ca.getPeriod().getXmlString()));
            if (ca.getCount() != null)
                s.setCount(ca.getCount());
            // The start time is copied only when present, using the same milliseconds as
            // Calendar.getTimeInMillis.
            if (ca.getStartTime() != null)
                s.setStartTime(ca.getStartTime().getTimeInMillis());
            if (ca.getFromTimeInADay() != null)
                s.setFromTimeInADay(ca.getFromTimeInADay());
            if (ca.getEndTimeInADay() != null)
                s.setEndTimeInADay(ca.getEndTimeInADay());
            if (ca.getRecurringDay() != null)
                s.setRecurringDay(ca.getRecurringDay());
            if (ca.getIsCluster() != null)
                s.setIsCluster(ca.getIsCluster());

        } else
            throw new IllegalStateException("Unknown mode " + mode);

        return s;
    }
}
