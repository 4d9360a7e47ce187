/*
 * Tests every data source connection through DataSourceApi and turns the outcome into one reply
 * message. The overall boolean becomes a status string for the short text. The per-source lines
 * collected during the test form a framed report in the message detail.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.List;

/** A server action for testing connectivity to all data sources.
 */
public class TestAllDataSourcesAction extends AbstractServerAction
{
    private static final String NAME = "TestAllDataSources";

    public TestAllDataSourcesAction()
    {
        super(NAME);
    }

    // Description of what attributes are in this server action.
    protected AttributeDefList createAttributeDefs()
    {
        // Returns an empty, non-null list, because this action takes no attributes.
        return new AttributeDefList();
    }

    // This is where the server action does it work.
    protected void doServerAction(final TransactionContext tcontext, final Request request, final AttributeList attrs,
                                  final List<MessageEntry> messages) throws Exception {
        List<String> testMessages = new ArrayList<String>();
        // The API fills testMessages as a side effect and returns the overall result.
        boolean status = DataSourceApi.testAllDataSourceConnections(tcontext, testMessages);
        String statusString = ConvertApi.convertSuccessStatusBooleanToString(status);

        StringBuffer buff = new StringBuffer();
        buff.append("Test All Data Source Connections: ");
        buff.append(statusString);
        buff.append("\n");
        buff.append("---------------------------------");
        buff.append("\n");
        for (String testMessage : testMessages) {
            buff.append(testMessage);
            buff.append("\n");
        }
        buff.append("---------------------------------");
        buff.append("\n");
        // The count is the number of lines collected, so it equals the sources tested only when
        // each source adds exactly one line. With three lines, the footer reads "3 data sources
        // tested".
        buff.append(testMessages.size());
        buff.append(" data sources tested");
        buff.append("\n");

        // The short text carries only the status; the full report goes in the fourth argument.
        MessageEntry entry = new MessageEntry("9901131", NAME, "Test Result: " + statusString, buff.toString());
        messages.add(entry);
    }

    public int requiredRight()
    {
        return 512;
    }
}
