package com.telrator.server.console;

import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordData;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.TableData;
import com.telrator.data.Value;
import com.telrator.data.console.ConsoleDataType;
import com.telrator.data.console.ConsoleStatusValue;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.TransactionContext;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * This class is the generic base for all console implementations.
 */
public abstract class Console
{

    /* -----------------------------------------------------------------------*/
    private int              id;
    private String           name;

    /* -----------------------------------------------------------------------*/
    private static RecordDataType debugType;
    /**
     * This per-locale bundle cache is shared by every console and is touched only inside the
     * synchronized getResourceBundle.
     */
    private static HashMap resourceBundleMap = new HashMap();

    protected boolean hasStatus;
    protected boolean debugConsole = false;
    protected boolean isTransient = false;

    // cache of all keys and severities
    private HashMap statusCache = new HashMap();

    /**
     * There is one Integer per severity, from 0 (debug) to 3 (error). These line up with the four
     * count slots and the four switch cases used when formatting status.
     */
    protected static final Integer [] STATUS_SEVERITY = new Integer[4];

    static
    {
        //to avoid autoboxing altogether, create an array of Integer constants to replace new Integer(severity);
        for ( int i = 0; i < 4; i++ )
        {
            STATUS_SEVERITY[i] = new Integer(i);
        }
    }

    /**
     * each console has its own metadata that does include a HIDDEN key column that
     * contains the primary key.  The below is used to create and use that key.
     */
    public static final String HIDDEN_TABLE_COLUMN       = "table.key";
    /**
     * The hidden key column is always string-typed, so primary keys travel as strings. This
     * matches the String cast when the status cache is counted.
     */
    public static final DataType DATA_TYPE_HIDDEN_TABLE_COLUMN
                                                            = DataTypeFactory.DATA_TYPE_STRING;

    /* -----------------------------------------------------------------------*/
    /**
     * Class to represent update results, that includes the data values and a List
     * of all the primary keys.
     */
    public class UpdateResult
    {
        /**
         * allKeys may be null, as in the debug result. purgeStatusCache treats a null list as
         * having no keys and keeps the cache unchanged.
         */
        public Value update;
        public List allKeys;

        public UpdateResult ( Value update, List allKeys )
        {
            this.update = update;
            this.allKeys = allKeys;
        }
    }

    /* -----------------------------------------------------------------------*/
    /**
     * Constructor which uses the specified name and id.
     *
     * @param id         the id of the console
     * @param name       the name of the console
     */
    public Console ( int id, String name, boolean hasStatus, boolean isTransient  )
    {
        this.id = id;
        this.name = name;
        this.hasStatus = hasStatus;

        // isTransient decides whether getStatus uses the transient or the stateful status
        // messages.
        this.isTransient = isTransient;
    }

    /* -----------------------------------------------------------------------*/
    public int getId()
    {
        return id;
    }

    /* -----------------------------------------------------------------------*/
    /**
     * For the specified key string in the console resource property file,
     * retrieve the l10nized name using the client locale.  This name is used
     * for display purposes in the various manager windows.
     *
     * @param clientLocale
     * @param key
     */
    public String getName(Locale clientLocale, String key )
    {
        ResourceBundle rb = getResourceBundle( clientLocale );

        // Bundle keys are the numeric id followed by the suffix. For example, id 5 with
        // ".displayname" looks up "5.displayname". A missing key makes getString throw
        // MissingResourceException.
        return rb.getString ( getId() + key );
    }

    /**
     * Given the resource key, return the string based on the client's locale.
     * @param clientLocale
     * @param key
     * @param count
     */
    protected String getStatusString ( Locale clientLocale, String key, int count )
    {
        ResourceBundle rb = getResourceBundle( clientLocale );

        String paramString = rb.getString ( key );

        String countString;
        // A count of zero or less becomes an empty argument, so the {0} placeholder renders blank
        // instead of "0". A count of 3 renders "3".
        if ( count > 0 ) countString = Integer.toString( count );
        else countString = "";
        String l10nString = MessageFormat.format(paramString, countString );

        return l10nString;
    }

    /* -----------------------------------------------------------------------*/
    /**
     * For the specified key string in the console resource property file,
     * retrieve the l10nized display name using the client locale.  This display
     * name is used for display purposes in the icon window that contains the
     * collection of console icons.
     *
     * @param clientLocale
     */
    public String getDisplayName( Locale clientLocale )
    {
        return getName( clientLocale, ".displayname" );
    }

    /* -----------------------------------------------------------------------*/
    /**
     * Retrieves the name of the console.
     *
     * @return            the name of the console
     */
    public String getName()
    {
        return name;
    }

    /* -----------------------------------------------------------------------*/
    public boolean hasStatus()
    {
        return hasStatus;
    }

