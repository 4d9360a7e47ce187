/*
 * Handles the updateResourceCacheConfig request: it reads an XML request giving a resource path, a
 * metadata type, a detail level and a cacheConfig block, builds a ResourceCacheConfigInfo from it,
 * applies it through CacheApi, and writes back either the resulting config or an empty response.
 * Parsing descends through static helpers (setCacheConfigInfo, then setStorageInfo with
 * getTargetMap and getTargetEntry, and setRefreshInfo with setRefreshScheduledInfo). Each helper
 * consumes the children of the current element from the one shared XmlReader and writes into the
 * same ResourceCacheConfigInfo. A second setCacheConfigInfo overload fills that object from an
 * already bound CaCacheConfig instead of a reader. Each level first records child text and only
 * checks required elements and mode combinations after its loop ends, so those checks do not
 * depend on child order.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.client.data.admin.resource.CaCacheConfig;
import com.telrator.client.data.admin.resource.CaSchedule;
import com.telrator.client.data.admin.resource.CaTargetPathTypePair;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.cache.CacheConstants;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.ResourceCacheConfigInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.xsd.XsdCoder;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateResourceCacheConfigOperation extends ApiOperation {

    private static final String REQUEST_NAME = "updateResourceCacheConfig";
    private static final String RESPONSE_NAME = "updateResourceCacheConfigResponse";
    /**
     * Every element this operation accepts, at every nesting level, must be in this namespace;
     * elements in any other namespace go to handleUnexpectedElement.
     */
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                ResourceSchema.UPDATE_RESOURCE_CACHE_CONFIG_REQUEST,
                ResourceSchema.UPDATE_RESOURCE_CACHE_CONFIG_RESPONSE,
                3);
    }

    /**
     * Reads the request document from args[0] and passes the outcome on through outValues; the int
     * result is always 0 on the path that reaches the end.
     */
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
            throws XmlException {
        String pathString = null;
        String typeString = null;
        String detailString = null;
        // Tracked separately because updateCacheInfo is created up front and is never null, so
        // presence of cacheConfig cannot be tested on the object itself.
        boolean cacheInfoFound = false;
        ResourceCacheConfigInfo updateCacheInfo =
                new ResourceCacheConfigInfo();

        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

        // parse the input
        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() )
        {
            if (NAMESPACE.equals(reader.getNamespaceURI()))
            {
                     // Each field is a plain assignment, so if an element appears twice the later
                     // text wins.
                     if ("path".equals(reader.getName()))          pathString = reader.getAllCharacters();
                else if ("type".equals(reader.getName()))          typeString = reader.getAllCharacters();
                else if ("detail".equals(reader.getName()))        detailString = reader.getAllCharacters();
                else if ("cacheConfig".equals(reader.getName()))   {
                    // The cacheConfig children are parsed straight into updateCacheInfo; a second
                    // cacheConfig element would write into the same object, with later values
                    // replacing earlier ones field by field.
                    cacheInfoFound = true;
                    setCacheConfigInfo( reader, updateCacheInfo );
                }
                else
                    handleUnexpectedElement(reader);
            } else {
                handleUnexpectedElement(reader);
            }
        }
        // Required-element checks run only after the whole document has been read, because path,
        // type, detail and cacheConfig may arrive in any order.
        reader.close();
        testNullObject(pathString,   "path",   NAMESPACE);
        testNullObject(typeString,   "type",   NAMESPACE);
        testNullObject(detailString, "detail", NAMESPACE);
        if (!cacheInfoFound)
            throwMissingElementException( NAMESPACE, "cacheConfig" );

        // Conversions happen only after all four elements are known to be present, so none of
        // these calls sees a null string.
        int detailLevel = ConvertApi.convertDetailStringToInt(detailString);
        Path path = ConvertApi.convertPathString( pathString );
        short type = ConvertApi.convertTypeStringToMetadataType(typeString);
        ResourceCacheConfigInfo cacheInfo = null;
        // The update is applied within the caller's transaction context; the returned info, not
        // updateCacheInfo, is what may be echoed back.
        cacheInfo = CacheApi.updateResourceCacheConfigInfo(
                             tcontext,
                             path,
                             type,
                             updateCacheInfo );
        // A detail level of 0 suppresses the body, for example detail converting to 0 makes
        // cacheInfo null and writeResponse emits only an empty response element.
        if (detailLevel == 0)
            cacheInfo = null;

        writeResponseNoThread(outValues, cacheInfo);

        return 0;
    }

    /**
     * Converts a CaCacheConfig element to ResourceCacheConfigInfo
     *
     * @param ca         the CaCacheConfig or subelement to process
     * @param cacheInfo  the ResourceCacheConfigInfo to fill in
     */
    static void setCacheConfigInfo (CaCacheConfig ca, ResourceCacheConfigInfo cacheInfo)
    {
        // Set the basic fields
        cacheInfo.setConfigured ( ca.getConfigured() );
        // Unlike the reader-based overload, these basic fields are copied unconditionally, so
        // whatever the bound getters return replaces the target's value.
        cacheInfo.setEnabled ( ca.getEnabled() );
        cacheInfo.setIncremental ( ca.getIncremental() );
        cacheInfo.setExpirationPeriod( ca.getExpirationPeriod() );

        if (ca.getClearRule() != null)
        {
            // The bound enum is turned back into its XSD string so the same clear-rule converter
            // as the reader path can be used.
            cacheInfo.setClearRule( ConvertApi.convertClearRuleFromXsd( ca.getClearRule().getXmlString()) );
        }

        // Get storage related fields
        if (ca.getStorage() != null)
        {
            CaCacheConfig.Storage storage = ca.getStorage();
            // Any mode string is stored, but only DATA_SOURCE gets extra handling in this
            // overload.
            String modeString = storage.getMode().getXmlString();
            cacheInfo.setStorageMode( modeString );
            if ("DATA_SOURCE".equals (modeString))
            {
                testNullObject(storage.getStorageDataSourcePath(),   "storageDataSourcePath",   NAMESPACE);
                testNullObject(storage.getStorageTargets(),          "storageTargets",          NAMESPACE);

                // The converted Path is not kept; the original string is what gets stored as the
                // source path.
                ConvertApi.convertPathString(storage.getStorageDataSourcePath());
                cacheInfo.setStorageSourcePath( storage.getStorageDataSourcePath() );

                // Convert the storage targets list into a name to path map
                Map targetMap = new HashMap();
                for (CaTargetPathTypePair pair : storage.getStorageTargets())
                {
                    ConvertApi.convertPathString(pair.getPath());
                    // NOTE: the type is currently unused/ignored!!!
                    targetMap.put( pair.getTargetName(), pair.getPath() );
                }

                cacheInfo.setDatabaseStorageMap( targetMap );
            }
        }

        // Refresh related fields
        if (ca.getRefresh() != null)
        {
            // The refresh mode must be present before its string can be read on the next line.
            testNullObject(ca.getRefresh().getMode(),   "mode",   NAMESPACE);
            String modeString = ca.getRefresh().getMode().getXmlString();
            cacheInfo.setRefreshMode( modeString );
            if (ca.getRefresh().getSchedule() != null)
            {
                // The check comes before any schedule field is copied, so a MANUAL refresh with a
                // schedule is rejected without touching the schedule settings.
                if ( !modeString.equals("SCHEDULED") )
                    throw new IllegalArgumentException ("<schedule> element is allowed only for SCHEDULED refresh mode");

                CaSchedule schedule = ca.getRefresh().getSchedule();

                testNullObject(ca.getRefresh().getSchedule().getMode(),   "mode",   NAMESPACE);
                cacheInfo.setRefreshScheduleMode( ca.getRefresh().getSchedule().getMode().getXmlString() );

                // The bound enum is switched on directly, while the stored schedule mode is its
                // XSD string from the line above.
                switch (ca.getRefresh().getSchedule().getMode())
                {
                    case INTERVAL:
                        testNullObject(schedule.getInterval(), "interval", NAMESPACE);
                       // Zero is accepted; only negative intervals are reported as malformed.
                       if ( schedule.getInterval() < 0 ) {
                            handleMalformedElement( schedule.getInterval(), NAMESPACE, "interval" );
                        }
                        cacheInfo.setRefreshScheduleInterval(schedule.getInterval());
                        break;
                    case CALENDAR:
                        testNullObject(schedule.getPeriod(), "period", NAMESPACE);
                        testNullObject(schedule.getCount(), "count", NAMESPACE);
                        // Same rule as interval: a count of 0 passes, a negative count is reported
                        // as malformed.
                        if (schedule.getCount() < 0)
                            handleMalformedElement( schedule.getCount(), NAMESPACE, "count" );
                        cacheInfo.setRefreshSchedulePeriod( ConvertApi.convertSchedulePeriodStringToInt(schedule.getPeriod().getXmlString()) );
                        cacheInfo.setRefreshScheduleCount(schedule.getCount());
                        break;
                    // With no schedule mode, any interval, period or count that was supplied is
                    // reported as an unexpected element.
                    case NONE:
                        if (schedule.getInterval() != null)
                            handleUnexpectedElement( NAMESPACE, "interval" );
                        if (schedule.getPeriod() != null)
                            handleUnexpectedElement( NAMESPACE, "period" );
                        if (schedule.getCount() != null)
                            handleUnexpectedElement( NAMESPACE, "count" );
                        // already checked for null scheduleInfo above
                        break;
                }
                // A start time is required for every schedule mode, NONE included.
                testNullObject(schedule.getStartTime(), "startTime", NAMESPACE);
                cacheInfo.setStartTime(schedule.getStartTime().getTime());
            }
        }
    }

    /**
     * Reads the children of a cacheConfig element and sets only the fields that appear, so absent
     * elements leave the target's existing values alone. storage and refresh are handed to their
     * own parsers as soon as they are met, while the scalar fields are applied after the loop.
     */
    static void setCacheConfigInfo (XmlReader reader, ResourceCacheConfigInfo cacheInfo) throws XmlException
    {
        String configuredString = null;
        String enabledString = null;
        String incrementalString = null;
        String allOrNothing = null;
        String cachePolicy = null;
        String expirationString = null;
        String firstRefreshCallback = null;
        String secondRefreshCallback = null;
        String clearRuleString = null;

        // Each pass leaves the reader on one child element; nested parsers called from here walk
        // that child's own children with the same reader.
        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() )
        {
            if (NAMESPACE.equals(reader.getNamespaceURI()))
            {
                     if ("configured".equals(reader.getName()))            configuredString = reader.getAllCharacters();
                else if ("enabled".equals(reader.getName()))               enabledString = reader.getAllCharacters();
                else if ("incremental".equals(reader.getName()))           incrementalString = reader.getAllCharacters();
                else if ("allOrNothing".equals(reader.getName()))          allOrNothing = reader.getAllCharacters();
                else if ("expirationPeriod".equals(reader.getName()))      expirationString = reader.getAllCharacters();
                else if ("firstRefreshCallback".equals(reader.getName()))  firstRefreshCallback = reader.getAllCharacters();
                else if ("secondRefreshCallback".equals(reader.getName())) secondRefreshCallback = reader.getAllCharacters();
                else if ("clearRule".equals(reader.getName()))             clearRuleString = reader.getAllCharacters();
                else if ("storage".equals(reader.getName()))
                    setStorageInfo(reader, cacheInfo);
                else if ("refresh".equals(reader.getName()))
                    setRefreshInfo(reader, cacheInfo);
                else if ("cachePolicy".equals(reader.getName()))
                    cachePolicy = reader.getAllCharacters();

                else
                    handleUnexpectedElement(reader);
            } else {
                handleUnexpectedElement(reader);
            }
        }

        if (configuredString != null)
            cacheInfo.setConfigured( ConvertApi.convertBooleanStringToBoolean( configuredString ) );

        if (enabledString != null)
            cacheInfo.setEnabled( ConvertApi.convertBooleanStringToBoolean( enabledString ) );

        if (allOrNothing != null)
            cacheInfo.setAllOrNothing( ConvertApi.convertBooleanStringToBoolean( allOrNothing ) );

        if (cachePolicy != null)
            cacheInfo.setCachePolicy( cachePolicy );

        if (incrementalString != null)
            cacheInfo.setIncremental( ConvertApi.convertBooleanStringToBoolean( incrementalString ) );

        // Long.valueOf throws NumberFormatException on non-numeric text such as "10m", and nothing
        // here catches it; "3600000" becomes 3600000L.
        if (expirationString != null)
            cacheInfo.setExpirationPeriod( Long.valueOf(expirationString) );

        if (firstRefreshCallback != null)
            cacheInfo.setFirstRefreshCallback( firstRefreshCallback );

        if (secondRefreshCallback != null)
            cacheInfo.setSecondRefreshCallback( secondRefreshCallback );

        if (clearRuleString != null)
            cacheInfo.setClearRule( ConvertApi.convertClearRuleFromXsd( clearRuleString ) );
    }

    /**
     * Parses a storage element. mode is always required, DATA_SOURCE also requires a source path
     * and a target map, and DATA_SOURCE_OTPS requires a source path plus bucket settings that
     * depend on bucketMode. Any other mode is stored with nothing else checked.
     */
    static void setStorageInfo( XmlReader reader, ResourceCacheConfigInfo cacheInfo)
            throws XmlException
    {
        String modeString = null;
        String pathString = null;
        Map<String, String> targetMap = null;
        String bucketModeStr = null;
        String bucketCatalog = null;
        String bucketSchema = null;
        String bucketPrefix = null;
        String numBuckets = null;
        String dropCreateIdx = null;

        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() ) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if ("mode".equals(reader.getName()))
                    modeString = reader.getAllCharacters();
                else if ("storageDataSourcePath".equals(reader.getName()))
                    pathString = reader.getAllCharacters();
                else if ("storageTargets".equals(reader.getName())) {
                    // The whole storageTargets subtree is consumed here; an empty storageTargets
                    // gives an empty map, not null, so the later required check still passes.
                    targetMap = getTargetMap(reader);
                }
                else if ("bucketMode".equals(reader.getName()))
                    bucketModeStr = reader.getAllCharacters();
                else if ("dropCreateIdx".equals(reader.getName()))
                    dropCreateIdx = reader.getAllCharacters();
                else if ("bucketProperties".equals(reader.getName()))
                    for( boolean next2 = reader.firstChildElement(); next2; next2 = reader.nextSiblingElement() ) {
                        // bucketProperties is the only grandchild level read inline; its four
                        // values are only used by the AUTO_GEN bucket mode.
                        if (NAMESPACE.equals(reader.getNamespaceURI())) {
                            if ("bucketCatalog".equals(reader.getName()))
                                bucketCatalog = reader.getAllCharacters();
                            else if ("bucketSchema".equals(reader.getName()))
                                bucketSchema = reader.getAllCharacters();
                            else if ("bucketPrefix".equals(reader.getName()))
                                bucketPrefix = reader.getAllCharacters();
                            else if ("numBuckets".equals(reader.getName()))
                                numBuckets = reader.getAllCharacters();
                            else
                                handleUnexpectedElement(reader);
                        } else {
                            handleUnexpectedElement(reader);
                        }
                    }
                else
                    handleUnexpectedElement(reader);
            } else {
                handleUnexpectedElement(reader);
            }
        }

        testNullObject(modeString, "mode", NAMESPACE);
        // The mode is stored before the mode-specific checks, so a later failed check still leaves
        // the mode set on cacheInfo.
        cacheInfo.setStorageMode( modeString );
        
        if ("DATA_SOURCE".equals(modeString)) {
            testNullObject(pathString,   "storageDataSourcePath",   NAMESPACE);
            testNullObject(targetMap,  "storageTargets",         NAMESPACE);
            
            // As in the bound overload, the Path result is dropped and only the string is stored.
            ConvertApi.convertPathString(pathString);
            cacheInfo.setStorageSourcePath( pathString );
            cacheInfo.setDatabaseStorageMap( targetMap );
            
        } else if ("DATA_SOURCE_OTPS".equals(modeString)) {
            testNullObject(pathString,   "storageDataSourcePath",   NAMESPACE);
            ConvertApi.convertPathString(pathString);
            cacheInfo.setStorageSourcePath( pathString );

            testNullObject(bucketModeStr,   "bucketMode",   NAMESPACE);
            // Bucket mode is required only for DATA_SOURCE_OTPS and is turned into the enum before
            // branching.
            CacheConstants.BucketMode bucketMode = CacheConstants.BucketMode.fromString(bucketModeStr);

            switch ( bucketMode )
            {
                case AUTO_GEN:
                    testNullObject(bucketPrefix, "bucketPrefix", NAMESPACE);
                    testNullObject(numBuckets, "numBuckets", NAMESPACE);

                    // AUTO_GEN needs a prefix and a count, while catalog and schema may stay null;
                    // for example numBuckets "8" gives a bucket count of 8, and "eight" would
                    // throw NumberFormatException from parseInt.
                    cacheInfo.setBucketInfo( new ResourceCacheConfigInfo.BucketInfo( Integer.parseInt( numBuckets ), bucketCatalog,
                            bucketSchema, bucketPrefix, bucketMode ) );
                    // dropCreateIdx is only applied for AUTO_GEN; Boolean.parseBoolean treats
                    // "true" in any letter case as true and any other text as false.
                    if (dropCreateIdx != null)
                        cacheInfo.setDropCreateIdx( Boolean.parseBoolean(dropCreateIdx) );
                    break;


                case MANUAL:
                    testNullObject(targetMap,  "storageTargets",         NAMESPACE);
                    // MANUAL bucketing carries no generated buckets, hence the -1 count and null
                    // names; its targets come from storageTargets instead, which must be present.
                    cacheInfo.setBucketInfo( new ResourceCacheConfigInfo.BucketInfo( -1, null, null, null, bucketMode ));
                    cacheInfo.setDatabaseStorageMap( targetMap );
                    break;

                default:
                    // The assert only fires when assertions are enabled; otherwise this case
                    // leaves the bucket info unset.
                    assert false : "Invalid bucketMode="+bucketMode;
            }

        }
    }

    /**
     * Builds targetName to path pairs from entry children, in document order. A repeated
     * targetName replaces the earlier path but keeps its first position, since re-inserting into a
     * LinkedHashMap does not reorder it.
     */
    static Map<String,String> getTargetMap( XmlReader reader ) throws XmlException
    {
        Map<String,String> map = new LinkedHashMap<String,String>();

        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() )
        {
            if (NAMESPACE.equals(reader.getNamespaceURI()))
            {
                if ("entry".equals(reader.getName()))
                {
                    String[] entry = getTargetEntry(reader);
                    map.put( entry[0], entry[1] );
                }
                else
                {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        return map;
    }

    /**
     * Returns a two-element array with targetName at index 0 and path at index 1; all three
     * children are required.
     */
    static String[] getTargetEntry( XmlReader reader ) throws XmlException
    {
        String[] target = new String[2];
        String typeString = null;
        
        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() ) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if ("targetName".equals(reader.getName()))
                    target[0] = reader.getAllCharacters();
                else if ("path".equals(reader.getName()))
                    target[1] = reader.getAllCharacters();
                else if ("type".equals(reader.getName()))
                    typeString = reader.getAllCharacters();
                else
                    handleUnexpectedElement(reader);
            } else {
                handleUnexpectedElement(reader);
            }
        }

        testNullObject(target[0], "targetName", NAMESPACE);
        testNullObject(target[1], "path", NAMESPACE);
        testNullObject(typeString, "type", NAMESPACE);
        // Path and type are converted only to run their conversions on the text; the type is not
        // returned, so callers see only name and path.
        ConvertApi.convertPathString(target[1]);
        ConvertApi.convertTypeStringToMetadataType(typeString);
        return target;
    }

    /**
     * Parses a refresh element. The mode must be MANUAL or SCHEDULED, and a schedule child is
     * accepted only with SCHEDULED.
     */
    static void setRefreshInfo( XmlReader reader, ResourceCacheConfigInfo cacheInfo )
            throws XmlException
    {
        String modeString = null;
        boolean scheduleFound = false;

        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() )
        {
            if (NAMESPACE.equals(reader.getNamespaceURI()))
            {
                     if ("mode".equals(reader.getName()))      modeString = reader.getAllCharacters();
                else if ("schedule".equals(reader.getName()))
                {
                    // The schedule is parsed as soon as it is met, before the mode may have been
                    // read, so its fields are already on cacheInfo when the later checks run.
                    setRefreshScheduledInfo(reader, cacheInfo);
                    scheduleFound = true;
                }
                else
                    handleUnexpectedElement(reader);
            } else {
                handleUnexpectedElement(reader);
            }
        }

        testNullObject(modeString, "mode", NAMESPACE);

        // This check runs after the loop because mode may come after schedule in the document, and
        // any other string, such as "AUTO", is rejected.
        if ( !("MANUAL".equals(modeString) || "SCHEDULED".equals(modeString)) )
            throw new IllegalArgumentException( "Invalid refresh mode "+ modeString );

        cacheInfo.setRefreshMode( modeString );

        // Checked last, so the refresh mode is already set when a schedule paired with MANUAL is
        // rejected.
        if (scheduleFound && !"SCHEDULED".equals(modeString) )
            throw new IllegalArgumentException ("<schedule> element is allowed only for SCHEDULED refresh mode");
    }

    /**
     * Parses a schedule element. INTERVAL needs a non-negative interval, CALENDAR needs a period
     * and a non-negative count, and every other mode string takes the NONE branch, where interval,
     * period and count are unexpected. startTime is required in all cases.
     */
    static void setRefreshScheduledInfo( XmlReader reader, ResourceCacheConfigInfo cacheInfo ) throws XmlException
    {
        String modeString = null;
        String intervalString = null;
        String periodString = null;
        String countString = null;
        String startTimeString = null;

        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() )
        {
            if (NAMESPACE.equals(reader.getNamespaceURI()))
            {
                     if ("mode".equals(reader.getName()))      modeString = reader.getAllCharacters();
                else if ("interval".equals(reader.getName()))  intervalString = reader.getAllCharacters();
                else if ("period".equals(reader.getName()))    periodString = reader.getAllCharacters();
                else if ("count".equals(reader.getName()))     countString = reader.getAllCharacters();
                else if ("startTime".equals(reader.getName())) startTimeString = reader.getAllCharacters();

                else
                    handleUnexpectedElement(reader);
            } else {
                handleUnexpectedElement(reader);
            }
        }

        testNullObject(modeString, "mode", NAMESPACE);
        // The schedule mode string is stored as given, before it is checked against INTERVAL and
        // CALENDAR.
        cacheInfo.setRefreshScheduleMode( modeString );

        if (modeString.equals("INTERVAL"))
        {
            testNullObject(intervalString, "interval", NAMESPACE);
            // Starting at -1 means a failed parse also fails the negative test below, for example
            // "abc" leaves interval at -1, while "15" stores 15 and "-5" is reported as malformed.
            int interval = -1;
            try
            {
                interval = Integer.parseInt( intervalString );
            }
            catch (NumberFormatException nfe)
            {
                handleMalformedElement( nfe, intervalString, NAMESPACE, "interval" );
            }
            if (interval < 0)
                handleMalformedElement( intervalString, NAMESPACE, "interval" );
            cacheInfo.setRefreshScheduleInterval(interval);
        }
        else if (modeString.equals("CALENDAR"))
        {
            testNullObject(periodString, "period", NAMESPACE);
            // The period text is converted to its int code before count is checked, so the period
            // is set even if count later turns out missing or malformed.
            int period = ConvertApi.convertSchedulePeriodStringToInt(periodString);
            cacheInfo.setRefreshSchedulePeriod(period);
            testNullObject(countString, "count", NAMESPACE);
            int count = -1;
            try
            {
                count = Integer.parseInt(countString);
            }
            catch (NumberFormatException nfe)
            {
                handleMalformedElement( nfe, countString, NAMESPACE, "count" );
            }
            if (count < 0)
                handleMalformedElement( countString, NAMESPACE, "count" );
            cacheInfo.setRefreshScheduleCount(count);
        }
        else // NONE
        {
            if (intervalString != null)
                handleUnexpectedElement( NAMESPACE, "interval" );
            if (periodString != null)
                handleUnexpectedElement( NAMESPACE, "period" );
            if (countString != null)
                handleUnexpectedElement( NAMESPACE, "count" );
        }

        testNullObject(startTimeString, "startTime", NAMESPACE);
        Calendar cal = null;
        try
        {
            // The startTime text is decoded as an XSD dateTime into a Calendar, and only a
            // NumberFormatException from decoding is handled here.
            cal = XsdCoder.decodeDateTime( startTimeString );
        }
        catch (NumberFormatException nfe)
        {
            handleMalformedElement( nfe, startTimeString, NAMESPACE, "startTime" );
        }
        // The schedule start is stored as the Calendar's Date.
        cacheInfo.setStartTime( cal.getTime() );

    }

    /**
     * A null object, as sent when the detail level is 0, yields an empty response element.
     * Otherwise the config is written by ResourceCoder between response start and end tags in the
     * same namespace.
     */
    public void writeResponse( XmlWriter writer, Object obj ) throws XmlException {

        // The namespace is declared on the writer before either response element is written.
        writeNamespace( writer, NAMESPACE );
        if ( obj == null ) {
            writer.writeEmptyElement( RESPONSE_NAME, NAMESPACE );

        } else {
            ResourceCacheConfigInfo cacheInfo = (ResourceCacheConfigInfo) obj;
            writer.writeStartElement( RESPONSE_NAME, NAMESPACE );
            ResourceCoder.writeResourceCacheConfig( writer, cacheInfo );
            writer.writeEndElement( RESPONSE_NAME, NAMESPACE );
        }
    }
    
}
