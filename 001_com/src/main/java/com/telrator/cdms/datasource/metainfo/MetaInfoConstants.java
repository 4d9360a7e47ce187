package com.telrator.cdms.datasource.metainfo;

/**
 * The capability keys that the server reads from a data source's capabilities (see
 * Capabilities); MetaInfoConstantExtractor lists them for the capability tools.
 */
public interface MetaInfoConstants {
  String COMP_EQ_PATTERN = "comp.eq_pattern";
  String COMP_EXCEPT_PATTERN = "comp.except_pattern";
  String COMP_GE_PATTERN = "comp.ge_pattern";
  String COMP_GT_PATTERN = "comp.gt_pattern";
  String COMP_INTERSECT_PATTERN = "comp.intersect_pattern";
  String COMP_IS_NOT_NULL_PATTERN = "comp.is_not_null_pattern";
  String COMP_IS_NULL_PATTERN = "comp.is_null_pattern";
  String COMP_LE_PATTERN = "comp.le_pattern";
  String COMP_LIKE_PATTERN = "comp.like_pattern";
  String COMP_LT_PATTERN = "comp.lt_pattern";
  String COMP_NE_PATTERN = "comp.ne_pattern";
  String COMP_UNION_PATTERN = "comp.union_pattern";
  String EXPR_DATE = "expr.date";
  String EXPR_DATETIME = "expr.datetime";
  String EXPR_MAP_EXTNAME_FUNCTION = "expr.map_extname_function";
  String EXPR_TIME = "expr.time";
  String INTROSPECT_MAX_BATCH_SIZE = "introspect.max_batch_size";
  String INTROSPECT_OVERRIDE_PARALLELISM_DEGREE = "introspect.override_parallelism_degree";
  String INTROSPECT_RELATIONAL_INCLUDE_CATALOG = "introspect.relational.include_catalog";
  String INTROSPECT_RELATIONAL_INCLUDE_PROCEDURE = "introspect.relational.include_procedure";
  String INTROSPECT_RELATIONAL_INCLUDE_SCHEMA = "introspect.relational.include_schema";
  String INTROSPECT_RELATIONAL_INCLUDE_TABLE = "introspect.relational.include_table";
  String INTROSPECT_RELATIONAL_INCLUDE_TABLE_FOREIGN_KEYS = "introspect.relational.include_table.foreign_keys";
  String INTROSPECT_RELATIONAL_INCLUDE_TABLE_INDEXES = "introspect.relational.include_table.indexes";
  String INTROSPECT_RELATIONAL_INCLUDE_TABLE_PRIMARY_KEYS = "introspect.relational.include_table.primary_keys";
  String INTROSPECT_USE_INTROSPECTOR_1 = "introspect.use_introspector_1";
  String INTROSPECT_WRAPPED = "introspect.wrapped";
  String JDBCDS_CATALOGS_IN_TABLES = "jdbcds.catalogs_in_tables";
  String JDBCDS_DATATYPE_MAX_BINARY_LENGTH = "jdbcds.datatype.max_binary_length";
  String JDBCDS_DATATYPE_MAX_BLOB_LENGTH = "jdbcds.datatype.max_blob_length";
  String JDBCDS_DATATYPE_MAX_CHAR_LENGTH = "jdbcds.datatype.max_char_length";
  String JDBCDS_DATATYPE_MAX_CLOB_LENGTH = "jdbcds.datatype.max_clob_length";
  String JDBCDS_DATATYPE_MAX_PRECISION = "jdbcds.datatype.max_precision";
  String JDBCDS_DATATYPE_MAX_SCALE = "jdbcds.datatype.max_scale";
  String JDBCDS_DATATYPE_MAX_VARBINARY_LENGTH = "jdbcds.datatype.max_varbinary_length";
  String JDBCDS_DATATYPE_MAX_VARCHAR_LENGTH = "jdbcds.datatype.max_varchar_length";
  String JDBCDS_DATATYPE_MIN_BINARY_LENGTH = "jdbcds.datatype.min_binary_length";
  String JDBCDS_DATATYPE_MIN_CHAR_LENGTH = "jdbcds.datatype.min_char_length";
  String JDBCDS_DATATYPE_MIN_PRECISION = "jdbcds.datatype.min_precision";
  String JDBCDS_DATATYPE_MIN_SCALE = "jdbcds.datatype.min_scale";
  String JDBCDS_DATATYPE_MIN_VARBINARY_LENGTH = "jdbcds.datatype.min_varbinary_length";
  String JDBCDS_DATATYPE_MIN_VARCHAR_LENGTH = "jdbcds.datatype.min_varchar_length";
  String JDBCDS_NO_SUPPORT_PARALLEL_INSERTS = "jdbcds.no_support_parallel_inserts";
  String JDBCDS_SCHEMAS_IN_TABLES = "jdbcds.schemas_in_tables";
  String JDBCDS_TABLE_NAME_MAX_LENGTH = "jdbcds.table.name.max_length";
  String JDBCDS_UPDATE_NOT_SUPPORTED_NATIVE_DATATYPE = "jdbcds.update_not_supported_native_datatype";
  String SQL_DISTINCT_CLAUSE = "sql.distinct.clause";
  String SQL_EXCEPT_CLAUSE = "sql.except.clause";
  String SQL_EXIST_CLAUSE = "sql.exist.clause";
  String SQL_GROUPBY_CLAUSE = "sql.groupby.clause";
  String SQL_HAVING_CLAUSE = "sql.having.clause";
  String SQL_INTERSECT_CLAUSE = "sql.intersect.clause";
  String SQL_JOIN_ON_CLAUSE = "sql.join_on.clause";
  String SQL_ORDERBY_CLAUSE = "sql.orderby.clause";
  String SQL_SELECT_CLAUSE = "sql.select.clause";
  String SQL_SELECT_CLAUSE_NATIVE_DATATYPES = "sql.select.clause.native.datatypes";
  String SQL_UNION_CLAUSE = "sql.union.clause";
  String SQL_WHERE_CLAUSE = "sql.where.clause";
}
