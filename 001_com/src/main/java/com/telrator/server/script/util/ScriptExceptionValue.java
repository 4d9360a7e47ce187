/*
 * Represents a script-level exception as a four-field record value (id, name, message value,
 * trace) built on TreeValue. It can also carry the Java Throwable that caused it and a list of
 * script steps that forms its call stack. The newException overloads fill the fields from a
 * numeric id: names come from the static nameMap and message text from the ScriptResources bundle,
 * and a SOAP fault found by extractSOAPFault can replace the caller's id. Each newException
 * overload and addStep end by calling setTrace, which stores the current toString rendering in the
 * trace field. copyFrom shares the source's Throwable and step list by reference rather than
 * cloning them.
 */
package com.telrator.server.script.util;

import com.telrator.cdms.datasource.IafException;
import com.telrator.common.logging.Logger;
import com.telrator.common.script.ScriptException;
import com.telrator.common.script.ScriptResources;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.internal.TreeValue;
import com.telrator.server.api.InvocationFailedException;
import com.telrator.server.qe.QueryEngineException;
import com.telrator.server.script.steps.ScriptStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScriptExceptionValue extends TreeValue {

    /**
     * Used to log the caught Java exception at debug level in newException(int, Throwable).
     */
    static Logger logger = Logger.getLogger(ScriptExceptionValue.class.getName());

    /**
     * Marks a user-raised exception; toString leaves out the parenthesised id for this code, and
     * every newException overload stores id 1900010 as this value.
     */
    public static final int CODE_INTERNAL_USER_EXCEPTION = -1;
    /**
     * Negative control codes; of these, only COMPENSATE and ROLLBACK have names in nameMap, so the
     * forced-exit and iterate codes resolve to *UnknownException in getExceptionName.
     */
    public static final int CODE_FORCED_EXIT = -9999;
    public static final int CODE_COMPENSATE = -9998;
    public static final int CODE_ROLLBACK = -9997;
    public static final int CODE_ITERATE = -9996;
    
    /**
     * Prefix for every system exception name in nameMap, giving names such as
     * /lib/util/System.ParseException.
     */
    private static final String DEFSET_NAME = "/lib/util/System.";
    
    /**
     * Positions of the id, name, value and trace fields in the record's value array, so the data
     * type's createValueArray must yield at least four elements.
     */
    private static final int ID_INDEX = 0;
    private static final int NAME_INDEX = 1;
    private static final int VALUE_INDEX = 2;
    private static final int TRACE_INDEX = 3;
    /**
     * Underlying Java cause, printed as Caused by lines in toString and getTrace.
     */
    protected Throwable exception;
    /**
     * ScriptSteps in the order addStep received them; it stays null until the first addStep.
     */
    protected List stack;
    /**
     * Extra trace text taken from a ScriptException's args and appended after the step lines in
     * getTrace.
     */
    protected String preStack;

    /** Index recorded for exceptions that are local to the context
     *  where they were created.
     */   
    private Integer localExceptionIndex = new Integer(0);

    /**
     * Maps numeric exception ids to script exception names; filled once by the static initializer
     * and read by getExceptionName.
     */
    protected static Map nameMap = new HashMap();
    
    /**
     * Allocates the field array from the data type so getValue(index) works at once; the record
     * starts with no cause and no call stack.
     */
    public ScriptExceptionValue(ScriptDataType dataType)
    {
        super(dataType);
        setValues(dataType.createValueArray());
        exception = null;
        stack = null;
    }

    /**
     * Name and message are looked up with the id as given, before 1900010 is rewritten to -1, so
     * that id keeps its own registered name and text while storing -1.
     */
    public void newException(int id) {
        getValue(NAME_INDEX).setString(getExceptionName(id));
        getValue(VALUE_INDEX).setString(getExceptionValue(id));
        if (id == 1900010) id = CODE_INTERNAL_USER_EXCEPTION;
        getValue(ID_INDEX).setInteger(id, true);
        exception = null;
        stack = null;
        setTrace();
    }

    /**
     * Same as the single-argument form, but the caller's text replaces the bundle message.
     */
    public void newException(int id, String value) {
        getValue(NAME_INDEX).setString(getExceptionName(id));
        getValue(VALUE_INDEX).setString(value);
        if (id == 1900010) id = CODE_INTERNAL_USER_EXCEPTION;
        getValue(ID_INDEX).setInteger(id, true);
        exception = null;
        stack = null;
        setTrace();
    }

    /**
     * A ScriptException is handled first and always ends with id -1: for ids 1900010 and -1 its
     * args supply name, message and pre-stack text, and for other ids its last arg, if any,
     * becomes preStack. Any other throwable keeps its id unless extractSOAPFault finds a fault,
     * and it is stored as the cause.
     */
    public void newException(int id, Throwable ex) {
        Object[] args = null;
        if (ex instanceof ScriptException) {
            args = ((ScriptException)ex).getArgs();
            // args[0], args[1] and args[2] are cast to String and used as name, message and
            // pre-stack text, so a user exception needs at least three args.
            if (id == 1900010 || id == CODE_INTERNAL_USER_EXCEPTION) 
            {
                getValue(NAME_INDEX).setString((String )args[0]);
                getValue(ID_INDEX).setInteger(CODE_INTERNAL_USER_EXCEPTION, true);
                getValue(VALUE_INDEX).setString((String )args[1]);
                preStack = (String )args[2];
                setTrace();
                return;
            } 
            else 
            {
                if (args.length > 0) 
                {
                    getValue(NAME_INDEX).setString(getExceptionName(id));
                    getValue(ID_INDEX).setInteger(CODE_INTERNAL_USER_EXCEPTION, true);
                    // The final arg is moved into preStack and replaced with an empty string
                    // before ex.getMessage() is read.
                    preStack = (String)args[args.length - 1];
                    args[args.length - 1] = "";
                    getValue(VALUE_INDEX).setString(ex.getMessage());
                    
                    setTrace();
                    return;
                } 
                else 
                {
                    // With no args, the exception is given a single empty-string arg before its
                    // message is read, and preStack is not touched.
                    getValue(NAME_INDEX).setString(getExceptionName(id));
                    getValue(ID_INDEX).setInteger(CODE_INTERNAL_USER_EXCEPTION, true);
                    ((ScriptException)ex).setArgs(new Object[]{""});
                    getValue(VALUE_INDEX).setString(ex.getMessage());
                    
                    setTrace();
                    return;
                }
            }
        }
        
        // A SOAP fault found in the cause chain overrides the caller's id with 1900041, and its
        // message becomes the only bundle argument.
        Exception soapFault = extractSOAPFault(ex);
        if (soapFault != null){
            id = 1900041;
            args = new Object[]{soapFault.getMessage()};
            ex = soapFault;

        } else {
            // For ids 1900011 and 1900009 the Java message is passed to the bundle as its only
            // argument.
            if (args == null && (id == 1900011 || id == 1900009))
            {
                    args = new Object[]{ex.getMessage()};
            }
        }
        getValue(NAME_INDEX).setString(getExceptionName(id));
        getValue(VALUE_INDEX).setString(getExceptionValue(id, args));
        if(id == 1900010) {
            id = CODE_INTERNAL_USER_EXCEPTION;
        }
        getValue(ID_INDEX).setInteger(id, true);
        // Keeping the Throwable makes toString and getTrace append its Caused by lines; the step
        // stack starts over empty.
        exception = ex;
        stack = null;
        setTrace();
        if (logger.isDebug()) {
            logger.debug( "Java Exception caught by SQL Script");
            logger.log(ex);
        }
    }
    /**
     * Use this for exceptions that are re-thrown in a local context.
     * Some exceptions are local to the context where they are created.
     */
    public void newException(int id, String name, String value, int localExceptionIndex) {
        getValue(NAME_INDEX).setString(name);
        getValue(VALUE_INDEX).setString(value);
        if (id == 1900010) id = CODE_INTERNAL_USER_EXCEPTION;
        getValue(ID_INDEX).setInteger(id, true);
        exception = null;
        stack = null;
        setTrace();
        this.localExceptionIndex  = new Integer(localExceptionIndex);
    }
    /**
     * Replaces the cause without calling setTrace, so the trace field keeps its earlier text until
     * the next newException or addStep.
     */
    public void setException(Throwable t) 
    {
        exception = t;
    }
    
    public Throwable getException()
    {
        return exception;
    }
    
    /**
     * Returns the full toString rendering, cause lines and step trace included.
     */
    public String getMessage()
    {
        return toString();
    }

    public int getId() {
        return getValue(ID_INDEX).getInteger();
    }

    public String getName() {
        return getValue(NAME_INDEX).toString();
    }

    public String getValue() {
        return getValue(VALUE_INDEX).toString();
    }
    
    /**
     * Creates the list on first use, appends the step and re-renders the trace field; getTrace
     * prints the list from last to first, so the step added most recently appears at the top.
     */
    public void addStep(ScriptStep step) {
        if(stack == null) stack = new ArrayList();
        stack.add(step);
        setTrace();
    }
    
    public List getCallStack() {
        return stack;
    }
    
    /**
     * Caps the stored text at 32768 characters: a 40000-character rendering keeps only characters
     * 0 to 32767.
     */
    private void setTrace() {
        String st = toString();
        if(st.length() > 32768) st = st.substring(0,32768);
        getValue(TRACE_INDEX).setString(st);
    }
    
    /**
     * Writes one "  at <qualified procedure name> (line N)" entry per step, newest first, then
     * preStack, then one caused-by line with the cause's message or, if that is null, its class
     * name. With no steps it returns an empty string even when preStack or a cause is set.
     */
    public String getTrace() {
        if(stack == null) return "";
        StringBuilder buf = new StringBuilder();
        for(int i = stack.size() - 1; i >= 0; --i) {
            ScriptStep step = (ScriptStep) stack.get(i);
            buf.append("\n  at ");
            buf.append(step.getRootProcedure().getQualifiedName());
            buf.append(" (line ");
            buf.append(step.getLineNumber());
            buf.append(")");
        }
        if(preStack != null) buf.append(preStack);
        if(exception != null) {
            buf.append("\n  caused by: ");
            if(exception.getMessage() == null)
                buf.append(exception.getClass().getName());
            else 
                buf.append(exception.getMessage());
        }
        
        return buf.toString();
    }
    
    /**
     * Renders "name (id): value", leaving out the id for -1 and ": value" when the value is null,
     * then the cause chain and getTrace. For example, id 1900003 with value v gives
     * /lib/util/System.CursorNotOpenException (1900003): v, and a null name gives [NULL].
     */
    @Override
    public String toString() {
        if (getValue(NAME_INDEX).isNull()) {
        		return "[NULL]";
        }
        StringBuilder buf = new StringBuilder();
        buf.append(getValue(NAME_INDEX));
        int id = getValue(ID_INDEX).getInteger();
        if(id != CODE_INTERNAL_USER_EXCEPTION) {
            buf.append(" (");
            buf.append(id);
            buf.append(")");
        }
        if(!getValue(VALUE_INDEX).isNull()) {
            buf.append(": ");
            buf.append(getValue(VALUE_INDEX));
        }
        if(exception != null) {
        		if ( exception.getMessage() == null )
        		{
	                buf.append("\nCaused by: ");
	                buf.append(exception.getClass().getName());
        		}
        		else
        		{
	        		// The cause's message is left out when the value text already ends with it, so
	        		// the same text is not printed twice.
	        		if ( !getValue(VALUE_INDEX).isNull() )
	        		{
	        			if ( !getValue(VALUE_INDEX).toString().endsWith( exception.getMessage() ) )
	        			{
			                buf.append("\nCaused by: ");
			                buf.append(exception.getMessage());	
	        			}
	        		}
	        		else
	        		{
		                buf.append("\nCaused by: ");
		                buf.append(exception.getMessage());	
	        		}
	        		// walk the cause chain, skipping repeated messages
	        		Throwable t = exception;
	        		String lastTrace = exception.getMessage();
		        	// Stops when a cause is null or is its own cause; lastTrace only advances on
		        	// non-null messages, so a chain with messages A, A, null, A adds just one
		        	// line, Caused by: null, after the first A.
		        	while(t != t.getCause() && t.getCause() != null )
		        	{
		        			t = t.getCause();
		    				if ( lastTrace == null || !lastTrace.equals( t.getMessage() ))
		    				{
			    				if ( t.getMessage() != null )
			    				{
			    					lastTrace = t.getMessage();
			    				}
				        		buf.append("\nCaused by: ");
				        		buf.append(t.getMessage());
				        }
		        	}
        		}
        }
        // The step trace comes after all cause lines.
        buf.append(getTrace());
        return buf.toString();
    }

    /**
     * Copies field names and values one by one from another exception, creating the array first if
     * needed; any other kind of value, or a null exception, makes this one null. The cause and
     * step list are shared by reference, and the local index is copied only when the source has
     * one.
     */
    public void copyFrom(Value value) {
        if (value instanceof ScriptExceptionValue) {
      				if (value.isNull()) {
      					setNull();
      				} else {
      					if (elements == null) setValues(((RecordDataType)dataType).createValueArray());
      					for (int i=0 ; i<elements.length ; i++) {
      						elements[i].name = value.getName(i);
      						elements[i].value.copyFrom(value.getValue(i)); 
      					}
                ScriptExceptionValue other = (ScriptExceptionValue) value;
                exception = other.exception;
                stack = other.stack;
                // some exceptions are local and shouldn't be thrown the whole way up the stack
                if (other.localExceptionIndex != null ){
                		localExceptionIndex  = new Integer(other.localExceptionIndex.intValue());
                }
              }
      			} else {
      				setNull();      				
      			}
    }

    /**
     * Counts as null when the field array was never created or the name is null; id and value are
     * not checked.
     */
    public boolean isNull() {
    		return elements == null || getValue(NAME_INDEX).isNull();
    }

    /**
     * Clears the four fields plus cause and stack; isNull then reports true because the name is
     * null.
     */
    public void setNull() {
        getValue(ID_INDEX).setNull();
        getValue(NAME_INDEX).setNull();
        getValue(VALUE_INDEX).setNull();
        getValue(TRACE_INDEX).setNull();
        exception = null;
        stack = null;
    }

    /**
     * Uses the name alone, so exceptions with the same name hash alike whatever their id or
     * message.
     */
    public int hashCode() {
        return getValue(NAME_INDEX).hashCode();
    }

    public int fastHash() {
        return getValue(NAME_INDEX).fastHash();
    }

    /**
     * Ids not registered in nameMap fall back to *UnknownException.
     */
    private static String getExceptionName(int id) {
        String st = (String)nameMap.get(new Integer(id));
        if(st == null) st = "*UnknownException";
        return st;
    }
    
    public static String getExceptionValue(int id) {
        return getExceptionValue(id, (Object[])null);
    }
    
    /**
     * Passes the id and optional args (null for none) to the script resource bundle's getMessage.
     */
    public static String getExceptionValue(int id, Object[] args) {
        return ScriptResources.getBundle().getMessage(id, args);
    }

    /**
     * Starts at 0 and is changed by the four-argument newException, copyFrom or
     * setLocalExceptionIndex; it can be null after setLocalExceptionIndex(null).
     */
    public Integer getLocalExceptionIndex() {
        return localExceptionIndex;
    }

    public void setLocalExceptionIndex(Integer localExceptionIndex) {
        this.localExceptionIndex = localExceptionIndex;
    }

    
    /**
     * Returns the throwable itself when it is an InvocationFailedException, or an IafException
     * with error code 2915046. An IafException with any other code gives null. A
     * QueryEngineException with a non-null cause that is not itself is searched recursively
     * through that cause, and anything else gives null.
     */
    public Exception extractSOAPFault(Throwable ex) {
        if (ex instanceof InvocationFailedException) {
            return (Exception)ex;
        } 
        if (ex instanceof IafException) {
            if (((IafException)ex).getErrorCode() == 2915046 ) {
                return (Exception)ex;
            }
        } else if (ex.getCause() != null && ex.getCause() != ex) {
            if (ex instanceof QueryEngineException || ex instanceof IafException) {
                return extractSOAPFault(ex.getCause());
            }
        }
        return null;
    
    }

    
    /**
     * Some ids share a name, e.g. 1900019 and 1900020 both map to CursorTypeMismatchException, so
     * a name alone does not identify its id.
     */
    static
    {
        nameMap.put(new Integer(1900005), DEFSET_NAME+"CannotExecuteSelectException");
        nameMap.put(new Integer(1900021), DEFSET_NAME+"CannotOpenCursorException");
        nameMap.put(new Integer(1900004), DEFSET_NAME+"CannotOpenNonSelectException");
        nameMap.put(new Integer(1900002), DEFSET_NAME+"CursorAlreadyOpenException");
        nameMap.put(new Integer(1900003), DEFSET_NAME+"CursorNotOpenException");
        nameMap.put(new Integer(1900020), DEFSET_NAME+"CursorTypeMismatchException");
        nameMap.put(new Integer(1900019), DEFSET_NAME+"CursorTypeMismatchException");
        nameMap.put(new Integer(1900029), DEFSET_NAME+"DuplicateNameException");
        nameMap.put(new Integer(1900009), DEFSET_NAME+"EvaluationException");
        nameMap.put(new Integer(1900024), DEFSET_NAME+"IllegalArgumentException");
        nameMap.put(new Integer(1900027), DEFSET_NAME+"IllegalArgumentException");
        nameMap.put(new Integer(1900025), DEFSET_NAME+"IllegalStateException");
        nameMap.put(new Integer(1900030), DEFSET_NAME+"IllegalStateException");
        nameMap.put(new Integer(1900031), DEFSET_NAME+"NotAllowedException");
        nameMap.put(new Integer(1900032), DEFSET_NAME+"NotFoundException");
        nameMap.put(new Integer(1900033), DEFSET_NAME+"NotSupportedException");
        nameMap.put(new Integer(1900013), DEFSET_NAME+"NullVariableException");
        nameMap.put(new Integer(1900022), DEFSET_NAME+"ParseException");
        nameMap.put(new Integer(1900023), DEFSET_NAME+"ParseException");
        nameMap.put(new Integer(1900015), DEFSET_NAME+"PipeNotOpenException");
        nameMap.put(new Integer(1900006), DEFSET_NAME+"ProcedureClosedException");
        nameMap.put(new Integer(1900034), DEFSET_NAME+"ProtocolException");
        nameMap.put(new Integer(1900026), DEFSET_NAME+"SecurityException");
        nameMap.put(new Integer(1900011), DEFSET_NAME+"SystemException");
        nameMap.put(new Integer(1900012), DEFSET_NAME+"TransactionClosedException");
        nameMap.put(new Integer(1900035), DEFSET_NAME+"TransactionFailureException");
        nameMap.put(new Integer(1900008), DEFSET_NAME+"UnexpectedRowCountException");
        nameMap.put(new Integer(1900016), DEFSET_NAME+"UnexpectedRowCountException");
        nameMap.put(new Integer(1900014), DEFSET_NAME+"UnopenedCursorReturnedException");
        nameMap.put(new Integer(1900041), DEFSET_NAME+"SOAPFaultException");
                
        // internally defined exceptions
        nameMap.put(new Integer(CODE_COMPENSATE), "COMPENSATE");
        nameMap.put(new Integer(CODE_ROLLBACK), "ROLLBACK");
    }
   
}
