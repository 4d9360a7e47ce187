/*
 * Builds function metadata from a repository procedure. The constructor derives the name, a
 * placeholder syntax string, the allowed clauses, the input types and the output type from the
 * procedure's parameters, and it keeps the procedure id. accepts checks argument types for
 * castability against the stored input types. getOutputDataType calls accepts, so unsupported
 * arguments yield null instead of a type.
 */
package com.telrator.cdms.function;

import com.telrator.common.logging.Logger;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.server.repository.Procedure;

/**
 * This class represents a metadata object that defines the functional signature of an
 * object.
 * 
 * @see com.telrator.cdms.function.AbstractFunctionMetaData
 */
public class CustomFunctionMetaData extends AbstractFunctionMetaData implements FunctionConstants
{
   static private Logger logger = Logger.getLogger(CustomFunctionMetaData.class.getName());
   private DataType[] customInDataTypes;
   private int repoProcId;


   public CustomFunctionMetaData(int identifier, Procedure proc) {
      super(identifier);
      super.name       = proc.getName();
      super.shortDesc  = proc.getName();
      super.catagory   = "Custom";
      // One of the procedure's parameters supplies the output type and the rest are inputs; for
      // example, a procedure with 3 parameters gives inputCount 2.
      super.inputCount = proc.getNumParameters() - 1;
      StringBuffer buf = new StringBuffer();
      buf.append(proc.getName());
      buf.append('(');
      // Emits numbered placeholders separated by commas: for a procedure named F with inputCount 2
      // the syntax becomes F({0},{1}), and with inputCount 0 it is F().
      for (int i=0; i<inputCount; i++) {
         buf.append('{');
         buf.append(i);
         buf.append('}');
         if (i != inputCount-1)
            buf.append(',');
      }
      buf.append(')');
      super.syntax = buf.toString();
      customInDataTypes = new DataType[inputCount];
      int inputIndex = 0;
      // Walks all inputCount+1 parameters, and inputs keep their procedure order in
      // customInDataTypes; the array is filled exactly only when a single parameter takes the
      // output branch.
      for (int i=0; i<inputCount+1; i++) {
         // parameters with any of the direction bits 0xe set provide the output type
         if ((proc.getParameter(i).getDirection() & 0xe) > 0)
            this.outDataType = proc.getParameter(i).getDataType();
         else
            customInDataTypes[inputIndex++] = proc.getParameter(i).getDataType();
      }
      super.clauses = new String[]{"SELECT", "WHERE",
                                    "GROUP BY", "ORDER BY",
                                    "EXIST"};
      // Kept so callers can locate the repository procedure again through repoProcIdentifier.
      this.repoProcId = proc.getId();
   }

   /**
    * @see com.telrator.cdms.function.FunctionMetaData#getInputDataTypes()
    */
   public DataType[] getInputDataTypes() {
      return this.customInDataTypes;
   }

   /**
    * @see com.telrator.cdms.function.FunctionMetaData#repoProcIdentifier()
    */
   public int repoProcIdentifier() {
      return this.repoProcId;
   }

   /**
    * @see com.telrator.cdms.function.FunctionMetaData#accepts(com.telrator.data.DataType[])
    */
   public boolean accepts(final DataType[] ins)
   {
      if (ins == null) {
         if (logger.isDebug())
            logger.debug("WARNING: function '" + name + "' can't accept " +
                                                  "null parameter datatype");
         return false;
      }
      // Only the first inputCount entries of ins are checked. The first null or non-castable entry
      // makes the whole call return false, and the argument number in the log message is
      // one-based.
      for (int ndx = 0; ndx < inputCount; ndx++)
      {
         if (ins[ndx] == null) {
             if (logger.isDebug())
                logger.debug("WARNING: datatype of argument " + (ndx + 1)
                                     + " is null for function '" + name + "'");
             return false;
         }
         if (!DataTypeComparator.canCastTo(ins[ndx], customInDataTypes[ndx])) {
            if (logger.isDebug())
               logger.debug("WARNING: datatype '" + ins[ndx].getName()
                                     + "' of argument " + (ndx + 1)
                                     + " is not supported by function '" + name + "'");
            return false;
         }
      }
      return true;
   }

    /**
     * @param ins
     *           an array of DataType's
     * @return a DataType
     *
     */
    @Override
    public DataType getOutputDataType(final DataType[] ins)
    {
        // check to see if the data type supplied is supported by the function
        if (!accepts(ins)) {
            // Null tells the caller that these argument types are not supported.
            return null;
        }

        return this.outDataType;

    }
}
