/*
 * Keeps the on-disk index for one set of columns of a table: a term container plus a properties
 * file of metadata and counters. A single column gets a term map and several columns get a term
 * set. The constructor resolves the table's index directory and creates the container, and open
 * loads the properties file and opens the container. Scanning code adds to the counters through
 * incrNumEntries and incrNumNulls. commit, outOfMemory and closeForWriting flush the container and
 * then write the properties file if something marked it dirty. Files are named by the joined
 * column ids, so all indexes of one table share a directory.
 */
package com.lanlelix.discovery.index;

import com.telrator.server.repository.Column;
import com.telrator.server.repository.Table;
import com.telrator.xml.SqlXmlUtil;
import com.lanlelix.discovery.DiscoveryManager;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;
import com.lanlelix.discovery.relationship.ColumnSet;
import com.lanlelix.discovery.util.TermMap;
import com.lanlelix.discovery.util.TermRecord;
import com.lanlelix.discovery.util.TermSet;
import com.lanlelix.discovery.util.TermSetTermMapInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class ColumnIndex
{
    public static final String INDEX_FILE_EXTENSION = ".index";
    public static final String TABLE_FILE_EXTENSION = ".table";
    public static final String TABLEIMG_FILE_EXTENSION = ".tableImg";

    private ColumnSet columnSet;
    private String columnSetIdStr;
    /**
     * Base data type per column, in the same order as columnSet.columnIds; sized from the column
     * ids at construction and refilled by updateIndexInfo or by the properties file.
     */
    private int[] columnTypes;
    /**
     * Rows actually read during scanning; it differs from trueNumEntries when sampling, which is
     * what isFromSampling checks.
     */
    private AtomicLong         scannedNumEntries;
    private AtomicLong         trueNumEntries;
    private AtomicLong         numNulls;

    private String minStr;
    private String maxStr;
    private String modeStr;
    private Long modeFreq;

    private File tableIndexDir;
    /**
     * Set whenever metadata or counters change, and cleared once the properties file is written or
     * freshly loaded; commitProperties writes only while it is set.
     */
    private boolean needPropertiesCommit;
    private String  columnPath;
    private String  dataSourceName;
    private String  delimiters;
    private String  dataDomainName;
    /**
     * Character-class pattern compiled by setDelimiters; it is null exactly when delimiters is
     * null.
     */
    private Pattern delimiterRegexp;
    private boolean isPrimaryKey;
    private boolean isForeignKey;
    private long    timeStamp;
    private boolean pinned;
    private long    lastUsed;
    private TermSet      termSet;
    private TermMap      termMap;
    /**
     * Selects which of termMap or termSet exists, since only one is created, and every delegating
     * method branches on it; loadProperties overwrites it from the file.
     */
    private boolean isTermMap;


    ColumnIndex()
    {
    }


    public ColumnIndex(ColumnSet columnSet)
    {
        this.columnSet = columnSet;
        this.columnTypes = new int[columnSet.columnIds.length];

        try
        {
            // Resolves or creates the table's directory and its marker file; an IOException is
            // rethrown unchecked, so construction fails rather than leaving the directory null.
            tableIndexDir = getTableIndexDir(columnSet.tableId, columnSet.tableName);
        }
        catch (IOException e)
        {
            throw new DiscoveryRuntimeException(e);
        }

        this.scannedNumEntries = new AtomicLong(0);
        this.trueNumEntries = new AtomicLong(0);
        this.numNulls      = new AtomicLong(0);

        // Computed only after columnSet is assigned, because it reads the column ids; the result
        // names all of this index's files.
        this.columnSetIdStr = getColumnSetIdStr();

        // Single-column sets use a term map, multi-column sets a term set.
        if (columnSet.columnIds.length == 1) isTermMap = true;
        else
            isTermMap = false;

        if (isTermMap)
            this.termMap = new TermMap(tableIndexDir, columnSetIdStr);
        else
            this.termSet = new TermSet(tableIndexDir, columnSetIdStr);

        // Creation time; loadProperties replaces it with the stored value when a properties file
        // exists.
        this.timeStamp = System.currentTimeMillis();
    }


    /**
     * Joins the column ids with underscores, so ids {3, 7} give "3_7" and a single id 12 gives
     * "12".
     */
    private String getColumnSetIdStr()
    {
        StringBuilder columnIdStr = new StringBuilder();
        String prefix = "";

        for (Integer id : columnSet.columnIds)
        {
            columnIdStr.append(prefix);
            prefix = "_";
            columnIdStr.append(id);
        }

        return columnIdStr.toString();
    }


    /**
     * Initializes the metadata for this cluster information.
     *
     * @param table   table for updated index info.
     * @param columns columns for updated column index info.
     *
     * @throws IllegalArgumentException if either table or columns does not match the local columnSet information.
     */
    public void updateIndexInfo(Table table, Column... columns)
    {
        // The table id and the column ids must both match the set this index was built for;
        // otherwise IllegalArgumentException is thrown before any field changes.
        if (table.getId() != this.columnSet.tableId)
            throw new IllegalArgumentException();

        if (!ColumnSet.equals(columns, this.columnSet.columnIds))
            throw new IllegalArgumentException();

        StringBuilder columnPathStr = new StringBuilder();
        String prefix = "";

        // Column paths are joined with commas in column order, so two columns give "pathA,pathB".
        for (Column oneColumn : columns)
        {
            columnPathStr.append(prefix);
            prefix = ",";
            columnPathStr.append(oneColumn.getPath().toString());
        }

        this.columnPath = columnPathStr.toString();
        // Names and the table name are written into the ColumnSet object itself, so every other
        // holder of that object sees the update.
        this.columnSet.columnNames = new String[columns.length];
        this.columnTypes = new int[columns.length];

        for (int i = 0; i < columns.length; i++)
        {
            this.columnSet.columnNames[i] = columns[i].getName();
            this.columnTypes[i] = columns[i].getDataType().getBaseType();
        }

        this.columnSet.tableName = table.getName();

        String tablePath = table.getPath().toString();

        // Takes the table path up to its last slash, so "/a/b/t" gives "/a/b"; a path with no
        // slash makes substring throw StringIndexOutOfBoundsException.
        this.dataSourceName = tablePath.substring(0, tablePath.lastIndexOf('/'));
        // The new metadata is written by the next commit, outOfMemory or closeForWriting.
        this.needPropertiesCommit = true;
    }


    public ColumnSet getColumnSet()
    {
        return columnSet;
    }


    /**
     * Returns the fixed code 267 for multi-column or delimited indexes; otherwise it returns the
     * first column's base type.
     */
    public int getSingleColumnType()
    {
        if (columnTypes.length > 1 || isDelimited())
            return 267;

        return (columnTypes != null) ? columnTypes[0] : 0;
    }


    public String getColumnSetId()
    {
        return columnSetIdStr;
    }


    public long getScannedNumEntries()
    {
        return scannedNumEntries.get();
    }


    public long getTrueNumEntries()
    {
        return trueNumEntries.get();
    }


    /**
     * True when sampling read fewer rows than the table holds, for example 100000 scanned of
     * 1000000 true entries.
     */
    public boolean isFromSampling()
    {
        return getScannedNumEntries() != getTrueNumEntries();
    }


    /**
     * Both counters are atomic, so concurrent scanning threads can add to them without taking the
     * object lock.
     */
    public void incrNumEntries(long truecount, long scannedcount)
    {
        this.needPropertiesCommit = true;
        this.trueNumEntries.getAndAdd(truecount);
        this.scannedNumEntries.getAndAdd(scannedcount);
    }

    public long getNumNulls()
    {
        return numNulls.get();
    }

    /**
     * The unique count, min, max and mode exist only for single-column term maps; term-set indexes
     * return null for them.
     */
    public Long getNumUniques()
    {
        if (isTermMap)
            return termMap.getNumUniqueEntries();

        return null;
    }


    public long getTimeStamp()
    {
        return timeStamp;
    }


    public String getMin()
    {
        if (isTermMap)
            return minStr;

        return null;
    }

    public String getMax()
    {
        if (isTermMap)
            return maxStr;

        return null;
    }

    public String getMode()
    {
        if (isTermMap)
            return modeStr;

        return null;
    }

    /**
     * Unlike the other statistics this is not limited to term maps. After loading a file that has
     * no mode frequency it is 0 rather than null.
     */
    public Long getModeFreq()
    {
        return modeFreq;
    }


    public void incrNumNulls(long count)
    {
        this.needPropertiesCommit = true;
        numNulls.getAndAdd(count);
    }


    public TermSetTermMapInterface getTermContainer()
    {
        return (isTermMap ? termMap : termSet);
    }


    public String getColumnPath()
    {
        return columnPath;
    }


    public String getSingleColumnName()
    {
        return (columnSet.columnNames != null) ? columnSet.columnNames[0] : null;
    }


    /**
     * The bound is checked against the number of column ids; a negative id throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getColumnNameByIndex(int id)
    {
        if (columnSet.columnNames == null) return null;

        if (id < columnSet.columnIds.length) return columnSet.columnNames[id];

        return null;
    }


    public String getTableName()
    {
        return columnSet.tableName;
    }


    public String getDataSourceName()
    {
        return dataSourceName;
    }


    public boolean isPrimaryKey()
    {
        return isPrimaryKey;
    }


    public boolean isForeignKey()
    {
        return isForeignKey;
    }


    public boolean isDelimited()
    {
        return (delimiters != null);
    }


    public String getDelimiters()
    {
        return delimiters;
    }


    /**
     * Keeps the pattern in step with the string. Null clears both; otherwise each delimiter
     * character joins one character class, so ",;" matches either a comma or a semicolon.
     */
    public void setDelimiters(String delimiters)
    {
        this.delimiters = delimiters;

        if (delimiters == null) delimiterRegexp = null;
        else
            delimiterRegexp = Pattern.compile("[" + escapeMetaCharacters(delimiters) + "]");
    }


    /**
     * Each listed regex metacharacter falls through from its case into the default and gets a
     * backslash; every character is then appended itself, so "|-" becomes "\|\-".
     */
    private static String escapeMetaCharacters(String str)
    {
        StringBuilder sb = new StringBuilder();

        for (int c = 0; c < str.length(); c++)
        {
            char ch = str.charAt(c);

            switch (ch)
            {
                case '$':
                case '^':
                case '[':
                case '(':
                case ')':
                case '{':
                case '\\':
                case '.':
                case '*':
                case '+':
                case '?':
                case '|':
                case '-':
                case ']':
                    sb.append('\\');
                default:
                    break;
            }

            sb.append(ch);
        }

        return sb.toString();
    }


    /**
     * delimiters must be set first, because the pattern is null otherwise. With ",;" the string
     * "a,b;c" splits into a, b and c, and Pattern.split drops trailing empty pieces.
     */
    public String[] splitByDelimiters(String str)
    {
        return delimiterRegexp.split(str);
    }


    public String getDataDomainName()
    {
        return dataDomainName;
    }


    public void setDataDomainName(String dataDomainName)
    {
        this.dataDomainName = dataDomainName;
    }


    /**
     * Term maps report their distinct-entry count; term sets report their size.
     */
    public long getNumDistinctWords()
    {
        if (isTermMap)
            return termMap.getNumDistinctEntries();

        return termSet.size();
    }


    /**
     * The other index's container is cast to this index's kind, so both must be the same kind.
     * Pairing a single-column index with a multi-column one throws ClassCastException.
     */
    public long numMatches(ColumnIndex other)
    {
        if (isTermMap)
            return termMap.numMatches((TermMap) other.getTermContainer());

        return termSet.numMatches((TermSet) other.getTermContainer());
    }


    /**
     * Returns early if the container is already open. The properties are loaded under the object
     * lock and the dirty flag is cleared, since the fields then match the file. The term map is
     * opened inside the lock; the term set is opened after the lock is released.
     */
    @SuppressWarnings("NestedSynchronizedStatement")
    public void open() throws IOException
    {
        if (isTermMap)
        {
            // Open the term map.
            if (termMap.isOpen()) return;

            synchronized (this)
            {
                // load the index properties while we're synchronized
                loadProperties(new File(tableIndexDir, columnSetIdStr + INDEX_FILE_EXTENSION));
                needPropertiesCommit = false;

                termMap.open(256);
            }

            return;
        }

        // Open the term set.
        if (termSet.isOpen()) return;

        synchronized (this)
        {
            // load the index properties while we're synchronized
            loadProperties(new File(tableIndexDir, columnSetIdStr + INDEX_FILE_EXTENSION));
            needPropertiesCommit = false;
        }

        termSet.open(256, 1.75f);
    }

    
    /**
     * Deletes only the properties file, under the object lock; the term container and the
     * in-memory counters stay as they are.
     */
    public void reset()
    {
        synchronized (this)
        {
            File indexFile = new File(tableIndexDir, columnSetIdStr + INDEX_FILE_EXTENSION);
            indexFile.delete();
        }
    }
    

    /**
     * Empties the container and zeroes all three counters, but leaves the dirty flag and the
     * column metadata untouched.
     */
    public void clear()
    {
        if (isTermMap)
            termMap.clear();
        else
            termSet.clear(256);

        this.trueNumEntries.set(0);
        this.scannedNumEntries.set(0);
        this.numNulls.set(0);
    }


    /**
     * Only term sets take part; for a term map this does nothing.
     */
    public void optimizeForIterating()
    {
        if (!isTermMap)
            termSet.optimizeForIterating();
    }


    /**
     * For a term map, min, max and mode are copied from the commit record, and the mode's
     * frequency is looked up by its hashed word. The properties file is then written only if the
     * dirty flag is set, and these statistics alone do not set it.
     */
    public void commit(TermRecord commitRecord)
    {
        if (isTermMap)
        {
            termMap.commit(commitRecord);
            minStr = commitRecord.minStr;
            maxStr = commitRecord.maxStr;
            modeStr = commitRecord.modeStr;

            if (modeStr != null) modeFreq = termMap.getValByKey(TermRecord.hashWord(modeStr));
        }
        else
            termSet.commit(commitRecord);

        commitProperties();
    }


    /**
     * Checks the flag before locking, to skip the lock when nothing changed, and again inside it,
     * so two threads that both saw it set write only once. The flag is cleared before
     * saveProperties runs, so an exception from the write leaves it cleared.
     */
    private void commitProperties()
    {
        if (needPropertiesCommit)
        {
            synchronized (this)
            {
                if (needPropertiesCommit)
                {
                    needPropertiesCommit = false;
                    saveProperties(new File(tableIndexDir, columnSetIdStr + INDEX_FILE_EXTENSION));
                }
            }
        }
    }


    public boolean isPinned()
    {
        return pinned;
    }


    public void setPinned(boolean pinned)
    {
        this.pinned = pinned;
    }


    public long memorySize()
    {
        if (isTermMap)
            return termMap.memorySize();

        return termSet.memorySize();
    }


    /**
     * Lets the container handle the memory shortage, then writes any pending properties.
     */
    public void outOfMemory() throws IOException
    {
        if (isTermMap)
            termMap.outOfMemory();
        else
            termSet.outOfMemory();

        commitProperties();
    }


    /**
     * Finishes the container's writing and then writes pending properties, so counters gathered
     * during the scan reach disk.
     */
    public void closeForWriting() throws IOException
    {
        if (isTermMap)
            termMap.closeForWriting();
        else
            termSet.closeForWriting();

        commitProperties();
    }


    public void suspend() throws IOException
    {
        if (isTermMap)
            termMap.suspend();
        else
            termSet.suspend();
    }


    public void resume()
    {
        if (isTermMap)
            termMap.resume();
        else
            termSet.resume();
    }


    public boolean isMemoryMapped()
    {
        if (isTermMap)
            return termMap.isMemoryMapped();

        return termSet.isMemoryMapped();
    }


    /**
     * Only a term set can be converted; for a term map this does nothing.
     */
    public void convertToMemoryMapped() throws IOException
    {
        if (!isTermMap)
            termSet.convertToMemoryMapped();
    }


    public long lastUsed()
    {
        return lastUsed;
    }


    public void updateLastUsed()
    {
        this.lastUsed = System.currentTimeMillis();
    }


    /**
     * A missing file leaves every field at its current value. Otherwise the single UTF string
     * written by saveProperties is read back and parsed, and the stream is closed even if parsing
     * throws.
     */
    private void loadProperties(File loadFile) throws IOException

    {
        if (loadFile.exists())
        {
            DataInputStream stream = new DataInputStream(new FileInputStream(loadFile));
            try
            {
                parsePropsString(stream.readUTF());
            }
            finally
            {
                stream.close();
            }
        }
    }


    /**
     * Splits the text into lines and each line at its first colon, assuming the "key : value"
     * form. The key ends one character before the colon and the value starts two after it, so
     * "numNulls : 5" yields numNulls and 5. A line too short for those offsets, such as one
     * starting with a colon, is skipped.
     */
    private void parsePropsString(String propsString)
    {
        HashMap<String, String> props = new HashMap<String, String>();
        StringTokenizer st = new StringTokenizer(propsString, "\n");

        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            int index = token.indexOf(':');

            if (index != -1)
            {
                try
                {
                    props.put(token.substring(0, index - 1), token.substring(index + 2));
                }
                catch (StringIndexOutOfBoundsException sioobe)
                {
                    // add nothing to the list.
                }
            }
        }

        this.columnPath = props.get("columnPath");
        // columnName and columnType must be present, or a NullPointerException follows; the other
        // keys may be absent and then load as null, or as 0 through parseLong.
        this.columnSet.columnNames = props.get("columnName").split(",");

        if (props.get("columnType").indexOf(',') != -1)
        {
            String[] columnTypeStrs = props.get("columnType").split(",");
            this.columnTypes = new int[columnTypeStrs.length];

            for (int i = 0; i < columnTypeStrs.length; i++)
                columnTypes[i] = Integer.parseInt(columnTypeStrs[i]);
        }
        else
        {
            this.columnTypes = new int[]{Integer.parseInt(props.get("columnType"))};
        }

        this.columnSet.tableName = props.get("tableName");
        this.dataSourceName = props.get("dataSourceName");
        this.setDelimiters(props.get("delimiters"));
        this.setDataDomainName(props.get("dataDomainName"));
        this.isPrimaryKey = Boolean.parseBoolean(props.get("isPrimaryKey"));
        this.isForeignKey = Boolean.parseBoolean(props.get("isForeignKey"));
        // From here the file, not the column count, decides which container the delegating methods
        // use; an absent key gives false.
        this.isTermMap = Boolean.parseBoolean(props.get("isTermMap"));
        // Fresh AtomicLong objects replace the counters instead of the old ones being set.
        this.trueNumEntries = new AtomicLong(parseLong(props.get("trueNumEntries")));
        this.scannedNumEntries = new AtomicLong(parseLong(props.get("scannedNumEntries")));
        this.numNulls = new AtomicLong(parseLong(props.get("numNulls")));
        this.minStr = props.get("minString");
        this.maxStr = props.get("maxString");
        this.modeStr = props.get("modeString");
        this.modeFreq = parseLong(props.get("modeFrequency"));
        this.timeStamp = parseLong(props.get("timeStamp"));
    }


    /**
     * A missing value counts as 0; a non-numeric one throws NumberFormatException.
     */
    public static long parseLong(String s)
    {
        return (s != null) ? Long.parseLong(s) : 0L;
    }


    /**
     * writeUTF limits the encoded text to 65535 bytes and throws UTFDataFormatException beyond
     * that; like any IOException here, it is rethrown unchecked.
     */
    public void saveProperties(File saveFile)
    {
        try
        {
            DataOutputStream stream = new DataOutputStream(new FileOutputStream(saveFile));
            try
            {
                stream.writeUTF(getPropsString());
            }
            finally
            {
                stream.close();
            }
        }
        catch (IOException ioe)
        {
            throw new DiscoveryRuntimeException(ioe);
        }
    }


    /**
     * Builds one "key : value" line per property in the form parsePropsString expects.
     * numDistinctEntries and numUniqueEntries are written but not read back. The optional keys
     * appear only when non-null, so they load back as null.
     */
    private String getPropsString()
    {
        StringBuilder columnNameStr = new StringBuilder();
        String prefix = "";

        for (String oneColumnName : columnSet.columnNames)
        {
            columnNameStr.append(prefix);
            prefix = ",";
            columnNameStr.append(oneColumnName);
        }

        StringBuilder columnTypeStr = new StringBuilder();
        prefix = "";

        for (Integer oneColumnType : columnTypes)
        {
            columnTypeStr.append(prefix);
            prefix = ",";
            columnTypeStr.append(oneColumnType);
        }

        StringBuilder propsString = new StringBuilder(
                "columnPath : " + columnPath + "\n" +
                        "columnName : " + columnNameStr.toString() + "\n" +
                        "columnType : " + columnTypeStr.toString() + "\n" +
                        "tableName : " + columnSet.tableName + "\n" +
                        "dataSourceName : " + dataSourceName + "\n" +
                        "isPrimaryKey : " + isPrimaryKey + "\n" +
                        "isForeignKey : " + isForeignKey + "\n" +
                        "isTermMap : " + isTermMap + "\n" +
                        "trueNumEntries : " + trueNumEntries + "\n" +
                        "scannedNumEntries : " + scannedNumEntries + "\n" +
                        "numDistinctEntries : " + getNumDistinctWords() + "\n" +
                        "numUniqueEntries : " + getNumUniques() + "\n" +
                        "numNulls : " + numNulls + "\n" +
                        "timeStamp : " + timeStamp + "\n");
        append(propsString, "minString", minStr);
        append(propsString, "maxString", maxStr);
        append(propsString, "modeString", modeStr);
        append(propsString, "delimiters", delimiters);
        append(propsString, "dataDomainName", dataDomainName);

        if (modeFreq != null) propsString.append("modeFrequency : " + modeFreq + "\n");

        return propsString.toString();
    }

    private static void append( StringBuilder propsString, String key, String value )
    {
        if (value != null)
            propsString.append(key + " : " + value + "\n");
    }


    /**
     * Uses a subdirectory of the index manager's directory named by the table id, and creates it
     * if needed. It throws error 5900021 with the table name unless the directory exists and is
     * readable, writable and executable. It then creates an empty marker file named from the
     * table's XML-converted name plus ".table"; createNewFile leaves an existing one alone.
     */
    private static File getTableIndexDir(int tableId, String tableName) throws IOException
    {
        File indexDir = new File(DiscoveryManager.Provider.getInstance().getIndexManager().getIndexDirectory(), Integer.toString(tableId));

        if (!indexDir.exists()) indexDir.mkdirs();

        if (!indexDir.exists() || !indexDir.canRead() || !indexDir.canWrite() || !indexDir.canExecute())
            throw new DiscoveryRuntimeException(5900021, tableName);

        File tableFile = new File(indexDir, SqlXmlUtil.sqlNameToXmlName(tableName) + TABLE_FILE_EXTENSION);
        tableFile.createNewFile();

        return indexDir;
    }
}
