package com.telrator.cdms.datasource.introspect.task;

import com.telrator.common.repository.LinkableResourceId;
import com.telrator.server.task.TaskResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The ids of introspectable resources that a GetIntrospectableResourceIdsTask has found so far, and the time of
 * the data source's last update.
 */
public class GetIntrospectableResourceIdsResult extends TaskResult<LinkableResourceId> {
  protected Date lastUpdate;

  public GetIntrospectableResourceIdsResult() {
    this.setResultList(new ArrayList<LinkableResourceId>());
  }

  public Date getLastUpdate() {
    return lastUpdate;
  }

  public void setLastUpdate(Date lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  public List<LinkableResourceId> getResourceIdentifiers() {
    return getResultList();
  }
}
