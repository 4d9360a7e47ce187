package com.telrator.server.repository;

import com.telrator.common.services.security.IdentityService;
import com.telrator.server.session.SessionTlv;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * This class is a decorator on the System Table metadata object
 * allowing us to set and retrieve the expanded SQL of the table.
 */
public class SystemTable extends TableDecorator {

    //
    // The true / false expressions for our SQL queries, allowing a
    // database-agnostic way of using the boolean "True" and "False".
    //
    private static final String TRUE_EXPR  = "1=1";
    /**
     * These two expressions replace the boolean placeholders, so the SQL stays valid on any
     * database.
     */
    private static final String FALSE_EXPR = "1=0";

    //
    // The various variables for use in our SQL with the "%varname%" notation.
    //
    /** SQL comma-separated list of this user's member_ids (self, and all user's groups). */
    private static final Pattern memberIdsPattern                     = Pattern.compile("%MEMBER_IDS%");
    /** SQL comma-separated list of this user's ids (self only). */
    private static final Pattern userIdsPattern                       = Pattern.compile("%USER_IDS%");
    /** 1=1 if the user can read/modify all resources, or 1=0 otherwise */
    private static final Pattern hasReadOrModAllResourcesPattern      = Pattern.compile("%HAS_READ_OR_MOD_ALL_RESOURCES%");
    /** 1=1 if the user can read all users, or 1=0 otherwise */
    private static final Pattern hasReadAllUsersPattern               = Pattern.compile("%HAS_READ_ALL_USERS%");
    /** 1=1 if the user can read all status, or 1=0 otherwise */
    private static final Pattern hasReadAllStatusPattern              = Pattern.compile("%HAS_READ_ALL_STATUS%");
    /** 1=1 if the user can access tools, or 1=0 otherwise */
    private static final Pattern hasAccessToolsPattern                = Pattern.compile("%HAS_ACCESS_TOOLS%");


    /**
     * The standard constructor used by the repository.
     * @param metadata The metadata to which this decorator is attached.
     */
    public SystemTable(Metadata metadata) {
        super(metadata);
    }

    /**
     * Returns the SQL of this table, with the metavariables
     * already expanded.
     * @return The SQL of this table with the metavariables expanded.
     */
    public String getExpandedSQL() {
        // Returns a new string each time for the current thread's user. The stored SQL itself is
        // not changed.
        return expandSQL(getConnection(), getSQL());
    }

    /**
     * Expands the user variables in the given SQL.
     * @param repoConn The repository connection used to look up members.
     * @param sql The SQL to expand.
     * @return The expanded SQL.
     */
    public static String expandSQL(RepositoryConnection repoConn, String sql) {
        //
        // Get the effective rights and variables for this user and insert them into the SQL.
        //
        IdentityService identityService = IdentityService.Provider.getInstance();
        int threadUid = identityService.getUserIdInContext();
        int[] memberIds = SessionTlv.getSystemTableMemberIdsInThread();
        if (memberIds == null || memberIds.length == 0) {
            // Without member ids set for the thread, only the user in context is used.
            memberIds = new int[] {threadUid};
        }

        //
        // As we are getting the list of member IDs, for each user we add them to a set, and
        // then for each user, we get all of that user's groups, and add the group IDs to the
        // MEMBER_IDS list, too. Member type 15 is a user.
        //
        HashSet<Integer> idSet = new HashSet<Integer>();
        for (int memberId : memberIds) {
            idSet.add(memberId);
            // A user's groups are added as well. The set removes ids that appear for more than one
            // member. For example, member 7 in groups 20 and 21 gives 7, 20 and 21.
            Member member = repoConn.getMember(memberId);
            if (member.getType() == 15) {
                Collection<Integer> groupIds = ((User) member).getMemberGroupIds();
                for (Integer groupId : groupIds) {
                    idSet.add(groupId);
                }
            }
        }

        //
        // Write the set into a comma-separated list for the SQL. The set is never
        // empty, since it contains at least one member id.
        //
        Iterator<Integer> idIter = idSet.iterator();
        // The order comes from a HashSet, so the order of ids in the list is not fixed.
        StringBuffer idList = new StringBuffer(idIter.next().toString());
        while (idIter.hasNext()) {
            idList.append(',').append(idIter.next());
        }

        //
        // Now do the same thing as above, but it's easier, because we don't
        // have to worry about groups. This will always have a non-zero length.
        //
        StringBuffer userIds = new StringBuffer();
        for (int memberId : memberIds) {
            Member member = repoConn.getMember(memberId);
            // Group ids are left out here, so %USER_IDS% lists only the user members among the
            // given ids.
            if (member.getType() == 15) {
                if (userIds.length() > 0) {
                    userIds.append(',');
                }
                userIds.append(memberId);
            }
        }
        if (userIds.length() == 0) {
            // When every given member is a group, the user in context is used instead. This keeps
            // the list from ever being empty.
            userIds.append(threadUid);
        }

        //
        // Now we get the effective rights of the members, and insert one of the following into
        // the SQL string:
        //
        // * 1=1  (allows the contents to be shown)
        // * 1=0  (filters out the contents entirely)
        //
        String hasReadOrModAllResources = FALSE_EXPR;
        String hasReadAllUsers = FALSE_EXPR;
        String hasReadAllStatus = FALSE_EXPR;
        String hasAccessTools = FALSE_EXPR;

        // Rights are combined across all members, so one member holding a bit is enough to turn
        // its expression into 1=1.
        for (int memberId : memberIds) {
            Member member = repoConn.getMember(memberId);
            int effectiveRights = member.getEffectiveRights();
            // Either of the two bits grants the read-or-modify-all expression.
            if (  (effectiveRights & 4) > 0 ||
                 ((effectiveRights & 8)  > 0) ) {
                hasReadOrModAllResources = TRUE_EXPR;
            }
            if ((effectiveRights & 0x10) > 0) {
                hasReadAllUsers = TRUE_EXPR;
            }
            if ((effectiveRights & 0x100) > 0) {
                hasReadAllStatus = TRUE_EXPR;
            }
            if ((effectiveRights & 1) > 0) {
                hasAccessTools = TRUE_EXPR;
            }
        }

        //
        // The patterns are precompiled and reused across calls.
        //
        sql = memberIdsPattern.matcher(sql).replaceAll(idList.toString());
        sql = userIdsPattern.matcher(sql).replaceAll(userIds.toString());
        sql = hasReadOrModAllResourcesPattern.matcher(sql).replaceAll(hasReadOrModAllResources);
        sql = hasReadAllUsersPattern.matcher(sql).replaceAll(hasReadAllUsers);
        sql = hasReadAllStatusPattern.matcher(sql).replaceAll(hasReadAllStatus);
        sql = hasAccessToolsPattern.matcher(sql).replaceAll(hasAccessTools);

        return sql;
    }

    /**
     * Gets the SQL of this table. This method could return a
     * null response if there is no SQL defined for this table.
     * @return The string representing the SQL of this table.
     */
    public String getSQL() {
        return (String) getAttribute("SQL");
    }

    /**
     * Sets the SQL of this table. Use a value of null if the
     * SQL is to be removed.
     * @param sql The string representing the SQL of this table.
     */
    public void setSQL(String sql) {
        setAttribute("SQL", sql);
    }
}
