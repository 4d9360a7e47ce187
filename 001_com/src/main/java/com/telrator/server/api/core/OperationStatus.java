package com.telrator.server.api.core;

import java.io.Serializable;

/**
 * Indicates the status of various operations performed in the API layer.
 * 
 */
public enum OperationStatus implements Serializable {
	CANCELED,
	FAIL,
	INCOMPLETE,
	SUCCESS,
	WAITING;

    /**
     * Java serializes enum constants by name and ignores this field for enum types.
     */
    private static final long serialVersionUID = 1L;
}
