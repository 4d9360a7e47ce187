/*
 * An empty interface that only extends the dataship package's DataShipThreshold.
 */
package com.telrator.cdms.datasource.dataship.limitations;

public interface DataShipThreshold extends com.telrator.cdms.datasource.dataship.DataShipThreshold {}
