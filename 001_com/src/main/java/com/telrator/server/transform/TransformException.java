/*
 * Runtime exception for the transform module that pairs a numeric message id with up to four
 * message arguments and, optionally, an underlying Throwable. Every constructor passes
 * TransformResources.MODULE to CompositeRuntimeException. getBundleFactory supplies the
 * TransformResources bundle parameters, whose contents table keys each text by the decimal string
 * of the same ids.
 */
package com.telrator.server.transform;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.ResourceBundleFactory;
import com.telrator.common.oldtransform.OldTransformConstants;

public class TransformException
extends CompositeRuntimeException 
implements OldTransformConstants
{
    
    /**
     * Suits messages without placeholders, such as CODE_SOURCE_NOT_SPECIFIED.
     */
    public TransformException(int msgId) { 
        super(TransformResources.MODULE, msgId, new Object[] {}); 
    }
    public TransformException(int msgId, Object param1) { 
        super(TransformResources.MODULE, msgId, new Object[] { param1 }); 
    }
    public TransformException(int msgId, Object param1, Object param2) { 
        super(TransformResources.MODULE, msgId, new Object[] { param1, param2 }); 
    }
    public TransformException(int msgId, Object param1, Object param2, Object param3) { 
        super(TransformResources.MODULE, msgId, new Object[] { param1, param2, param3 }); 
    }
    /**
     * Arguments fill placeholders in order; CODE_DESIGN_MISMATCH_PARAMETER, for example, expects
     * four, filling {0} through {3}.
     */
    public TransformException(int msgId, Object param1, Object param2, Object param3, Object param4) { 
        super(TransformResources.MODULE, msgId, new Object[] { param1, param2, param3, param4 }); 
    }
    
    public TransformException(Throwable orig, int msgId) { 
        super(TransformResources.MODULE, orig, msgId, new Object[] {}); 
    }
    public TransformException(Throwable orig, int msgId, Object param1) { 
        super(TransformResources.MODULE, orig, msgId, new Object[] { param1 }); 
    }
    public TransformException(Throwable orig, int msgId, Object param1, Object param2) { 
        super(TransformResources.MODULE, orig, msgId, new Object[] { param1, param2 }); 
    }
    public TransformException(Throwable orig, int msgId, Object param1, Object param2, Object param3) { 
        super(TransformResources.MODULE, orig, msgId, new Object[] { param1, param2, param3 }); 
    }
    public TransformException(Throwable orig, int msgId, Object param1, Object param2, Object param3, Object param4) { 
        super(TransformResources.MODULE, orig, msgId, new Object[] { param1, param2, param3, param4 }); 
    }

    /**
     * Carries only the cause, with no message id or arguments.
     */
    public TransformException(Throwable orig) { 
        super(TransformResources.MODULE, orig); 
    }

    @Override
    public ResourceBundleFactory getBundleFactory() {
        return TransformResources.getBundleParams();
    }

}
