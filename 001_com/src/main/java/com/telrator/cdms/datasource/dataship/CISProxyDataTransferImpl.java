/*
 * Moves data into a target table by giving a source SQL string or cursor to the export handler,
 * then letting the calling thread work for each stage that asks for a worker. The transform and
 * buffering stages may be null and are then skipped. Status is CLOSED only when every stage that
 * is present is closed. An error in any stage cancels the transfer, drops the target table and is
 * rethrown as an unchecked exception.
 */
package com.telrator.cdms.datasource.dataship;

import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.data.TableCursor;
import com.telrator.server.repository.Table;

/**
 * Ships data through a chain of handlers: export, optional transform,
 * optional buffering, and import into the target table.
 */

public class CISProxyDataTransferImpl extends DataTransferImpl {
	private static Logger m_logger = Logger.getLogger(CISProxyDataTransferImpl.class.getName());

	private DataExportHandler 	 m_dataExportHandler;
	private DataTransformHandler m_dataTransformHandler;
	private DataBufferingHandler m_dataBufferingHandler;
	private DataImportHandler 	 m_dataImportHandler;

	/**
	 * Only the export handler receives data directly from this class, so later stages get their
	 * input through the handlers themselves.
	 */
	protected CISProxyDataTransferImpl(Table targetTableMetadata,
								DataSourceConnection srcDsrcConnection,
								DataSourceConnection tgtDsrcConnection,
								DataExportHandler dataExportHandler,
								DataTransformHandler dataTransformHandler,
								DataBufferingHandler dataBufferingHandler,
								DataImportHandler 	 dataImportHandler,
								boolean createTableInSeparateTxn) {

		super(targetTableMetadata, srcDsrcConnection, tgtDsrcConnection, createTableInSeparateTxn);
		m_dataExportHandler = dataExportHandler;
		m_dataTransformHandler = dataTransformHandler;
		m_dataBufferingHandler = dataBufferingHandler;
		m_dataImportHandler = dataImportHandler;
	}

	/**
	 * Always reports that a transfer is possible, whatever the table or connections.
	 */
	public static boolean canSupportTransfer(Table targetTableMetadata,
							                 DataSourceConnection srcDatasourceConnection,
							                 DataSourceConnection tgtDatasourceConnection) {
		return true;
	}

	//--------------------------------------------------------------------------

	@Override
	public void shipTo(String srcSql) {
		ship(srcSql);
	}

	@Override
	public void shipTo(TableCursor srcCursor) {
		ship(srcCursor);
	}

	//--------------------------------------------------------------------------

	@Override
	public void cancel() {
		// The export handler is cancelled before the base class cancels its own state.
		m_dataExportHandler.cancel();
		super.cancel();
	}

	@Override
	public void close() {
		m_dataExportHandler.close();;
		super.close();
	}

	@Override
	public TransferTask.StatusType status() {
		TransferTask.StatusType status = TransferTask.StatusType.OPEN;
		// A null optional stage counts as closed, so without transform or buffering stages only
		// export and import decide the status.
		if (m_dataExportHandler.status() == TransferTask.StatusType.CLOSED &&
			(m_dataTransformHandler == null || m_dataTransformHandler.status() == TransferTask.StatusType.CLOSED) &&
			(m_dataBufferingHandler == null || m_dataBufferingHandler.status() == TransferTask.StatusType.CLOSED) &&
			m_dataImportHandler.status() == TransferTask.StatusType.CLOSED) {
			status = TransferTask.StatusType.CLOSED;
		}
		return status;
	}

	//===================
	// PRIVATE METHODS
	//===================

	private void ship(Object dataDef) {
		if (PerfTraceUtil.enabled) {
			PerfTraceUtil.begin(m_targetTableMetadata.getPath().getName());
			PerfTraceUtil.enter(this, "shipTo");
		}
		// The target table is created before any data is queued, which is why the error path below
		// deletes it.
		createTargetTable(m_targetTableMetadata);
		try {
			m_dataExportHandler.addToQueue(dataDef);

			// Stages are offered the caller's thread in pipeline order; if a stage's beWorker runs
			// its work loop on this thread, the next stage is offered the thread only after that
			// call returns.
			if (m_dataExportHandler.needWorker()) m_dataExportHandler.beWorker();
			if (m_dataTransformHandler != null && m_dataTransformHandler.needWorker()) m_dataTransformHandler.beWorker();
			if (m_dataBufferingHandler != null && m_dataBufferingHandler.needWorker()) m_dataBufferingHandler.beWorker();
			if (m_dataImportHandler != null && m_dataImportHandler.needWorker()) m_dataImportHandler.beWorker();

			CisProxyTransferTaskException e = null;
			// Errors are checked after the workers return, and the first stage in pipeline order
			// that recorded one is the one rethrown.
			if ((e = m_dataExportHandler.getTransferException()) != null) throw e;
			if (m_dataTransformHandler != null && (e = m_dataTransformHandler.getTransferException()) != null) throw e;
			if (m_dataBufferingHandler != null && (e = m_dataBufferingHandler.getTransferException()) != null) throw e;
			if ((e = m_dataImportHandler.getTransferException()) != null) throw e;
		} catch (CisProxyTransferTaskException e) {
			// A failing cancel is only logged, so the table drop and the rethrow still happen.
			try {
				cancel();
			} catch (Exception ex) {
				m_logger.warn("Cancel on DataTransfer failed", ex);
			}
			deleteTargetTable();
			// Wrapped in an unchecked exception because shipTo declares no checked exceptions.
			throw new CompositeRuntimeException(e);
		} finally {
			// The trace is exited in finally, so the earlier begin and enter stay matched on the
			// error path too.
			if (PerfTraceUtil.enabled) {
				PerfTraceUtil.exit();
				m_logger.info(PerfTraceUtil.dump());
			}
		}
	}
}
