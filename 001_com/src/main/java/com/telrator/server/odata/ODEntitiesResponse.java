/*
 * Holds an entity set and its entity list as an odata4j EntitiesResponse. It always reports an
 * inline count of 0 and a null skip token, so callers get no count and no paging continuation.
 */
package com.telrator.server.odata;

import java.util.List;

import org.odata4j.core.OEntity;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.producer.EntitiesResponse;

class ODEntitiesResponse implements EntitiesResponse
{

  private EdmEntitySet edmEntitySet;
  private List<OEntity> entities;

  public ODEntitiesResponse(EdmEntitySet edmEntitySet, List<OEntity> entities)
  {

    this.edmEntitySet = edmEntitySet;

    this.entities = entities;
  }

  @Override
  public EdmEntitySet getEntitySet()
  {

    return edmEntitySet;
  }

  @Override
  public List<OEntity> getEntities()
  {

    return entities;

  }

  @Override
  public Integer getInlineCount()
  {

    return 0;
  }

  @Override
  public String getSkipToken()
  {

    return null;
  }

}
