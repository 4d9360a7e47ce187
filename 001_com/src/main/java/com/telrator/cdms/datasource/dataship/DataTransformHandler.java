/*
 * Transfer task set up with the data type systems it converts between.
 */
package com.telrator.cdms.datasource.dataship;

public interface DataTransformHandler extends CisProxyTransferTask {
  public void setSrcType(TransferTask.DataTypeSystem srcType);
  public void setDstType(TransferTask.DataTypeSystem dstType);
}
