/*
 * Holds the transform module's message catalogue: integer message codes, the English text for
 * each, and the ResourceBundleParams that TransformException returns as its bundle factory.
 * getContents hands the code-to-text table to CompositeResourceBundle, keyed by each code written
 * as a decimal string, so a code resolves only if a row with exactly that key exists. getBundle
 * obtains the bundle instance from the shared params.
 */
package com.telrator.server.transform;

import com.telrator.common.CompositeResourceBundle;
import com.telrator.common.ResourceBundleParams;

public class TransformResources
extends CompositeResourceBundle
{
    /**
     * The module name is passed both into the bundle params and into every TransformException.
     */
    public static final String MODULE = "transform";
            
    /**
     * Built once from this class's name, its class loader and MODULE, and shared by
     * getBundleParams and getBundle.
     */
    private static final ResourceBundleParams bundleParams = new ResourceBundleParams( 
            TransformResources.class.getName(), TransformResources.class.getClassLoader(), MODULE );

    /**
     * Each code is a key into the contents table below; adding a code needs a matching row there,
     * or its message cannot be found by that key.
     */
    public static final int CODE_SOURCE_NOT_SPECIFIED     =      1900001;
    public static final int CODE_SOURCE_NOT_FOUND         =      1900002;
    public static final int CODE_RESOURCE_NOT_TRANSFORMABLE =  1900003;
    public static final int CODE_NOT_TRANSFORMATION       =    1900004;
    public static final int CODE_NO_MODEL                 =    1900005;
    public static final int CODE_NO_STYLESHEET            =    1900006;
    public static final int CODE_COMPILE_ERRORS           =    1900007;
    public static final int CODE_DESIGN_MISMATCH_PARAM_COUNT =         1900008;   
    public static final int CODE_DESIGN_MISMATCH_PARAMETER =           1900009;
    public static final int CODE_CANNOT_CREATE_TRANSFORM   =           1900010;
    public static final int CODE_NO_XQUERY                 =           1900011;
    public static final int CODE_XQUERY_STATIC_ERROR       =           1900012;
    public static final int CODE_XQUERY_DYNAMIC_ERROR      =           3900013;
    public static final int CODE_XQUERY_GLOBAL_PARAMETER_ERROR      =  1900014;
    public static final int CODE_SOURCE_EXECUTION_FAILED   =           1900015;
    public static final int CODE_TRANSFORM_TO_STREAMREADER_FAILED =    1900016;
    public static final int CODE_NO_XSLT                   =           1900017;
    public static final int CODE_XSLT_RESULT_NOT_XML       =           1900018;

    
    /**
     * Each row is a key and a message pattern; placeholders {0} to {3} take TransformException
     * arguments in order, so CODE_SOURCE_NOT_FOUND with path /a/b fills {0} in the text keyed
     * "1900002".
     */
    static final Object[][] contents = 
    {
        { Integer.toString(CODE_SOURCE_NOT_SPECIFIED), 
          "The transform does not have a source.  It must be rebound before it can be executed." },
        { Integer.toString(CODE_SOURCE_NOT_FOUND),    
          "Cannot find the source resource. The resource at path ''{0}'' does not exist or is not of the expected type." },
        { Integer.toString(CODE_RESOURCE_NOT_TRANSFORMABLE), 
          "Resources of type ''{0}'' cannot be transformed." },
        { Integer.toString(CODE_NOT_TRANSFORMATION), 
          "The procedure is not a transformation." },
        { Integer.toString(CODE_NO_MODEL), 
          "The transformation model is missing or corrupt." },
        { Integer.toString(CODE_NO_STYLESHEET), 
          "The transformation stylesheet cannot be generated or found." },
        { Integer.toString(CODE_COMPILE_ERRORS), 
          "Compile error(s): {0}" },
        { Integer.toString(CODE_DESIGN_MISMATCH_PARAM_COUNT), 
          "The number of parameters in the design does not match the number of parameters defined in the source procedure." },
        { Integer.toString(CODE_DESIGN_MISMATCH_PARAMETER),    
          "The parameter ''{0} {1}'' of the transformation does not match ''{2} {3}'' of the source procedure." },
        { Integer.toString(CODE_CANNOT_CREATE_TRANSFORM), 
          "Could not create transform named ''{0}'' in folder ''{1}''. {2}" },
        { Integer.toString(CODE_NO_XQUERY), 
          "The transformation XQuery source cannot be generated or found." },
        { Integer.toString(CODE_XQUERY_STATIC_ERROR), 
          "Error compiling XQuery source{0}: {1}." },
        { Integer.toString(CODE_XQUERY_DYNAMIC_ERROR), 
          "Error executing XQuery{0}: {1}." },
        { Integer.toString(CODE_XQUERY_GLOBAL_PARAMETER_ERROR), 
          "Error setting global parameter ''{0}'': {1}." },
        { Integer.toString(CODE_SOURCE_EXECUTION_FAILED), 
          "Error executing {0}: {1}" },
        { Integer.toString(CODE_TRANSFORM_TO_STREAMREADER_FAILED), 
          "Error transforming XQuery result to XML stream reader." },
        { Integer.toString(CODE_NO_XSLT), 
          "The transformation XSLT source cannot be generated or found." },
        { Integer.toString(CODE_XSLT_RESULT_NOT_XML), 
          "Cannot convert XSLT result to XML document." },

    };

    /**
     * Returns the shared static array itself, not a copy, so a caller changing it would affect
     * every later lookup.
     */
    @Override
    public Object[][] getContents() { return contents; }

    /**
     * TransformException.getBundleFactory returns this same object.
     */
    public static ResourceBundleParams getBundleParams() { return bundleParams; }
    public static CompositeResourceBundle getBundle() { return bundleParams.getBundle(null); }
}
