/*
 * Carries the fields of one introspected resource. The resource type given at construction decides
 * which list becomes the task result list; the result also holds a last-update time and a data
 * type.
 */
package com.telrator.cdms.datasource.introspect.task;

import com.telrator.data.DataType;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.Parameter;
import com.telrator.server.task.TaskResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GetIntrospectableResourceFieldsResult extends TaskResult {
    protected Date lastUpdate;
    protected List<Column> columns               = null;
    protected List<Parameter> parameters         = null;
    protected List<Definition> definitions       = null;
    protected DataType dataType                  = null;
    short resourceType;

    public GetIntrospectableResourceFieldsResult(short resourceType) {
        this.resourceType = resourceType;
        // Type 3 creates a parameter list, type 2 a column list and type 10 a definition list,
        // each also passed to setResultList. Type 4 sets the result list to null. Any other type
        // matches no case, so setResultList is never called and every list stays null.
        switch (resourceType) {
            case 3:
                this.parameters = new ArrayList<Parameter>();
                this.setResultList(parameters);
                break;
            case 2:
                this.columns = new ArrayList<Column>();
                this.setResultList(columns);
                break;
            case 10:
                this.definitions = new ArrayList<Definition>();
                this.setResultList(definitions);
                break;
            case 4:
                this.setResultList(null);
                break;
        }
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }
    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public List<Definition> getDefinitions() {
        return definitions;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
}