    /* -----------------------------------------------------------------------*/
    /**
     * Retrieves the aggregate status of the console
     *
     * @return            the status of the console
     */
    public ConsoleStatusValue getStatus( Locale clientLocale )
    {
        AggregateStatus aggr = getAggregateStatus();
        return getStatus( clientLocale, aggr );
    }

    /**
     * Retrieves the aggregate status of the console, using the input severity
     *
     * @return            the status of the console
     */
    public ConsoleStatusValue getStatus( Locale clientLocale, AggregateStatus aggr )
    {
        // Transient and stateful consoles read separate message key families, but severity and
        // count are handled the same way in both.
        if ( isTransient ) return formatTransientStatus( aggr, clientLocale );
        else return formatStatefulStatus( aggr, clientLocale );
    }

    /**
     * Subclasses supply the severity counts. Those that record a severity per row can return
     * getAggregateStatusFromStatusCache().
     */
    protected abstract AggregateStatus getAggregateStatus();

    /**
     * This method takes the severity counts and calculates the overall worst status
     *
     * @param severityCounts - the counts of instances per severity
     *
     * @return the worst severity and the number of instances of that severity
     */
    public static AggregateStatus calculateAggregateStatus( int [] severityCounts )
    {
        AggregateStatus aggregateStatus = new AggregateStatus();

        // set the default in case there are no cache entries
        aggregateStatus.severity =  1;
        // If no slot is above zero, including for an empty array, the result is severity 1 with
        // count 0. That selects the info message with no number.
        aggregateStatus.countOfSeverity = 0;

        // iterate from the highest to the lowest severity
        for ( int i = severityCounts.length - 1; i >= 0; i-- ) {
            // Scanning runs from the highest index down, and the first nonzero slot wins. Counts
            // {2, 5, 0, 1} give severity 3 with count 1, and {4, 0, 0, 0} give severity 0 with
            // count 4.
            if ( severityCounts[i] > 0 ) {
                 aggregateStatus.severity = i;
                 aggregateStatus.countOfSeverity = severityCounts[i];
                 break;
            }
        }

        return aggregateStatus;
    }

    /**
     * This method handles standard formatting of a transient status with an input severity
     * and an optional number
     *
     * @param aggr - the aggregate severity and its count, 0 means no number
     * @param clientLocale - the locale of the client
     *
     * @return the ConsoleStatusValue of a console which includes the severity and message
     */
    private ConsoleStatusValue formatTransientStatus( AggregateStatus aggr, Locale clientLocale )
    {
        String message;

        // Severities outside 0 to 3 use the "unknown" key, but they are still passed unchanged
        // into the status value.
        switch ( aggr.severity ) {
            case 0:
                message = getStatusString(clientLocale, "status.aggregate.transient.debug", aggr.countOfSeverity);
                break;
            case 1:
                message = getStatusString(clientLocale, "status.aggregate.transient.info", aggr.countOfSeverity);
                break;
            case 2:
                message = getStatusString(clientLocale, "status.aggregate.transient.warning", aggr.countOfSeverity);
                break;
            case 3:
                message = getStatusString(clientLocale, "status.aggregate.transient.error", aggr.countOfSeverity);
                break;
            default:
                message = getStatusString(clientLocale, "status.aggregate.transient.unknown", aggr.countOfSeverity);
                break;
        }

        ConsoleStatusValue status = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue ( aggr.severity, message );

        return status;
    }

    /**
     * This method handles standard formatting of a stateful status with an input severity
     * and an optional number
     *
     * @param aggr - the aggregate severity and its count, 0 means no number
     * @param clientLocale - the locale of the client
     *
     * @return the ConsoleStatusValue of a console which includes the severity and message
     */
    private ConsoleStatusValue formatStatefulStatus( AggregateStatus aggr, Locale clientLocale )
    {
        String message;

        // This uses the same severity mapping as the transient case, with the stateful key family.
        switch ( aggr.severity ) {
            case 0:
                message = getStatusString(clientLocale, "status.aggregate.stateful.debug", aggr.countOfSeverity);
                break;
            case 1:
                message = getStatusString(clientLocale, "status.aggregate.stateful.info", aggr.countOfSeverity);
                break;
            case 2:
                message = getStatusString(clientLocale, "status.aggregate.stateful.warning", aggr.countOfSeverity);
                break;
            case 3:
                message = getStatusString(clientLocale, "status.aggregate.stateful.error", aggr.countOfSeverity);
                break;
            default:
                message = getStatusString(clientLocale, "status.aggregate.stateful.unknown", aggr.countOfSeverity);
                break;
        }

        ConsoleStatusValue status = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue ( aggr.severity, message );

        return status;
    }

