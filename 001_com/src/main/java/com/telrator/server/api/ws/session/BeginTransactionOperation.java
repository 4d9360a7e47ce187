/*
 * Handles the beginTransaction request. It turns an optional space-separated list of mode names
 * into a bit mask and marks the current transaction context as mode 3 with that mask. The static
 * maps give each name its bit and, reversed, each bit its name for error messages.
 * convertTxnFlagStringListToFlags rejects unknown names and conflicting pairs, then adds a default
 * bit in each group left empty. The scan for another mode-3 context on the same session and the
 * mode change both run under the session's monitor, so two concurrent beginTransaction calls on
 * one session cannot both pass the scan.
 */
package com.telrator.server.api.ws.session;

import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.session.Session;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class BeginTransactionOperation extends ApiOperation {

    private static final String REQUEST_NAME  = "beginTransaction";
    private static final String RESPONSE_NAME = "beginTransactionResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/util/session";

    public static final String TXN_BEST_EFFORT_STRING    = "BEST_EFFORT";
    public static final String TXN_COMPENSATE_STRING     = "COMPENSATE";
    public static final String TXN_NO_COMPENSATE_STRING  = "NO_COMPENSATE";
    public static final String TXN_IGNORE_INTERRUPT_STRING  = "IGNORE_INTERRUPT";
    public static final String TXN_LOG_INTERRUPT_STRING  = "LOG_INTERRUPT";
    public static final String TXN_FAIL_INTERRUPT_STRING  = "FAIL_INTERRUPT";

    /**
     * Maps each name to its single-bit Integer. The second map, filled by initReverseMap, maps
     * each bit back to its name.
     */
    private static final Map TRANSACTION_FLAG_MAP = new HashMap();
    private static final Map TRANSACTION_FLAG_MAP2 = new HashMap();

    static {
        TRANSACTION_FLAG_MAP.put(TXN_BEST_EFFORT_STRING, new Integer(2));
        TRANSACTION_FLAG_MAP.put(TXN_COMPENSATE_STRING, new Integer(4));
        TRANSACTION_FLAG_MAP.put(TXN_FAIL_INTERRUPT_STRING, new Integer(64));
        TRANSACTION_FLAG_MAP.put(TXN_IGNORE_INTERRUPT_STRING, new Integer(16));
        TRANSACTION_FLAG_MAP.put(TXN_LOG_INTERRUPT_STRING, new Integer(32));
        TRANSACTION_FLAG_MAP.put(TXN_NO_COMPENSATE_STRING, new Integer(8));

        initReverseMap(TRANSACTION_FLAG_MAP, TRANSACTION_FLAG_MAP2);
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME, SessionSchema.BEGIN_TRANSACTION_REQUEST,
            SessionSchema.BEGIN_TRANSACTION_RESPONSE, 3);
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext,
            Value[] args, Value[] outValues) throws XmlException {
        // Stays null when no transactionMode element is sent, which yields the default mask alone.
        // A repeated element keeps the last value.
        String txFlagListString = null;
		
        XmlReader reader = args[0].getXmlReader();

        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        boolean doElements = reader.firstChildElement();
        while (doElements) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if ("transactionMode".equals(reader.getName())) {
                    txFlagListString = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }

            doElements = reader.nextSiblingElement();
        }

        // Close XML reader.
        reader.close();

        // Conversion happens before the session lock is taken, so an invalid list fails without
        // touching any context.
        int flags = convertTxnFlagStringListToFlags(txFlagListString);

        Session session = tcontext.getSession();
        synchronized(session) {
            List tcontexts = TransactionManager.getActiveTransactionsBySession(session);

            Iterator it = tcontexts.iterator();
            while (it.hasNext()) {
                TransactionContext tc = (TransactionContext)it.next();
                // This loop finishes before setMode, so finding a context already in mode 3 raises
                // IllegalState 9901206 and leaves tcontext unchanged.
                if (tc.getMode() == 3) {
                    throw new ApiException("IllegalState", 9901206);
                }
            }

            tcontext.setMode(3);
            tcontext.setFlags(flags);
        }

        // The response carries no data, so no id object is passed.
        writeResponseNoThread(outValues, null);

        return 0;
    }

    /**
     * Splits on single spaces only. Runs of spaces yield no empty tokens, but tabs or newlines
     * stay inside a token and fail the lookup. Names must match exactly, case included, and an
     * unknown one raises 9901083. A repeated name ORs the same bit again and has no further
     * effect. Null or "" skips straight to the defaults, for example giving 1|4|16 = 21.
     * "NO_COMPENSATE LOG_INTERRUPT" gives 8|32 = 40, then bit 1 is added to make 41.
     */
    public static int convertTxnFlagStringListToFlags(String txnFlagStringList) {
        int flags = 0;

        if ((txnFlagStringList != null) && (txnFlagStringList.length() > 0)) {
            StringTokenizer tokenizer  = new StringTokenizer(txnFlagStringList, " ");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                Integer flag = (Integer)TRANSACTION_FLAG_MAP.get(token);
                if (flag == null) {
                    throw new ApiException("IllegalArgument", 9901083,
                        new Object[] { token });
                }
                flags |= flag.intValue();
            }
        }

        // Reject mutually exclusive flags
        testForConflict(flags, 2, 4);
        // The first group is 2, 4 and 8, which exclude one another in every pair. The error names
        // both conflicting flags.
        testForConflict(flags, 2, 8);
        testForConflict(flags, 4, 8);

        // The second group is 16, 64 and 32, which also exclude one another pairwise.
        testForConflict(flags, 16, 64);
        testForConflict(flags, 16, 32);
        testForConflict(flags, 64, 32);

        // Set defaults for atomicity, compensation and interrupt response flags
        if ((flags & 1) == 0 &&
            ((flags & 2) == 0)) {
            // Bit 1 has no name in the map, so it can only come from this default, which applies
            // when 2 is absent.
            flags |= 1;
        }

        if ((flags & 4) == 0 &&
            ((flags & 8) == 0)) {
            // This default is added after the conflict checks, so it is not tested against 2. For
            // example, "BEST_EFFORT" alone gives 2|4|16 = 22.
            flags |= 4;
        }

        if ((flags & 0x40) == 0 &&
            ((flags & 0x10) == 0) &&
            ((flags & 0x20) == 0)) {
                // 0x40, 0x10 and 0x20 are 64, 16 and 32. When none of them is chosen, 16
                // (IGNORE_INTERRUPT) is added.
                flags |= 0x10;
            }
        return flags;
    }

    private static void testForConflict(int flags, int flag1, int flag2) {
        // Each argument is a single positive bit, so "> 0" tests whether that bit is set. The
        // reverse map supplies the names for the 9901084 message.
        if ((flags & flag1) > 0 && (flags & flag2) > 0) {
            String flagStr1 = (String)TRANSACTION_FLAG_MAP2.get(new Integer(flag1));
            String flagStr2 = (String)TRANSACTION_FLAG_MAP2.get(new Integer(flag2));
            throw new ApiException("IllegalArgument", 9901084,
                        new Object[] {flagStr1, flagStr2 });
        }
    }

    /**
     * Swaps keys and values. This gives one entry per name only because all six bits are distinct,
     * since an equal value would overwrite an earlier name.
     */
    private static void initReverseMap(Map map, Map reverse) {
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            reverse.put(entry.getValue(), entry.getKey());
        }
    }

    @Override
    public void writeResponse(XmlWriter writer, Object dontCare)
                        throws XmlException {
        writeNamespace(writer, NAMESPACE);
        writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
    }
}
