/*
 * Defines a connection type that extends DataSourceConnection, with nested fetch options holding a
 * fetch size, a list of projections and a flag to skip adapter parsing, all set in the
 * constructor.
 */
package com.telrator.cdms.datasource.navigational;

import com.telrator.cdms.datasource.DataSourceConnection;

import java.util.List;

public interface SForceConnection extends DataSourceConnection
{

	public final class SFFetchOptions extends FetchOptions {

		List<Projection>	m_projectionList;
		List<Integer>	m_projectionPositionMap;
		boolean				m_bypassAdapterParsing;

		public SFFetchOptions(Integer fetchSize , List<Projection> projectionList, boolean bypassAdapterParsing) {
			// Only the fetch size goes to FetchOptions; its second argument is always null here.
			super(fetchSize, null);
			this.m_projectionList = projectionList;
			this.m_bypassAdapterParsing = bypassAdapterParsing;
		}

		public List<Projection> getProjectionList() {
			return m_projectionList;
		}

		public boolean bypassAdapterParsing() {
			return m_bypassAdapterParsing;
		}

	}

}