    /* -----------------------------------------------------------------------*/
    public synchronized static ResourceBundle getResourceBundle ( Locale locale )
    {
        // Bundles are loaded once per locale and then reused by every console under one class-wide
        // lock. getBundle falls back to the closest matching locale and throws
        // MissingResourceException if no bundle exists at all.
        ResourceBundle rb = (ResourceBundle) resourceBundleMap.get( locale );

        if ( rb == null )
        {
            rb = ResourceBundle.getBundle("com.telrator.server.console.console", locale );
            resourceBundleMap.put ( locale, rb );
        }

        return rb;
    }

    /* -----------------------------------------------------------------------*/
    public boolean isDebugConsole ()
    {
        return debugConsole;
    }

    /* -----------------------------------------------------------------------*/
    /**
     * This method retrieves the console metadata that holds the getUpdate results.
     */
    public RecordDataType getMetaData( Locale clientLocale )
    {
        System.out.println( "NOT YET IMPLEMENTED: " + getClass().getName() + ":getMetaData()" );
        return getDebugMetaData();
    }

    /* -----------------------------------------------------------------------*/
    /**
     * This method returns a list of data values for those consoles that do not contain
     * any history, only state information like the SystemConsole.  Other consoles
     * get the getUpdates() called which retrieves only console updates according to existing
     * history.
     *
     * @param repoConn
     * @param maxHistory
     * @param lastUpdate
     */
    public UpdateResult getUpdates ( RepositoryConnection repoConn,
                                            int maxHistory,
                                            long lastUpdate,
                                            boolean wantKeys,
                                            Locale clientLocale )
    {
        System.out.println( "NOT YET IMPLEMENTED: " + getClass().getName() + ":getUpdates()" );
        return getDebugValues();
    }

    /* -----------------------------------------------------------------------*/
    public String getIconName ()
    {
        // The icon path uses the internal name, not the localized one. A console named "System"
        // maps to "server/console/System.png".
        return "server/console/" + getName() + ".png";
    }

    /* -----------------------------------------------------------------------*/
    private RecordDataType getDebugMetaData ()
    {
        // The debug type is built on first use and then shared by every console through the static
        // field.
        if ( debugType != null ) return debugType;

        RecordDataType parent = DataTypeFactory.createTreeDataType ( "testData" );

        DataType booleanType = DataTypeFactory.createBooleanDataType ( "ManagerBoolean" );
        DataType dateType = DataTypeFactory.createDateDataType ( "ManagerDate" );
        DataType dateTimeType = DataTypeFactory.createDateTimeDataType ( "ManagerDateTime" );
        DataType decimalType = DataTypeFactory.createDecimalDataType ( "ManagerDecimal" );
        DataType integerType = DataTypeFactory.createIntegerDataType ( "ManagerInteger" );
        DataType stringType = DataTypeFactory.createStringDataType ( "ManagerString" );
        DataType durationType = ConsoleDataType.createDurationDataType ( "ManagerDuration" );

        RecordDataType tableType = DataTypeFactory.createTableDataType ( "ManagerTable" );

        tableType.addElement ( "Type", stringType, (byte)2 );
        tableType.addElement ( "Status", stringType, (byte)2 );
        tableType.addElement ( "User", stringType, (byte)2 );
        tableType.addElement ( "Start", dateType, (byte)2 );
        tableType.addElement ( "Duration", durationType, (byte)2 );
        tableType.addElement ( "Event", stringType, (byte)2 );

        parent.addElement ( "Boolean", booleanType, (byte)2 );
        parent.addElement ( "Date", dateType, (byte)2 );
        parent.addElement ( "DateTime", dateTimeType, (byte)2 );
        parent.addElement ( "Decimal", decimalType, (byte)2 );
        parent.addElement ( "Integer", integerType, (byte)2 );
        parent.addElement ( "String", stringType, (byte)2 );
        parent.addElement ( "Table", tableType, (byte)2 );
        parent.addElement ( "Duration", durationType, (byte)2 );

        debugType = parent;
        return debugType;
    }

