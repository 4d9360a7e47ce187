/*
 * Maps a target address and SOAP action pair to a port path string.
 */
package com.telrator.server.soa.runtime.implementation.cis.dispatch;

public interface IPathMap {
  public String get(String targetAddress, String soapAction);
  public void put(String targetAddress, String soapAction, String portPath);
  public void remove(String targetAddress, String soapAction);
}
