/*
 * Runs a message through a sequence of pipeline steps, one procedure request per step, in array
 * order. Steps without a procedure path are skipped. Each step's string parameters are converted
 * against the procedure's input signature, with the shared message always as the first argument.
 * When a step's first parameter has direction 2, its output is copied into the same message
 * object. The caller learns through the boolean result whether any step did that.
 */
package com.telrator.server.request;

import com.telrator.cdms.datasource.IafException;
import com.telrator.common.api.WSPipelineStep;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.security.EncryptedString;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.internal.ArrayValue;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.repository.Procedure;

import java.util.Map;

public class WsPipelineRequest {
    public static final Logger logger = Logger.getLogger(WsPipelineRequest.class.getName());

    public static boolean executeMessagePipeline(Request parentRequest, WSPipelineStep[] pipeline,
            Value messageValue, TransactionContext tcontext, Map keyStoreMap) throws IafException {
        // Stays true once any step has a direction-2 first parameter, even if that step's output
        // was null.
        boolean writeback = false;
        for (WSPipelineStep step : pipeline) {
            if (step.procedurePath == null) {
                if (logger.isDebug())
                    logger.debug("Skipping pipeline step: no path");
                continue;
            }
            if (logger.isDebug()) {
                logger.debug("Executing pipeline step: " + step.procedurePath);
                if (step.parameterValues != null) {
                    for (String v: step.parameterValues)
                        logger.debug("    param: [" + v + "]");
                }
            }
            Path procPath = new Path(step.procedurePath);
            ProcedureRequest request
                    = RequestManager.Provider.getInstance().createProcedureRequest(parentRequest, tcontext, procPath);
            try {
                Procedure proc = request.getProcedure();
                // String parameters are converted against this step's procedure signature, with
                // the message placed in slot 0.
                Value[] values = convertPipelineParamsToValues(proc, messageValue, step.parameterValues, keyStoreMap);
                request.invoke(values);
                if (proc.getParameter(0).getDirection() == 2) {
                    // The message parameter is INOUT; copy its output back into the message.
                    writeback = true;
                    // The first output corresponds to the message parameter.
                    Value outValue = request.getOutputValues()[0];
                    if (outValue != null && !outValue.isNull()) {
                        // Intentional copy, not assignment
                        messageValue.copyFrom(outValue);
                    }
                }
                // A normal finish closes the request as successful.
                request.close(Request.REQUEST_STATUS_SUCCESS);
            }
            finally {
                // The finally block closes the request as failed only when the successful close
                // was not reached; the exception still propagates and the remaining steps do not
                // run.
                if (!request.isClosed()) {
                    request.close(Request.REQUEST_STATUS_FAILED);
                }
            }
        }
        return writeback;
    }

    public static Value[] convertPipelineParamsToValues(Procedure pipelineProc, Value messageValue, String[] args,
            Map keyStoreMap) throws IafException {
        // A null args array is treated as empty, so a procedure with only the message input still
        // passes the count check.
        if (args == null) {
            args = new String[0];
        }
        RecordDataType rdt = pipelineProc.getSignatureDataType().getInputType();
        Value[] values = rdt.createValueArray();

        String pathString = pipelineProc.getPath().toString();
        // The security procedures are identified by exact path string.
        boolean isSecurityProcedure = (pathString.equals("/lib/services/EncryptElement")
                || pathString.equals("/lib/services/DecryptElement")
                || pathString.equals("/lib/services/ProcessSecurityHeader")
                || pathString.equals("/lib/services/SignElement"));
        // The procedure must have exactly one input more than args. For the security procedures,
        // four more is also accepted. Example: 5 inputs and 1 arg fails the first test (5 ≠ 2) but
        // passes the second (5 = 1 + 4).
        if (values.length != args.length + 1 && (!isSecurityProcedure || values.length != args.length + 4))
            throw new IafException(2915050, new Object[] { pipelineProc.getPath(), Integer.valueOf(values.length - 1),
                    Integer.valueOf(args.length) });
        // Slot 0 takes the message object itself, not a converted string.
        values[0] = messageValue;
        for (int i = 0, j = 1; i < args.length; i++, j++) {
            // Values with base type 4100 or 4098 are filled by ExecuteApi.decodeArray. Every other
            // value is set from the string and validated.
            if (values[j].getBaseType() == 4100) {
                ExecuteApi.decodeArray(args[i], (ArrayValue)values[j]);
            }
            else if (values[j].getBaseType() == 4098) {
                ExecuteApi.decodeArray(args[i], (ArrayValue)values[j]);
            }
            else {
                values[j].setString(args[i]);
                values[j].validate(true);
            }
        }
        // Keystore parameters are filled by name after the positional args, and they stay as
        // created when keyStoreMap is null.
        if (isSecurityProcedure && keyStoreMap != null) {
            // Fill the keyStore, keyStoreType and keyStorePassword parameters by name
            for (int i = 0; i < values.length; i++) {
                if ("keyStore".equals(rdt.getElementName(i)))
                    values[i].setByteArray((byte[])keyStoreMap.get("data"));
                else if ("keyStoreType".equals(rdt.getElementName(i)))
                    values[i].setString((String)keyStoreMap.get("type"));
                else if ("keyStorePassword".equals(rdt.getElementName(i))) {
                    String password = (String)keyStoreMap.get("password");
                    // The password is decrypted from encrypted text only when present; a null
                    // password is set as null.
                    if (password != null)
                        password = EncryptedString.createFromEncryptedText(password).getClearText();
                    values[i].setString(password);
                }
            }
        }
        return values;
    }

}
