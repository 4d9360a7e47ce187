/*
 * Converts the explicit user and group privileges of a repository metadata object to and from XML
 * privilege elements. On encode, the object's privileges are fetched, sorted by member id and then
 * by privilege value, and resolved to a user or group name. One element is written per resolved
 * entry. On decode, the attributes of the reader's current element are checked, the privilege
 * value is parsed and trimmed for the item's type, and the domain and member are resolved. The
 * result is either a PrivilegeEntry added to the caller's list or a WMessage added to the caller's
 * message list. The only shared state is the static logger and comparator.
 */
package com.telrator.server.api.core;

import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.MsgFormatter;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.Member;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.User;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.PrivilegeEntry;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A utility class that implements methods to encode and decode privileges for archive/unarchive operations.
 * <p>
 * @see com.telrator.common.archive.ArchiveConstants
 */
@SuppressWarnings("unchecked")
class ArchivePrivilegeCoder
implements ArchiveConstants
{
	static final Logger logger = Logger.getLogger(ArchivePrivilegeCoder.class.getName());
	//*****************************************************************************************************************
	//*****************************************************************************************************************

    private static final Comparator<PrivilegeEntry> PRIVILEGE_COMPARATOR = new PrivilegeComparator();
	/**
	 * Orders entries by memberId and then by priv, both ascending, using comparisons rather than
	 * subtraction, so large ids cannot overflow. For example, member 3 with priv 8 sorts before
	 * member 7 with priv 1.
	 */
	private static class PrivilegeComparator implements Comparator<PrivilegeEntry> {
        @Override
        public int compare(PrivilegeEntry pe1, PrivilegeEntry pe2) {
            if (pe1.memberId   > pe2.memberId) return +1;
            if (pe1.memberId   < pe2.memberId) return -1;
            if (pe1.priv        > pe2.priv)      return +1;
            if (pe1.priv        < pe2.priv)      return -1;
            return 0;
        }
	}

	//*****************************************************************************************************************
	/**
	 * Encode the explicit user and group privileges of a metadata object.
	 *
	 * @param repoConn		the repository connection
	 * @param xw			the XmlWriter to encode to
	 * @param meta  	    the metadata object
	 * @throws Exception -
	 */
	static void encodePrivileges(RepositoryConnection repoConn, XmlWriter xw, Metadata meta)
	throws Exception {
		List<PrivilegeEntry> privs = null;

		// A column's privileges are looked up by its parent's id plus its own id. Every other
		// metadata type is looked up by its own id alone.
		if (meta instanceof Column)
			privs = AuthorizationManager.Provider.getInstance()
					.getExplicitColumnPrivileges(repoConn, meta.getParent().getId(), meta.getId());
		else
			privs = AuthorizationManager.Provider.getInstance()
					.getExplicitResourcePrivileges(repoConn, meta.getId());

		// The TreeSet treats entries that compare equal as duplicates. Two entries for the same
		// member with the same priv therefore produce only one XML element.
		Set<PrivilegeEntry> sortedPrivileges = new TreeSet<PrivilegeEntry>(PRIVILEGE_COMPARATOR);
		sortedPrivileges.addAll(privs);

        for (PrivilegeEntry entry : sortedPrivileges) {
        	// A member id is tried as a user first and only then as a group. An id matching
        	// neither is skipped and writes nothing.
        	User u = repoConn.getUser(entry.memberId);
        	if (u != null) {
        		xw.writeAttribute("user", u.getName());
            	xw.writeAttribute("domain", u.getDomain().getName());
        	} else {
        		Group g = repoConn.getGroup(entry.memberId);
        		if (g == null)
        			continue;

        		xw.writeAttribute("group", g.getName());
            	xw.writeAttribute("domain", g.getDomain().getName());
        	}

        	// Every attribute is set before writeEmptyElement is called, giving one privilege
        	// element for each sorted entry that resolved to a user or group.
        	xw.writeAttribute("privileges", ConvertApi.convertToPrivilegeString(entry.priv));

        	xw.writeEmptyElement("privilege", null);
        }
	}

	//*****************************************************************************************************************
	/**
	 * Decode a user Privilege or Group Privilege.
	 *
	 * @param repoConn		the repository connection
	 * @param reader		the XmlReader to decode from
	 * @param elemName		the element name
	 * @param item			the metadata item
	 * @param privs		    the list for adding decoded privileges to
	 * @param messages		the list for adding messages to
	 * @throws Exception -
	 */
	static void decodePrivilege(RepositoryConnection repoConn, XmlReader reader, String elemName,
		Metadata item, List privs, List messages)
	throws Exception {
		// Get the attributes of the next privilege entry
        String userName = reader.getAttributeValue("user");
        String groupName = reader.getAttributeValue("group");
        String domainName = reader.getAttributeValue("domain");
        String privilege = reader.getAttributeValue("privileges");

        // The element is reported as malformed when the domain or privileges attribute is missing,
        // or when neither user nor group is given. For a column, the parent's path is reported.
        // Nothing is added to privs in this case.
        if ((userName == null && groupName == null) || domainName == null || privilege == null) {
            if (item instanceof Column)
                addMalformedMessage(messages, item.getParent().getPath(), elemName);
            else
                addMalformedMessage(messages, item.getPath(), elemName);

        } else {
            Member m = null;
            int priv = 0;
            // An empty privileges string leaves priv at 0, and the member is still added with that
            // value. Parse failures are swallowed: "12x" starts with a digit, so parseInt throws
            // and priv stays 0. A string starting with a non-digit goes through convertPrivileges
            // instead.
            if (privilege != null && privilege.length() > 0) {
				if (Character.isDigit(privilege.charAt(0))) {
                    try	{ priv = Integer.parseInt(privilege); } catch (Throwable t) { }
        		} else {
                    try	{ priv = ConvertApi.convertPrivileges(privilege); } catch (Throwable t) { }
        		}

				// Stripping depends on the item's type and runs only for a non-empty privileges
				// string.
				priv = ResourceApi.stripInnappropriatePrivileges(priv, item.getType());
            }

            // Check valid domain
            Domain d = repoConn.getDomain(domainName);
            // An unknown domain adds message 208 and returns at once, so no user or group lookup
            // happens and privs is left unchanged.
            if (d == null) {
                if (item instanceof Column)
                    messages.add(new WMessage(2, 208, -1,
                    		ApiResources.getBundleMessage(9902020, new Object[]{item.getParent().getPath().toString()+"."+item.getName(), domainName})));
                else
                    messages.add(new WMessage(2, 208, -1,
                    		ApiResources.getBundleMessage(9902020, new Object[]{item.getPath().toString(), domainName})));

                return;
            }

            // User/group names are matched in lower case for domain type category 1
            if (d.getDomainTypeCategory() == 1) {
                // Only the name that will actually be looked up is lowercased. The user name takes
                // precedence when both attributes are present.
                if (userName != null)
                    userName = userName.toLowerCase();
                else if (groupName != null)
                    groupName = groupName.toLowerCase();
            }

            // If this is a user, check for valid user
            if (userName != null) {
                User u = null;
                if (d != null)
                    u = d.getUser(userName);

                // An unknown user adds message 204 for a column and 205 for other items. For a
                // Relationship, the entry is dropped without any message.
                if (u == null) {
                    if (item instanceof Column)
                        messages.add(new WMessage(2, 204, -1,
                        		ApiResources.getBundleMessage(9902017, new Object[]{item.getParent().getPath().toString()+"."+item.getName()})));

                    else if (!(item instanceof Relationship))
                        messages.add(new WMessage(2, 205, -1,
                        		ApiResources.getBundleMessage(9902018, new Object[]{item.getPath().toString(), domainName, userName})));
                } else
                    m = u;

            // Else this is a group, so check the group
            } else {
                Group g = d.getGroup(groupName);
                // An unknown group adds message 206. For a column, the reported name is the
                // parent's path plus "." plus the column's name.
                if (g == null) {
                    if (item instanceof Column) {
                        messages.add(new WMessage(2, 206, -1,
                        		ApiResources.getBundleMessage(9902019, new Object[]{item.getParent().getPath().toString()+"."+item.getName(), domainName, groupName})));
                    } else {
                        messages.add(new WMessage(2, 206, -1,
                        		ApiResources.getBundleMessage(9902019, new Object[]{item.getPath().toString(), domainName, groupName})));
                    }
                } else
                    m = g;
            }

            // A column entry carries the parent id, cid and column id. Other items carry their own
            // id, cid and -1 in the column slot.
            if (m != null) {
                if (item instanceof Column)
                    privs.add(new PrivilegeEntry(item.getParent().getId(), item.getCid(), item.getId(), m.getId(), priv));

                else
                    privs.add(new PrivilegeEntry(item.getId(), item.getCid(), -1, m.getId(), priv));
            }
        }
	}

	//*****************************************************************************************************************
	static public void addMalformedMessage(List messages, Path path, String elemName) {
    	// Builds the message text from the webapi bundle, filling in the element name and the
    	// path's string form.
    	messages.add(new WMessage(4, 401, -1,
    			MsgFormatter.format("webapi", 9902047, new Object[]{elemName, path.toString()})));
    }
}
