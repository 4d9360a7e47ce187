/*
 * Collects introspection change records into three sorted sets and, when an IntrospectionStatus
 * has been set, also forwards each record to it. Each logChange overload reduces its input to a
 * path string plus type and subtype codes, then calls the five-argument form. That form builds a
 * ReportDetail, files it as customized, error or plain change according to its change type, then
 * notifies the status. Metadata becomes a path by walking parents up to the first type-8 node, and
 * type codes become display names through getResourceTypeString. Subclasses read the shared sets
 * in generateReport, which here returns a fixed placeholder.
 */
package com.telrator.cdms.datasource.util.report;

import com.telrator.cdms.datasource.DataSourceConstants;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.introspect.IntrospectionStatus;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.server.repository.Metadata;

import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

public class BaseReportHandler implements DataSourceConstants, ReportHandler
{
    private static Logger logger = Logger.getLogger(BaseReportHandler.class);

    /**
     * Holds records whose change type is neither "Customized" nor "Error". Each TreeSet orders
     * entries by ReportDetail.compareTo (path, then type, change type, detail) and drops a record
     * equal to one already held, so logging the same change twice keeps one entry.
     */
    Set<ReportDetail> changes = new TreeSet<ReportDetail>();
    Set<ReportDetail> customized = new TreeSet<ReportDetail>();
    Set<ReportDetail> errors = new TreeSet<ReportDetail>();

    public  void logChange(Metadata meta, String changeType, String detail)
    {
        logChange(getResourcePath(meta), meta.getType(), meta.getSubType(), changeType, detail);
    }

    public void logChange(PathTypeSubtype pathTypeSubtype, String changeType, String detail)
    {
        logChange(pathTypeSubtype.getPath().toString(),
                  pathTypeSubtype.getType(),
                  pathTypeSubtype.getSubtype(),
                  changeType, detail);
    }
    
    public void logChange(String path, short type, short subtype, String changeType, String detail)
    {
        ReportDetail rd = 
            new ReportDetail(path, getResourceTypeString(type, subtype), changeType, detail);
        
        // Matching is exact and case-sensitive, so "customized" or a null change type falls
        // through to changes.
        if ("Customized".equals(changeType)) {
            customized.add(rd);
        } else if ("Error".equals(changeType)) {
            errors.add(rd);
        } else {
            changes.add(rd);
        }
        
        // Runs after the record is stored, for every category including errors.
        logStatusChange(path, type, subtype, changeType, detail);
    }

    private IntrospectionStatus status; 

    private void logStatusChange(String path, short type, short subtype, String changeType, String detail)
    {
        // A handler with no status set just keeps its records and forwards nothing.
        if (status == null) {
            return;
        }
        
        status.logHandlerMessage(path, type, subtype, changeType, detail);
    }

    public void setIntrospectionStatus(IntrospectionStatus status)
    {
        this.status = status;
    }

    private Path dsPath;

    public void setDataSourcePath(Path dsPath) {
        this.dsPath = dsPath;
    }

    /**
     * Scratch stack shared by every getResourcePath call on this handler; the synchronized block
     * keeps two threads from mixing their pushes.
     */
    private Stack<String> stack = new Stack<String>();

    protected String getResourcePath(Metadata meta)
    {
        StringBuffer buf = new StringBuffer("");

        synchronized (stack) {
            // Cleared on entry so names left from an earlier call cannot leak into this path.
            stack.clear();

            // Collect names up to the nearest container (type 8), then join them root-first.
            while (meta != null) {
                stack.push(meta.getName());
                // The type-8 node's own name is pushed before stopping, so the path starts with
                // it.
                if (meta.getType() == 8) {
                    break;
                }

                meta = meta.getParent();
            }
            
            // Popping gives root-first order, and the separator goes only between names. A single
            // name has no slash, and a null meta gives an empty string. Example: a column C in
            // table T under container D pushes C, T, D and yields "D/T/C".
            while (!stack.empty()) {
                buf.append(stack.pop());
                if (!stack.empty()) {
                    buf.append("/");
                }
            }
        }
        
        return buf.toString();
    }

    public String generateReport() throws DataSourceException
    {
        return "No Result";
    }

    public Set getChanges()
    {
        return changes;
    }
    
    public Set getCustomized()
    {
        return customized;
    }
    
    public Set getErrors()
    {
        return errors;
    }

    /**
     * The type code is checked first, and the subtype is consulted only when the type matches none
     * of the six listed cases; anything still unmatched becomes "Metadata". Example: type 2 gives
     * "Table" whatever the subtype is.
     */
    public String getResourceTypeString(short type, short subType)
    {
        switch (type) {
        case 2:
            return "Table";
        case 3:
            return "Procedure";
        case 5:
            return "Column";
        case 6:
            return "Index";
        case 7:
            return "Parameter";
        case 17:
            return "Foreign Key";
        default:
            switch (subType) {
            case -303:
                return "Operation";
            case -302:
                return "Port";
            case -301:
                return "Service";
            case -102:
                return "Schema";
            case -101:
                return "Catalog";
            case -10:
                return "Folder";
            default:
                return "Metadata";
            }
        }
    }
}
