/*
 * Represents a data source whose adapter cannot be used: it reports its type and adapter name from
 * its container's attributes and is never enabled. Every connect, enable, introspect, edit and
 * update operation throws a DataSourceException, with the error code chosen by
 * getDataSourceException.
 */
package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.util.driver.AdapterManager;
import com.telrator.server.request.TransactionContext;

import java.util.Map;

public class UnknownDataSource extends AbstractDataSource {

  @Override
  public String getType() {
  	// Null when no container is attached; the same holds for getAdapterName.
  	if (dsContainer==null) return null;
  	return (String) dsContainer.getAttribute("type");
  }
  
  @Override
  public String getAdapterName() {
  	if (dsContainer==null) return null;
  	return (String) dsContainer.getAttribute("driverName");
  }
  
  @Override
  public boolean isEnabled() {
  	return false;
  }
  
  @Override
  protected DataSourceConnection createIafConnection(
      TransactionContext tcontext) throws DataSourceException {
  	throw getDataSourceException();
  }
  
  @Override
  public synchronized void enable(boolean status) throws DataSourceException {
  	throw getDataSourceException();
  }
  
	@Override
	public Introspector getIntrospector(int state) throws DataSourceException {
  	throw getDataSourceException();
	}
	
	@Override
  protected void initIntrospectEvent() throws DataSourceException {
  	throw getDataSourceException();
  }
  
  @Override
  protected void initEditEvent() throws DataSourceException {
  	throw getDataSourceException();
  }
  
  @Override
  protected boolean validateProperties(
      Map<? super String, Object> currProperties,
      Map<? super String, Object> newProperties) throws DataSourceException {
  	throw getDataSourceException();
  }
  
  @Override
  public void update(Map<? super String, Object> properties) throws DataSourceException {
  	throw getDataSourceException();
  }
  
  @Override
  protected void updateProperties(
      Map<? super String, Object> currProperties,
      Map<? super String, Object> newProperties) throws DataSourceException {
  	throw getDataSourceException();
  }
  
  /**
   * Returns without error, unlike the other operations.
   */
  @Override
  protected void validateConnection() throws DataSourceException {
  	// NOOP
  }

	/**
	 * Returns rather than throws so each caller can throw it. An adapter name that AdapterManager
	 * reports as desupported gives code 3954041 and anything else gives
	 * CODE_DS_TYPE_NOT_FOUND_EXCEPTION; both carry the adapter name, which may be null.
	 */
	private DataSourceException getDataSourceException() {
		// See if the adapter type has been de-supported
		AdapterManager adman = AdapterManager.Provider.getInstance();
		if (adman.isAdapterDesupported(getAdapterName())) {
			return new DataSourceException(3954041, 
					new Object[] {getAdapterName()} );
		}
		return new DataSourceException(CODE_DS_TYPE_NOT_FOUND_EXCEPTION, 
				new Object[] {getAdapterName()} );
	}

}
