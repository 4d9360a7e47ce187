/*
 * Gates cluster diagnostic logging with a static bitmask of categories, set by number or by level
 * name, that decides whether write, writeError and writeBinary pass messages to the shared logger.
 * writeBinary also saves a byte payload to a temporary file and logs its name. formatMap and
 * formatList render collections for those messages.
 */
package com.telrator.server.cluster;

import com.telrator.common.TempFileUtil;
import com.telrator.common.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ClusterLog {

	static Logger logger = Logger.getLogger(ClusterLog.class.getName());

	public static final String LS = System.getProperty("line.separator");

	public static final String LOG_LEVEL_OFF = "OFF";
	public static final String LOG_LEVEL_MEMBER = "MEMBER";
	public static final String LOG_LEVEL_METADATA = "METADATA";
	public static final String LOG_LEVEL_ALL = "ALL";

	public static final int MEMBERS =	0x01;
	public static final int METADATA =	0x02;
	public static final int CACHE =		0x04;
	public static final int STATS =	0x08;
	public static final int PROTOCOL =	0x10;

	public static final int DEBUG =	1;
	public static final int INFO =	2;
	public static final int ERROR =	3;

	static int enabled = 0;

	/**
	 * True if any bit of flag is on: with mask 0x03, METADATA (0x02) passes and CACHE (0x04) does
	 * not.
	 */
	public static boolean isEnabled(int flag)
	{
		return ((enabled & flag) == 0) ? false : true;
	}

	/**
	 * Replaces the whole mask rather than adding to it.
	 */
	public static void setEnabled(int flag)
	{
		enabled = flag;
	}

	/**
	 * Levels are cumulative: MEMBER gives 0x01, METADATA 0x03 and ALL 0x1F. An unknown name leaves
	 * the mask unchanged.
	 */
	public static void setEnabled(String logLevel)
	{
		if(logLevel.equalsIgnoreCase(LOG_LEVEL_OFF))
			setEnabled(0);
		else if(logLevel.equalsIgnoreCase(LOG_LEVEL_MEMBER))
			setEnabled(MEMBERS);
		else if(logLevel.equalsIgnoreCase(LOG_LEVEL_METADATA))
			setEnabled(MEMBERS | METADATA);
		else if(logLevel.equalsIgnoreCase(LOG_LEVEL_ALL))
			setEnabled(MEMBERS | METADATA | CACHE | STATS | PROTOCOL);
	}

	public static void writeError(int flag, String message)
	{
		writeInternal(ERROR, flag, message);
	}

	public static void write(int flag, String message)
	{
		writeInternal(INFO, flag, message);
	}

	public static void writeInternal(int level, int flag, String message)
	{
		if (!isEnabled(flag))
			return;

		// ERROR goes to logger.log, DEBUG to debug, and INFO or any other level to info.
		switch (level)
		{
		case DEBUG:
			logger.debug(message);
			break;
		case ERROR:
			logger.log(message);
			break;
		case INFO:
		default:
			logger.info(message);
		}
	}

	/**
	 * Returns null when the flag is off, otherwise the file name or "no data file".
	 */
	public static String writeBinary(int flag, String message, byte[] data)
	{
		if (!isEnabled(flag))
			return null;

		String name = "no data file";
		try
		{
			if(data != null)
			{
				File f = TempFileUtil.createTempFile("cluster", "archive", ".car");
				FileOutputStream os = new FileOutputStream(f);
				try
				{
					os.write(data);
				}
				finally
				{
					os.close();
				}
				name = f.getName();
			}
		}
		catch(IOException ex)
		{
			// A failed write is logged, and the message is still written with the name left as "no
			// data file".
			logger.log(ex);
		}

		logger.info(message + " [" + name + "]\n");
		return name;
	}

	/**
	 * Renders entries in the map's iteration order as "(a=1,b=2)"; an empty map gives "()".
	 */
	public static String formatMap(Map m)
	{
		StringBuffer buf = new StringBuffer();

		buf.append("(");

		boolean first = true;
		for(Iterator ii = m.entrySet().iterator(); ii.hasNext();)
		{
			Map.Entry e = (Map.Entry) ii.next();
			if(!first)
				buf.append(",");
			else
				first = false;

			buf.append(e.getKey());
			buf.append("=");
			buf.append(e.getValue());
		}

		buf.append(")");

		return buf.toString();
	}

	public static String formatList(Collection l)
	{
		StringBuffer buf = new StringBuffer();

		buf.append("(");

		boolean first = true;
		for(Iterator ii = l.iterator(); ii.hasNext();)
		{
			Object o = ii.next();

			if(!first)
				buf.append(",");
			else
				first = false;

			buf.append(o);
		}

		buf.append(")");

		return buf.toString();
	}
}
