/*
 * Base for importers. It holds the import type system, pipe settings and separate-transaction flag
 * set by callers, and builds quoted table names. Subclasses register temp files with
 * addFileToDelete, and cleanup deletes them all unless the debug setting
 * keepDataShipTempFileTables is true.
 */
package com.telrator.cdms.datasource.dataship;

import com.telrator.common.TempFileUtil;
import com.telrator.common.config.ConfigValue;
import com.telrator.server.repository.Schema;
import com.telrator.server.repository.Table;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Base implementation of {@link DataImportHandler}. This contains methods
 * to import the data into the target connection.
 *
 */
public abstract class DataImportHandlerImpl extends CisProxyTransferTaskImpl
    implements DataImportHandler {

    protected TransferTask.DataTypeSystem m_importDataType;
    protected String m_pipeName;
    protected boolean m_pipeHandler;
    protected boolean m_inSeparateTxn;

    private List<File> usedFiles =
            new LinkedList<File>();

    protected void setPipeHandler(boolean pipeHandler) {
        m_pipeHandler = pipeHandler;
    }

    public TransferTask.DataTypeSystem getImportDataTypeSystem() {
        return m_importDataType;
    }

    public boolean canReadFromPipe() {
        return m_pipeHandler;
    }

    public void setPipeName(String name) {
        m_pipeName = name;
    }

    public void setInSeparateTxn(boolean inSeparateTxn) {
        m_inSeparateTxn = inSeparateTxn;
    }

    protected String getTableName(final Table metadata) {
        // The table's parent must be a Schema; any other parent type fails this cast with
        // ClassCastException.
        Schema s = (Schema)metadata.getParent();
        // Builds a double-quoted, schema-qualified name, e.g. schema SALES and table ORDERS give
        // "SALES"."ORDERS".
        return new StringBuilder()
                        .append("\"")
                        .append(s.getName())
                        .append("\"")
                        .append(".")
                        .append("\"")
                        .append(metadata.getName())
                        .append("\"").toString();
    }

    protected void cleanup() {
        boolean keepTempFileTables =
                ConfigValue.get("/server/config/debug/keepDataShipTempFileTables")
                        .getBoolean();
        // When the debug setting is true, every registered file is left on disk.
        if(!keepTempFileTables) {
            for(File f : usedFiles) {
                TempFileUtil.deleteTempFile(f);
            }
        }
    }

    protected void addFileToDelete(File fileToDelete) {
        usedFiles.add(fileToDelete);
    }
}
