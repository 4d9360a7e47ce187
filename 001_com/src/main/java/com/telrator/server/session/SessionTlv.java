package com.telrator.server.session;

import com.telrator.common.logging.Logger;
import com.telrator.common.thread.ThreadState;
import com.telrator.server.repository.Member;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.User;
import com.telrator.server.repository.internal.MemberImpl;
import com.telrator.server.security.CisIdentity;
import com.telrator.server.security.CisIdentityMember;

import java.util.ArrayList;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.spi.LoginModule;

/**
 * Maintains and retrieves session specific state information for the current thread.
 */
public class SessionTlv {
  int uid;
  User user;
  Session session;
  CisIdentity identity;
  int[] systemTableMemberIds;

  /**
   * Construction binds the instance to the current thread, so every new SessionTlv immediately
   * replaces the thread's previous state.
   */
  private SessionTlv() {
    ThreadState.setState(ThreadState.StateType.Session, this);
  }

  private static SessionTlv getInstance(boolean create) {
    if (create)
      return new SessionTlv();

    return (SessionTlv) ThreadState.getState(ThreadState.StateType.Session);
  }

  /**
   * Retrieves the current identity bound to the thread, or if one does not exist and
   * makeNobody is set, creates one with the "nobody" id.
   *
   * @return An identity object, or null.
   */
  public static CisIdentity getIdentityInThread(boolean makeNobody) {
    // An identity bound directly to the thread takes precedence over the bound session's identity.
    SessionTlv tlv = getInstance(false);

    if (tlv != null) {
      if (tlv.identity != null)
        return tlv.identity;

      if (tlv.session != null)
        return tlv.session.getIdentity();
    }

    if (makeNobody) {
      // This replaces any existing state that had neither identity nor session, which also
      // discards its system table member ids.
      tlv = getInstance(true);
      return (tlv.identity = new CisIdentity(-1975));
    }

    return null;
  }

  /**
   * Retrieves the current session associated with this thread.
   *
   * @return A session instance.
   */
  public static Session getSessionInThread() {
    SessionTlv tlv = getInstance(false);
    return tlv == null ? null : tlv.session;
  }

  /**
   * Unlike getIdentityInThread, this returns only the directly bound identity and never falls back
   * to the session's identity.
   */
  public static CisIdentity getIdentity() {
    SessionTlv tlv = getInstance(false);
    return tlv == null ? null : tlv.identity;
  }

  /**
   * Binds an identity to the thread. May be null.
   *
   * @param identity An identity object or null.
   */
  public static void setIdentityInThread(CisIdentity identity) {
    SessionTlv tlv = getInstance(false);

    if (tlv == null)
      tlv = getInstance(true);

    tlv.identity = identity;
  }

  /**
   * Binds a session to the thread. May be null.
   *
   * @param session A session object or null.
   */
  public static void setSessionInThread(Session session) {
    // This always starts fresh state, so any identity or system table member ids bound earlier are
    // lost. A null session leaves the logger's session tag unchanged.
    SessionTlv tlv = getInstance(true);

    tlv.session = session;

    if (session != null)
      Logger.setSessionTL(session.getId());
  }

  /**
   * Binds the session and identity to this thread.
   *
   * @param session
   * @param identity
   */
  public static void setStateInThread(Session session, CisIdentity identity) {
    SessionTlv tlv = getInstance(true);
    tlv.session = session;
    tlv.identity = identity;
  }

  /**
   * Never sees a null identity, because it may bind the nobody identity to the thread as a side
   * effect.
   */
  public static CisIdentityMember getUserInThread(RepositoryConnection repoConn) {
    CisIdentity identity = getIdentityInThread(true);
    Member member = repoConn.getMember(identity.getUserId());
    return new CisIdentityMember((MemberImpl) member, identity);
  }

  /**
   * Clears thread data.
   */
  public static void clearThreadState() {
    // Clears only the Session state slot and the logger tag. The pre-session ThreadLocals below
    // have their own set and clear methods.
    ThreadState.clearFromThread(ThreadState.StateType.Session);
    Logger.clearSessionTL();
  }

  public static int[] getSystemTableMemberIdsInThread() {
    SessionTlv tlv = getInstance(false);
    return tlv == null ? null : tlv.systemTableMemberIds;
  }

  public static void setSystemTableMemberIdsInThread(int[] systemTableMemberIds) {
    // The ids are silently dropped when no state is bound yet.
    SessionTlv tlv = getInstance(false);

    if (tlv != null)
      tlv.systemTableMemberIds = systemTableMemberIds;
  }

  /*  extra information held in thread state to allow pre session login modules to run */
  static ThreadLocal<Subject> preSessionSubject = new ThreadLocal<Subject>();
  static ThreadLocal<ArrayList<LoginModule>> preSessionLoginModules = new ThreadLocal<ArrayList<LoginModule>>();
  static ThreadLocal<Map<String, String>> preSessionProperties = new ThreadLocal<Map<String, String>>();

  public static Subject getPreSessionSubject() {
    return preSessionSubject.get();
  }

  public static void setPreSessionSubject(Subject preSessionSubject) {
    SessionTlv.preSessionSubject.set(preSessionSubject);
  }

  public static void clearPreSessionSubject() {
    SessionTlv.preSessionSubject.set(null);
  }

  /*
  * Returns the login module list of this thread, creating an empty one if none is set.
  */
  public static ArrayList<LoginModule> getInSessionLoginModules() {
    // The list is stored on first access, so modules added to the returned list are seen by later
    // calls on the same thread.
    ArrayList<LoginModule> loginModules = SessionTlv.preSessionLoginModules.get();
    if (loginModules == null) {
      loginModules = new ArrayList<LoginModule>();
      SessionTlv.preSessionLoginModules.set(loginModules);
    }
    return loginModules;
  }

  public static void clearPreSessionLoginModules() {
    SessionTlv.preSessionLoginModules.set(null);
  }

  public static Map<String, String> getPreSessionProperties() {
    return SessionTlv.preSessionProperties.get();
  }

  public static void setPreSessionProperties(Map<String, String> map) {
    SessionTlv.preSessionProperties.set(map);
  }

}
