package com.telrator.server.services;

import com.telrator.common.repository.Path;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.namespace.QName;

// This class maintains mapping between CompositeInformationSchema resources
// and actual members and other supporting information of JAX WS service.
public class MethodSignatureMapping{ // Method to Procedure - in JAX-WS/CIS scope
    
    private QName requestWrapper; // Name of the requestWrapper object
    
    private QName responseWrapper; // Name of the responseWrapper object
    
    /**
     * The element at position i-1 describes procedure parameter number i.
     */
    private ArrayList<Parameter> paramElemNames; // index to IParam name mapping
    
    private HashMap<QName,Path> methodMapping; // Method name to CIS resource path mapping
    
    public MethodSignatureMapping(){
        paramElemNames = new ArrayList<Parameter>();
        methodMapping = new HashMap<QName,Path>();
    }
    
    // Setters/ getters for class attributes
    public void setRequestWrapperQName(QName reqWrapperName){
        requestWrapper = reqWrapperName;
    }
    public QName getRequestWrapperQName(){
        return requestWrapper;
    }
    
    public void setResponseWrapper(QName resWrapperName){
        responseWrapper = resWrapperName;
    }
    public QName getResponseWrapperQName(){
        return responseWrapper;
    }
    
    public void addParamQName(Parameter iParam){
        paramElemNames.add(iParam);
    }
    
    /**
     * An index of 0, or one past the list size, throws IndexOutOfBoundsException.
     */
    public Parameter getParamQName(int i){
        // Note - parameter index following CIS convention i.e. starts with 1, not with 0
        return paramElemNames.get(i-1);
    }
    
    /**
     * The slot must already exist, added through addParamQName, because the list is read and set,
     * never grown here.
     */
    public void setParamQName(int i,Parameter iParam){
        // Note - parameter index following CIS convention i.e. starts with 1, not with 0
        Parameter iParamQName = paramElemNames.get(i-1);
        // An empty (null) slot takes the caller's object. Otherwise a new Parameter is built from
        // its name and header flag, so the caller's instance is not stored.
        if (iParamQName == null)
            iParamQName = iParam;
        else {
            // iParamQName is at this point built manually for reference purpose
            iParamQName = new Parameter(iParam.elementName,iParam.isHeader);
        }
        paramElemNames.set(i-1, iParamQName);
    }
    
    /**
     * This returns the internal list itself, so changes made by the caller change this mapping.
     */
    public ArrayList<Parameter> getParamQNames(){
        return paramElemNames;
    }
    
    public HashMap<QName, Path> getMethodMapping(){
        return this.methodMapping;
    }
    
    /**
     * Returns null when the method name has no mapping.
     */
    public Path WebMethod2CisResource(QName webMethodName){
        return methodMapping.get(webMethodName);
    }
    
    /**
     * A second call with the same method name replaces the earlier path.
     */
    public void setMethodMapping(QName webMethodName,Path cisResourcePath){
        methodMapping.put(webMethodName, cisResourcePath);
    }
    
    /**
     * This is an inner class, so each Parameter needs an enclosing MethodSignatureMapping instance
     * to be created.
     */
    public class Parameter {
        // This is an element defined in jax-ws part and used as reference
        // rest of the data either dynamically obtained, or maintained in MethodSignatureMapping
        public QName elementName;
        public boolean isHeader;
        
        // Note - the mapping is kept in paramElemNames, where the 
        // index represents CIS procedure parameter number.
        public Parameter(QName elementName,boolean isHeader){
            this.elementName = elementName;
            this.isHeader = isHeader;
        }
    }
}
