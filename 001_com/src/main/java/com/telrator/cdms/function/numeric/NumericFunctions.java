package com.telrator.cdms.function.numeric;

/**
 * This enumerates the standard (built-in) Numeric Functions.
 */
public interface NumericFunctions 
   extends NumericMetadata
{
   /** The list of classes of the built-in functions. */
   public static final Class[] functions = 
   {
       AbsFunction.class,
       AcosFunction.class,
       AsinFunction.class,
       Atan2Function.class,
       AtanFunction.class,
       CbrtFunction.class,
       CeilFunction.class,
       CeilingFunction.class,
       CosFunction.class,
       CotFunction.class,
       DegreesFunction.class,
       ExpFunction.class,
       FactorialFunction.class,
       FloorFunction.class,
       LnFunction.class,
       Log10Function.class,
       LogFunction.class,
       ModFunction.class,
       Numeric_LogFunction.class,
       PiFunction.class,
       PowerFunction.class,
       PowFunction.class,
       RadiansFunction.class,
       RandFunction.class,
       RandomFunction.class,
       RoundFunction.class,
       RownumFunction.class,
       SignFunction.class,
       SinFunction.class,
       SqrtFunction.class,
       TanFunction.class
   };
}
