/*
 * Holds the server-side state of one client session: who is acting, what kind of client connected,
 * counters, timing, a close status and the tasks tied to the session. Every identity-related
 * accessor goes through getIdentity, so setting an alternate identity redirects user, credential,
 * subject, password and channel-property calls alike. The status moves from ACTIVE to CLOSING to
 * CLOSED only through close, which asks RequestManager and TransactionManager for the session's
 * live work, ends it, cancels tracked tasks and then notifies the SessionManager and listener.
 * Counter increments refuse to run once the status has left ACTIVE.
 */
package com.telrator.server.session;

import com.telrator.cdms.datasource.SimpleCredential;
import com.telrator.common.api.ApiException;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.EncryptedString;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestEnvironment;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.security.CisIdentity;
import com.telrator.server.task.TaskManager;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class Session {

   private static Logger logger = Logger.getLogger(Session.class);
 
   private final ModuleManager moduleManager;
   private final SessionManager sessionManager; 
   /**
    * Login modules supplied through setLoginModules; close calls logout on each non-null entry,
    * and only on the close call that won the status swap.
    */
   private ArrayList<LoginModule> loginModules;
   private final long id;
   /**
    * Selects which of two codes close passes to each still-active request of this session.
    */
   private boolean danglingRequests;
   /**
    * Fixed at construction from generateToken, so it is 48 random letters or digits, a dash, then
    * the session id.
    */
   private final String sessionToken;
   private String licenseToken;
   private final long eventId;
   
   /**
    * Both are volatile so other threads read them without locking; endTime stays 0 until the
    * winning close call sets it.
    */
   private volatile long startTime;
   private volatile long endTime;
   /**
    * Refreshed by the request, transaction and byte counters; getIdleTime measures from it.
    */
   private long lastAccessTime;
   
   /**
    * Identity built in the constructor; getIdentity returns it only while alternateIdentity is
    * null.
    */
   private CisIdentity primaryIdentity; // TODO: this should be in the RequestEnvironment
   private CisIdentity alternateIdentity;
   private final String  hostName;
   private final String  operatingSystemUserName; // TODO: eventually move to CisIdentity when repo is updated.
   /**
    * Nullable settings that are read once, when getRequestEnvironment first builds the
    * environment; setting them afterwards does not change an environment already built.
    */
   private Boolean caseSensitive;
   private Boolean ignoreTrailingSpaces;
   private boolean keep;

   public static final int CLIENT_JDBC = 0;
   public static final int CLIENT_ODBC = 1;
   public static final int CLIENT_WEB_SERVICE = 2;
   public static final int CLIENT_WEB_API = 3; // e.g. the Studio CIS provider
   public static final int CLIENT_INTERNAL = 4;
   public static final int CLIENT_TASK = 5;
   public static final int CLIENT_ADO_NET = 6;
   public static final int CLIENT_ODATA = 7;

   /**
    * Each array index equals the CLIENT_ constant of the same name; getClientType searches these
    * exact strings and toString indexes the array with clientType.
    */
   public static final String[] CLIENT_TYPES = new String[] {
      "JDBC"  , //0
      "ODBC"  , //1
      "WEB_SERVICE" , //2
      "WEB_API"  , //3
      "INTERNAL" , //4
      "TASK"  , //5
      "ADO.NET"  , //6
      "ODATA"  //7
   };

   private final int clientType;
   /**
    * Stays "Unknown" unless setTaskResourcePath is called.
    */
   private String taskResourcePath = "Unknown";
   private final int dataSourceId;
   private int webserviceId;

   /**
    * Atomic so concurrent increments are not lost; they are read without the session lock.
    */
   private final AtomicInteger numRequests = new AtomicInteger();
   private final AtomicInteger numTransactions = new AtomicInteger();
   private long numBytesIn = 0;
   private long numBytesOut = 0;

   public static final int MODE_AUTO_CLOSE = 0;
   public static final int MODE_EXPLICIT_CLOSE = 1;

   private int mode;
   private int timeout;
   private String sessionName;

   public static final int STATUS_ACTIVE = 0;
   public static final int STATUS_CLOSING = 1;
   public static final int STATUS_CLOSED = 2;

   /**
    * Atomic so compareAndSet in close lets exactly one caller move ACTIVE to CLOSING.
    */
   private final AtomicInteger status = new AtomicInteger();
   /**
    * Only meaningful after close has run; getStatusName reads it once the status is CLOSED.
    */
   private volatile int reason;

   public static final int REASON_CLOSED = 0;
   public static final int REASON_DISCONNECTED = 1;
   public static final int REASON_TERMINATED = 2;
   public static final int REASON_TIMEOUT = 3;

   /**
    * Concurrent map handed out as is by getTempMap, so callers share and mutate it directly.
    */
   private final Map tempMap = new ConcurrentHashMap();

   private SessionEventListener listener;
   private String localeString;
   private RequestEnvironment environment;

   /**
    * Guarded by synchronizing on the map itself in every method that touches it.
    */
   private HashMap<Long, SessionTask> trackedSessionTasks = new HashMap<Long, SessionTask>();

   /**
    * A count rather than a flag: each enable adds one and each disable subtracts one, so two
    * enables then one disable leave 1 and profiling stays on.
    */
   private AtomicInteger isDetailedProfiling = new AtomicInteger(0);

   /**
    * Builds the session token by rejection sampling until 48 accepted characters are collected.
    */
   private static String generateToken(long sessionId)
   {
      final int SIZE = 48;
      SecureRandom random = new SecureRandom();
      char[] chars = new char[SIZE];
      char rand = 0;

      for (int i=0;i<SIZE;)
      {
         // Draws a value from 0 to 121; the loop counter only advances when
         // Character.isLetterOrDigit accepts it, so rejected draws are simply retried.
         rand = (char)random.nextInt(122);
         if (Character.isLetterOrDigit(rand))
            chars[i++] = rand;
      }
      // Appending the id keeps tokens distinct per session; for id 42 the result is the 48 random
      // characters followed by "-42".
      return new String(chars) + "-" + sessionId;
   }

   private void updateAccessTime()
   {
      lastAccessTime = System.currentTimeMillis();
   }

   /**
    * Matches the name exactly and case-sensitively against CLIENT_TYPES, so "WEB_SERVICE" returns
    * 2 but the display name "Web Service" throws; a null name also throws, since equals(null) is
    * false for every entry.
    */
   public final static int getClientType(String clientTypeName)
   {
      for (int type = 0; type < CLIENT_TYPES.length; type++)
      {
         if (CLIENT_TYPES[type].equals(clientTypeName))
            return type;
      }

   	throw new IllegalArgumentException("Unknown client type: " + clientTypeName);
   }

   /**
    * Display names, which differ from CLIENT_TYPES for web service and web API; values outside 0
    * to 7 give "N/A".
    */
   public static String getClientTypeName(int clientType)
   {
      switch (clientType)
      {
         case CLIENT_JDBC:
            return "JDBC";
         case CLIENT_ODBC:
            return "ODBC";
         case CLIENT_WEB_SERVICE: 
            return "Web Service";
         case CLIENT_WEB_API: // e.g. the Studio CIS provider
            return "Studio";
         case CLIENT_INTERNAL:
            return "Internal";
         case CLIENT_TASK:
            return "Task";
         case CLIENT_ADO_NET:
            return "ADO.NET";
         case CLIENT_ODATA:
            return "ODATA";
      }
      return "N/A";
   }

   //Mapping client type to syste.sessions.clientType
   public static String getClientTypeSysTableName(int clientType)
   {
      // Names used for the sessions system table; web service maps to "HTTP" and web API to
      // "STUDIO", and any unknown value gives "OTHER".
      switch (clientType)
      {
         case CLIENT_JDBC:
            return "JDBC";
         case CLIENT_ODBC:
            return "ODBC";
         case CLIENT_WEB_SERVICE: 
            return "HTTP";
         case CLIENT_WEB_API: // e.g. the Studio CIS provider
            return "STUDIO";
         case CLIENT_INTERNAL:
            return "INTERNAL";
         case CLIENT_TASK:
            return "TASK";
         case CLIENT_ADO_NET:
            return "ADO.NET";
         case CLIENT_ODATA:
            return "ODATA";
      }
      return "OTHER";
   }

   /**
    * Lower-case text used in the debug message of close; values outside 0 to 3 give "N/A".
    */
   public static String getReasonDescription(int reason)
   {
      switch (reason)
      {
         case REASON_CLOSED:
            return "closed";
         case REASON_DISCONNECTED:
            return "disconnected";
         case REASON_TERMINATED:
            return "terminated";
         case REASON_TIMEOUT:
            return "timeout";
      }
      return "N/A";
   }

   public Session(ModuleManager moduleManager, SessionManager sessionManager,
      long sessionId, long eventId, int userId, String userName, String userDomainName,
      String loggedInUserName, int clientType, int dataSourceId, String hostName,
      int timeout, SessionEventListener listener, String sessionPassword, Subject subject)
	{
      this.moduleManager = moduleManager;
      this.sessionManager = sessionManager;
      this.operatingSystemUserName = loggedInUserName;
      this.clientType = clientType;
      this.dataSourceId = dataSourceId;
      this.hostName = hostName;

      // A timeout of -1 means use the configured default session timeout; any other value,
      // including 0, is stored as given.
      if (timeout == -1)
         this.timeout = NewConfig.getInteger("/server/processing/sessions/sessionTimeout");
      else
         this.timeout = timeout;

      status.set(STATUS_ACTIVE);
      this.id = sessionId;
      this.sessionToken = generateToken(sessionId);
      this.eventId = eventId;
      this.listener = listener;

      // The access time is stamped first and then copied, so startTime equals lastAccessTime and a
      // new session starts with zero idle time.
      this.updateAccessTime();
      startTime = lastAccessTime;

      // The password is wrapped into the identity here; getSessionPassword later reads it back
      // through getIdentity.
      this.primaryIdentity = new CisIdentity(userId, userName, userDomainName, sessionPassword, subject);
	}

	public Map getTempMap()
	{
	    return tempMap;
	}

   public long getId()
   {
      return id;
   }

   public String getSessionToken()
   {
      return sessionToken;
   }

   public String getLicenseToken()
   {
      return licenseToken;
   }

   public void setLicenseToken(String token)
   {
      this.licenseToken = token;
   }

   public long getEventId()
   {
      return eventId;
   }

   public long getStartTime()
   {
      return startTime;
   }

   public long getLastAccessTime()
   {
      return lastAccessTime;
   }

   public long getEndTime()
   {
      return endTime;
   }

   public SessionManager getSessionManager()
   {
      return sessionManager;
   }

   public ModuleManager getModuleManager()
   {
      return moduleManager;
   }

   /**
    * Every identity accessor below goes through this method, so an alternate identity overrides
    * the primary one for reads and writes alike.
    */
   public CisIdentity getIdentity()
   {
      if (alternateIdentity != null)
         return alternateIdentity;
      return primaryIdentity;
   }

   public int getUserId()
   {
      return getIdentity().getUserId();
   }

   public String getUserName()
   {
      return getIdentity().getUserName();
   }

   public String getDomainName()
   {
      return getIdentity().getDomainName();
   }

   /**
    * return name of operating system user.
    * This username may not match the db userName.
    */
   public String getLoggedInUserName()
   {
      // Callers never see null; a missing operating system user name comes back as an empty
      // string.
      if (operatingSystemUserName == null)
         return "";
      return operatingSystemUserName;
   }

   public boolean hasDbCredentials()
   {
      return getIdentity().hasDatasourceCredentials();
   }
   
   public SimpleCredential getCredential(String dbPath)
   {
      return getIdentity().getCredential(dbPath);
   }

   /** 
    * UserName/password for logged into domain/repository
    * 
    * @return master cerdential.
    */
   public SimpleCredential getMasterCredential()
   {
      return getIdentity().getMasterCredential();
   }

   public Subject getSubject()
   {
      return getIdentity().getSubject();
   }

   /**
    * Returns this so calls can be chained; the subject is stored on whichever identity is current.
    */
   public Session setSubject(Subject subject)
   {
      getIdentity().setSubject(subject);
      return this;
   }

   public void setCredential(String dbPath, String userName, String password)
   {
      getIdentity().setCredential(dbPath, userName, password);
   }

   /**
    * the credentials used to connect to DBs
    */
   public void clearAllCredentials()
   {
      getIdentity().destroyCredentials();
   }

   public String getHostName()
   {
      return hostName;
   }
   
   /**
    * Resolves the host name on every call rather than caching it; any resolution failure is logged
    * and yields the string "unknown" instead of throwing.
    */
   public String getIpAddress()
   {
      String ipAddress = null;
      try
      {
         ipAddress = InetAddress.getByName(hostName).getHostAddress();
      }
      catch (Exception e)
      {
         ipAddress = "unknown";
         logger.log(e.toString());
         logger.log("Defaulting ip address for host " + hostName + " to \"" + ipAddress + "\"");
      }

      return ipAddress;
   }

   public int getClientType()
   {
      return clientType;
   }

   public String getTaskResourcePath()
   {
      return taskResourcePath;
   }

   public void setTaskResourcePath(String path)
   {
      this.taskResourcePath = path;
   }

   public int getDataSourceId()
   {
      return dataSourceId;
   }

   public int getWebserviceId()
   {
      return webserviceId;
   }

   public void setWebserviceId(int webserviceId)
   {
      this.webserviceId = webserviceId;
   }

   public int getNumRequests()
   {
      return numRequests.get();
   }

   public int getNumTransactions()
   {
      return numTransactions.get();
   }

   public long getNumBytesIn()
   {
      return numBytesIn;
   }

   public long getNumBytesOut()
   {
      return numBytesOut;
   }

   public int getMode()
   {
      return mode;
   }

   public int getTimeout()
   {
      return timeout;
   }

   public void setTimeout(int timeout)
   {
      this.timeout = timeout;
   }

   public String getSessionName()
   {
      return sessionName;
   }

   public void setSessionName(String name)
   {
      this.sessionName = name;
   }

   public int getStatus()
   {
      return status.get();
   }

   /**
    * A CLOSED session reports its close reason instead, for example REASON_TIMEOUT gives
    * "TIMED_OUT"; an unrecognised reason gives "NONE".
    */
   public String getStatusName()
   {
      switch (status.get())
      {
         case STATUS_ACTIVE:
            return "ACTIVE";
         case STATUS_CLOSING:
            return "CLOSING";
         case STATUS_CLOSED:
            switch (reason)
            {
               case REASON_CLOSED:
                  return "CLOSED";
               case REASON_DISCONNECTED:
                  return "DISCONNECTED";
               case REASON_TERMINATED:
                  return "TERMINATED";
               case REASON_TIMEOUT:
                  return "TIMED_OUT";
               default:
                  return "NONE";
            }
         default:
            return "UNKNOWN";
      }
   }

   public SessionEventListener getListener()
   {
      return listener;
   }
   
   /**
    * Get the session password in clear text.
    * 
    * @return Session password.
    */
   public String getSessionPassword()
   {
      // Returns null when the current identity holds no password; otherwise the clear text of the
      // stored encrypted value.
      EncryptedString passWd = getIdentity().getPassword();
      if (passWd == null)
         return null;
      return passWd.getClearText();
   }

   public Boolean getCaseSensitive()
   {
      return caseSensitive;
   }
   
   /**
    * Passing null removes the override, and getIdentity falls back to the primary identity.
    */
   public void setAlternatePrincipal(CisIdentity identity)
   {
      alternateIdentity = identity;
   }

   public void setCaseSensitive(Boolean caseSensitive)
   {
      this.caseSensitive = caseSensitive;
   }

   public Boolean getIgnoreTrailingSpaces()
   {
      return ignoreTrailingSpaces;
   }

   public void setIgnoreTrailingSpaces(Boolean ignoreTrailingSpaces)
   {
      this.ignoreTrailingSpaces = ignoreTrailingSpaces;
   }

   /**
    * The closed check and the increment run under the session lock; once the status is CLOSING or
    * CLOSED the call throws IllegalStateException and the access time is left unchanged.
    */
   public void incrementRequestCount()
   {
      synchronized (this)
      {
         if (this.isClosed())
            throw new IllegalStateException("Session is closed");
         numRequests.getAndIncrement();
      }
      updateAccessTime();
   }

   public void incrementTransactionCount()
   {
      synchronized (this)
      {
         if (this.isClosed())
            throw new IllegalStateException("Session is closed");
         numTransactions.getAndIncrement();
      }
      updateAccessTime();
   }

   /**
    * Unlike the request and transaction counters, these byte counters do not check the close
    * status and use a plain long field.
    */
   public void incrementBytesIn(long numBytes)
   {
      this.numBytesIn += numBytes;
      updateAccessTime();
   }

   public void incrementBytesOut(long numBytes)
   {
      this.numBytesOut += numBytes;
      updateAccessTime();
   }

   public void setMode(int mode)
   {
      this.mode = mode;
   }

   public boolean isDanglingRequests()
   {
      return danglingRequests;
   }

   public void setDanglingRequests(boolean danglingRequests)
   {
      this.danglingRequests = danglingRequests;
   }

   /**
    * Safe to call more than once: each call ends the session's active requests, tasks and
    * transactions, while only the first call on an ACTIVE session records the reason and end time
    * and notifies others.
    */
   public void close(int reason)
   {
      if (logger.isDebug())
         logger.debug("Closing session " + id + " reason=" + getReasonDescription(reason));
      
      // Returning here happens before any status change, so such a session stays ACTIVE.
      if (getUserId() == -1974)
         return;  // Internal session. Do not log out.

      // False when another call already left ACTIVE, but cleanup below still runs for this call.
      boolean closing = status.compareAndSet(Session.STATUS_ACTIVE, Session.STATUS_CLOSING);

      // check if requests are associated with session
      List<Request> requestList = RequestManager.Provider.getInstance()
            .getActiveRequestsBySession(this);
      // Walks the list from the end; a failure closing one request is logged and the loop moves on
      // to the next.
      for (int i = requestList.size() - 1; i >= 0; i--)
      {
         Request request = requestList.get(i);
         try
         {
            request.close(danglingRequests ? 6 : 8);
         }
         catch (Exception ex)
         {
            logger.log("Failure terminating request", ex);
         }
      }

      // todo - async termination of requests associated with session so we can wait to terminate session?

      // cancel session tasks and abort any transactions
      cancelAllSessionTasks();
      // Each abort failure is logged separately so the remaining transactions are still aborted.
      List<TransactionContext> list = TransactionManager.getActiveTransactionsBySession(this);
      for (TransactionContext tcontext : list)
      {
         try
         {
            tcontext.abort();
         }
         catch (Exception ex)
         {
            logger.log("Failure aborting transaction", ex);
         }
      }

      // Requests, tasks and transactions above are cleaned up on every call, even a repeated one.
      // Only the caller that won the ACTIVE to CLOSING swap at the start records the reason and
      // end time, notifies the manager and listener, and logs out the login modules.
      if (!closing)
         return;

      this.reason = reason;

      endTime = System.currentTimeMillis();

      // Timeout and termination go to terminateSession; closed, disconnected and any other reason
      // go to endSession.
      switch (reason)
      {
         case Session.REASON_TIMEOUT:
         case Session.REASON_TERMINATED:
            sessionManager.terminateSession(id);
            break;
         default:
            sessionManager.endSession(id);
            break;
      }

      if (listener != null)
         listener.closeSession(this);
      // Set after the listener returns, so the listener still sees the session as CLOSING.
      status.set(Session.STATUS_CLOSED);
      // log out of each login module when session is closed
      if (loginModules != null)
      {
         for (LoginModule loginModule : loginModules)
            if (loginModule != null)
            {
               try
               {
                  // A LoginException is ignored so one failing module does not stop the others
                  // from logging out.
                  loginModule.logout();
               }
               catch (LoginException le)
               {
                  // nothing to do, just bypass this code
               }
            }
      }
   }

   public void registerEventListener(SessionEventListener listener)
   {
      this.listener = listener;
   }

   /**
    * True while CLOSING as well as CLOSED, which is what makes the counter increments refuse work
    * during a close.
    */
   public boolean isClosed()
   {
      return status.get() != Session.STATUS_ACTIVE;
   }

   public int getClosedReason()
   {
      return reason;
   }

   public int getNumActiveRequests()
   {
      return RequestManager.Provider.getInstance().getNumActiveRequestsBySession(id);
   }

   public int getNumActiveTransactions()
   {
      return TransactionManager.getNumActiveTransactionsBySession(id);
   }

   /**
    * Milliseconds since the last counted activity; toString divides it by 1000 to show seconds.
    */
   public long getIdleTime()
   {
      return System.currentTimeMillis() - lastAccessTime;
   }

   @Override
   public String toString()
   {
      StringBuffer buf = new StringBuffer();

      // Fixed-width columns: id right-aligned in 15, user id in 8, client type left-aligned in 12,
      // timeout in 5, then idle seconds; an idle time of 12345 ms prints as 12.
      buf.append(String.format("%15d ", id));
      buf.append(String.format("%8d ", getIdentity().getUserId()));

      // Indexes CLIENT_TYPES directly, so clientType is expected to be one of the CLIENT_
      // constants.
      buf.append(String.format("%-12s ", CLIENT_TYPES[clientType]));
      buf.append(String.format("%5d ", timeout));
      buf.append(String.format("%d", getIdleTime() / 1000));

      return buf.toString();
   }

   public String getLocaleString()
   {
      return localeString;
   }

   public void setLocaleString(String localeString)
   {
      this.localeString = localeString;
   }

   /**
    * Built lazily on first call from the case sensitivity and trailing-space settings current at
    * that moment; later calls return the same object.
    */
   public RequestEnvironment getRequestEnvironment()
   {
      if (this.environment == null)
      {
         this.environment = new RequestEnvironment();
         this.environment.initialize(caseSensitive, ignoreTrailingSpaces);
      }
      return environment;
   }

   public boolean keep()
   {
      return keep;
   }

   public void markKeep()
   {
      this.keep = true;
   }

   public Map<String, String> getChannelProperties()
   {
      return getIdentity().getChannelProperties();
   }

   public Session setChannelProperties(Map<String,String> props)
   {
      getIdentity().setChannelProperties(props);
      return this;
   }

   /**
    * Load all LoginModules used on this session
    *
    * @param loginModules
    */
   public void setLoginModules(ArrayList<LoginModule> loginModules)
   {
      this.loginModules = loginModules;
   }

   /**
    * Looks the task up under the map lock and throws ApiException when the id is not tracked.
    */
   public <R extends SessionTask>R getTask(long taskId, Class<R> taskClass)
   {
      SessionTask task;
      synchronized (trackedSessionTasks)
      {
         task = trackedSessionTasks.get(taskId);
      }
      if (task == null)
         throw new ApiException("NotFound", 9901612, taskId);

      // A null taskClass skips the type check; otherwise the stored task must be the given class
      // or a subclass.
      if (taskClass != null && !taskClass.isAssignableFrom(task.getClass()))
      {
         String expectedTaskName = null;
         try
         {
            // Reads a public static TASK_NAME field by reflection for the error message; any
            // failure is logged and the class name is used instead.
            expectedTaskName = (String)taskClass.getField("TASK_NAME").get(taskClass);
         }
         catch(Throwable ex)
         {
            logger.log("Task class '" + taskClass.getName() + "' does not have a TASK_NAME field.", ex);
         }

         if (expectedTaskName == null)
            expectedTaskName = taskClass.getName();

         throw new ApiException("IllegalArgument", 9901613, taskId, expectedTaskName, task.getTaskName());
      }

      return (R)task;
   }

   /**
    * Tasks are tracked only while the session is ACTIVE; a task registered during or after close
    * is not stored and so is not cancelled by close.
    */
   public void startTrackingSessionTask(SessionTask task)
   {
      synchronized (trackedSessionTasks)
      {
         if (status.get() == STATUS_ACTIVE)
            trackedSessionTasks.put(task.getTaskId(), task);
      }
   }

   public void stopTrackingSessionTask(long taskId)
   {
      synchronized (trackedSessionTasks)
      {
         trackedSessionTasks.remove(taskId);
      }
   }

   /**
    * Copies the task ids while holding the map lock, then cancels them through TaskManager outside
    * the lock; any exception is logged rather than thrown, so close continues.
    */
   private void cancelAllSessionTasks()
   {
      try
      {
         TaskManager taskManager = TaskManager.getTransientInstance();
         Long[] taskIdsToCancel;
         synchronized (trackedSessionTasks)
         {
            Set<Long> taskIds = trackedSessionTasks.keySet();
            taskIdsToCancel = new Long[taskIds.size()];
            taskIds.toArray(taskIdsToCancel);
         }

         long[] taskIdsToCancelPrimitive = new long[taskIdsToCancel.length];
         for (int i=0;i<taskIdsToCancel.length;i++)
            taskIdsToCancelPrimitive[i] = taskIdsToCancel[i];

         taskManager.cancelTasks(taskIdsToCancelPrimitive);
      }
      catch (Exception ex)
      {
         logger.log("Failure canceling session bound tasks", ex);
      }

   }

   /**
    * True while enables outnumber disables.
    */
   public boolean isDetailedProfiling()
   {
      return this.isDetailedProfiling.get() > 0;
   }

   public void enableDetailedProfiling(boolean enable)
   {
      int count = enable ? isDetailedProfiling.incrementAndGet() : isDetailedProfiling.decrementAndGet();
   }
   
   /**
    * Defaults to true until setSendSubclassAttributesWithChildren changes it.
    */
   boolean sendSubclassAttributesWithChildren=true;
   public void setSendSubclassAttributesWithChildren(boolean send)
   {
      this.sendSubclassAttributesWithChildren=send;
   }
   public boolean shouldSendSubclassAttributesWithChildren()
   {
      return this.sendSubclassAttributesWithChildren;
   }
}
