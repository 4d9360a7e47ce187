-- Metadata repository schema for MySQL (com.telrator.server.repository.internal.MySQLRepository).
-- Run by DefaultRepositoryManager when the table metadata_version is missing.

create table metadata_version (
  version int not null
);

create table metadata_sequences (
  name varchar(255) not null primary key,
  nextValue bigint not null
);

create table metadata_commits (
  cid int not null primary key,
  globalcid int not null default 0,
  serverid int not null default 0,
  userid int,
  status tinyint,
  created bigint,
  annotation text
);

create table metadata (
  id int not null,
  cid int not null,
  pid int not null,
  name varchar(255),
  type smallint not null,
  subtype smallint not null,
  userid int,
  annotation text,
  position int not null default 0,
  flags int not null default 0,
  deleted bool not null default false,
  server_id int not null default 0,
  global_cid int not null default 0,
  datasource_id int not null default 0,
  primary key (id, cid)
);
create index metadata_pid_index on metadata (pid, cid);
create index metadata_name_index on metadata (name, type);
create index metadata_type_index on metadata (type, subtype);
create index metadata_cid_index on metadata (cid);
create index metadata_datasource_index on metadata (datasource_id, cid);
create index metadata_userid_index on metadata (userid);

create table metadata_attributes (
  id int not null,
  cid int not null,
  name varchar(255) not null,
  type tinyint not null,
  smallvalue varbinary(255),
  value longblob,
  valuelen int not null default 0,
  esc bool not null default false,
  primary key (id, cid, name)
);
create index metadata_attributes_name_index on metadata_attributes (name);
create index metadata_attributes_cid_index on metadata_attributes (cid);

create table metadata_dependencies (
  id int not null,
  cid int not null,
  path varchar(4000) not null,
  type smallint not null,
  signature longblob
);
create index metadata_dependencies_id_index on metadata_dependencies (id, cid);
create index metadata_dependencies_path_index on metadata_dependencies (path(255), type);
create index metadata_dependencies_cid_index on metadata_dependencies (cid);

create table metadata_datatype (
  id int not null,
  cid int not null,
  datatype longblob,
  compressed bool not null default false,
  primary key (id, cid)
);
create index metadata_datatype_cid_index on metadata_datatype (cid);

create table metadata_garbage (
  id int not null,
  cid int not null,
  primary key (id, cid)
);

create table metadata_locks (
  id int not null primary key,
  owner int not null,
  created bigint not null
);

create table max_deleted_cid (
  cid int not null default 0
);

create table security_members (
  domain_id int not null,
  id int not null,
  cid int not null,
  name varchar(255) not null,
  type smallint not null,
  password varchar(1024),
  deleted bool not null default false,
  isexternal bool not null default false,
  annotation text,
  rights int,
  server_id int not null default 0,
  global_cid int not null default 0,
  locked bool default false,
  primary key (id, cid)
);
create index security_members_name_index on security_members (domain_id, name, type);
create index security_members_cid_index on security_members (cid);

create table security_members_garbage (
  id int not null,
  cid int not null,
  primary key (id, cid)
);

create table security_group_members (
  group_id int not null,
  member_id int not null,
  cid int not null,
  deleted bool not null default false,
  server_id int not null default 0,
  global_cid int not null default 0,
  primary key (group_id, member_id, cid)
);
create index security_group_members_member_index on security_group_members (member_id, cid);
create index security_group_members_cid_index on security_group_members (cid);

create table security_group_members_garbage (
  group_id int not null,
  member_id int not null,
  cid int not null,
  primary key (group_id, member_id, cid)
);

create table security_privileges (
  resource_id int not null,
  resource_cid int not null,
  column_id int not null default 0,
  member_id int not null,
  cid int not null,
  privilege int not null
);
create index security_privileges_resource_index on security_privileges (resource_id, resource_cid, cid);
create index security_privileges_member_index on security_privileges (member_id);
create index security_privileges_cid_index on security_privileges (cid);

create table event_log (
  id bigint not null primary key,
  severity varchar(255),
  typeid int,
  status varchar(255),
  parentid bigint,
  description varchar(4000),
  time datetime(3),
  userid int,
  attributes longtext,
  snmpid int
);
create index event_log_time_index on event_log (time);

create table transaction_log (
  type smallint not null,
  serial bigint not null,
  timestamp bigint not null,
  txnid bigint not null,
  userid int,
  workunitid bigint,
  data longblob
);
create index transaction_log_txnid_index on transaction_log (txnid, serial);

create table timer_log (
  id int not null primary key,
  last_sched_time bigint,
  last_run_time bigint
);

