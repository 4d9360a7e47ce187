package com.telrator.client.data.admin.resource;

/**
 * A data source: its type (adapter) with the attributes of the resource.
 */
public class CaDataSourceResource extends CaResource {

  private String dataSourceType;

  public String getDataSourceType() {
    return dataSourceType;
  }
}
