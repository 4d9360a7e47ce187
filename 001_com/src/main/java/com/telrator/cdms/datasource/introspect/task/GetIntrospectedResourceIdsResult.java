package com.telrator.cdms.datasource.introspect.task;

import com.telrator.common.repository.PathType;
import com.telrator.server.task.TaskResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The ids of introspected resources that a GetIntrospectedResourceIdsTask has found so far, and the time of
 * the data source's last update.
 */
public class GetIntrospectedResourceIdsResult extends TaskResult<PathType> {
  protected Date lastUpdate;

  public GetIntrospectedResourceIdsResult() {
    this.setResultList(new ArrayList<PathType>());
  }

  public Date getLastUpdate() {
    return lastUpdate;
  }

  public void setLastUpdate(Date lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  public List<PathType> getResourceIdentifiers() {
    return getResultList();
  }
}