create table ds_drivers (
  id int not null primary key,
  userid int,
  name varchar(255),
  type varchar(255),
  loaded tinyint not null default 0
);

create table ds_driver_properties (
  driver_id int not null,
  property_name varchar(255) not null,
  property_value text,
  required tinyint not null default 0,
  primary key (driver_id, property_name)
);

create table probe_samples (
  id int not null,
  sample1 bigint,
  sample2 bigint,
  sample3 bigint,
  sample4 bigint,
  sample5 bigint,
  sample6 bigint,
  creation_time datetime(3) not null
);
create index probe_samples_index on probe_samples (id, creation_time);

create table introspectable_cache_id (
  id int not null primary key,
  user_id int not null,
  datasource_id int not null,
  created timestamp null,
  last_access timestamp null
);
create index introspectable_cache_id_index on introspectable_cache_id (user_id, datasource_id);

create table introspectable_cache (
  id int not null,
  cache_id int not null,
  parent_id int not null,
  name varchar(255),
  type smallint,
  subtype smallint,
  link_target_id int
);
create index introspectable_cache_index on introspectable_cache (cache_id);

create table system_cluster_members (
  host_name varchar(255),
  jdbc_port int,
  display_name varchar(255),
  server_id int not null primary key,
  subject_dn varchar(1024),
  issuer_dn varchar(1024),
  server_name varchar(255)
);

create table change_token_log (
  server_id int not null,
  global_cid int not null,
  replace_token_range text
);
create index change_token_log_index on change_token_log (global_cid, server_id);

create table system_tasks (
  task_id bigint not null primary key,
  task_category varchar(255),
  task_type varchar(255),
  task_name varchar(4000),
  resource_ids longtext,
  from_resource_ids longtext,
  to_resource_ids longtext,
  user_id int,
  parent_task_id bigint,
  dependent_task_ids longtext,
  status varchar(64),
  start_time datetime(3) null,
  end_time datetime(3) null,
  processing_millis bigint,
  rows_processed bigint,
  scan_id int,
  chunk_number int,
  chunk_size bigint,
  flags int,
  error_code int,
  error_message longtext,
  task_data longblob,
  cid int,
  cleared bool not null default false
);
create index system_tasks_status_index on system_tasks (status);

create table system_data_objects (
  data_object_id int not null,
  data_object_type int not null,
  data_object_name varchar(255),
  data_object_desc text,
  data_object_defn_name varchar(255),
  data_object_defn_1 text,
  data_object_defn_2 text,
  enabled bool not null default false,
  primary key (data_object_type, data_object_id)
);

create table system_resources (
  id int not null primary key,
  cid int not null,
  pid int not null
);

create table system_domains (
  domain_id int not null primary key,
  domain_name varchar(255),
  domain_type varchar(255),
  annotation text,
  cid int
);

create table system_users (
  user_id int not null primary key,
  user_name varchar(255),
  domain_id int,
  annotation text,
  cid int,
  access_timestamp bigint not null default 0,
  reset_timestamp bigint not null default 0
);

create table system_groups (
  group_id int not null primary key,
  group_name varchar(255),
  domain_id int,
  annotation text,
  cid int
);

create table system_access_fail (
  user_id int not null,
  athn_fail_timestamp bigint not null default 0
);
create index system_access_fail_user_index on system_access_fail (user_id);
create index system_access_fail_userts_index on system_access_fail (user_id, athn_fail_timestamp);

create table system_datasources (
  datasource_id int not null primary key,
  datasource_name varchar(255),
  datasource_type varchar(255),
  annotation text,
  owner_id int,
  cid int,
  parent_path varchar(4000)
);

create table system_catalogs (
  catalog_id int not null primary key,
  catalog_name varchar(255),
  datasource_id int,
  datasource_name varchar(255),
  annotation text,
  owner_id int,
  cid int
);

create table system_schemas (
  schema_id int not null primary key,
  schema_name varchar(255),
  catalog_id int,
  catalog_name varchar(255),
  datasource_id int,
  datasource_name varchar(255),
  annotation text,
  owner_id int,
  cid int
);

create table system_tables (
  table_id int not null primary key,
  table_name varchar(255),
  table_type varchar(64),
  cardinality int,
  schema_id int,
  schema_name varchar(255),
  catalog_id int,
  catalog_name varchar(255),
  datasource_id int,
  datasource_name varchar(255),
  annotation text,
  owner_id int,
  cid int
);

