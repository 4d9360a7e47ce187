/*
 * Handles the updateCachedResourceStatisticsConfig request, which changes the statistics settings
 * of the resource named by path and type. invokeInternal reads path, type and detail as text. It
 * fills a fresh CachedResourceStatisticsConfig from the nested cachedStatisticsConfig element
 * through setStatsConfigInfoFromRequest, and then passes that object to
 * StatisticsApi.updateCachedResourceStatisticsConfig. The config that comes back is written
 * through writeResponseNoThread and writeResponse, or left out when the detail level is 0. Column
 * and refresh settings are parsed by static helpers borrowed from the resource and data source
 * statistics operations.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.StatisticsApi;
import com.telrator.server.qe.stats.CachedResourceStatisticsConfig;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class UpdateCachedResourceStatisticsConfigOperation extends ApiOperation {

    private static final Logger _log = Logger.getLogger(UpdateCachedResourceStatisticsConfigOperation.class);

    private static final String REQUEST_NAME   = "updateCachedResourceStatisticsConfig";
    private static final String RESPONSE_NAME  = REQUEST_NAME + "Response";
    private static final String NAMESPACE     = "http://www.telrator.com/services/system/admin/resource";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {

        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                          ResourceSchema.UPDATE_CACHED_RESOURCE_STATISTICS_CONFIG_REQUEST,
                          ResourceSchema.UPDATE_CACHED_RESOURCE_STATISTICS_CONFIG_RESPONSE,
                          3);
    }

    @Override
    public int invokeInternal(Request request,
                              TransactionContext tcontext,
                              Value[] values,
                              Value[] outValues) throws XmlException {

        // The repository connection is checked on entry and again after the response is written. A
        // closed connection is only logged, with a new RuntimeException supplying the stack trace,
        // and processing goes on; the leading + and - in the messages tell entry from exit.
        if (tcontext.getRepositoryConnection().isClosed()) {
            String msg = "+invokeInternal() repoConn is closed!!!";
            _log.log(msg, new RuntimeException(msg));
        }

        String pathString   = null;
        String typeString   = null;
        String detailString = null;
        // Records whether the config element appeared at all, since the config object below is
        // created up front and is never null, so it cannot show that by itself.
        boolean statsInfoFound = false;

        // Starts from the defaults of a new config; any setting whose element is absent or empty
        // in the request keeps that default.
        CachedResourceStatisticsConfig updateResourceStatsInfo = new CachedResourceStatisticsConfig();

        XmlReader xr = values[0].getXmlReader();

        testDocumentElement(xr, REQUEST_NAME, NAMESPACE);
        for (boolean next = xr.firstChildElement(); next; next = xr.nextSiblingElement()) {
            if (NAMESPACE.equals(xr.getNamespaceURI())) {
                if ("path".equals(xr.getName())) {
                    pathString = xr.getAllCharacters();
                } else if ("type".equals(xr.getName())) {
                    typeString = xr.getAllCharacters();
                } else if ("detail".equals(xr.getName())) {
                    detailString = xr.getAllCharacters();
                } else if ("cachedStatisticsConfig".equals(xr.getName())) {
                    statsInfoFound = true;
                    setStatsConfigInfoFromRequest(xr, tcontext, updateResourceStatsInfo);
                } else {
                    handleUnexpectedElement(xr);
                }
            } else {
                handleUnexpectedElement(xr);
            }
        }
        xr.close();

        testNullObject(pathString, "path", NAMESPACE);
        testNullObject(typeString, "type", NAMESPACE);
        testNullObject(detailString, "detail", NAMESPACE);

        // The cachedStatisticsConfig element is required, but its content is not: an empty element
        // still sets the flag and passes this check.
        if (!statsInfoFound) {
            throwMissingElementException(NAMESPACE, "cachedStatisticsConfig");
        }

        int detailLevel = ConvertApi.convertDetailStringToInt(detailString);

        Path path = ConvertApi.convertPathString(pathString);

        short type = ConvertApi.convertTypeStringToMetadataType(typeString);

        CachedResourceStatisticsConfig resourceStatsInfo =
                StatisticsApi.updateCachedResourceStatisticsConfig(tcontext, path, type, updateResourceStatsInfo);

        // The update has already been applied at this point; a detail level of 0 only suppresses
        // the returned config, and the response then carries no body.
        if (detailLevel == 0) {
            resourceStatsInfo = null;
        }

        writeResponseNoThread(outValues, resourceStatsInfo);

        if (tcontext.getRepositoryConnection().isClosed()) {
            String msg = "-invokeInternal() repoConn is closed!!!";
            _log.log(msg, new RuntimeException(msg));
        }
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter xw, Object o) throws XmlException {

        writeNamespace(xw, NAMESPACE);

        // A null object, which comes from detail level 0, produces an empty response element;
        // otherwise the config is encoded inside a start and end element pair.
        if (o == null) {
            xw.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
        } else {
            xw.writeStartElement(RESPONSE_NAME, NAMESPACE);
            ResourceCoder.writeCachedResourceStatsConfig(xw, (CachedResourceStatisticsConfig) o);
            xw.writeEndElement(RESPONSE_NAME, NAMESPACE);
        }
    }

    /**
     * Reads the children of cachedStatisticsConfig into the given config. Each recognised element
     * is applied only when it has text, so an empty element leaves the current value as it was.
     */
    private void setStatsConfigInfoFromRequest(XmlReader xr,
                                               TransactionContext tcontext,
                                               CachedResourceStatisticsConfig updateResourceStatsInfo)
    throws XmlException {

        for (boolean next = xr.firstChildElement(); next; next = xr.nextSiblingElement()) {
            if (NAMESPACE.equals(xr.getNamespaceURI())) {
                String val = null;

                if ("configured".equals(xr.getName())) {
                    String statsConfigured = xr.getAllCharacters();
                    if(statsConfigured != null) {
                        updateResourceStatsInfo.setConfigured(ConvertApi.convertBooleanStringToBoolean((statsConfigured)));
                    }
                } else if ("useEnabled".equals(xr.getName())) {
                    String statsUseEnabled = xr.getAllCharacters();
                    if(statsUseEnabled != null) {
                        updateResourceStatsInfo.setUseEnabled(ConvertApi.convertBooleanStringToBoolean((statsUseEnabled)));
                    }
                } else if ("cardinalityMin".equals(xr.getName())) {
                    val = xr.getAllCharacters();
                    if (val != null) {
                        // Integer.parseInt throws NumberFormatException on text that is not a
                        // plain decimal int, such as "10k"; the text "500" sets the minimum
                        // cardinality to 500.
                        updateResourceStatsInfo.setCardMin(Integer.parseInt(val));
                    }
                } else if ("cardinalityMax".equals(xr.getName())) {
                    val = xr.getAllCharacters();
                    if (val != null) {
                        updateResourceStatsInfo.setCardMax(Integer.parseInt(val));
                    }
                } else if ("cardinalityExpected".equals(xr.getName())) {
                    val = xr.getAllCharacters();
                    if (val != null) {
                        updateResourceStatsInfo.setCardExp(Integer.parseInt(val));
                    }
                }  else if ("gatherEnabled".equals(xr.getName())) {
                    val = xr.getAllCharacters();
                    if (val != null) {
                        // gatherEnabled is converted by ConvertApi.convertXsdToStatsGather, not by
                        // the boolean converter used for configured and useEnabled.
                        updateResourceStatsInfo.setStatsGatherEnalbed(ConvertApi.convertXsdToStatsGather(val));
                    }
                }else if ("maxTime".equals(xr.getName())) {
                    val = xr.getAllCharacters();
                    if (val != null) {
                        updateResourceStatsInfo.setStatsMaxTime(Integer.parseInt(val));
                    }
                }  else if ("columns".equals(xr.getName())) {
                    // Column settings and, further below, refresh settings are read by static
                    // helpers of the sibling statistics operations, which write straight into this
                    // config.
                    UpdateResourceStatisticsConfigOperation.processColumnMap(xr, updateResourceStatsInfo);
                } else if ("onCacheRefresh".equals(xr.getName())) {
                    String onCacheRefresh = xr.getAllCharacters();
                    if(onCacheRefresh != null) {
                        updateResourceStatsInfo.setOnCacheRefresh(ConvertApi.convertBooleanStringToBoolean(onCacheRefresh));
                    }
                } else if ("refresh".equals(xr.getName())) {
                    UpdateDataSourceStatisticsConfigOperation.setRefreshInfo(xr, updateResourceStatsInfo);
                } else {
                    handleUnexpectedElement(xr);
                }
            } else {
                handleUnexpectedElement(xr);
            }
        }
    }

}
