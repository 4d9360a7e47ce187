package com.telrator.server.api.core.archive;

public
interface ArchiveApiConstants
{

	/**
	 * The archive format version.
	 */
	String CURRENT_ARCHIVE_VERSION = "5";

	// there are two archive modes: Import and Export
	Short MODE_IMPORT = (short)1;
	Short MODE_EXPORT = (short)2;

	// archive types: unknown, the original backup, a RootEntry (single resource) and a Package
	short TYPE_UNKNOWN = 0;
	short TYPE_BACKUP  = 1;
	short TYPE_ROOT    = 2; //RootEntry
	short TYPE_PACKAGE = 3;

	// status values for the archive
	String STATUS_CANCELED = "CANCELED";
	String STATUS_CREATED =  "CREATED";
	String STATUS_SUCCESS =  "SUCCESS";
	String STATUS_FAIL =  "FAIL";
	String STATUS_COMPLETE =   "COMPLETE";
	String STATUS_INCOMPLETE =   "INCOMPLETE";
	String STATUS_CLOSED =  "CLOSED";

	// export related options
	String OPT_SOURCE_SERVER =      "OPT_SOURCE_SERVER";
	String OPT_SOURCE_OP_SYSTEM =   "OPT_SOURCE_OP_SYSTEM";
	String OPT_SOURCE_JVM =         "OPT_SOURCE_JVM";
	String OPT_SERVER_VERSION =     "OPT_SERVER_VERSION";
	String OPT_USER_DOMAIN =        "OPT_USER_DOMAIN";
	String OPT_USER_NAME =          "OPT_USER_NAME";

}
