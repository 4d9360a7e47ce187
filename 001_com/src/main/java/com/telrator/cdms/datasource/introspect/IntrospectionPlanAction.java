/*
 * Actions an introspection plan entry can request for one resource.
 */
package com.telrator.cdms.datasource.introspect;

public enum IntrospectionPlanAction {

    ADD_OR_UPDATE,
    ADD_OR_UPDATE_RECURSIVELY,
    REMOVE,

    ;

}
