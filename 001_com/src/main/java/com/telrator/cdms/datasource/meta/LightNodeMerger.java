/*
 * Carries the state for merging one introspected light container into its repository Metadata
 * object: the introspector that does the work, the target metadata, the light container, and a
 * child list and id set. Each merge helper casts meta and simpleContainer to the types that
 * operation expects and forwards them to the matching AbstractLightIntrospector method. A subclass
 * must therefore call only helpers that fit the objects it was built with, or a ClassCastException
 * follows. Call setChildren and setIntrospectedIds before the list-based helpers, since those pass
 * the fields as they stand, null if never set.
 */
package com.telrator.cdms.datasource.meta;

import com.telrator.cdms.datasource.AbstractLightIntrospector;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Table;

import java.util.List;
import java.util.Set;

/**
 * LightNodeMerger is abstract class to be implemented by each handler that introspects metadata and merges the
 * introspected metadata with the repository.
 */
public abstract class LightNodeMerger {

    public Metadata meta;
    public List children;
    public Set introspectedIds;
    public AbstractLightIntrospector introspector;
    public LightContainer simpleContainer;
    /**
     * Starts true and is only ever cleared, by the two parameter merges; nothing here sets it
     * back.
     */
    private boolean needDeletionDetection = true;

    public LightNodeMerger(AbstractLightIntrospector introspector, Metadata metadata, LightContainer simpleContainer) {
        this.introspector = introspector;
        this.meta = metadata;
        this.simpleContainer = simpleContainer;
    }

    public Metadata getMetadata() {
        return meta;
    }

    public void setChildren(List children) {
        this.children = children;
    }

    public void setIntrospectedIds(Set introspectedIds) {
        this.introspectedIds = introspectedIds;
    }

    public abstract void merge() throws DataSourceException;

    /**
     * Requires meta to be a Table and simpleContainer a LightTable.
     */
    public void mergeTableColumns() throws DataSourceException {
        introspector.mergeTableColumns((Table) meta, (LightTable) simpleContainer, children, introspectedIds);
    }

    public void mergeTableIndexes() throws DataSourceException {
        introspector.mergeTableIndexes((Table) meta, (LightTable) simpleContainer, children, introspectedIds);
    }

    /**
     * Requires meta to be a Container; simpleContainer is passed uncast.
     */
    public void mergeTables() throws DataSourceException {
        introspector.mergeTables((Container) meta, simpleContainer, children, introspectedIds);
    }

    /**
     * Passes neither children nor the id set, and turns deletion detection off for the rest of
     * this merger's life.
     */
    public void mergeProcedureParameters() throws DataSourceException {
        needDeletionDetection = false;
        introspector.mergeProcedureParameters((Procedure) meta, (LightProcedure) simpleContainer);
    }

    public void mergeProcedures() throws DataSourceException {
        introspector.mergeProcedures((Container) meta, simpleContainer, children, introspectedIds);
    }

    /**
     * Same shape as the procedure parameter merge: meta must be a Procedure and simpleContainer a
     * LightProcedure.
     */
    public void mergeNativeFunctionParameters() throws DataSourceException {
        needDeletionDetection = false;
        introspector.mergeNativeFunctionParameters((Procedure) meta, (LightProcedure) simpleContainer);
    }

    public void mergeNativeFunctions() throws DataSourceException {
        introspector.mergeNativeFunctions((Container) meta, simpleContainer, children,
                introspectedIds);
    }

    public void mergeSchemas() throws DataSourceException {
        introspector.mergeSchemas((Container) meta, simpleContainer, children, introspectedIds);
    }

    public boolean needDeletionDetection() {
        // parameter merges turn deletion detection off
        return needDeletionDetection;
    }
}
