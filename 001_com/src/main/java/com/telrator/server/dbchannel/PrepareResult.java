package com.telrator.server.dbchannel;

import com.telrator.cdms.services.parser.Command;
import com.telrator.cdms.services.parser.ParserException;
import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.cdms.services.parser.QuestionLiteralCollectorCommandVisitor;
import com.telrator.common.config.NewConfig;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.coder.JavaObjectCoder;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.dbchannel.resources.DbChannelMessageKeys;
import com.telrator.server.qe.QEPreparedStatement;
import com.telrator.server.request.SqlRequest;

import cs.jdbc.driver.protocol.Logger;

import java.util.Arrays;
import java.util.List;

/**
* This class is a representation of a DB Channel prepared SQL statement. It provides
* the column meta data of the statement and executes it with the given input values
* via {@link #execplan(CsSession, boolean, Object[], long, int)}.
*
 */
public class PrepareResult implements Result, DbChannelMessageKeys {
	private static Logger logger = new ServerLogger(PrepareResult.class);

	// Current SQL and session meta data for this result object.
	private String sql;
	/**
	 * Filled only for select statements. For other statements fetchedMetaData stays false, so each
	 * call prepares again and returns null.
	 */
	private ColumnMetaData[] metaData;
	private boolean fetchedMetaData;

	/**
	 * Simple constructor.
	 * 
	 * @param sql SQL text for the result object to process.
	 */
	public PrepareResult(String sql) {
		this.sql = sql;
	}

	/**
	 * 
	 * @return This object dosn't use {@link com.telrator.server.request.SqlRequest}'s.
	 */
	@Override
	public SqlRequest getSqlRequest() {
		// does not use
		return null;
	}

	/**
	 * Canceling this result only writes a debug log entry. 
	 * 
	 */
	@Override
	public void cancel() {
		if (logger.isDebugEnabled()) {
			logger.debug("Thread<"+ Thread.currentThread().getName() + "> cancel the PrepareResult!");
		}
	}

	/**
	 * Similar to {@link #cancel()} closing this result only writes a debug log entry. 
	 * 
	 */
	@Override
	public void close(int closeStatus) {
		if (logger.isDebugEnabled()) {
			logger.debug("Thread<"+ Thread.currentThread().getName() + "> close the PrepareResult!");
		}

	}

	/**
	 * This method returns the column meta data for the SQL query provided, or null if it is not a select.
	 */
	public ColumnMetaData[] getMetaData(CsSession session, boolean autoCommit, Object[] inputTypes, long bytesRead) throws ParserException {
		if (this.fetchedMetaData)
			return this.metaData;

		// Convert the JDBC types to the internal Composite types.
		DataType[] dataTypes = convertInputTypes(this.sql, inputTypes);

		// Parse the SQL into an internal query plan.
		QEPreparedStatement qeps = CsExec.prepare(session, autoCommit, this.sql, dataTypes);
		// This prepared statement is used only for metadata, so it is always closed before
		// returning.
		try {
			// Only select statements have column meta data.
			if (!qeps.isSelect())
				return null;

			RecordDataType dt = qeps.getResultCursorDataType();

			// Build the column meta data.
			int columnCount = dt.getNumElements();
			this.metaData = new ColumnMetaData[columnCount];
			for (int c = 0; c < columnCount; c++) {
				this.metaData[c] = new ColumnMetaData(dt, c);
			}
			this.fetchedMetaData = true;

		} finally {
			qeps.close();
		}

		return this.metaData;
	}

	/**
	 * Executes the SQL with the given input values, either with the values substituted into
	 * the text (when hooks are enabled) or as a prepared statement.
	 */
	public CsResult execplan(CsSession session, boolean autoCommit, Object[] inputArray, long bytesRead, int maxRows) {
		// values[i] holds the value for placeholder i+1. Its type also types the prepared
		// statement.
		Value[] values = convertInputValues(inputArray);

		DataType[] types = new DataType[values.length];
		for (int i = 0; i < types.length; i++)
			types[i] = values[i].getDataType();

		QEPreparedStatement qeps = null;
		try {
			boolean hooks = NewConfig.getBoolean("/server/config/hooks/enableHooks");
			CsResult result;
			if (hooks) {
				List list = Arrays.asList(values);
				// The substituted text is kept local, so the stored sql keeps its placeholders
				// for later calls on this object.
				String sql = ParserUtil.replaceQuestionLiterals(this.sql, list);
				result = CsExec.exec(session, autoCommit, sql, null, null, bytesRead, maxRows);				
			}
			else {
				qeps = CsExec.prepare(session, autoCommit, sql, types);
				result = CsExec.exec(session, autoCommit, null, qeps, values, bytesRead, maxRows);
			}

			return result;
		} catch (RuntimeException ex) {
			if (qeps != null)
				qeps.close();
			throw ex;
		} catch (Error ex) {
			if (qeps != null)
				qeps.close();
			throw ex;
		}
	}

    /**
     * Counts the question literals the parser collects with setCollectTrueQuestionLiterals(true).
     */
    private static int countParams(String sql) throws ParserException
    {
        Command command = ParserImpl.parsePreparedStatement(sql);
        QuestionLiteralCollectorCommandVisitor v = new QuestionLiteralCollectorCommandVisitor();
        v.setCollectTrueQuestionLiterals(true);
        command.accept(v);
        return v.getQuestionLiterals().size();
    }

    /**
     * inputTypes is a flat list of pairs: a 1-based index, then a JDBC type. Example: SQL with 3
     * placeholders and the pairs (1, t1) and (3, t3) gives 3 slots, and slot 2 defaults to string.
     * Out-of-range indexes and a trailing unpaired element are ignored.
     */
    private DataType[] convertInputTypes(String sql, Object[] inputTypes) throws ParserException
    {
        int inputCount = countParams(sql);
        DataType[] dataTypes = new DataType[Math.max(inputCount, inputTypes.length/2)];
        for (int i=0; i<inputTypes.length; i+=2)
        {
            if (i+1 < inputTypes.length)
            {
                // A non-Integer index throws ClassCastException.
                int index = (Integer) inputTypes[i];
                if (index < 1 || index > dataTypes.length)
                    continue;
                dataTypes[index-1] = JdbcDataTypes.convertJdbcType((Integer) inputTypes[i+1]);
            }
        }

        for (int i=0; i<dataTypes.length; i++)
        {
            if (dataTypes[i] == null)
            {
                // no type given for this parameter, default to string
                dataTypes[i] = DataTypeFactory.DATA_TYPE_STRING;
            }
        }

        return dataTypes;
    }

    /**
     * Uses the same pair layout, but only the pair count sets the length. Example: {1, "a", 1,
     * "b"} gives length 2, where position 1 takes "b" because the later pair wins. Position 2 is
     * missing, so error 1918029 is thrown with "2".
     */
    private static Value[] convertInputValues(Object[] inputArray) {
		Value[] values = new Value[inputArray.length/2];

        for (int i=0; i<inputArray.length; i+=2)
        {
            if (i+1 < inputArray.length)
            {
                int index = (Integer) inputArray[i];
                if (index < 1 || index > values.length)
                    continue;

                DataType type = JavaObjectCoder.createDataTypeForJavaObject(inputArray[i+1]);
                values[index-1] = JavaObjectCoder.javaObjectToValue(inputArray[i+1], type);
            }
        }
        for (int i=0; i<values.length; i++)
        {
            if (values[i] == null)
            {
                throw new DbchannelRuntimeException("1918029", Integer.toString(i+1));
            }
        }
		return values;
	}
}
