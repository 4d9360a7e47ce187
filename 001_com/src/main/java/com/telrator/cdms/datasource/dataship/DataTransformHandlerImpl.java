/*
 * Converts rows between two representations, lists of raw JDBC objects and lists of Value objects,
 * as one step in a chain of transfer tasks. initialize builds a reusable Value array shaped like
 * the target table. Each consumable passed to workOnConsumable goes to transform, which picks the
 * direction from the source and destination type systems set through the setters. JDBC-to-Value
 * conversion fills the shared array in place, while Value-to-JDBC conversion builds a fresh list
 * for each row.
 */
package com.telrator.cdms.datasource.dataship;

import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.data.Value;
import com.telrator.server.repository.Table;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Transforms data between cis value and jdbc types
 */
public class DataTransformHandlerImpl extends CisProxyTransferTaskImpl implements DataTransformHandler
{
    private DataTypeSystem m_srcType;

    private DataTypeSystem m_dstType;

    protected List<String> m_columnIds;

    /**
     * One Value per target column, created once in initialize and overwritten by every JDBC row
     * that is converted.
     */
    protected Value[]      m_cisRow;

    /**
     * Fixed-size list view over m_cisRow that transform returns for every JDBC row, so a consumer
     * that holds on to it sees its contents replaced by the next row.
     */
    protected List         m_cisRows;

    @Override
    protected void initialize(Table targetTableMetadata,
                              DataSourceConnection srcDsrcConnection,
                              DataSourceConnection targetDsrcConnection,
                              WorkerModel workerModel,
                              CisProxyTransferTask nextDFlowOperator,
                              String taskName)
    {
        super.initialize(targetTableMetadata, srcDsrcConnection, targetDsrcConnection, workerModel, nextDFlowOperator, taskName);
        // The array is sized from the target table's data type, so incoming JDBC rows must not
        // have more columns than the target table.
        m_cisRow = m_targetTableMetadata.getTableDataType().createValueArray();
        m_cisRows = Arrays.asList(m_cisRow);
    }

    @Override
    public void setSrcType(DataTypeSystem srcType)
    {
        m_srcType = srcType;
    }

    @Override
    public void setDstType(DataTypeSystem dstType)
    {
        m_dstType = dstType;
    }

    @Override
    protected Object workOnConsumable(Object consumable) throws CisProxyTransferTaskException
    {
        return transform((List)consumable);
    }

    protected List transform(List dataRow) throws CisProxyTransferTaskException
    {
        List transformedDataRow = null;

        // Identical type systems, including both being unset, pass the row through unchanged; a
        // pairing not handled below leaves transformedDataRow null, so null is returned.
        if (m_srcType == m_dstType)
            return dataRow;
        else if (m_srcType == DataTypeSystem.JDBCTYPE && m_dstType == DataTypeSystem.CISTYPE)
        {
            for (int i = 0; i < dataRow.size(); ++i)
            {
                // Column i of the JDBC row is written into the Value at the same index; a row
                // longer than m_cisRow throws ArrayIndexOutOfBoundsException.
                jdbc2cis(dataRow.get(i), m_cisRow[i]);
            }
            transformedDataRow = m_cisRows;
        }
        else if (m_srcType == DataTypeSystem.CISTYPE && m_dstType == DataTypeSystem.JDBCTYPE)
        {
            List jdbcRow = new ArrayList(dataRow.size());
            for (int i = 0; i < dataRow.size(); ++i)
            {
                // Each element is cast to Value, so a row holding anything else fails with
                // ClassCastException.
                jdbcRow.add(cis2jdbc((Value)dataRow.get(i)));
            }
            transformedDataRow = jdbcRow;
        }

        return transformedDataRow;
    }

    /**
     * Stores obj into value according to the value's base type, using the most specific setter
     * that matches obj's class and otherwise obj.toString(). For example, with base type 265 an
     * Integer 7 goes through setLong(7L), while the String "7" goes through setString. A null obj
     * sets null for every type.
     */
    protected void jdbc2cis(Object obj, Value value)
    {
        if (obj == null)
        {
            value.setNull();
            return;
        }

        switch (value.getBaseType())
        {
            case 258:
                if (obj instanceof Blob)
                {
                    value.setBlob((Blob)obj);
                }
                else if (obj instanceof InputStream)
                {
                    value.setInputStream((InputStream)obj);
                }
                else if (obj.getClass().isArray())
                {
                    // Only byte[] passes this cast; an array of any other component type throws
                    // ClassCastException.
                    value.setByteArray((byte[])obj);
                }
                else
                {
                    value.setString(obj.toString());
                }
                break;
            case 259:
                // There is no string fallback here, so a non-Boolean object throws
                // ClassCastException.
                value.setBoolean((Boolean)obj);
                break;
            case 260:
                if (obj instanceof Clob)
                {
                    value.setClob((Clob)obj);
                }
                else
                {
                    value.setString(obj.toString());
                }
                break;
            case 262:
                // Timestamp is a subclass of Date, so it is tested first to keep it off the
                // setDate path.
                if (obj instanceof Timestamp)
                {
                    value.setTimestamp((Timestamp)obj);
                }
                else if (obj instanceof Date)
                {
                    value.setDate((Date)obj);
                }
                else
                {
                    value.setString(obj.toString());
                }
                break;
            case 263:
                if (obj instanceof BigDecimal)
                {
                    value.setBigDecimal((BigDecimal)obj);
                }
                else
                {
                    value.setString(obj.toString());
                }
                break;
            case 264:
                if (obj instanceof Double)
                {
                    value.setDouble((Double)obj);
                }
                else if (obj instanceof Float)
                {
                    value.setFloat((Float)obj);
                }
                else
                {
                    value.setString(obj.toString());
                }
                break;
            case 265:
                if (obj instanceof Number)
                {
                    value.setLong(((Number)obj).longValue());
                }
                else
                {
                    value.setString(obj.toString());
                }
                break;
            case 266:
                value.setNull();
                // falls through
            default:
                value.setString(obj.toString());
                break;
            case 267:
                value.setString(obj.toString());
                break;
        }
    }

    /**
     * Reverse mapping that returns null for a null Value. Base types 257 and 258 use toFullString,
     * 260 and 267 use toString, 266 always yields null, and unlisted types fall back to toString.
     */
    protected Object cis2jdbc(Value value)
    {
        if (value.isNull())
            return null;

        switch (value.getBaseType())
        {
            case 257:
            case 258:
                return value.toFullString();
            case 259:
                return value.getBoolean();
            case 260:
            case 267:
                return value.toString();
            case 262:
                return value.getTimestamp();
            case 263:
                return value.getBigDecimal();
            case 264:
                return value.getDouble();
            case 265:
                return value.getLong();
            case 266:
                return null;
            default:
                return value.toString();
        }

    }

    /**
     * Nothing is released: the reused row array is the only state created by initialize.
     */
    @Override
    protected void cleanup()
    {
    }
}
