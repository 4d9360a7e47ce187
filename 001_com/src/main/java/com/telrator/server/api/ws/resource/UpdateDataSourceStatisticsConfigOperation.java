/*
 * Handles the updateDataSourceStatisticsConfig request. The request XML is read into path, type
 * and detail strings and into a DataSourceStatisticsConfig that is filled in place from the nested
 * dataSourceStatisticsConfig element. After the required values are checked,
 * StatisticsApi.updateDataSourceStatisticsConfig is called with them and returns a config. That
 * config is written back through ResourceCoder, unless the detail level is 0, in which case an
 * empty response element is sent. setStatsConfigInfoFromRequest and the static setRefreshInfo walk
 * the nested levels of the same reader, and each sets only the fields whose elements are present.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.api.Schedule;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.StatisticsApi;
import com.telrator.server.qe.stats.DataSourceStatisticsConfig;
import com.telrator.server.qe.stats.Scheduled;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class UpdateDataSourceStatisticsConfigOperation extends ApiOperation
{
    private static final String REQUEST_NAME = "updateDataSourceStatisticsConfig";
    private static final String RESPONSE_NAME = "updateDataSourceStatisticsConfigResponse";
    /**
     * Used for the outer request, the nested statistics block and the refresh block alike,
     * including from the static setRefreshInfo.
     */
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

    public UpdateDataSourceStatisticsConfigOperation()
    {
    }

    public BuiltInProcedureInfo getBuiltInProcedureInfo()
    {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
            ResourceSchema.UPDATE_DATA_SOURCE_STATISTICS_CONFIG_REQUEST, ResourceSchema.UPDATE_DATA_SOURCE_STATISTICS_CONFIG_RESPONSE,
            3);
    }

    public int invokeInternal(
        Request request,
        TransactionContext tcontext,
        Value [] args,
        Value [] outValues)
            throws XmlException
    {
        String pathString = null;
        String typeString = null;
        String detailString = null;
        // Records whether the statistics element appeared, since the config object below exists
        // before parsing and cannot show that by itself.
        boolean statsInfoFound = false;

        // Created empty and filled field by field; any setting not named in the request keeps
        // whatever the no-argument constructor gave it.
        DataSourceStatisticsConfig updateResourceStatsInfo = new DataSourceStatisticsConfig();

        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        for (boolean next = reader.firstChildElement();
             next;
             next = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if ("path".equals(reader.getName())) {
                    pathString = reader.getAllCharacters();
                } else if ("type".equals(reader.getName())) {
                    typeString = reader.getAllCharacters();
                } else if ("detail".equals(reader.getName())) {
                    detailString = reader.getAllCharacters();
                } else if ("dataSourceStatisticsConfig".equals(reader.getName())) {
                    statsInfoFound = true;
                    // The reader, positioned on this element, is handed to the helper, which walks
                    // its children into updateResourceStatsInfo.
                    setStatsConfigInfoFromRequest(reader, updateResourceStatsInfo);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();

        // Some arguments are required
        testNullObject(pathString, "path", NAMESPACE);
        testNullObject(typeString, "type", NAMESPACE);
        testNullObject(detailString, "detail", NAMESPACE);

        // The statistics block is checked through the flag rather than testNullObject, because
        // updateResourceStatsInfo is never null.
        if (!statsInfoFound)
            throwMissingElementException(NAMESPACE, "dataSourceStatisticsConfig");

        // Convert arguments from string type to their proper types
        int detailLevel = ConvertApi.convertDetailStringToInt(detailString);
        Path path = ConvertApi.convertPathString(pathString);
        // type is converted to a short metadata type code and passed to the statistics API
        // together with the path.
        short type = ConvertApi.convertTypeStringToMetadataType(typeString);

     // Invoke the service
        DataSourceStatisticsConfig resourceStatsInfo = StatisticsApi.updateDataSourceStatisticsConfig(tcontext, path, type, updateResourceStatsInfo);

        // A detail level of 0 discards the returned config, so writeResponse receives null and
        // emits only an empty response element.
        if (detailLevel == 0)
            resourceStatsInfo = null;

        // Write the response
        writeResponseNoThread(outValues, resourceStatsInfo);

        return 0;
    }

    public void writeResponse(XmlWriter writer, Object obj)
        throws XmlException
    {
    	writeNamespace(writer, NAMESPACE);
    	// The null case comes from detail level 0 and yields an empty
    	// updateDataSourceStatisticsConfigResponse element with no body.
    	if (obj == null) {
    		writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
    		return;
    	}
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);

        DataSourceStatisticsConfig statsInfo = (DataSourceStatisticsConfig) obj;
        ResourceCoder.writeDataSourceStatsConfig(writer, statsInfo);

        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }

    /**
     * Scalar children are collected as text first and applied after the loop, so their order does
     * not matter and an omitted element leaves its field untouched; a repeated element keeps its
     * last value.
     */
    private void setStatsConfigInfoFromRequest(XmlReader reader, DataSourceStatisticsConfig config)
    	throws XmlException
    {
    	String statsConfigured = null;
    	String statsUseEnabled = null;
    	String statsTableDefault = null;
    	String statsNumThreads = null;
    	String statsMaxTime = null;

    	for (boolean next = reader.firstChildElement();
    			next;
    			next = reader.nextSiblingElement()) {
    		if (NAMESPACE.equals(reader.getNamespaceURI())) {
    			if ("configured".equals(reader.getName())) {
    				statsConfigured = reader.getAllCharacters();
    			} else if ("useEnabled".equals(reader.getName())) {
    				statsUseEnabled = reader.getAllCharacters();
    			} else if ("tableGatherDefault".equals(reader.getName())) {
    				statsTableDefault = reader.getAllCharacters();
    			} else if ("numThreads".equals(reader.getName())) {
    				statsNumThreads = reader.getAllCharacters();
    			} else if ("refresh".equals(reader.getName())) {
    				// refresh has children of its own, so it is handed to setRefreshInfo, which
    				// writes the mode and schedule straight into config.
    				setRefreshInfo (reader, config);
    			} else if ("maxTime".equals(reader.getName())) {
    				statsMaxTime = reader.getAllCharacters();
    			} else {
    				handleUnexpectedElement(reader);
    			}
    		} else {
    			handleUnexpectedElement(reader);
    		}
    	}

    	if (statsConfigured != null) { config.setConfigured(ConvertApi.convertBooleanStringToBoolean(statsConfigured)); }
    	if (statsUseEnabled != null) { config.setUseEnabled(ConvertApi.convertBooleanStringToBoolean(statsUseEnabled)); }
    	if (statsTableDefault != null) { config.setTableDefault(ConvertApi.convertXsdToStatsDSDefault(statsTableDefault)); }
    	// numThreads and maxTime go through Integer.parseInt, so text such as 4 becomes the int 4,
    	// while non-numeric text throws NumberFormatException.
    	if (statsNumThreads != null) { config.setNumThreads(Integer.parseInt(statsNumThreads)); }
    	if (statsMaxTime != null) { config.setMaxTime(Integer.parseInt(statsMaxTime)); }
    }

    /**
     * Reads a refresh block into any Scheduled target. mode is required and must be MANUAL or
     * SCHEDULED, and a schedule is accepted only with SCHEDULED, so mode MANUAL together with a
     * schedule element ends in IllegalArgumentException.
     */
    static void setRefreshInfo (XmlReader reader, Scheduled config)
		throws XmlException
    {
    	String modeString = null;
    	boolean scheduleFound = false;
    	Schedule sched = null;
    	for (boolean next = reader.firstChildElement();
    	next;
    	next = reader.nextSiblingElement()) {
    		if (NAMESPACE.equals(reader.getNamespaceURI())) {
    			if ("mode".equals(reader.getName())) {
    				modeString = reader.getAllCharacters();
    			} else if ("schedule".equals(reader.getName())) {
    				sched = ResourceCoder.readSchedule(reader);
    				scheduleFound = true;
    			} else {
    				handleUnexpectedElement(reader);
    			}
    		} else {
    			handleUnexpectedElement(reader);
    		}
    	}
    	if(modeString != null) { config.setRefreshMode(modeString); }
    	if(sched != null) { config.setSchedule(sched); }
    	testNullObject(modeString, "mode", NAMESPACE);
    	// The comparison is case-sensitive, so a mode written as manual in lower case is rejected.
    	if (!(modeString.equals("MANUAL") || modeString.equals("SCHEDULED"))) { throw new IllegalArgumentException("Invalid refresh mode " + modeString);}
    	if (scheduleFound && (!modeString.equals("SCHEDULED")))
    		throw new IllegalArgumentException("<schedule> element is allowed only for SCHEDULED refresh mode");

    }
}