    /* -----------------------------------------------------------------------*/
    private UpdateResult getDebugValues ()
    {
        RecordDataType metadata = getDebugMetaData();

        Value v = null;

        RecordElement tableElement = metadata.getElement ( "Table" );
        TableData tableData = new TableData ( (RecordDataType)tableElement.getDataType() );

        Value [] row = ((RecordDataType)tableElement.getDataType()).createValueArray();
        row[0].setString("Bling");
        row[1].setString("Error");
        row[2].setString("JoeBob");
        row[3].setDate( new Date() );
        row[4] = ConsoleDataType.createDurationValue( System.currentTimeMillis() );
        row[5].setString("Bar");

        for (int i=0; i<12; i++)
        {
            tableData.addRow( row );
        }

        RecordData data = new RecordData ( metadata );

        v = JdbcDataTypes.BOOLEAN.createValue();
        v.setBoolean(true);
        data.add ( "Boolean", "Boolean", v );

        v = JdbcDataTypes.DATE.createValue();
        v.setDate(new Date() );
        data.add ( "Date", "Date", v );

        v = JdbcDataTypes.TIMESTAMP.createValue();
        data.add ( "DateTime", "DateTime", v );

        v = JdbcDataTypes.DECIMAL.createValue();
        v.setBigDecimal(new BigDecimal(5.4) );
        data.add ( "Decimal", "Decimal", v );

        v = JdbcDataTypes.INTEGER.createValue();
        v.setInteger(456, false);
        data.add ( "Integer", "Integer", v );

        v = JdbcDataTypes.VARCHAR.createValue();
        v.setString("abcdefghi jklmno pqrst uvwxyz");
        data.add ( "String", "String", v );

        v = tableData.getDataType().createValue();
        v.setTableCursorFactory(tableData);
        data.add ( "Table", "Table", v );

        v = ConsoleDataType.createDurationValue( 0L );
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR, 1);
        cal.set(Calendar.MINUTE, 34);
        cal.set(Calendar.SECOND, 23);
        cal.set(Calendar.MILLISECOND, 2343);
        cal.setTimeZone( TimeZone.getDefault() );
        v.setLong(cal.getTimeInMillis());
        data.add ( "Duration", "Duration", v );

        Value value = metadata.createValue();
        value.setTreeCursorFactory(data );

        // No key list is returned, so a caller has nothing to purge the status cache with.
        return new UpdateResult(value,null);
    }

    /* -----------------------------------------------------------------------*/
    public void doAction ( TransactionContext tcontext, String systemName, List<String> keys )
    {
        System.out.println( "NOT YET IMPLEMENTED: " + getClass().getName() + ":doAction()" +
                            " Action: " + systemName +
                            " Keys: " + keys );
    }

    /**
     * Records the severity found for the given row key in the status cache.
     *
     * @param key
     * @param status
     */
    protected void updateStatusCache( Object key, Integer status )
    {
        // don't add the key if it's null
        if ( key == null ) return;

        // All reads and writes of statusCache hold its monitor, so puts, counts and purges never
        // interleave. A repeated key replaces its earlier severity, so each row is counted only
        // once.
        synchronized ( statusCache )
        {
            // add the key and status to the status cache
            statusCache.put ( key, status );
        }
    }

    /**
     * for consoles using the update status cache, go over the hashmap and generate the
     * counts by severity.
     */
    protected AggregateStatus getAggregateStatusFromStatusCache()
    {
        // set up an array to hold the count for each severity
        int [] severityCounts = new int[4];

        // click through all of the statuses in the cache, they must all be searched!
        synchronized ( statusCache )
        {
            // Keys are read back as Strings, so callers must pass String keys to updateStatusCache
            // even though it accepts any Object.
            Iterator iter = statusCache.keySet().iterator();

            // run through the current history cache, increasing the count of each severity
            while ( iter.hasNext() )
            {
                String key = (String) iter.next();
                Integer value = (Integer) statusCache.get( key );

                // Each cached severity must be 0 to 3. Any other value falls outside the four-slot
                // count array and throws.
                severityCounts[value.intValue()]++;
            }
        }

        return calculateAggregateStatus( severityCounts );
    }

    /**
     * given the list of primary keys that were found in the current update,
     * purge the cache of all old keys.
     *
     * @param keys
     */
    protected void purgeStatusCache( List keys )
    {
        // don't bother if the update returned no keys
        if ( keys == null || keys.isEmpty() ) return;

        // A null or empty key list leaves the cache as it was, so entries are dropped only by an
        // update that returned at least one key.
        synchronized ( statusCache )
        {
            // don't bother if the cache was empty
            if ( statusCache.isEmpty() ) return;

            // create a set of the keys for a quick search later
            HashSet keySet = new HashSet( keys );

            // run through a copy of the cache keys so entries can be removed as we go
            List statusKeys = new ArrayList( statusCache.keySet() );
            Iterator iter = statusKeys.iterator();
            while ( iter.hasNext() )
            {
                // For example, a cache holding a, b and c purged with keys [a, c] keeps a and c
                // and drops b. Removing through statusCache's own key set while iterating it would
                // throw ConcurrentModificationException.
                Object cacheKey = iter.next();

                // if the cached key is not part of the new set, remove it from the cache
                if ( !keySet.contains( cacheKey ) ) {
                    iter.remove();
                    statusCache.remove( cacheKey );
                }
            }
        }
    }

    /**
     * This is the result of calculateAggregateStatus: the worst severity present and how many
     * entries have it.
     */
    public static class AggregateStatus
    {
        public int severity;
        public int countOfSeverity;
    }

}
