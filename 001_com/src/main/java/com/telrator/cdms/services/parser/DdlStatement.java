package com.telrator.cdms.services.parser;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.common.repository.Path;

/**
 * A DDL statement. The statements of one script are chained through next. Statements that
 * follow USE SOURCE are internal: they act on the tables of that data source itself, where other
 * DDL acts through the DDL container configured for a virtual data source.
 */
public abstract class DdlStatement extends Command {

    private DdlStatement next;
    private boolean resolved;
    private boolean internal;
    private DataSource datasourceMetaData;
    private int datasourceMetadataId = -1;
    private Path virtualContainer;

    public static boolean isInternalDDL(DdlStatement statement) {
        return statement.internal;
    }

    public DdlStatement getNext() {
        return next;
    }

    public boolean hasNext() {
        return next != null;
    }

    public void setNext(DdlStatement next) {
        this.next = next;
        if (next != null && (internal || this instanceof UseSource)) {
            next.internal = true;
        }
    }

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved() {
        this.resolved = true;
    }

    public DataSource getDatasourceMetaData() {
        return datasourceMetaData;
    }

    public void setDatasourceMetaData(DataSource datasourceMetaData) {
        this.datasourceMetaData = datasourceMetaData;
    }

    public int getDatasourceMetadataId() {
        return datasourceMetadataId;
    }

    public void setDatasourceMetadataId(int datasourceMetadataId) {
        this.datasourceMetadataId = datasourceMetadataId;
    }

    public Path getVirtualContainer() {
        return virtualContainer;
    }

    public void setVirtualContainer(Path virtualContainer) {
        this.virtualContainer = virtualContainer;
    }

    public void accept(CommandVisitor visitor) {
        visitor.visitOther(this);
    }
}
