package com.telrator.cdms.ds.filecache;

import com.telrator.cdms.datasource.AbstractDataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.server.request.TransactionContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The "FileCache" data source (/lib/sources/cacheDataSource), the default storage of cached
 * resources: a relational source whose tables are files in its storageDirectory, each table in
 * the file storageDirectory/name/name. Its tables are made by the native DDL that the cache code
 * runs on it, and its rows are read and written by its connection.
 */
public class FileCacheDataSource extends AbstractDataSource
{
    public FileCacheDataSource()
    {
        this.type = "FileCache";
        this.isPhysical = true;
    }

    @Override
    protected DataSourceConnection createIafConnection(TransactionContext tcontext) throws DataSourceException
    {
        return new FileCacheConnection(this, tcontext);
    }

    /** The folder that holds the tables' files. */
    public File getStorageDirectory()
    {
        return new File((String) getDsProperty("storageDirectory"));
    }

    /** The capabilities in filecache.capabilities beside this class: the SQL and DDL its connection runs. */
    @Override
    protected Map<String, Object> introspectCapabilities(TransactionContext tcontext) throws DataSourceException
    {
        Properties props = new Properties();
        try (InputStream in = FileCacheDataSource.class.getResourceAsStream("filecache.capabilities")) {
            props.load(in);
        } catch (IOException e) {
            throw new DataSourceException(e);
        }
        return new HashMap<String, Object>((Map) props);
    }

    @Override
    public short getMetadataSubType()
    {
        return -100;
    }
}
