/*
 * Builds an Adapter or JdbcAdapter from a definition and module name.
 */
package com.telrator.cdms.datasource.util.driver;

public interface AdapterFactory {
	public Adapter getAdapter(AdapterDefinition adapterDef, String moduleName);
	public JdbcAdapter getJdbcAdapter(AdapterDefinition adapterDef, String moduleName);
}
