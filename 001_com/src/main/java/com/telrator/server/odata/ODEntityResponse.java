/*
 * Wraps a single OEntity as an odata4j EntityResponse, returning the constructor's entity
 * unchanged.
 */
package com.telrator.server.odata;

import org.odata4j.core.OEntity;
import org.odata4j.producer.EntityResponse;

public class ODEntityResponse implements EntityResponse {

    private OEntity entity;
    
    public ODEntityResponse(OEntity entity) {
        this.entity = entity  ;
    }
    
    @Override
    public OEntity getEntity() {
        return this.entity;
    }

}
