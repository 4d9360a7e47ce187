/*
 * Base for the DDL generators: it keeps its base class's data source meta info and query context,
 * and maps a data type to that source's compatible native type string.
 */
package com.telrator.server.ddl;

import com.telrator.data.DataType;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.physical.util.sql.BaseSqlGenerator;
import com.telrator.server.qe.util.QEDataSourceMetaInfo;

public class AbstractDDLGenerator extends BaseSqlGenerator {

  public AbstractDDLGenerator (QEDataSourceMetaInfo metaInfo, QueryExecutionContext queryContext) {
    super(metaInfo, queryContext);
  }

  public String generateDataTypeSQL(DataType dtype) {
    return getMetaInfo().getDataSourceMetaInfo().getCompatibleNativeDataType(dtype);
  }

}
