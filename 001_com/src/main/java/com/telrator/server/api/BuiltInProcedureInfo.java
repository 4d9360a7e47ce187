/*
 * Describes a built-in procedure for registration: its name, implementation state, annotation and
 * ordered parameter list. ApiOperation.createInfo fills one with a request input and response and
 * fault outputs.
 */
package com.telrator.server.api;

import com.telrator.data.DataType;
import com.telrator.server.request.FakeParameter;

import java.util.ArrayList;
import java.util.List;

public class BuiltInProcedureInfo
{

    /**
     * Values for setState; createInfo passes one of them through its status argument.
     */
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_NOT_IMPLEMENTED = 1;
    public static final int STATE_NOT_VERIFIED = 2;
    public static final int STATE_OK = 3;


    // Information on the built-in procedure
    private String name;
    private String annotation;
    /**
     * Parameters keep the order in which they are added, and getParameters returns this same list.
     */
    private List parameters = new ArrayList();
    private int state;

    // Set Get methods
    public String getAnnotation()
    {
        return annotation;
    }

    public void setAnnotation(String annotation)
    {
        this.annotation = annotation;

    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }


    public int getState()
    {
        return this.state;
    }

    public void setState(int state)
    {
        this.state = state;
    }


    public List getParameters()
    {
        return parameters;
    }


    public void addParameter(FakeParameter param)
    {
        parameters.add(param);
    }


    public void addParameter(String name, byte direction, DataType type)
    {
        if ((name == null) || (type == null))
            throw new IllegalArgumentException();
        // Parameters created here have no owner and use nullable flag 1; use the four-argument
        // overload to set a different flag. A null name or type is rejected before anything is
        // added.
        parameters.add(new FakeParameter(null, name, direction, type, (byte) 1));
    }


    public void addParameter(String name, byte direction, DataType type, byte nullable)
    {
        if ((name == null) || (type == null))
            throw new IllegalArgumentException();
        parameters.add(new FakeParameter(null, name, direction, type, nullable));
    }
}
