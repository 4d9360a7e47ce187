-- Initial rows of the metadata repository, all in commit 1 by the system user (-1974):
-- the root container (id 1), the container of the domains (id 2), the domains composite (11)
-- and dynamic (12), their groups admin (1, holding every right) and all (2, 3), and the
-- built-in users of composite; system, the server's own user, holds every right too (it makes
-- the namespace, the cache data source's tables among it).

insert into metadata_version (version) values (26);
insert into max_deleted_cid (cid) values (0);

insert into metadata_commits (cid, globalcid, serverid, userid, status, created, annotation)
  values (1, 0, 0, -1974, 2, 0, null);

insert into metadata (id, cid, pid, name, type, subtype, userid, annotation, position, flags, deleted, server_id, global_cid, datasource_id) values
  (1, 1, 0, '', 1, -10, -1974, null, 0, 0, false, 0, 0, 0),
  (2, 1, 0, 'domains', 1, -10, -1974, null, 0, 0, false, 0, 0, 0),
  (11, 1, 2, 'composite', 14, 1, -1974, null, 0, 0, false, 0, 0, 0),
  (12, 1, 2, 'dynamic', 14, 2, -1974, null, 0, 0, false, 0, 0, 0);

insert into security_members (domain_id, id, cid, name, type, password, deleted, isexternal, annotation, rights, server_id, global_cid, locked) values
  (11, 1, 1, 'admin', 16, null, false, false, null, 2047, 0, 0, false),
  (11, 2, 1, 'all', 16, null, false, false, null, 0, 0, 0, false),
  (12, 3, 1, 'all', 16, null, false, false, null, 0, 0, 0, false),
  (11, -1973, 1, 'admin', 15, null, false, false, null, 0, 0, 0, false),
  (11, -1974, 1, 'system', 15, null, false, false, null, 2047, 0, 0, false),
  (11, -1975, 1, 'nobody', 15, null, false, false, null, 0, 0, 0, false),
  (11, -1976, 1, 'anonymous', 15, null, false, false, null, 0, 0, 0, false),
  (11, -1977, 1, 'unknown', 15, null, false, false, null, 0, 0, 0, false),
  (11, -1978, 1, 'monitor', 15, null, false, false, null, 0, 0, 0, false);

insert into security_group_members (group_id, member_id, cid, deleted, server_id, global_cid) values
  (1, -1973, 1, false, 0, 0),
  (2, -1973, 1, false, 0, 0);

insert into system_resources (id, cid, pid) values (1, 1, 0), (2, 1, 0), (11, 1, 2), (12, 1, 2);

insert into system_domains (domain_id, domain_name, domain_type, annotation, cid) values
  (11, 'composite', 'COMPOSITE', null, 1),
  (12, 'dynamic', 'DYNAMIC', null, 1);

insert into system_groups (group_id, group_name, domain_id, annotation, cid) values
  (1, 'admin', 11, null, 1),
  (2, 'all', 11, null, 1),
  (3, 'all', 12, null, 1);

insert into system_users (user_id, user_name, domain_id, annotation, cid) values
  (-1973, 'admin', 11, null, 1),
  (-1974, 'system', 11, null, 1),
  (-1975, 'nobody', 11, null, 1),
  (-1976, 'anonymous', 11, null, 1),
  (-1977, 'unknown', 11, null, 1),
  (-1978, 'monitor', 11, null, 1);

-- The built-in JDBC adapters: the repository's own (MySQL 5.0), PostgreSQL and Generic JDBC, the
-- parent of custom JDBC adapters. Each driverClass row makes the adapter a JDBC adapter.
insert into ds_drivers (id, userid, name, type, loaded) values
  (1, -1974, 'MySQL 5.0', 'MySql', 1),
  (2, -1974, 'Generic JDBC', 'Jdbc', 1),
  (3, -1974, 'PostgreSQL', 'PostgreSQL', 1);

insert into ds_driver_properties (driver_id, property_name, property_value, required) values
  (1, 'driverClass', 'com.mysql.jdbc.Driver', 1),
  (1, 'urlPattern', 'jdbc:mysql://<HOST>:<PORT>/<DATABASE_NAME>', 1),
  (2, 'driverClass', '', 1),
  (2, 'urlPattern', '', 1),
  (3, 'driverClass', 'org.postgresql.Driver', 1),
  (3, 'urlPattern', 'jdbc:postgresql://<HOST>:<PORT>/<DATABASE_NAME>', 1);
