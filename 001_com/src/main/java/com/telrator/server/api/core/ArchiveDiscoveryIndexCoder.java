package com.telrator.server.api.core;

import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.api.ApiResources;
import com.telrator.common.archive.ArchiveChangeInfo;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.archive.UnclosableInputStream;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Handles the importing/exporting of Discovery's text indexes from the archive.
 */
public class ArchiveDiscoveryIndexCoder
        implements ArchiveConstants
{
    /** The Constant logger. */
    static Logger logger = Logger.getLogger(ArchiveDiscoveryIndexCoder.class.getName());

    // An special file in index dir will be "/_fileZ.index",
    // which looks not easy to be seperated from other normal files.
    // So we use a prefix before each file's name, to make special file "/_fileZ.index" become "/__fileZ.index"
    // Thus, when we look at specail file "/__fileZ.index" if starts with "/__", we should remove it.
    static String special_prefix = "_";

    // We use "//" seperator to replace "/" in actual file name.
    // It is not easy to seperate index_col1_col2.commit and index_col1//col2.commit
    static String fileSeparator = "/";
    static String fileSeparatorReplacedBy = fileSeparator + fileSeparator;

    // "/_" marks the start of the file name part (after the table path) of an archived index file.
    static String speical_marker = fileSeparator + special_prefix;

    /**
     * Closes each column name in an archived name. Import finds it with lastIndexOf, so column
     * names may themselves contain "_".
     */
    static String special_suffix = "_";
    static FilenameFilter filenameFilter = new RemoveMultiColumnRelatedFilesFileNameFilter();

    // A multi-column index file name joins one "_colName_" part per column with this separator.
    static String multiColumnSeparator = "  _&_  "; // two blanks around the separator

    // Used as a regex when splitting; the separator contains no regex metacharacters.
    static String multiColumnMatchRegex = multiColumnSeparator;

    static String tableImageFileSuffix = ".tableImg";

    /**
     * Encodes Discovery Indexes for the given table IDs.
     *
     * @param repoConn   the repository connection
     * @param indexes    the list of discovery indexes to archive
     * @param zos        the zip output stream
     */
    public static void encodeDiscoveryIndexes(
            final RepositoryConnection repoConn,
            final Collection<String>  indexes ,
            final ZipOutputStream zos)
            throws Exception
    {
        // A null collection writes nothing, not even discovery.xml. An empty one still writes the
        // settings file.
        if( indexes == null ) {
            return;
        }

        // Create Discovery settings file
        encodeDiscoverySettings(zos);

        // Each entry must be a table ID in decimal. Names that don't parse, or IDs with no
        // resource, are skipped without a log line.
        for( String indexDir : indexes ) {
            int tableId = -1;
            try {
                tableId = Integer.parseInt(indexDir);
            }
            catch( NumberFormatException ex ) {
                continue;
            }

            Resource res = repoConn.getResource(tableId);
            if( res == null ) {
                continue; // table not found
            }

            encodeDiscoveryIndexesForResource(repoConn,indexDir,res,zos);
        }
    }

    private static void encodeDiscoveryIndexesForResource(
            final RepositoryConnection repoConn,
            final String tableIndex,
            final Resource res,
            final ZipOutputStream zos)
            throws Exception
    {
        if( tableIndex == null || res == null ) {
            return;
        }

        String tablePath = res.getPath().toString();

        // Check if the Discovery Index for the given table actually
        // exist. If not then skip it.
        String discoveryIndexesRootDir = NewConfig.getString("/discovery/index/indexDirectory");
        // Under the configured root, each table's index directory is named by its table ID.
        File f = new File(discoveryIndexesRootDir + File.separator + tableIndex);
        if( !f.exists() ) {
            logger.log("Could not locate Discovery Index for table:" + tablePath);
            return;
        }

        if( f.isDirectory() ) {
            // Add index files for the given table
            String[] dirFiles = f.list(filenameFilter);
            if( dirFiles != null ) {
                for( String subFile : dirFiles ) {
                    encodeDiscoveryIndex(repoConn, tableIndex, subFile, res, zos);
                }
            }
        }
    }

    /**
     * FilenameFilter that skips hidden files.
     */
    private static class RemoveMultiColumnRelatedFilesFileNameFilter implements FilenameFilter
    {
        private static String tableImageFileExt = ".tableImg";

        RemoveMultiColumnRelatedFilesFileNameFilter() {
        }

        /**
         * Only names starting with "." are refused here. Every other file reaches
         * encodeDiscoveryIndex, which skips unknown suffixes itself.
         */
        @Override
        public boolean accept(File dir, String name) {
            // Skip any hidden files
            if( name.startsWith(".") ) {
                return false;
            }

            return true;
        }
    }

    private static void encodeDiscoveryIndex(
            final RepositoryConnection repoConn,
            final String tableIndex,
            final String indexFileName,
            final Resource res,
            final ZipOutputStream zos)
            throws Exception
    {
        if( tableIndex == null || res == null || indexFileName == null ) {
            return;
        }

        String tablePath = res.getPath().toString();

        // Check if the Discovery Index File for the given table exist. If not then skip it.
        String discoveryIndexesDir = NewConfig.getString("/discovery/index/indexDirectory");
        File f = new File(discoveryIndexesDir + File.separator + tableIndex + File.separator + indexFileName);
        if( !f.exists() ) {
            logger.log("Could not locate Discovery Index File for table:" + tablePath + " Missing file:" + indexFileName);
            return;
        }

        if( f.isDirectory() ) {
            logger.log("Bad Discovery Index File for table:" + tablePath + " Bad file:" + indexFileName);
            return;
        }
        else {
            String zipFileDirRoot = "discovery" + File.separator + "index" + tablePath;
            String newFileName = null;

            if( indexFileName.endsWith(".table") || indexFileName.endsWith(tableImageFileSuffix) ) {
                // The added "_" puts the "/_" marker right after the table path, so import can
                // split the path from the file name. Example: "x.table" is archived as "_x.table".
                newFileName = special_prefix + indexFileName;
            }
            else if( indexFileName.endsWith(".index") || indexFileName.endsWith(".terms") || indexFileName.endsWith(".commit") ) {
                // Names on disk are column IDs joined by "_", followed by the suffix, e.g.
                // "12_34.index". Digits and underscores up to the first other character are
                // collected, and the rest becomes fileSuffix. Because the name ends in ".index",
                // ".terms" or ".commit", fileSuffix is never null after the loop.
                int len = indexFileName.length();
                StringBuilder sb = new StringBuilder();
                String fileSuffix = null;

                // Extract column IDs from the file name and convert them to column names.
                for( int i = 0; i < len; i++ ) {
                    if( Character.isDigit(indexFileName.charAt(i)) ) {
                        sb.append(indexFileName.charAt(i));
                    }
                    else if( indexFileName.charAt(i) == '_' ) {
                        sb.append('_');
                    }
                    else {
                        fileSuffix = indexFileName.substring(i);
                        break;
                    }
                }

                // A name with no leading digits, a leading "_", or a doubled "__" yields an empty
                // part. A run of digits beyond int range also fails. Both throw
                // NumberFormatException below, and the file is skipped with a log line.
                String[] colIdStrs = sb.toString().split("_");
                int[] colIds = new int[colIdStrs.length];

                try {
                    for( int i = 0; i < colIdStrs.length; i++ ) {
                        colIds[i] = Integer.parseInt(colIdStrs[i]);
                    }
                }
                catch( NumberFormatException ex ) {
                    logger.log("Bad Discovery Index File for table:" + tablePath + " Bad file:" + indexFileName);
                    return;
                }

                // Convert column IDs to column names and check whether we
                // have all of them or not.
                Column[] cols = new Column[colIds.length];
                String[] colNames = new String[colIds.length];
                for( int i = 0; i < colIds.length; i++ ) {
                    // The cast requires the index directory to belong to a table resource. A
                    // column ID unknown to the table skips the file.
                    cols[i] = ((Table) res).getColumnById(colIds[i]);
                    if( cols[i] == null ) {
                        logger.log("Bad Discovery Index File for table:" + tablePath + " Bad file:" + indexFileName);
                        return;
                    }
                    colNames[i] = cols[i].getName();
                    if( -1 != colNames[i].indexOf(fileSeparator) ) {
                        // An unescaped "/" in a column name would read as an extra directory level
                        // on import, so it is doubled. Import turns "//" back into "/".
                        colNames[i] = colNames[i].replace(fileSeparator, fileSeparatorReplacedBy);
                    }
                }

                // Create the new file name
                String tmpPrefix = "";
                StringBuilder sbFileName = new StringBuilder();
                for( int i = 0; i < colNames.length; i++ ) {

                    sbFileName.append(tmpPrefix);
                    if( i == colNames.length - 1 ) {
                        // Each column becomes "_name_", and only the last one also carries the
                        // suffix. Example: IDs 12 and 34 naming "name" and "a/b" give "_name_  _&_
                        // _a//b_.index", stored under "discovery/index" plus the table path.
                        sbFileName.append(special_prefix + colNames[i] + special_suffix + fileSuffix);
                    }
                    else {
                        sbFileName.append(special_prefix + colNames[i] + special_suffix);
                    }
                    tmpPrefix = multiColumnSeparator;
                }

                newFileName = sbFileName.toString();
            }
            else {
                // Files with any other suffix are left out of the archive without a log line.
                return; // can skip this file
            }

            // Copy the file into the archive
            zos.putNextEntry(new ZipEntry(zipFileDirRoot + fileSeparator + newFileName));

            // Now copy the file to the zip file
            FileInputStream in = null;

            try {
                in = new FileInputStream(f);

                final byte[] buf = new byte[2048];
                int len;
                while ( ( len = in.read(buf) ) > 0 ) {
                    zos.write(buf, 0, len);
                }
                zos.closeEntry();
            }
            finally {
                if( in != null ) {
                    try { in.close(); }
                    catch( final IOException ex ){ /* ignore */ }
                }
            }
            zos.closeEntry();
        }
    }


    /**
     * Encodes discovery settings into the new discovery.xml file.
     */
    private static void encodeDiscoverySettings(final ZipOutputStream zos)
            throws Exception
    {
        logger.debug( "Creating Discovery settings file" );

        zos.putNextEntry(new ZipEntry( "discovery.xml" ));

        // not closeable
        final OutputStreamWriter osw = new OutputStreamWriter( zos, "UTF-8" );
        final XmlWriter xw = new StreamWriter( osw, "UTF-8", true, "1.1" );

        xw.writeXmlDeclaration();
        xw.writeStartElement( "archive", null );

        // case sensitive
        boolean b = NewConfig.getBoolean("/discovery/index/caseSensitive");
        xw.writeElement("caseSensitive", null, b ? "true" : "false");

        // enable data object detection
        b = NewConfig.getBoolean("/discovery/index/enableDataObjectDetection");
        xw.writeElement("enableDataObjectDetection", null, b ? "true" : "false");

        xw.writeEndElement("archive", null);

        // flush the writer
        osw.flush();

        // The writer is flushed but never closed, because closing it would close the zip stream.
        // The flush must come before closeEntry, or buffered characters would not land in this
        // entry.
        zos.closeEntry();
    }

    /**
     * This method just creates a bare-bones parser to extract the
     * discovery settings from archive (if any). It may be used when we want
     * to validate discovery indexes in a separate step not during the general
     * importing process.
     *
     * @return a map containing any discovery settings found, or null if there is no settings file
     */
    public static Map parseDiscoverySettings(final byte[] data)
            throws Exception
    {
        Map settings = null;

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ZipInputStream zis = new ZipInputStream(bis);

        // Every entry is scanned. If discovery.xml occurs more than once the last one wins, and
        // the result is null when there is none.
        for( ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry() ) {
            String name = entry.getName();

            if( name.equals("discovery.xml") ) {
                settings = decodeDiscoverySettings(zis);
            }
        }
        zis.close();

        return settings;
    }


    /**
     * Decodes discovery settings file into Map value.
     *
     * @param is  the input stream to parse from
     * @return a map containing the settings
     */
    private static Map decodeDiscoverySettings(final InputStream is)
            throws Exception
    {
        Map result = new HashMap();

        boolean gotOne;

        // not closeable
        XmlReader reader = new StreamReader( null, null, new UnclosableInputStream( is ) );

        // set position on first child after the opening element
        gotOne = reader.firstChildElement();
        // An empty or wrongly rooted file gives an empty map, so the defaults in
        // decodeDiscoveryIndexes apply.
        if( ! gotOne ) {
            logger.debug( "Discovery Settings file is empty" );
            return result;
        }

        // should be at the one archive element
        if( !"archive".equals( reader.getName() ) ) {
            logger.debug( "Discovery Settings file missing main element" );
            return result;
        }

        // now process the elements under archive
        gotOne = reader.firstChildElement();
        while( gotOne ) {
            String name = reader.getName();
            if( name.equals("caseSensitive") ) {
                // Boolean.valueOf yields true only for "true" in any letter case, and any other
                // text reads as false. Elements with other names are ignored.
                result.put("caseSensitive", Boolean.valueOf(reader.getAllCharacters()));
            }
            else if( name.equals("enableDataObjectDetection") ) {
                result.put("enableDataObjectDetection", Boolean.valueOf(reader.getAllCharacters()));
            }

            gotOne = reader.nextSiblingElement();
        }

        return result;
    }


    /**
     * Decodes the Discovery indexes from the archive input stream.
     *
     * @param repoConn    the repository connection
     * @param data        the data array to import from
     * @param changeInfo  the changes (relocations) to apply, or null
     * @return a list of messages with all Discovery indexes imported and their parent table path
     */
    public static List decodeDiscoveryIndexes(
            final RepositoryConnection repoConn,
            final byte[] data,
            final ArchiveChangeInfo changeInfo)
            throws Exception
    {
        List messages = new ArrayList();

        // check if import should proceed with current case sensitivity setting
        // also check if DOD enabled/disabled
        Map discoverySettings = parseDiscoverySettings(data);

        // import only when the archived case sensitivity setting (default true) matches the current one
        boolean currentCaseSensitivitySetting = NewConfig.getBoolean("/discovery/index/caseSensitive");
        // An archive without discovery.xml, or without this element, counts as case sensitive.
        // Import then proceeds only if this server is case sensitive too.
        boolean importedCaseSensitivitySetting = true;

        if( discoverySettings != null ) {
            Boolean val = (Boolean)discoverySettings.get("caseSensitive");
            if( val != null ) {
                importedCaseSensitivitySetting = val;
            }
        }

        // On a mismatch only a single message is returned, and no index file is written.
        if( currentCaseSensitivitySetting != importedCaseSensitivitySetting ) {
            String message = "Cannot import Discovery indexes due to incompatible case sensitivity setting with this CIS Server.";
            logger.warn(message);
            messages.add( new WMessage(2, 216, -1, message) );
            return messages;
        }

        // check if this setting is changed. If true, skip import, and return import message.
        boolean currentEnableDODSetting = NewConfig.getBoolean("/discovery/index/enableDataObjectDetection");
        // A missing value counts as disabled, so such an archive imports only where detection is
        // off.
        boolean importedEnableDODSetting = false;

        if( discoverySettings != null ) {
            Boolean val = (Boolean)discoverySettings.get("enableDataObjectDetection");
            if( val != null ) {
                importedEnableDODSetting = val;
            }
        }

        if ( currentEnableDODSetting != importedEnableDODSetting ) {
            String message = "Cannot import Discovery indexes due to incompatible enable Data Object setting with this CIS Server.";
            logger.warn(message);
            messages.add( new WMessage(2, 216, -1, message) );
            return messages;
        }

        // Process the archive to import the Discovery indexes
        ByteArrayInputStream bis  = new ByteArrayInputStream(data);
        ZipInputStream       zis  = new ZipInputStream(bis);

        for( ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry() ) {
            String name = entry.getName();

            // Only index entries are copied here. The settings file was read by
            // parseDiscoverySettings in a separate pass over the same bytes.
            if( name.startsWith( "discovery" ) &&
                    ! name.equals("discovery.xml") &&
                    ! name.equals("discovery_data_objects.xml") && // not expecting to find these
                    ! name.equals("discovery_tasks.xml") ) {

                // Strip the discovery root directory prefix
                String toFileName = name.substring("discovery".length() + File.separator.length());

                // Check for relocate
                if( changeInfo != null ) {
                    // Relocations apply in list order, and each replaces the old path where it
                    // is the table path or a folder of it, right after "index". A later pair
                    // therefore also sees the result of an earlier one. At this point
                    // "discovery/index/shared/t1/_c_.index" has become "index/shared/t1/_c_.index".
                    List<Path[]> relocates = changeInfo.getRelocates();
                    for( final Path[] pathMap : relocates ) {
                        String from = "index" + pathMap[0].toString();
                        if( toFileName.startsWith( from + "/" )) {
                            toFileName = "index" + pathMap[1].toString() + toFileName.substring( from.length() );
                        }
                    }
                }

                // Get table index directory
                String baseDir = "index";
                // toFileName must start with baseDir. The helpers cut it off by length only,
                // leaving e.g. "/shared/t1/_c_.index".
                String tableIndexDirName = getTableIndexDirName(repoConn, baseDir, toFileName);

                if( tableIndexDirName == null ) {
                    String message = "Error importing Discovery Index File: " + toFileName;
                    logger.log(message);
                    messages.add( new WMessage(1, 219, -1, message) );
                }
                else {
                    // Get the file name of the index
                    String indexFileName = getTableIndexFileName(repoConn, baseDir, toFileName);
                    if( indexFileName == null ) {
                        String message = "Error importing Discovery Index File in : " + toFileName;
                        logger.log(message);
                        messages.add( new WMessage(1, 219, -1, message) );
                    }
                    else {
                        // Unzip the file to its new location and name
                        String newFileDir = NewConfig.getString("/discovery/index/indexDirectory")
                                            + File.separator + tableIndexDirName;
                        File newFile = new File(newFileDir, indexFileName);

                        // Refuse entries that would be written outside the table's index directory
                        File indexDir = new File(newFileDir).getCanonicalFile();
                        // A rejected entry is skipped, and getNextEntry moves past its unread
                        // bytes.
                        if( !newFile.getCanonicalFile().toPath().startsWith(indexDir.toPath()) ) {
                            String message = "Error importing Discovery Index File: " + toFileName;
                            logger.log(message);
                            messages.add( new WMessage(1, 219, -1, message) );
                            continue;
                        }

                        newFile.getParentFile().mkdirs();

                        OutputStream out = new FileOutputStream(newFile);
                        try {
                            final byte[] buf = new byte[2048];
                            int len;

                            // read on a ZipInputStream stops at the end of the current entry, so only
                            // this entry's bytes reach the file.
                            while ((len = zis.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        }
                        finally {
                            out.close();
                        }

                        String message = ApiResources.getBundleMessage(9302128, new Object[]{ name, toFileName });
                        messages.add( new WMessage(3, 310, -1, message) );
                        if( logger.isDebug() ) {
                            logger.debug("Unzipped Discovery Index file '" + name + "'");
                        }
                    }
                }
            }
        }
        zis.close();
        return messages;
    }


    /**
     * Gets the table's index dir name.  The import zip file has various physical files for a table.
     * We pick the first file, as a candidate to get this name.
     *
     * @param repoConn   the repository connection
     * @param baseDir    the base directory (without trailing separator)
     * @param zipFileName the file name inside the zip (relative to the base dir)
     * @return the table's index dir name, or null if not found
     */
    private static String getTableIndexDirName(
            final RepositoryConnection repoConn,
            final String baseDir,
            final String zipFileName)
            throws Exception
    {
        if( zipFileName != null ) {
            // this is kind of sloppy (for example does not verify the tableId is part of the filename, but if a path
            // gets resolved, we assume good faith and assume it's part of the name.
            String fileNameFromBase = zipFileName.substring(baseDir.length());
            // A multi-column name has the separator between columns. Only the first part is
            // needed, since the table path ends before the first column name.
            String[] fileNameForColumns = fileNameFromBase.split (multiColumnMatchRegex);
            int lastIndex = -1;

            if( fileNameForColumns.length == 1 ) {
                lastIndex = fileNameFromBase.lastIndexOf(speical_marker);
            }
            else {
                fileNameFromBase = fileNameFromBase.substring(0, fileNameForColumns[0].length());
                lastIndex = fileNameFromBase.lastIndexOf(speical_marker);
            }
            if( lastIndex == -1 ) {
                return null; // an unrecognized table index file format.
            }

            Path tablePath = new Path(fileNameFromBase.substring(0, lastIndex));

            // test if there is special "file seprator" in the column name
            if( fileNameFromBase.indexOf(fileSeparatorReplacedBy) != -1 ) {
                // When the first column name held a "/", it was archived as "//". A name such as
                // "a/_b" then becomes "a//_b", which has a second "/_" inside the column part.
                // Searching back from just before the first "//" finds the marker that really ends
                // the table path. Example: "/shared/t1/_a//_b_.index" gives "/shared/t1", not
                // "/shared/t1/_a/".
                tablePath = new Path(fileNameFromBase.substring(0, fileNameFromBase.lastIndexOf(speical_marker, fileNameFromBase.indexOf(fileSeparatorReplacedBy) - 1)));
            }

            Resource res = repoConn.getResource(tablePath, (short)2);
            if( res == null ) {
                return null; // table not found
            }

            return "" + res.getId();
        }
        return null;
    }

    /**
     * Gets the table's index file name.<br>
     * For column based indexes, the file name on disk needs to be a column ID not just the column name.
     *
     * @param repoConn    the repo conn
     * @param baseDir     the base dir (without trailing separator)
     * @param zipFileName the full file name inside the zip
     * @return the index file name
     */
    private static String getTableIndexFileName(
            final RepositoryConnection repoConn,
            final String baseDir,
            final String zipFileName)
            throws Exception
    {
        if( zipFileName != null ) {
            String fileNameFromBase = zipFileName.substring(baseDir.length());
            String[] fileNameForColumns = fileNameFromBase.split (multiColumnMatchRegex);
            int lastIndex = -1;

            if( fileNameForColumns.length == 1 ) {
                lastIndex = fileNameFromBase.lastIndexOf(speical_marker);
            }
            else {
                fileNameFromBase = fileNameForColumns[0];
                lastIndex = fileNameFromBase.lastIndexOf(speical_marker);
            }
            if( lastIndex == -1 ) {
                return null;
            }

            Path tablePath = new Path(fileNameFromBase.substring(0, lastIndex));
            boolean speicalFileSeparatorInColName = false;

            // test if there is special "file seprator" in the column name eg. contA//colA.table
            if( fileNameFromBase.indexOf(fileSeparatorReplacedBy) != -1 ) {
                speicalFileSeparatorInColName = true;
                // This is the same search as in getTableIndexDirName. lastIndex is reused below to
                // cut out the file name, so it must point at the marker ending the table path, not
                // at a "/_" inside a column name.
                lastIndex = fileNameFromBase.lastIndexOf(speical_marker, fileNameFromBase.indexOf(fileSeparatorReplacedBy) - 1);
                tablePath = new Path(fileNameFromBase.substring(0, lastIndex));
            }

            Resource res = repoConn.getResource(tablePath, (short)2);
            if( res == null ) {
                return null; // table not found
            }

            // Start again from the uncut name. In the multi-column case fileNameFromBase was cut
            // down to the first column's part, but the file name must cover every column. The "/"
            // of the marker is skipped and the "_" prefix is kept.
            fileNameFromBase = zipFileName.substring(baseDir.length());
            String indexFileName = fileNameFromBase.substring(lastIndex+fileSeparator.length());

            if( indexFileName.endsWith(".table") || indexFileName.endsWith(tableImageFileSuffix) ) {
                return indexFileName.substring(special_prefix.length());
            }
            else if( indexFileName.endsWith(".index") || indexFileName.endsWith(".terms") || indexFileName.endsWith(".commit") ) {
                String fileSuffix = "";
                String[] colFileNames  = indexFileName.split(multiColumnMatchRegex);
                int[] colIds = new int [colFileNames.length];
                String colName = "";

                for( int i=0; i<colFileNames.length; i++ ) {
                    // get colNames from file names, eg. _col1_.index
                    if( i == colFileNames.length - 1 ) {
                        // The closing "_" is found with lastIndexOf, so underscores inside the
                        // column name survive. In the last part it sits just before the suffix,
                        // e.g. "_a_b_.index" gives column "a_b" and suffix ".index".
                        lastIndex = colFileNames[i].lastIndexOf(special_suffix);
                        colName = colFileNames[i].substring(special_prefix.length(), lastIndex);
                        fileSuffix = colFileNames[i].substring(lastIndex + special_suffix.length());
                        if( speicalFileSeparatorInColName || colName.indexOf(fileSeparatorReplacedBy) != -1 ) {
                            colName = colName.replace(fileSeparatorReplacedBy, fileSeparator);
                        }
                    }
                    else {
                        lastIndex = colFileNames[i].lastIndexOf(special_suffix);
                        colName = colFileNames[i].substring(special_prefix.length(), lastIndex);
                        if( speicalFileSeparatorInColName || colName.indexOf(fileSeparatorReplacedBy) != -1 ) {
                            colName = colName.replace(fileSeparatorReplacedBy, fileSeparator);
                        }
                    }

                    // The cast assumes the resolved resource is a Table. If any column name is
                    // missing on this table, the whole file is dropped.
                    Column col = ((Table)res).getColumn(colName);
                    if( col == null ) {
                        logger.log("Error importing Discovery Index File  : " + indexFileName);
                        return null;
                    }

                    int colId = col.getId();
                    colIds[i] = colId;
                }

                String tempPrefix = "";
                StringBuilder sb = new StringBuilder();

                for( int colId : colIds ) {
                    sb.append(tempPrefix);
                    sb.append(colId);
                    tempPrefix = "_";
                }

                // Files on disk use this server's column IDs, which need not match the exporting
                // server's. Example: columns "name" and "a/b" resolving here to IDs 12 and 34 give
                // "12_34.index".
                return sb.toString() + fileSuffix;
            }
        }
        return null;
    }
}