create table system_columns (
  column_id int not null,
  column_name varchar(255),
  data_type varchar(255),
  ordinal_position int,
  jdbc_data_type int,
  column_length int,
  column_precision int,
  column_scale int,
  column_radix int,
  nullable int,
  is_nullable varchar(3),
  table_id int not null,
  table_name varchar(255),
  schema_id int,
  schema_name varchar(255),
  catalog_id int,
  catalog_name varchar(255),
  datasource_id int,
  datasource_name varchar(255),
  annotation text,
  owner_id int,
  cid int,
  has_col_priv bool not null default false,
  primary key (table_id, column_id)
);
create index system_columns_column_index on system_columns (column_id);

create table system_indexes (
  index_id int not null,
  index_name varchar(255),
  column_name varchar(255),
  ordinal_position int not null,
  sort_order char(1),
  table_id int not null,
  table_name varchar(255),
  schema_id int,
  schema_name varchar(255),
  catalog_id int,
  catalog_name varchar(255),
  datasource_id int,
  datasource_name varchar(255),
  owner_id int,
  isunique bool,
  iskey bool,
  cid int,
  index_type smallint,
  primary key (table_id, index_id, ordinal_position)
);

create table system_foreign_keys (
  fk_id int not null,
  fk_name varchar(255),
  ordinal_position int not null,
  fk_column_name varchar(255),
  fk_table_id int not null,
  fk_table_name varchar(255),
  fk_schema_id int,
  fk_schema_name varchar(255),
  fk_catalog_id int,
  fk_catalog_name varchar(255),
  fk_datasource_id int,
  fk_datasource_name varchar(255),
  pk_column_name varchar(255),
  pk_table_id int,
  pk_table_name varchar(255),
  pk_schema_id int,
  pk_schema_name varchar(255),
  pk_catalog_id int,
  pk_catalog_name varchar(255),
  pk_datasource_id int,
  pk_datasource_name varchar(255),
  owner_id int,
  cid int,
  pk_name varchar(255),
  primary key (fk_table_id, fk_id, ordinal_position)
);
create index system_foreign_keys_pk_index on system_foreign_keys (pk_table_id, pk_table_name);

create table system_procedures (
  procedure_id int not null primary key,
  procedure_name varchar(255),
  procedure_type int,
  schema_id int,
  schema_name varchar(255),
  catalog_id int,
  catalog_name varchar(255),
  datasource_id int,
  datasource_name varchar(255),
  annotation text,
  owner_id int,
  cid int
);

create table system_parameters (
  parameter_id int not null,
  parameter_name varchar(255),
  data_type varchar(255),
  direction int,
  ordinal_position int,
  jdbc_data_type int,
  parameter_length int,
  parameter_precision int,
  parameter_scale int,
  parameter_radix int,
  nullable int,
  is_nullable varchar(3),
  procedure_id int not null,
  procedure_name varchar(255),
  schema_id int,
  schema_name varchar(255),
  catalog_id int,
  catalog_name varchar(255),
  datasource_id int,
  datasource_name varchar(255),
  annotation text,
  owner_id int,
  cid int
);
create index system_parameters_procedure_index on system_parameters (procedure_id);

create table system_wsdl_operations (
  operation_id int not null primary key,
  operation_name varchar(255),
  datasource_id int,
  datasource_name varchar(255),
  annotation text,
  owner_id int,
  parent_path varchar(4000),
  cid int
);

create table system_relationships (
  relationship_id int not null primary key,
  cardinality varchar(64),
  user_id int,
  status varchar(64),
  from_table_id int,
  from_table_name varchar(255),
  from_schema_id int,
  from_schema_name varchar(255),
  from_catalog_id int,
  from_catalog_name varchar(255),
  from_datasource_id int,
  from_datasource_name varchar(255),
  to_table_id int,
  to_table_name varchar(255),
  to_schema_id int,
  to_schema_name varchar(255),
  to_catalog_id int,
  to_catalog_name varchar(255),
  to_datasource_id int,
  to_datasource_name varchar(255),
  num_matches bigint,
  key_factor float,
  name_factor float,
  match_percentage_factor float,
  locality_factor float,
  key_factor_weight float,
  name_factor_weight float,
  num_matches_weight float,
  match_percentage_weight float,
  locality_weight float,
  score float,
  scan_id int,
  cid int,
  relationship_type varchar(64)
);

create table system_relationship_columns (
  relationship_id int not null,
  from_column_id int,
  from_column_name varchar(255),
  from_column_type varchar(255),
  to_column_id int,
  to_column_name varchar(255),
  to_column_type varchar(255),
  owner_id int,
  cid int,
  ordinal_position int not null,
  from_data_object_name varchar(255),
  to_data_object_name varchar(255),
  primary key (relationship_id, ordinal_position)
);
