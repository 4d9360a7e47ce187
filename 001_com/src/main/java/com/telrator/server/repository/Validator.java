/*
 * Single-method contract that takes type and id arrays, input and output repository connections
 * and an attribute list.
 */
package com.telrator.server.repository;

import com.telrator.common.api.AttributeList;

public interface Validator {
        
    /**
     * Declared to throw any Exception.
     */
    void validate( Short[] types, Integer[] ids, RepositoryConnection inputRepository, RepositoryConnection outputRepository, AttributeList attributes ) throws Exception;

}
