/*
 * Abstract table cursor for transform results that adds three debug text slots, for source output,
 * transform input and transform output, on top of AbstractTableCursor; the record type goes
 * straight to the superclass.
 */
package com.telrator.server.transform;

import com.telrator.common.oldtransform.OldTransformConstants;
import com.telrator.data.RecordDataType;
import com.telrator.data.cursor.AbstractTableCursor;

public abstract class TransformTableCursor extends AbstractTableCursor
implements OldTransformConstants
{
    /**
     * Package-private, so classes in this package can set these directly as well as through the
     * setters; each starts null.
     */
    String debugSourceOutput;
    String debugTransformInput;
    String debugTransformOutput;

    public TransformTableCursor( RecordDataType dataType ) {
        super(dataType);
    }


    public String getDebugSourceOutput()     { return debugSourceOutput; }
    public String getDebugTransformInput()   { return debugTransformInput; }
    public String getDebugTransformOutput()  { return debugTransformOutput; }

    public void setDebugSourceOutput(String debugSourceOutput)        { this.debugSourceOutput = debugSourceOutput; }
    public void setDebugTransformInput(String debugTransformInput)    { this.debugTransformInput = debugTransformInput; }
    public void setDebugTransformOutput(String debugTransformOutput)  { this.debugTransformOutput = debugTransformOutput; }
}
