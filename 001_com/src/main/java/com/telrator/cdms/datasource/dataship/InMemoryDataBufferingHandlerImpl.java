/*
 * Buffers rows in memory as a list of row lists, which getImportInput hands out directly.
 * setupNextBuffer swaps in a new list and leaves the handed-out one intact, while cleanup clears
 * the current list.
 */
package com.telrator.cdms.datasource.dataship;

import java.util.LinkedList;
import java.util.List;

public class InMemoryDataBufferingHandlerImpl extends DataBufferingHandlerImpl
{

    protected List m_buffer = new LinkedList();

    @Override
    protected void writeToBuffer(List dataRow) throws CisProxyTransferTaskException
    {
        m_buffer.add(dataRow);
    }

    @Override
    protected void makeBufferReadyForImport()
    {
        // Do Nothing
    }

    @Override
    protected Object getImportInput()
    {
        return m_buffer;
    }

    @Override
    protected void setupNextBuffer() throws CisProxyTransferTaskException
    {
        m_buffer = new LinkedList();
    }

    @Override
    protected void cleanup()
    {
        m_buffer.clear();
    }

}
