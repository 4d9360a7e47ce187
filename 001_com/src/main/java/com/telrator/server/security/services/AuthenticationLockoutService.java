/*
 * Tracks authentication lockout for users and keeps cluster nodes in step about it. A static map
 * caches the ids of users seen as not locked, so checks can skip reading the lock flag, and a
 * failure evicts the id so the next check reads the flag again. Successes, failures and resets are
 * stored in the repository and broadcast as records tagged "S", "F" or "R", which
 * receiveBroadcastStatusMessage applies on arrival. ClusterListener sends stored access records to
 * a node reported as added.
 */
package com.telrator.server.security.services;

import com.telrator.common.config.ConfigValue;
import com.telrator.common.logging.Logger;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.cluster.ClusterLifecycleListener;
import com.telrator.server.repository.ClusterMember;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.User;
import com.telrator.server.services.event.ServerEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AuthenticationLockoutService
{
  public static final String LOCKOUT_MESSAGE = "Account is locked.";
  private final static Logger logger = Logger.getLogger(AuthenticationLockoutService.class);

  static ConfigValue enableAthnLocking = ConfigValue.get("/server/config/security/authentication/EnableAthnLocking");
  /**
   * Used as a concurrent set: only the keys matter, and every value is the sentinel object.
   */
  private static ConcurrentHashMap<Integer, Object> nonlockedUsers = new ConcurrentHashMap<Integer, Object>();
  private static Object sentinel = new Object();
  private static Repository repositoryInstance;

  private static Repository getRepository()
  {
    if (repositoryInstance == null)
    {
      repositoryInstance = RepositoryManager.Provider.getInstance().getRepository();
    }
    return repositoryInstance;
  }

  @SuppressWarnings("serial")
  public static class LockOutException extends Exception
  {
    public LockOutException(String message)
    {
      super(message);
    }
  }

  public static Exception filterAuthenticationError(Exception e, User u)
  {
    // A locked user gets the lockout exception in place of the original error. With a null user
    // the original error is returned unchanged.
    return ((u != null) && isUserLockedOut(u)) ? new LockOutException(LOCKOUT_MESSAGE) : e;
  }

  public static void verifyLockoutStatus(User u, Map<String, ?> properties) throws LockOutException
  {
    Repository repo = getRepository();
    if (isUserLockedOut(u))
      throw new LockOutException(LOCKOUT_MESSAGE);

    // the program should reach this point only if the user is not locked out

    markUserUnlocked(u.getId(), true);

    final String domainName = u.getDomain().getName();
    final String userName = u.getName();
    // Name, domain and time are taken now, so the broadcast carries the moment of the check and
    // not the moment the pool job runs.
    final Long timestamp = getTimestamp();

    // the success is registered in a pool thread
    ThreadPool.runJobImmediately(new Runnable() {
      @Override
      public void run()
      {
        // The broadcast is sent only when the repository reports the success as registered. Here
        // the flag is true, while false is passed when a success from another node is applied.
        if (repo.registerAthnSucceeded(u.getId(), timestamp, true))
          sendBroadcastStatusMessage(domainName, userName, timestamp, "S");
      }});
  }

  public static void markUserUnlocked(int uid, boolean unlocked)
  {
    if (unlocked)
      nonlockedUsers.putIfAbsent(uid, sentinel);
    else
      nonlockedUsers.remove(uid);
  }

  private static boolean isUserLockedOut(User u)
  {
    if (nonlockedUsers.containsKey(u.getId()))
      return false;
    else
    {
      boolean locked = u.isLocked();
      // The flag read on a cache miss is cached either way: an unlocked user is added and a locked
      // one is removed, so a locked user is read again on every check.
      markUserUnlocked(u.getId(), !locked);
      return locked;
    }
  }

  public static boolean isUserImplicitlyLocked(User u)
  {
    // True only when the EnableAthnLocking setting is on and the repository reports the user as
    // implicitly locked.
    return
        (enableAthnLocking.getBoolean()
        && RepositoryManager.Provider.getInstance().getRepository().isUserImplicitlyLocked(u.getId()));
  }
  /**
   * requires an open repository connection so should be called only by the system
   * @param u a user
   */
  public static void handleAuthFailure(User u)
  {
    // The id is evicted first so that the next verifyLockoutStatus reads the lock flag again, even
    // when locking is disabled.
    markUserUnlocked(u.getId(), false);
    Repository repo = getRepository();
    int uid = u.getId();
    // Failures are counted and broadcast only while locking is enabled and the user is not yet
    // implicitly locked, so failures after the lock add no records.
    if (enableAthnLocking.getBoolean() && ! repo.isUserImplicitlyLocked(uid))
    {
      Long timestamp = getTimestamp();
      registerAuthenticationFailure(u, timestamp);
      spoolBroadcastStatusMessage(u.getDomain().getName(), u.getName(), timestamp, "F");
    }
  }

  public static void resetAthnLockout(User u)
  {
    Long timestamp = getTimestamp();
    getRepository().registerAthnReset(u.getId(), timestamp);
    spoolBroadcastStatusMessage(u.getDomain().getName(), u.getName(), timestamp, "R");
  }

  private static void registerAuthenticationFailure(User u, Long timestamp)
  {
    boolean failure = getRepository().registerAthFailure(u.getId(), timestamp);
    // When the repository returns true, an implicit lock event is logged for the user and domain.
    if (failure)
      ServerEvents.logUserImplicitlyLocked(u.getName(), u.getDomain().getName());
  }

  public static void receiveBroadcastStatusMessage(String domain, String userName, Long timestamp, String accessType)
  {
    RepositoryConnection repoConn = null;
    try
    {
        repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        User u = repoConn.getDomain(domain).getUser(userName);
        // Any tag other than "F" marks the user unlocked, so an unknown tag changes only the
        // cache.
        markUserUnlocked(u.getId(), !"F".equals(accessType));
        if ("F".equals(accessType))
        {
          registerAuthenticationFailure(u, timestamp);
        }
        else if ("R".equals(accessType))
        {
          getRepository().registerAthnReset(u.getId(), timestamp);
        }
        else if ("S".equals(accessType))
        {
          getRepository().registerAthnSucceeded(u.getId(), timestamp, false);
        }
      } catch (Exception e)
      {
        // Any exception, including one from looking up the domain or user, is logged at debug
        // level and the message is dropped.
        logger.debug("Exception during access status reception.", e);
      }
      finally
      {
        if (repoConn != null)
          repoConn.close(false);
      }
  }

  public static void spoolBroadcastStatusMessage(final String domainName, final String userName,
      final Long timestamp, final String accessType)
  {
    ThreadPool.runJobImmediately(new Runnable() {
      @Override
      public void run()
      {
        sendBroadcastStatusMessage(domainName, userName, timestamp, accessType);
      }});
  }

  public static void sendBroadcastStatusMessage(String domainName, String userName, Long timestamp, String accessType)
  {
    ArrayList records = new ArrayList<Object[]>();
    records.add(new Object[] { domainName, userName, timestamp, accessType });
    // Sends a single record as an array of domain, user, time and tag. The member argument is null
    // here, whereas ClusterListener passes the joining member.
    RepositoryManager.Provider.getInstance().getModuleManager().getClusterManager()
        .getServerNode().notifySystemAccess(null, records);
  }

  private static long getTimestamp()
  {
    return new Date().getTime();
  }

  public static class ClusterListener implements ClusterLifecycleListener
  {
    private static final Set<ClusterLifecycleEvent> FILTER;
    static {
      Set<ClusterLifecycleEvent> temp = new HashSet<ClusterLifecycleEvent>();
      temp.add(ClusterLifecycleEvent.NODE_ADDED);
      FILTER = Collections.unmodifiableSet(temp);
    } // FILTER

    @Override
    public void handle(ClusterLifecycleEvent lifecycleEvent, final ClusterMember clusterMember)
        throws ValidationException
    {
      // The time taken when the event is handled is passed to fetchAccessRecords, and the result
      // goes to the member given with the event.
      final Long timestamp = getTimestamp();
      ThreadPool.runJobImmediately(new Runnable() {
            @Override
            public void run()
            {
              // the records are replaced by their array form before sending
              ArrayList records = AuthenticationLockoutService.getRepository()
                  .fetchAccessRecords(timestamp);
              for (int i = 0; i < records.size(); i++)
                records.set(i, ((Repository.SystemAccessRecord) records.get(i)).toArray());
              RepositoryManager.Provider.getInstance().getModuleManager()
                  .getClusterManager().getServerNode().notifySystemAccess(clusterMember, records);
            }});
    }

    @Override
    public Set<ClusterLifecycleEvent> getFilter()
    {
      return FILTER;
    }

    @Override
    public boolean isValidating()
    {
      return false;
    }

  }

}
