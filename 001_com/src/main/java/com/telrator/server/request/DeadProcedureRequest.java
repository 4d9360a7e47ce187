/*
 * Stands in for a procedure request that has finished, keeping its path, call string, procedure
 * and data source id. Output values, child requests and parameter conversion go to the live
 * request through the soft reference kept by the parent class, and give null once that request has
 * been collected. Invoking again always throws.
 */
package com.telrator.server.request;

import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.repository.Procedure;

import java.util.List;

public class DeadProcedureRequest extends DeadRequest implements ProcedureRequest {

    private Path procedurePath;
    private String procedureCallString;
    private Procedure procedure;
    private int procedureDatasourceId;

    /**
     * Constructor for DeadProcedureRequest.
     * @param r
     */
    public DeadProcedureRequest(ProcedureRequest r)
    {
        super(r);
        this.procedurePath = r.getProcedurePath();
        this.procedureCallString = r.getProcedureCallString();
        this.procedure = r.getProcedure();
        // With a null procedure the data source id stays at the int default of 0.
        if (procedure != null) this.procedureDatasourceId = procedure.getDatasourceId();
    }

	public Value[] convertStringParamsToValues(String[] params)
	{
        // The cast holds because the reference kept by the parent class is the ProcedureRequest
        // passed to the constructor.
        ProcedureRequest r = (ProcedureRequest)getRealRequest();
        if (r != null) {
            return r.convertStringParamsToValues(params);
        }
        return null;
	}

    public Value[] convertStringToParamValues(String parameters) {
        ProcedureRequest r = (ProcedureRequest)getRealRequest();
        if (r != null) return r.convertStringToParamValues(parameters);
        return null;
    }

	public List<RequestInfo> getChildRequests()
	{
        ProcedureRequest r = (ProcedureRequest)getRealRequest();
        if (r != null) {
            return r.getChildRequests();
        }
        return null;
	}

	public Value[] getOutputValues()
	{
        ProcedureRequest r = (ProcedureRequest)getRealRequest();
        if (r != null) {
            return r.getOutputValues();
        }
        return null;
	}

	public Procedure getProcedure()
	{
		return procedure;
	}

	public String getProcedureCallString()
	{
		return procedureCallString;
	}

	public Path getProcedurePath()
	{
		return procedurePath;
	}

	public int getProcedureDatasourceId()
	{
		return procedureDatasourceId;
	}

	public void invoke(Value[] params)
	{
		// Rethrows the live request's recorded failure unchanged when it is a RuntimeException or
		// Error; a checked Throwable is wrapped in a RuntimeException.
		if (getException() != null)
		{
			Throwable t = getException();
			if (t instanceof RuntimeException) throw (RuntimeException) t;
			if (t instanceof Error) throw (Error) t;
			throw new RuntimeException(t);
		}
		// Reached when the earlier invocation had no exception, so a dead request can never run
		// its procedure again.
		throw new IllegalStateException("Procedure has already been invoked");
	}

	public void releaseMemory()
	{
		// Do nothing
	}

	/**
	 * Goes through invoke, so it throws in the same two ways.
	 */
	public void invokeTest(Value[] params)
	{
		invoke(params);
	}

}
