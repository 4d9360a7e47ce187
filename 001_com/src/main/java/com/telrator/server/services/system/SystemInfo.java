package com.telrator.server.services.system;

import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.memory.MemoryManager;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.cluster.ClusterManager;
import com.telrator.server.module.ModuleManager;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SystemInfo {
	static Logger logger = com.telrator.common.logging.Logger.getLogger(SystemInfo.class);
	public static SystemInfo instance = null;
	
	private final static String WINDOWS_INFO_BINARY = "Srvinfo.exe";

	public static class DiskInfo {
		public long size = 0;
		public long free = 0;
		public long used = 0;
	}
	
	private String installDir = null;
	private String databaseDir = null;
	private boolean isUnix = false;
	private boolean isDiskInfoAvailable = false;
	private boolean isMemoryInfoAvailable = false;
	private boolean isManagedMemoryInfoAvailable = false;
	private boolean isClusteringEnabled = false;
	
	private ModuleManager moduleManager;
	
	private static String toString(Throwable t) {
		StringWriter swr = new StringWriter();
		PrintWriter wr = new PrintWriter(swr);
		t.printStackTrace(wr);
		wr.flush();
		String s = swr.toString();
		wr.close();
		return s;
	}

	/**
	 * Determine path of Unix command.
	 * @param command
	 * @return full path of the command, or an empty string if not found
	 */
	private String findUnixPath(String command) {
		// Directories are tried in order, so a copy in /usr/local/bin is preferred over one in
		// /usr/bin. Returns "" when none exists.
		File file = null;
		String fullCommand = null;
		String [] paths = {"/usr/local/bin/", "/usr/bin/", "/bin/", "/sbin/", "/usr/sbin/"};
		
		for (int i=0; i<paths.length; i++) {
			fullCommand = paths[i] + command;
			file = new File(fullCommand);
			if (file.exists()) {
				return fullCommand;
			}
		}
		
		return "";
	}

	/**
	 * Determine path of Windows command.
	 * @param command
	 * @return full path of the command, or an empty string if not found
	 */
	private String findWindowsPath(String command) {
		File file = null;
		String fullCommand = null;
		String [] paths = {"\\WINNT", "\\WINNT\\system32", "\\WINDOWS", "\\WINDOWS\\system32"};
		
		for (int i=0; i<paths.length; i++) {
			fullCommand = paths[i] + command;
			file = new File(fullCommand);
			if (file.exists()) {
				return fullCommand;
			}
		}
		
		return "";
	}

	/**
	 * Run a command and write its standard output to output.
	 * @param executeArray
	 * @param output
	 * @return exit code of the process, 1 on failure
	 */
	private int runCommand(String[] executeArray, StringWriter output) {
		// Stays 1 unless the process runs to completion, so an exec failure or an interrupted wait
		// is reported as a non-zero exit code.
		int exitCode = 1;
		final StringWriter errWriter = new StringWriter();
		final StringWriter outWriter = new StringWriter();

		// input validation
		if (executeArray == null || executeArray.length == 0 || output == null) {
			return exitCode;
		}

		try {
			final Process process = Runtime.getRuntime().exec(executeArray);
			// Stderr and stdout are drained on separate pool threads while this thread waits. If
			// they were not read concurrently, a child that fills either pipe buffer could block
			// and waitFor would never return.
			CompositeRunnable job1 = new CompositeRunnable("SystemInfo Exec Error Stream Reader") {
				public void run() {
					int c;
					InputStream isErr = process.getErrorStream();
					try {
						while ((c = isErr.read()) >= 0) {
							errWriter.write(c);
						}
						errWriter.flush();
					} catch (Throwable e) {
						logger.log(e);
						e.printStackTrace();
					} finally {
						try {
							if (isErr != null) isErr.close();
							if (errWriter != null) errWriter.flush();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};

			CompositeRunnable job2 = new CompositeRunnable("SystemInfo Exec Out Stream Reader", -1) {
				public void run() {
					int c;
					InputStream isOut = process.getInputStream();
					try {
						while ((c = isOut.read()) >= 0) {
							outWriter.write(c);
						}
						outWriter.flush();
					} catch (Throwable e) {
						logger.log(e);
						e.printStackTrace();
					} finally {
						try {
							if (isOut != null) isOut.close();
							if (outWriter != null) outWriter.flush();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			
			ThreadPool.getInstance().runJob(job1);
			ThreadPool.getInstance().runJob(job2);
			process.waitFor();
			
			// Need to let ErrorStream and OutStream threads finish until we
			// kill the process
			job1.joinWithThread();
			job2.joinWithThread();
			
			exitCode = process.exitValue();

			process.destroy();

			// the output is the out of the process
			output.write(outWriter.toString() + "\n");
			output.flush();

			if (logger.isDebug()) {
				StringBuffer executeString = new StringBuffer();

				for (int i = 0; i < executeArray.length; i++) {
					executeString.append(executeArray[i]);
					if (i+1 != executeArray.length) {
						executeString.append(" ");
					}
				}
				logger.debug(
						"executeString = [" + executeString.toString() + "]\n" + 
						"exitCode = [" + exitCode  + "]\n" + 
						"errors = [" + errWriter.toString() + "]\n" +
						"out = [" + outWriter.toString() + "]\n"
				);
			}
		} catch (Exception e) {
			StringBuffer sBuf = new StringBuffer();

			for (int i = 0; i < executeArray.length; i++) {
				sBuf.append(executeArray[i] + " ");
			}

			logger.log("Error running cmd=\"" + sBuf.toString() + "\"");
			logger.log(e);
			e.printStackTrace();
		}

		return exitCode;
	}
	
	/**
	 * Get disk space usage in bytes of a directory.
	 * @param directory
	 * @return DiskInfo bean
	 */
	private DiskInfo getDiskInfo2(String directory) {
		DiskInfo di = new DiskInfo();

		if (!isDiskInfoAvailable) return di;

		File file = new File(directory);

		if (!file.exists()) {
			logger.log("Server directory=\"" + directory + "\" does not exist.");
			logger.log("Error calculating disk space for directory.");
			di.size = -1;
			di.free = -1;
			di.used = -1;
			return di;
		}

		di.size = file.getTotalSpace();
		di.free = file.getFreeSpace();
		// For example, size 100 and free 30 give used 70.
		di.used = di.size - di.free;

		if (logger.isDebug()) {
			logger.debug("directory=" + directory + " (bytes) di.size="
					+ di.size + " di.free=" + di.free + " di.used=" + di.used);
		}

		return di;
	}
	
	/**
	 * Get disk space usage in bytes of a directory.
	 * @param directory
	 * @return DiskInfo bean
	 */
	private DiskInfo getDiskInfo(String directory) {
		DiskInfo di = new DiskInfo();

		if (!isDiskInfoAvailable) return di;

		String[] command = new String[3];
		StringBuffer sBuf = new StringBuffer();

		// Make sure the file directory exists.
		if (!new File(directory).exists()) {
			logger.log("Server directory=\"" + directory + "\" does not exist.");
			logger.log("Error calculating disk space for directory.");
			di.size = -1;
			di.free = -1;
			di.used = -1;
			return di;
		}

		if (isUnix ) {
			command[0] = findUnixPath("sh");
			command[1] = "-c";
			sBuf.append(findUnixPath("df"));
			sBuf.append(" -k");

			String osName = System.getProperty("os.name");
			if (osName != null && !"".equals(osName)) {
				if ("SunOS".equalsIgnoreCase(osName) || "Solaris".equalsIgnoreCase(osName)) {
					// Do not add -P
				} else {
					sBuf.append(" -P");
				}
			}
			sBuf.append(" ");
			sBuf.append(directory);
			command[2] = sBuf.toString(); 
		} else {
			command[0] = installDir + File.separator + "bin" + File.separator + WINDOWS_INFO_BINARY;
			command[1] = "";
			command[2] = "";
		}

		StringWriter output = new StringWriter();

		int exitCode = runCommand(command, output);

		if (exitCode != 0) {
			if (logger.isDebug()) {
				logger.debug("command=" + command + " failed exit code=" + exitCode + "\n");
			}
			di.size = -1;
			di.free = -1;
			di.used = -1;
			return di;
		}

		String[] lines = null;
		String[] data = null;

		if (isUnix) {
			// Filesystem     1024-blocks    Used   Available Capacity   Mounted      on    
			// /dev/dsk/c0t0d0s0   622606  277435     296549    49%      /           
			// Filesystem    		kbytes	used    avail   capacity  Mounted on 
			// /dev/md/dsk/d1 		34192   15486   5542    74%       /opt

			String mountPoint = null;

			boolean whiteSpaceNotDetected = false;

			lines = output.toString().split("\n");

			// Starts at 1 to skip the df header line. The first line that parses wins and stops
			// the loop. A line that fails to parse is logged and the next one is tried.
			for (int i = 1; i < lines.length; i++) {
				data = lines[i].split("[\\s]+");

				if (logger.isDebug())
					logger.debug("lines[" + i + "]=" + lines[i]);

				// We may have --
				// /dev/md/dsk/d1
				if (data.length == 1) {
					i++;
					// Java's split keeps a leading empty field when the line starts with
					// whitespace. So "   622606 277435 296549 49% /" gives 6 fields, with the
					// numbers still at indexes 1 to 3 and the mount point at 5. Fewer fields means
					// the line has no leading blank, and the numbers start at index 0.
					data = lines[i].split("[\\s]+");
					if (data.length == 6) {
						mountPoint = data[5];
					} else {
						whiteSpaceNotDetected = true;
						mountPoint = data[4];
					}
				} else {
					mountPoint = data[5];
				}

				try {
					if (!whiteSpaceNotDetected) {
						di.size = Long.parseLong(data[1]);
						di.free = Long.parseLong(data[3]);
						di.used = Long.parseLong(data[2]);
					} else {
						/*
						 * Filesystem: QueueCluster:SharedTempStore 
						 * 1K-blocks:  1472               
						 * Used:       0
						 * Available:  1470
						 * Use%:       1%
						 * Mounted on: /SharedTempStore
						 * 
						 * Mounted on contains whitespace, so we only get -
						 * QueueCluster:SharedTempStore
						 * 1K-blocks:  1472
						 * Used:       0
						 * Available:  1470
						 */
						di.size = Long.parseLong(data[0]);
						di.free = Long.parseLong(data[2]);
						di.used = Long.parseLong(data[1]);
					}

					if (logger.isDebug()) {
						logger.debug("directory=" + directory + " mountPoint=" + mountPoint);
						logger.debug("(kilo bytes) di.size=" + di.size + " di.free=" + di.free + " di.used=" + di.used);
					}
				} catch (Exception x) {
					logger.log(x);
					continue;
				}

				break;
			}

			// if we have nothing, then we need to restore the classic mode of the df command
			// and use '/'
			if (di.size == 0 && di.free == 0 && di.used == 0) {
				if (logger.isDebug()) {
					logger.debug("Defaulting disk calculation on root partition /");
				}
				lines = output.toString().split("\n");

				for (int i = 1; i < lines.length; i++) {
					data = lines[i].split("[\\s]+");
					mountPoint = data[5];

					if ("/".equals(mountPoint)) {
						try {
							di.size = Long.parseLong(data[1]);
							di.free = Long.parseLong(data[3]);
							di.used = Long.parseLong(data[2]);

							if (logger.isDebug()) {
								logger.debug("directory=" + directory
										+ " mountPoint=" + mountPoint);
								logger.debug("(kilobytes) di.size=" + di.size + " di.free=" + di.free + " di.used=" + di.used);
							}
							break;
						} catch (Exception x) {
							logger.log(x);
						}
					}
				}
			}

			// All zeros is treated as "not found" and turned into the -1 error marker. Callers can
			// then tell an error (-1) apart from disk info being unavailable, which returns a bean
			// of zeros.
			if (di.size == 0 && di.free == 0 && di.used == 0) {
				di.size = -1;
				di.free = -1;
				di.used = -1;

				if (logger.isDebug()) {
					logger.debug("Could not locate disk location of " + directory);
					logger.debug("Disk information calculation may be incorrect");
					logger.debug("(kilobytes) di.size=" + di.size + " di.free=" + di.free + " di.used=" + di.used);
				}
				return di;
			}

			// kilo padding for unix that defaults to kilo blocks
			di.size = di.size * 1024;
			di.free = di.free * 1024;
			di.used = di.used * 1024;

			if (logger.isDebug())
				logger.debug("(bytes) di.size=" + di.size + " di.free=" + di.free + " di.used=" + di.used);

		} else {
			String tmp = null;
			String homeDrive;
			int i;
			int valueIndex = 1;

			// We want the drive letter only
			homeDrive = directory.substring(0, 1);
			homeDrive = homeDrive.toUpperCase();

			StringTokenizer st = new StringTokenizer(output.toString(), "\n");
			while (st.hasMoreTokens()) {
				tmp = st.nextToken();

				if (tmp.indexOf(homeDrive + "$") != -1) {

					// Runs of non-digits give empty tokens, which are skipped below. The first
					// three numbers on the matching line are taken as size, free and used, in that
					// order.
					data = tmp.split("[^\\d]"); // split on non-digit characters to get the numbers

					for (i = 0; i < data.length; i++) {
						if (data[i] == null || data[i].equals("")) {
							continue;
						}

						try {
							// Unparseable values are logged and skipped
							switch (valueIndex) {
							// Disk space in megabytes
							case 1:
								di.size = Long.parseLong(data[i]);
								break;
							case 2:
								di.free = Long.parseLong(data[i]);
								break;
							case 3:
								di.used = Long.parseLong(data[i]);
								break;
							default:
								break;
							}
							// Only counts a value that parsed, so a number too large for a long is
							// logged and the next number takes its slot.
							valueIndex++;
						} catch (Throwable t) {
							logger.log(t);
						}
					}
				}
			}

			if (di.size == 0 && di.free == 0 && di.used == 0) {
				di.size = -1;
				di.free = -1;
				di.used = -1;

				if (logger.isDebug()) {
					logger.debug("Could not locate disk location of " + directory);
					logger.debug("Disk information calculations may be incorrect");
					logger.debug("(megabytes) di.size=" + di.size + " di.free=" + di.free + " di.used=" + di.used);
				}
				return di;
			}

			if (logger.isDebug()) {
				logger.debug("directory=" + directory + " homeDrive=" + homeDrive);
				logger.debug("(megabytes) di.size=" + di.size + " di.free=" + di.free + " di.used=" + di.used);
			}

			// megabyte padding for windows
			di.size = di.size * 1024 * 1024;
			di.free = di.free * 1024 * 1024;
			di.used = di.used * 1024 * 1024;

			if (logger.isDebug()) {
				logger.debug("(bytes) di.size=" + di.size + " di.free=" + di.free + " di.used=" + di.used);
			}
		}

		return di;
	}

	public boolean isMemoryInfoAvailable() { return isMemoryInfoAvailable; }
	public boolean isManagedMemoryInfoAvailable() { return isManagedMemoryInfoAvailable; }
	
	/**
	 * Determine whether disk information is available, i.e. whether the "df"
	 * program (Unix) or the Windows info binary can be found.
	 * @return true if disk information is available
	 */
	public boolean isDiskInfoAvailable() {
		// Sets isUnix as a side effect, which getDiskInfo depends on, so this must run before any
		// disk query.
		isUnix = File.separator.equals("/");

		if (installDir == null) {
			return false;
		}

		if (isUnix) {
			if (!"".equals(findUnixPath("df"))) {
				// The flag is only ever set to true here, never cleared, so a later call that
				// fails to find df leaves an earlier true in place.
				isDiskInfoAvailable = true;
			} else {
				logger.info("Disk info not available, cannot find \"df\" program");
			}
		} else {
			File file = new File(installDir + File.separator + "bin" + File.separator + WINDOWS_INFO_BINARY); 

			if (file.exists()) {
				isDiskInfoAvailable = true;
			} else {
				logger.info("Disk info not available, cannot find \"" + file.getPath() + "\"");
			}
		}

		return isDiskInfoAvailable;
	}

	public SystemInfo(ModuleManager moduleManager) {
		this.moduleManager = moduleManager;
		
		// Called first for its side effect of setting isClusteringEnabled. moduleManager must not
		// be null.
		isClusteringEnabled(moduleManager);
		installDir = NewConfig.getString(
				"/server/config/files/serverAppsInstallDirectory");
		if (installDir != null)
			installDir = installDir.trim();
		
		databaseDir = NewConfig.getString(
				"/server/config/files/databaseInstallDirectory");
		if (databaseDir != null)
			databaseDir = databaseDir.trim();

		// Memory and disk info stay disabled unless both directories are configured. The memory
		// getters then return -1 and the managed ones 0.
		if (installDir == null || databaseDir == null) {
			logger.log("SystemInfo configuration error"); 
		} else {
			isDiskInfoAvailable();
			isMemoryInfoAvailable = true;
			isManagedMemoryInfoAvailable = true;
		}
	}
	
	/**
	 * Returns Composite Server apps disk usage information.
	 */
	public DiskInfo getAppsDiskInfo() {
		return getDiskInfo2(NewConfig.getString("/server/config/files/serverAppsInstallDirectory"));
	}
	
	/**
	 * Returns Composite Server apps configuration disk usage information.
	 */
	public DiskInfo getConfDiskInfo() {
		return getDiskInfo2(NewConfig.getString("/server/config/files/serverConfInstallDirectory"));
	}

	/**
	 * Returns Composite Server apps temporary disk usage information.
	 */
	public DiskInfo getTempDiskInfo() {
		return getDiskInfo2(NewConfig.getString("/server/config/files/tempDirectory"));
	}
	
	/**
	 * Returns Composite Server apps log disk usage information.
	 */
	public DiskInfo getLogDiskInfo() {
		return getDiskInfo2(NewConfig.getString("/server/config/files/logDirectory"));
	}

	/**
	 * Returns the Composite Server allocated memory.
	 * @return bytes allocated
	 */
	public long totalMemory() {
		if (isMemoryInfoAvailable) {
			// This is the maximum heap the JVM may grow to. It is not the heap currently reserved,
			// so usedMemory() + freeMemory() need not equal this value.
			return Runtime.getRuntime().maxMemory();
		} else {
			return -1;
		}
	}

	/**
	 * Returns Composite Server free memory.
	 * @return bytes freely available
	 */
	public long freeMemory() {
		if (isMemoryInfoAvailable) {
			return Runtime.getRuntime().freeMemory();
		} else {
			return -1;
		}
	}

	/**
	 * Returns Composite Server used memory.
	 * @return bytes in use
	 */
	public long usedMemory() {
		if (isMemoryInfoAvailable) {
			Runtime rt = Runtime.getRuntime();
			// Measured against the heap currently reserved (totalMemory), not against maxMemory.
			return rt.totalMemory() - rt.freeMemory();
		} else {
			return -1;
		}
	}
	
	
	/**
	 * Returns the Composite Server managed allocated memory.
	 * @return bytes allocated
	 */
	public long totalManagedMemory() {
		if (isManagedMemoryInfoAvailable) {
			return MemoryManager.getAvailableMemory();
		} 
		return 0;
	}

	/**
	 * Returns Composite Server used managed memory.
	 * @return bytes in use
	 */
	public long usedManagedMemory() {
		if (isManagedMemoryInfoAvailable) {
			return MemoryManager.getUsedMemory();
		}
		return 0;
	}

	/**
	 * Returns whether Composite Server clustering is enabled. 
	 * @param moduleManager 
	 * @return true if clustering is enabled, false otherwise
	 */
	public boolean isClusteringEnabled(ModuleManager moduleManager) {
		ClusterManager clusterManager = moduleManager.getClusterManager();
		
		try {
			if (clusterManager.getServerNode() == null) return false;
		} catch (IllegalStateException ise) {
			return false;
		}
		
		List clusterServerList = clusterManager.getServerNode().getClusterServerList();
		
		if (clusterServerList == null) return false;
		
		isClusteringEnabled = true;
		
		return true;
	}
	
	/**
	 * Returns the list of cluster servers.
	 * @param moduleManager
	 * @return the cluster servers, or an empty list if clustering is not enabled
	 */
	public List getClusterServers(ModuleManager moduleManager) {
		// Checks the flag set by the last call to isClusteringEnabled, then re-checks the node and
		// list, since either may be null now.
		if (!isClusteringEnabled) return new ArrayList<>();
		
		ClusterManager clusterManager = moduleManager.getClusterManager();
		
		if (clusterManager.getServerNode() == null)	return new ArrayList<>();
		
		List clusterServerList = clusterManager.getServerNode().getClusterServerList();
		
		if (clusterServerList == null) return new ArrayList<>();
		
		return clusterServerList;
	}
	
	/**
	 * Returns the Composite Server start time.
	 */
	public long serverUptime() {
		return moduleManager.getServerStartTime();
	}
	
	/**
	 * Returns operating system information.
	 */
	public String getOSName() {
		return System.getProperty("os.name");
	}
	
	/**
	 * Returns this host's number of processors.
	 */
	public int getNumberOfProcessors() {
		return Runtime.getRuntime().availableProcessors();
	}
}
