package com.telrator.common.api;

import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceSubType;
import com.telrator.common.repository.ResourceType;

import java.time.OffsetDateTime;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * Converts between the texts of the admin API and the values the server keeps. A text that
 * names no value fails with an IllegalArgument ApiException.
 */
public class ConvertApi {

  /** A two way table between codes and names. */
  private static final class Names {
    private final int[] codes;
    private final String[] names;

    Names(Object... pairs) {
      codes = new int[pairs.length / 2];
      names = new String[pairs.length / 2];
      for (int i = 0; i < codes.length; i++) {
        codes[i] = ((Integer) pairs[2 * i]).intValue();
        names[i] = (String) pairs[2 * i + 1];
      }
    }

    String name(int code) {
      for (int i = 0; i < codes.length; i++)
        if (codes[i] == code)
          return names[i];
      throw illegal(Integer.toString(code));
    }

    int code(String name) {
      if (name != null) {
        String n = name.trim();
        for (int i = 0; i < names.length; i++)
          if (names[i].equalsIgnoreCase(n))
            return codes[i];
      }
      throw illegal(name);
    }

    /** The names of the bits set in flags, space separated; "NONE" when none. */
    String flagNames(int flags) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < codes.length; i++) {
        if ((flags & codes[i]) != 0) {
          if (sb.length() > 0)
            sb.append(' ');
          sb.append(names[i]);
        }
      }
      return sb.length() == 0 ? "NONE" : sb.toString();
    }

    /** The bits of the names in the text, separated by spaces or commas; "NONE" or empty is 0. */
    int flags(String text) {
      int flags = 0;
      if (text != null) {
        for (StringTokenizer t = new StringTokenizer(text, " ,\t\n\r"); t.hasMoreTokens();) {
          String n = t.nextToken();
          if (!"NONE".equalsIgnoreCase(n))
            flags |= code(n);
        }
      }
      return flags;
    }
  }

  private static ApiException illegal(String value) {
    return new ApiException("IllegalArgument", 9901024, value);
  }

  private static final Names DETAIL = new Names(0, "NONE", 1, "SIMPLE", 2, "FULL");

  private static final Names ATTRIBUTE_TYPE = new Names(
      0, "NULL", 1, "BOOLEAN", 2, "BYTE", 3, "DATE", 4, "DOUBLE", 5, "FLOAT", 6, "INTEGER", 7, "LONG",
      8, "SHORT", 9, "STRING", 21, "BOOLEAN_ARRAY", 22, "BYTE_ARRAY", 23, "DATE_ARRAY", 24, "DOUBLE_ARRAY",
      25, "FLOAT_ARRAY", 26, "INT_ARRAY", 27, "LONG_ARRAY", 28, "SHORT_ARRAY", 29, "STRING_ARRAY",
      30, "OBJECT", 31, "LIST", 32, "MAP", 33, "SET", 35, "PATH_STRING", 36, "LONG_STRING",
      37, "PASSWORD_STRING", 38, "FOLDER");

  /** Resource privileges; the owner's grant right is GRANT. */
  private static final Names PRIVILEGE = new Names(
      0x1, "READ", 0x2, "WRITE", 0x4, "EXECUTE", 0x8, "SELECT", 0x10, "INSERT", 0x20, "UPDATE",
      0x40, "DELETE", 0x80, "GRANT");

  /** User rights, as DefaultAuthorizationManager and SystemTable test them. */
  private static final Names RIGHT = new Names(
      0x1, "ACCESS_TOOLS", 0x4, "READ_ALL_RESOURCES", 0x8, "MODIFY_ALL_RESOURCES", 0x10, "READ_ALL_USERS",
      0x100, "READ_ALL_STATUS");

  /** Copy modes as ResourceApi.copy handles them. */
  private static final Names COPY_MODE = new Names(
      0, "ALTER_NAME_IF_EXISTS", 1, "FAIL_IF_EXISTS", 2, "OVERWRITE_MERGE_IF_EXISTS", 3, "OVERWRITE_REPLACE_IF_EXISTS");

  /** 0 adds to the explicit privileges, 1 replaces them (ResourceApi clears them first). */
  private static final Names UPDATE_PRIVILEGES_MODE = new Names(0, "OVERWRITE_APPEND", 1, "SET_EXACTLY");

  private static final Names TABLE_TYPE = new Names(
      0, "NONE", 1, "VIEW", 2, "TABLE", 3, "SYSTEM_TABLE", 4, "GLOBAL_TEMPORARY", 5, "LOCAL_TEMPORARY",
      6, "ALIAS", 7, "SYNONYM");

  /** Parameter directions: 0xe are the output directions. */
  private static final Names DIRECTION = new Names(0, "UNKNOWN", 1, "IN", 2, "INOUT", 4, "OUT", 8, "RETURN");

  private static final Names NULLABLE = new Names(0, "NO_NULLS", 1, "NULLABLE", 2, "UNKNOWN");

  /** Index types; 5 is the primary key. */
  private static final Names INDEX_TYPE = new Names(
      0, "NONE", 1, "STATISTIC", 2, "CLUSTERED", 3, "HASHED", 4, "OTHER", 5, "PRIMARY_KEY");

  private static final Names SORT_ORDER = new Names(0, "NONE", 1, "ASC", 2, "DESC");

  /** Calendar periods of a schedule; minutes and hours are intervals in seconds. */
  private static final Names SCHEDULE_PERIOD = new Names(2, "DAY", 3, "WEEK", 4, "MONTH", 5, "YEAR");

  /** Clear rules as CacheApi keeps them; an unset rule is MANUAL. */
  private static final Names CLEAR_RULE = new Names(0, "MANUAL", 1, "ON_LOAD", 2, "ON_FAILURE");

  /**
   * Statistics gathering of a resource as StatisticsApi keeps it: 2 takes the data source's
   * default (a table's default), 3 gathers on cache refresh (a cached resource's default).
   */
  private static final Names STATS_GATHER = new Names(0, "DISABLED", 1, "ENABLED", 2, "DEFAULT", 3, "ON_CACHE_REFRESH");

  /**
   * A data source's default for its tables, as StatisticsApi.getColumnConfigFlag reads it: 0 only
   * what is set explicitly, 1 every statistic, 2 boundaries only, 3 the table's alone.
   */
  private static final Names STATS_DS_DEFAULT = new Names(0, "DISABLED", 1, "ENABLED", 2, "BOUNDARY", 3, "TABLE_ONLY");

  /** Binding types of a published port: 0 document style SOAP, 1 and 2 rpc style SOAP. */
  private static final Names BINDING_TYPE = new Names(0, "SOAP_DOCUMENT_LITERAL", 1, "SOAP_RPC_LITERAL", 2, "SOAP_RPC_ENCODED");

  private static final Names TRANSPORT_SECURITY = new Names(0, "NONE", 1, "SSL", 2, "SSL_CLIENT_AUTH");

  private static final Names AUTH_METHOD = new Names(
      0x1, "HTTP_BASIC", 0x2, "HTTP_DIGEST", 0x4, "KERBEROS", 0x8, "WSS_USERNAME_TOKEN", 0x20, "NTLM", 0x40, "NEGOTIATE");

  private static final Names MESSAGE_MAPPING_TYPE = new Names(0, "DOCUMENT", 1, "RPC");

  /** Message mapping options; bit 1 marks the parameters as SOAP header parts. */
  private static final Names MESSAGE_MAPPING_OPTION = new Names(0x1, "HEADER");

  /**
   * Child-info states as getDataSourceChildResources writes them; updateDataSourceChildInfos takes
   * 1 (remove), 4 (add) and 5 (add with its children).
   */
  private static final Names INTROSPECT_STATE = new Names(1, "IGNORED", 2, "NEW", 4, "SELF", 5, "SELF_AND_CHILDREN");

  /**
   * Impact levels as impact analysis sets them: 16 for a resource that does not resolve, 64 for
   * the message of a designed transform.
   */
  private static final Names IMPACT_LEVEL = new Names(
      0, "NONE", 1, "LOW", 2, "MEDIUM", 4, "HIGH", 8, "SEVERE", 16, "CRITICAL", 32, "ERROR", 64, "DESIGN");

  /** Request states as the requests set them (4 completed, 5 closing, 6 success, 7 failed). */
  private static final Names REQUEST_STATUS = new Names(
      1, "STARTED", 2, "RUNNING", 3, "WAITING", 4, "COMPLETED", 5, "CLOSING", 6, "SUCCESS", 7, "FAILED",
      8, "TERMINATED", 9, "COMMITTED", 10, "ROLLED_BACK", 11, "CANCEL_PENDING");

  private static final Names CLUSTER_REPAIR_OPTION = new Names(1, "REMOVE_FROM_CLUSTER", 2, "REPAIR_LOCAL", 3, "REPAIR_FROM_REMOTE");

  /** As ArchiveApiConstants: 1 backup, 2 root, 3 package. */
  private static final Names ARCHIVE_TYPE = new Names(1, "BACKUP", 2, "ROOT", 3, "PACKAGE");

  /** Archive options, each a bit of the export or import options, as ArchiveCoder writes them. */
  private static final Names ARCHIVE_OPTION = new Names(
      0x1, "INCLUDE_CACHING", 0x2, "INCLUDE_PHYSICAL_SOURCE_INFO", 0x4, "INCLUDE_SECURITY", 0x8, "INCLUDE_CUSTOM_JAVA_JARS",
      0x10, "INCLUDE_DEPENDENCY", 0x20, "INCLUDE_STATISTICS", 0x40, "INCLUDE_REQUIRED_USERS", 0x80, "INCLUDE_USERS",
      0x100, "REINTROSPECT_ALL", 0x200, "REINTROSPECT_NONE", 0x400, "OVERWRITE");

  private ConvertApi() {
  }

  // ------------------------------------------------------------------ paths and types

  public static Path convertPathString(String path) {
    return path == null ? null : new Path(path);
  }

  public static String convertPathToString(Path path) {
    return path == null ? null : path.toString();
  }

  public static short convertTypeStringToMetadataType(String type) {
    try {
      return ResourceType.valueOf(type.trim()).getType();
    } catch (RuntimeException e) {
      throw illegal(type);
    }
  }

  /** As convertTypeStringToMetadataType; COLUMN and the other inner types are allowed too. */
  public static short convertTypeStringToMetadataOrColumnType(String type) {
    return convertTypeStringToMetadataType(type);
  }

  public static String convertMetadataTypeToTypeString(short type) {
    try {
      return ResourceType.get(type).name();
    } catch (IllegalArgumentException e) {
      throw illegal(Short.toString(type));
    }
  }

  public static String convertMetadataOrInternalTypeToTypeString(short type) {
    return convertMetadataTypeToTypeString(type);
  }

  /** True for the types of resources that have a path in the namespace. */
  public static boolean isResourceType(short type) {
    switch (type) {
      case 1: case 2: case 3: case 4: case 8: case 9: case 10: case 12: case 19: case 20:
        return true;
      default:
        return false;
    }
  }

  /** The label of the subtype; a subtype without one is written as its number. */
  public static String convertMetadataSubtypeToSubtypeString(short subtype) {
    try {
      return ResourceSubType.get(subtype).getLabel();
    } catch (IllegalArgumentException e) {
      return Short.toString(subtype);
    }
  }

  public static short convertSubtypeStringToMetadataSubtype(String subtype) {
    if (subtype == null)
      throw illegal(null);
    ResourceSubType s = ResourceSubType.forLabel(subtype.trim());
    if (s != null)
      return s.getSubType();
    try {
      return Short.parseShort(subtype.trim());
    } catch (NumberFormatException e) {
      throw illegal(subtype);
    }
  }

  /**
   * True for the container subtypes of application data sources (SAP, Siebel, PeopleSoft,
   * Salesforce.com, Oracle E-Business Suite). ResourceSubType names none of them yet.
   */
  public static boolean isVistaContainer(short subtype) {
    return false;
  }

  /** True for the table subtypes of application data sources; see isVistaContainer. */
  public static boolean isVistaTable(short subtype) {
    return false;
  }

  // ------------------------------------------------------------------ plain values

  /** "true" or "1" is true, "false" or "0" false; null is false. */
  public static boolean convertBooleanStringToBoolean(String value) {
    if (value == null)
      return false;
    String v = value.trim();
    if ("true".equalsIgnoreCase(v) || "1".equals(v))
      return true;
    if ("false".equalsIgnoreCase(v) || "0".equals(v))
      return false;
    throw illegal(value);
  }

  public static Integer convertIntegerStringToInteger(String value) {
    if (value == null)
      return null;
    try {
      return Integer.valueOf(value.trim());
    } catch (NumberFormatException e) {
      throw illegal(value);
    }
  }

  public static Long convertLongStringToLong(String value) {
    if (value == null)
      return null;
    try {
      return Long.valueOf(value.trim());
    } catch (NumberFormatException e) {
      throw illegal(value);
    }
  }

  /** An xsd:dateTime (or xsd:date) as a Calendar; without a zone the server's zone is used. */
  public static Calendar convertXmlDateStringToCalendar(String value) {
    if (value == null)
      return null;
    String v = value.trim();
    java.time.ZonedDateTime t;
    try {
      t = OffsetDateTime.parse(v).toZonedDateTime();
    } catch (DateTimeParseException e) {
      try {
        t = LocalDateTime.parse(v).atZone(ZoneId.systemDefault());
      } catch (DateTimeParseException e2) {
        try {
          t = java.time.LocalDate.parse(v).atStartOfDay(ZoneId.systemDefault());
        } catch (DateTimeParseException e3) {
          throw illegal(value);
        }
      }
    }
    return GregorianCalendar.from(t);
  }

  public static String convertSuccessStatusBooleanToString(boolean success) {
    return success ? "SUCCESS" : "FAIL";
  }

  public static int convertDetailStringToInt(String detail) {
    return DETAIL.code(detail);
  }

  public static String convertAttributeTypeIntToString(int type) {
    return ATTRIBUTE_TYPE.name(type);
  }

  public static int convertAttributeTypeStringToInt(String type) {
    return ATTRIBUTE_TYPE.code(type);
  }

  // ------------------------------------------------------------------ security

  public static String convertToPrivilegeString(int privileges) {
    return PRIVILEGE.flagNames(privileges);
  }

  public static int convertPrivileges(String privileges) {
    return PRIVILEGE.flags(privileges);
  }

  public static String convertToRightsString(int rights) {
    return RIGHT.flagNames(rights);
  }

  public static int convertRights(String rights) {
    return RIGHT.flags(rights);
  }

  /** "GROUP" is a group, "USER" a user. */
  public static boolean convertUserGroupStringToBoolean(String nameType) {
    if ("GROUP".equalsIgnoreCase(nameType == null ? null : nameType.trim()))
      return true;
    if ("USER".equalsIgnoreCase(nameType == null ? null : nameType.trim()))
      return false;
    throw illegal(nameType);
  }

  public static String convertBooleanToUserGroupString(boolean isGroup) {
    return isGroup ? "GROUP" : "USER";
  }

  public static int convertUpdatePrivilegesMode(String mode) {
    return UPDATE_PRIVILEGES_MODE.code(mode);
  }

  public static int convertCopyMode(String mode) {
    return COPY_MODE.code(mode);
  }

  // ------------------------------------------------------------------ tables and procedures

  public static String convertTableTypeToString(byte type) {
    return TABLE_TYPE.name(type);
  }

  public static byte convertTableTypeToByte(String type) {
    return (byte) TABLE_TYPE.code(type);
  }

  public static String convertParameterDirectionToString(int direction) {
    return DIRECTION.name(direction);
  }

  public static byte convertParameterDirectionToInt(String direction) {
    return (byte) DIRECTION.code(direction);
  }

  public static String convertNullableToString(byte nullable) {
    return NULLABLE.name(nullable);
  }

  public static byte convertNullableToByte(String nullable) {
    return (byte) NULLABLE.code(nullable);
  }

  public static String convertIndexTypeToString(byte type) {
    return INDEX_TYPE.name(type);
  }

  public static byte convertIndexTypeStringToByte(String type) {
    return (byte) INDEX_TYPE.code(type);
  }

  public static String convertSortOrderToString(byte order) {
    return SORT_ORDER.name(order);
  }

  public static byte convertSortOrderToByte(String order) {
    return (byte) SORT_ORDER.code(order);
  }

  public static String convertIntrospectStateIntToString(int state) {
    return INTROSPECT_STATE.name(state);
  }

  public static int convertIntrospectStateStringToInt(String state) {
    return INTROSPECT_STATE.code(state);
  }

  public static String convertImpactLevelToString(int level) {
    return IMPACT_LEVEL.name(level);
  }

  public static String convertRequestStatusToString(int status) {
    return REQUEST_STATUS.name(status);
  }

  // ------------------------------------------------------------------ schedules, caching, statistics

  public static int convertSchedulePeriodStringToInt(String period) {
    return SCHEDULE_PERIOD.code(period);
  }

  public static int convertFromSchedulePeriodString(String period) {
    return SCHEDULE_PERIOD.code(period);
  }

  public static String convertSchedulePeriodToString(int period) {
    return SCHEDULE_PERIOD.name(period);
  }

  /** The clear rule of a cache as the cache status keeps it (MANUAL, ON_LOAD, ON_FAILURE). */
  public static String convertClearRuleFromXsd(String rule) {
    return CLEAR_RULE.name(CLEAR_RULE.code(rule));
  }

  public static String convertClearRuleToXsd(String rule) {
    return CLEAR_RULE.name(CLEAR_RULE.code(rule));
  }

  public static int convertXsdToStatsGather(String value) {
    return STATS_GATHER.code(value);
  }

  public static String convertStatsGatherToXsd(int value) {
    return STATS_GATHER.name(value);
  }

  public static int convertXsdToStatsDSDefault(String value) {
    return STATS_DS_DEFAULT.code(value);
  }

  public static String convertStatsDSDefaultToXsd(int value) {
    return STATS_DS_DEFAULT.name(value);
  }

  // ------------------------------------------------------------------ web services

  public static short convertFromBindingTypeString(String type) {
    return (short) BINDING_TYPE.code(type);
  }

  public static int convertTransportSecurityStringToInt(String security) {
    return TRANSPORT_SECURITY.code(security);
  }

  public static String convertTransportSecurityIntToString(int security) {
    return TRANSPORT_SECURITY.name(security);
  }

  public static int convertAuthMethodsStringToInt(String methods) {
    return AUTH_METHOD.flags(methods);
  }

  public static String convertAuthMethodsIntToString(int methods) {
    return AUTH_METHOD.flagNames(methods);
  }

  public static int convertMessageMappingTypeStringToInt(String type) {
    return MESSAGE_MAPPING_TYPE.code(type);
  }

  public static String convertMessageMappingTypeIntToString(int type) {
    return MESSAGE_MAPPING_TYPE.name(type);
  }

  public static int convertMessageMappingOptionsStringToInt(String options) {
    return MESSAGE_MAPPING_OPTION.flags(options);
  }

  public static String convertMessageMappingOptionsIntToString(int options) {
    return MESSAGE_MAPPING_OPTION.flagNames(options);
  }

  /** The name of a single message mapping option. */
  public static String convertMessageMappingOptionIntToString(int option) {
    return MESSAGE_MAPPING_OPTION.name(option);
  }

  // ------------------------------------------------------------------ server and archives

  public static int convertClusterRepairOption(String option) {
    return CLUSTER_REPAIR_OPTION.code(option);
  }

  public static short convertTypeStringToArchiveType(String type) {
    return (short) ARCHIVE_TYPE.code(type);
  }

  public static String convertArchiveTypeToTypeString(short type) {
    return ARCHIVE_TYPE.name(type);
  }

  public static int convertTypeStringToArchiveOptionsType(String option) {
    return ARCHIVE_OPTION.code(option);
  }
}
