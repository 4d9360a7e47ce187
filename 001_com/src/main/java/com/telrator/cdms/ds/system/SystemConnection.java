package com.telrator.cdms.ds.system;

import com.telrator.cdms.datasource.AbstractConnection;
import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.IafException;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.cursors.SeekableCursor;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A connection to the System data source. It runs the native scans the query engine sends,
 * SELECT with a list of columns (or *) FROM one system table, on the rows the table computes at
 * that moment.
 */
public class SystemConnection extends AbstractConnection
{
    private static final Pattern SCAN = Pattern.compile("\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\S+)\\s*;?\\s*",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public SystemConnection(DataSource ds, TransactionContext tcontext)
    {
        super(ds, tcontext);
    }

    @Override
    public TableCursor fetch(String nativeStatement, RecordDataType dataType) throws IafException
    {
        Matcher m = SCAN.matcher(nativeStatement);
        SystemTables.Def def = m.matches() ? SystemTables.get(unquote(m.group(2))) : null;
        if (def == null)
            throw new IafException(2900001, new Object[] {getClass().getName() + ".fetch(\"" + nativeStatement + "\")"});

        String list = m.group(1).trim();
        String[] names = list.equals("*") ? def.columns : list.split("\\s*,\\s*");
        int[] positions = new int[names.length];
        RecordDataType type = DataTypeFactory.createTableDataType(null);
        for (int i = 0; i < names.length; i++) {
            positions[i] = def.indexOf(unquote(names[i]));
            if (positions[i] < 0)
                throw new IafException(2900001, new Object[] {getClass().getName() + ".fetch(\"" + nativeStatement + "\")"});
            type.addElement(def.columns[positions[i]], def.types[positions[i]], (byte) 1);
        }

        List<Value[]> rows = new ArrayList<Value[]>();
        try {
            for (Object[] data : def.rows(tcontext)) {
                Value[] row = type.createValueArray();
                for (int i = 0; i < positions.length; i++)
                    SystemTables.set(row[i], data[positions[i]]);
                rows.add(row);
            }
        } catch (RuntimeException e) {
            throw new IafException(e);
        }
        return new SeekableCursor(type, rows);
    }

    /** A name without its delimiting quotes: "A""B" gives A"B. */
    private static String unquote(String name)
    {
        if (name.length() >= 2 && name.charAt(0) == '"' && name.charAt(name.length() - 1) == '"')
            return name.substring(1, name.length() - 1).replace("\"\"", "\"");
        return name;
    }
}
