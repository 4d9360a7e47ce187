/*
 * Writes a repository's domains, users and groups into an XML document rooted at archiveUsers, and
 * applies such a document back to the repository. encodeUsers writes the delete lists first, then
 * for each selected domain a domain element, its user elements and its group elements, with group
 * members as nested empty user elements. decodeUsers walks the top-level children and hands each
 * one to the matching decode or delete method; these report bad data as WMessage entries in a
 * shared list. Group memberships are applied after the walk, and a final pass may remove members
 * the document omitted.
 */
package com.telrator.server.api.core;

import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.archive.UnclosableInputStream;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.EncryptedString;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.Member;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.User;
import com.telrator.server.repository.internal.IdCidPair;
import com.telrator.server.security.DomainManager;
import com.telrator.server.security.DomainType;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

//@formatter:off
/**
 *
 * This class is used to import/export objects and their relationships to/from XML.
 *
 */
public class ArchiveUsersCoder implements ArchiveConstants {
/**
 * Used only by the three delete methods, to log failed deletions at debug level.
 */
static final Logger logger = Logger.getLogger(ArchiveUsersCoder.class.getName());
/**
 * Shared DomainManager used for lookups, creation and deletion; decodeUsers, decodeDomain and
 * decodeLdapConnectionInfo call DomainManager.Provider.getInstance() again locally instead of
 * using it.
 */
static final DomainManager dm = DomainManager.Provider.getInstance();

/**
 * Writes the archive for the whole repository or for a subset chosen by settings. When
 * Archive.includeUsers is true, every domain, user and group is written. Otherwise a domain is
 * written if its name is in the includeDomain set or is named by an includeSpecificUser or
 * includeGroup pair; only in the first case are all of its users and groups written. The create
 * collections hold Integer ids to flag with create="true". userDeletes and groupDeletes hold
 * String arrays of domain then name, and domainDeletes holds domain names.
 */
public static void

encodeUsers(RepositoryConnection repoConn,
		 final OutputStream os,
		 final Map settings,
		 final Collection resources,
		 final Collection domainCreates,
		 final Collection domainDeletes,
		 final Collection groupCreates,
		 final Collection groupDeletes,
		 final Collection userCreates,
		 final Collection userDeletes) throws Exception
{
	boolean includeGroups = Archive.includeGroups(settings);
	Archive.includeRequiredUsers(settings);
	boolean includeDomains = Archive.includeDomains(settings);
	boolean includeAllUsers = Archive.includeUsers(settings);

	// if we have requiredUsers, we need to add these to the specific user list
	if (Archive.includeRequiredUsers(settings)) {
		if (! includeAllUsers && (resources != null) && !resources.isEmpty()) {
			List<String> list = (List)settings.get("includeSpecificUser");
			Set idSet = new HashSet();
			if (list == null) {
				list = new ArrayList();
				settings.put("includeSpecificUser", list);
			}
			Iterator ii = resources.iterator();
			while (ii.hasNext()) {
				IdCidPair pair = (IdCidPair)ii.next();
				int id = repoConn.getResource(pair.id).getUserId();
				// Owners with id -1975, and owners already added by this loop, are skipped; pairs
				// that were already in the list are not checked.
				if ((id == -1975) || (idSet.contains(id))) {
					continue;
				}

				idSet.add(id);
				Member m = repoConn.getMember(id);
				if (m == null) {
					continue;
				}
				// Appends a domain name and then a user name, keeping the flat list in alternating
				// pairs; for example, resources owned by alice in corp and bob in lab give [corp,
				// alice, lab, bob].
				list.add(m.getDomain().getName());
				list.add(m.getName());
			}
		}
	}
	boolean includeSpecificUser = Archive.includeSpecificUsers(settings);

	// The writer declares XML 1.1 and UTF-8, matching the encoding of the OutputStreamWriter
	// underneath it.
	OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
	XmlWriter xw = new StreamWriter(osw, "UTF-8", true, "1.1");
	xw.writeXmlDeclaration();

	xw.writeStartElement("archiveUsers", null);
	xw.writeElement("packageFormatVersion", null, ArchiveConstants.VALUE_HEADER_VERSION);

	// always output all deleted users, groups, and domains
	if ((userDeletes != null) && (userDeletes.size() > 0)) {
		// Deletes are written whatever the filters are; each is a delete element with domain and
		// user children, which deleteUsers reads back.
		xw.writeStartElement("userDeletes", null);
		Iterator ii = userDeletes.iterator();
		while (ii.hasNext()) {
			String[] u = (String[])ii.next();
			xw.writeStartElement("delete", null);
				xw.writeElement("domain", null, u[0]);
				xw.writeElement("user", null, u[1]);
			xw.writeEndElement("delete", null);
		}
		xw.writeEndElement("userDeletes", null);
	}

	if ((groupDeletes != null) && (groupDeletes.size() > 0)) {
		xw.writeStartElement("groupDeletes", null);
		Iterator ii = groupDeletes.iterator();
		while (ii.hasNext()) {
			String[] g = (String[])ii.next();
			xw.writeStartElement("delete", null);
				xw.writeElement("domain", null, g[0]);
				xw.writeElement("group", null, g[1]);
			xw.writeEndElement("delete", null);
		}
		xw.writeEndElement("groupDeletes", null);
	}

	if ((domainDeletes != null) && (domainDeletes.size() > 0)) {
		xw.writeStartElement("domainDeletes", null);
		Iterator ii = domainDeletes.iterator();
		while (ii.hasNext()) {
			// Domain deletes are plain names, so each delete element carries only text, as
			// deleteDomains expects.
			String d = (String)ii.next();
			xw.writeElement("delete", null, d);
		}
		xw.writeEndElement("domainDeletes", null);
	}

	List domains = repoConn.getDomains();
	for (int i = 0; i < domains.size(); i++) {
		Domain domain = (Domain)domains.get(i);
		boolean includeThisDomain = false;

		// Decides whether this domain is written at all. go records that some filter names the
		// domain, while includeThisDomain is set only by the includeDomain set and later lets
		// every user and group of the domain through unfiltered.
		if (! includeAllUsers) {
			boolean go = false;
			if (includeDomains) {
				Set set = (Set)settings.get("includeDomain");
				// When includeDomains is true, settings must hold a Set under includeDomain, or
				// this lookup fails.
				if (set.contains(domain.getName())) {
					go = true;
					includeThisDomain = true;
				}
			}

			if (!go && includeSpecificUser) {
				List<String> list = (List)settings.get("includeSpecificUser");
				// Only even indexes, the domain halves of the pairs, are compared; for [corp,
				// alice, lab, bob] the loop checks corp at 0 and lab at 2.
				for (int j = 0; j < list.size(); j++, j++) {	// step by 2
					String d = list.get(j);
					if (d.equals(domain.getName())) {
						go = true;
						break;
					}
				}
			}

			if (!go && includeGroups) {
				List<String> list = (List)settings.get("includeGroup");
				// includeGroup uses the same alternating layout, a domain name followed by a group
				// name.
				for (int j = 0; j < list.size(); j++, j++) {		// step by 2
					String d = list.get(j);
					if (d.equals(domain.getName())) {
						go = true;
						break;
					}
				}
			}

			if (!go) {
				continue;
			}
		}

		// The attributes are issued before the writeStartElement they belong to; decodeDomain
		// reads domainName, type, changeToken and create back from the domain element.
		xw.writeAttribute("domainName", domain.getName());
		// Category 3 domains are labeled LDAP and all others COMPOSITE; decodeDomain imports only
		// LDAP entries and skips COMPOSITE ones without a message.
		if (domain.getDomainTypeCategory() == 3) {
			xw.writeAttribute("type", "LDAP");
		}
		else {
			xw.writeAttribute("type", "COMPOSITE");
		}
		xw.writeAttribute("changeToken", Long.toString(domain.getChangeToken()));
		// create="true" flags the domain for import: when conflict errors are on, a domain that is
		// absent from the target and lacks this flag yields a conflict message instead of being
		// created.
		if ((domainCreates != null) && domainCreates.contains(new Integer(domain.getId()))) {
			xw.writeAttribute("create", "true");
		}

		xw.writeStartElement("domain", null);		// open domain
		
		// output annotation
		if (domain.getAnnotation() != null) {
			xw.writeElement("annotation", null, domain.getAnnotation());
		}

		// output connection info
		AttributeList attrList = dm.getDomainAttributes(domain);
		if (attrList != null && attrList.size() > 0) {
			// Connection attributes are written as a map under connectinfo;
			// decodeLdapConnectionInfo renames and filters them on the way back in.
			ArchiveAttributeCoder.encodeAttribute(xw, "connectinfo", null, null, attrList.convertToMap());
		}
		xw.writeEndElement("domain", null);		// close domain

		List users = domain.getUsers();
		for (int j = 0; j < users.size(); j++) {
			User user = (User)users.get(j);

			// Users are filtered only when the domain was picked through pairs. A user passes if a
			// specific-user pair names this domain and user, or if a group pair for this domain
			// names a group the user belongs to.
			if (!includeAllUsers && !includeThisDomain) {
				boolean go = false;
				if (includeSpecificUser) {
					List<String> list = (List)settings.get("includeSpecificUser");
					for (int k = 0; k < list.size(); k++) {
						// The k++ inside get and the loop's own k++ together advance two places,
						// so d is the domain at k and u is the user right after it; the list must
						// therefore have even length.
						String d = list.get(k++);	// step by 2
						if (d.equals(domain.getName())) {
							String u = list.get(k);
							if (u.equals(user.getName())) {
								go = true;
								break;
							}
						}
					}
				}

				if (!go && includeGroups) {
					List<String> g = (List<String>)settings.get("includeGroup");
					groupLoop:
					for (int k = 0; k < g.size(); k++) {
						String d = g.get(k++);	// step by 2
						if (d.equals(domain.getName())) {
							String groupString = g.get(k);
							// The group pair's domain is compared with this user's domain, and the
							// group name is checked against every group the user belongs to; the
							// labeled break leaves both loops on the first match.
							Iterator groupIterator = user.getMemberGroups().iterator();
							while (groupIterator.hasNext()) {
								Object o = groupIterator.next();
								Group group = (Group)o;
								if (groupString.equals(group.getName())) {
									go = true;
									break groupLoop;
								}
							}
						}
					}
				}

				if (!go) {
					continue;
				}
			}

			// decodeUser reads these attributes back; locked is written as true or false.
			xw.writeAttribute("name", user.getName());
			xw.writeAttribute("domainName", domain.getName());
			xw.writeAttribute("changeToken", Long.toString(user.getChangeToken()));
			xw.writeAttribute("locked", Boolean.toString(user.isLocked()));
			if ((userCreates != null) && userCreates.contains(new Integer(user.getId()))) {
				xw.writeAttribute("create", "true");
			}
			// The password is written from the EncryptedString's string form and left out when
			// empty; decodeUser rebuilds it with EncryptedString.createFromEncryptedText.
			EncryptedString password = user.getPassword();
			if (password != null && password.length() > 0) {
				xw.writeAttribute("password", password.toString());
			}
			String annotation = user.getAnnotation();
			String explicitRights = ConvertApi.convertToRightsString(user.getExplicitRights());

			xw.writeStartElement("user", null);
			xw.writeElement("rights", null, explicitRights);
			if (annotation != null) {
				xw.writeElement("annotation", null, annotation);
			}
			xw.writeEndElement("user", null);
		}

		// Groups follow the users of the same domain; the group named all is never written.
		List groups = domain.getGroups();
		for (int j = 0; j < groups.size(); j++) {
			Group group = (Group)groups.get(j);
			if (group.getName().equals("all")) {
				continue;
			}

			if (! includeAllUsers && !includeThisDomain) {
				boolean go = false;
				if (includeGroups) {
					List<String> list = (List)settings.get("includeGroup");
					for (int k = 0; k < list.size(); k++) {
						// ++k reads the odd index, the group half of each pair, and together with
						// the loop's k++ moves two places per pass. Only the group name is
						// compared, so a pair from any domain can select a group of the same name
						// here.
						String g = list.get(++k);	// step by 2
						if (g.equals(group.getName())) {
							go = true;
							break;
						}
					}
				}

				if (!go) {
					continue;
				}
			}

			xw.writeAttribute("name", group.getName());
			xw.writeAttribute("domainName", domain.getName());
			xw.writeAttribute("changeToken", Long.toString(group.getChangeToken()));
			if ((groupCreates != null) && groupCreates.contains(new Integer(group.getId()))) {
				xw.writeAttribute("create", "true");
			}

			xw.writeStartElement("group", null);
			String explicitRights = ConvertApi.convertToRightsString(group.getExplicitRights());
			xw.writeElement("rights", null, explicitRights);
			String annotation = group.getAnnotation();
			if (annotation != null) {
				xw.writeElement("annotation", null, annotation);
			}

			// Each member becomes an empty user element carrying its own domain name, which may
			// differ from the group's domain; decodeGroup queues these for applyGroupMembers.
			List<Member> members = group.getUsers();
			for (Member m : members) {
				xw.writeAttribute("name", m.getName());
				xw.writeAttribute("domainName", m.getDomain().getName());
				xw.writeEmptyElement("user", null);

			}
			xw.writeEndElement("group", null);
		}
	}
	xw.writeEndElement("archiveUsers", null);
	// The writer wraps the caller's stream and is never closed, so this flush is what pushes the
	// buffered characters into os.
	osw.flush();
}

/**
 * Reads an archiveUsers document and applies it through repoConn, returning the messages gathered.
 * A missing or wrongly named root yields one error, and nothing else is read. changeToken and
 * startChangeToken are compared by reference with Archive.IGNORE_CHANGE_TOKEN and
 * Archive.USE_CHANGE_TOKEN, so callers must pass those very constants to select their meaning.
 * allowDeletes gates the three delete sections. generateConflictErrors turns missing create flags
 * and missing delete targets into messages.
 */
public static List
decodeUsers(RepositoryConnection repoConn, InputStream is,
			 final Map settings,
			 final Long changeToken,
			 final Long startChangeToken,
			 boolean allowDeletes,
			 boolean generateConflictErrors) throws Exception
{
	List messages = new ArrayList();
	XmlReader reader = new StreamReader(null, null, new UnclosableInputStream(is));

	if (! reader.firstChildElement()) {
		messages.add(new WMessage(1, 102, -1, ApiResources.getBundleMessage(9902061, new Object[] {"users"})));
		return messages;
	}

	if (! "archiveUsers".equals(reader.getName())) {
		messages.add(new WMessage(1, 102, -1, ApiResources.getBundleMessage(9902061, new Object[] {"users"})));
		return messages;
	}
	int startCid = -1;
	// startCid is resolved only when a start token is given; otherwise it stays -1, and the
	// deleted-name checks that would use it are skipped.
	if (startChangeToken != Archive.IGNORE_CHANGE_TOKEN) {
		startCid = RepositoryManager.Provider.getInstance().getRepository().getChangeTokenCid(
			new ChangeToken(startChangeToken.longValue()));
	}

	// domains, users and groups collect the ids of imported objects for the removal pass below;
	// groupMembers collects [group, user name, user domain] triples from decodeGroup.
	List<Integer> domains = new ArrayList<Integer>();
	List<Integer> users = new ArrayList<Integer>();
	List<Integer> groups = new ArrayList<Integer>();
	List groupMembers = new ArrayList();

	// read each element recognized inside archiveUsers
	boolean next = reader.firstChildElement();
	// Elements are handled in document order, so a domain element must come before any user or
	// group that names it; decodeUser and decodeGroup report a missing domain rather than create
	// one.
	while (next) {
		String name = reader.getName();

		if (name.equals("domain")) {
			decodeDomain(repoConn, reader, messages, domains, settings, changeToken, startChangeToken, startCid, generateConflictErrors);
		}
		else if (name.equals("user")) {
			decodeUser(repoConn, reader, messages, users, settings, changeToken, startChangeToken, startCid, generateConflictErrors);
		}
		else if (name.equals("group")) {
			decodeGroup(repoConn, reader, groupMembers, messages, groups, settings, changeToken, startChangeToken, startCid, generateConflictErrors);
		}
		else if (name.equals("domainDeletes")) {
			deleteDomains(repoConn, reader, messages, startChangeToken, allowDeletes, generateConflictErrors);
		}
		else if (name.equals("groupDeletes")) {
			deleteGroups(repoConn, reader, messages, startChangeToken, allowDeletes, generateConflictErrors);
		}
		else if (name.equals("userDeletes")) {
			deleteUsers(repoConn, reader, messages, startChangeToken, allowDeletes, generateConflictErrors);
		}
		else if (name.equals("packageFormatVersion")) {
			// The version text is consumed and not checked.
			reader.getAllCharacters();
		}
		else {
			addUnknownElementMessage(messages, name);
		}

		next = reader.nextSiblingElement();
	}

	// Memberships are applied only after every element has been read, so a group can name a user
	// whose element comes later in the document or belongs to another domain.
	applyGroupMembers(repoConn, groupMembers, messages, settings);

	// remove users and groups no longer found
	if (! Archive.mergeUsers(settings)) {
		// Full-replace mode: with merging off and both includeUsers and resourceOverwrite on, any
		// domain, group or user not seen in this import is deleted. Domains with ids 11 and 12,
		// groups with ids -1, 1, 2 and 3, and users for which isBuiltInUser holds are kept.
		if (Archive.includeUsers(settings) && Archive.resourceOverwrite(settings)) {
			Iterator ii = repoConn.getDomains().iterator();
			while (ii.hasNext()) {
				Domain d = (Domain)ii.next();
				// The domains list is filled only when resourceOverwrite is on, which this branch
				// already requires. Once a domain is deleted, its groups and users are not
				// scanned.
				if ((d.getId() != 11) && (d.getId() != 12) && (! domains.contains(d.getId()))) {
					DomainManager.Provider.getInstance().deleteDomain(repoConn, d, true);
					continue;
				}

				Iterator groupIterator = d.getGroups().iterator();
				while (groupIterator.hasNext()) {
					Group g = (Group)groupIterator.next();
					// The continue in this switch moves on to the next group, leaving the reserved
					// ids untouched.
					switch (g.getId()) {
						case -1 :
						case 1 :
						case 2 :
						case 3 :
							continue;
						default :
							if (! groups.contains(g.getId())) {
								DomainManager.Provider.getInstance().deleteGroup(repoConn, g, true, true);
							}
					}
				}

				Iterator userIterator = d.getUsers().iterator();
				while (userIterator.hasNext()) {
					User u = (User)userIterator.next();
					// users holds ids only when resourceOverwrite was on, which this branch again
					// requires.
					if (isBuiltInUser(u)) {
						continue;
					}

					if (! users.contains(u.getId())) {
						DomainManager.Provider.getInstance().deleteUser(repoConn, u, true, true);
					}
				}
			}
		}
	}

	return messages;
}

/**
 * Imports one domain element. A missing domainName or type is reported as malformed, COMPOSITE is
 * skipped silently, and any type other than LDAP is malformed. An existing domain is updated in
 * place from its annotation and connectinfo children. An absent domain is created from them,
 * unless a start token shows the name was deleted since that point, or conflict checks require a
 * create flag that is missing. Afterwards the change token may be stamped, the id recorded for the
 * removal pass, and a conflict reported.
 */
public static void
decodeDomain(RepositoryConnection repoConn, XmlReader reader, List messages, List domains, Map settings, Long changeToken, Long startChangeToken, int startCid, boolean generateConflictErrors) throws Exception
{
	String name = reader.getAttributeValue("domainName");
	String type = reader.getAttributeValue("type");
	String create = reader.getAttributeValue("create");
	long token = decodeChangeToken(reader.getAttributeValue("changeToken"));

	if ((name == null) || (type == null)) {
		addMalformedMessage(messages, "domain");
		return;
	}

	if (type.equals("COMPOSITE")) {
		return;		// composite domains are not imported
	}

	if (! type.equals("LDAP")) {
		addMalformedMessage(messages, "domain");
		return;
	}

	// ok, this is an LDAP domain
	Domain d = repoConn.getDomain(name);
	boolean found = false;

	if (d == null) {
		// if this domain was deleted at some point using the same name.
		// throw an error asking them to use the at or before semantics.
		if (startChangeToken != Archive.IGNORE_CHANGE_TOKEN) {
			if (repoConn.isDomainDeleted(name, startCid)) {
				messages.add(new WMessage(1, 120, -1, ApiResources.getBundleMessage(9901457, new Object[] {name})));
				return;
			}
		}

		if (generateConflictErrors) {
			if (create == null) {
				messages.add(new WMessage(1, 123, -1,
					ApiResources.getBundleMessage(9901439, new Object[] {name})));
				return;
			}
		}
	}
	else {
		found = true;
		// Children are read here only for an existing domain. Each connectinfo updates the domain
		// right away, and an unreadable one is reported without stopping the loop.
		boolean next = reader.firstChildElement();
		while (next) {
			String elemName = reader.getName();

			if (elemName.equals("annotation")) {
				d.setAnnotation(reader.getAllCharacters());
			}
			else if (elemName.equals("connectinfo")) {
				AttributeList attrList = decodeLdapConnectionInfo(reader, type);
				if (attrList != null) {
					DomainManager.Provider.getInstance().updateDomain(repoConn, d, attrList, true, false);
				}
				else
					{
					addMalformedMessage(messages, "connectinfo");
				}
			}
			else {
				addUnknownElementMessage(messages, elemName);
			}
			next = reader.nextSiblingElement();
		}
	}

	// d is still null here only for a new domain, since the branch above leaves d set. The
	// children are gathered first because creation needs the connection attributes.
	if (d == null) {
		AttributeList attrList = null;
		String annotation = null;
		boolean next = reader.firstChildElement();
		while (next) {
			String elemName = reader.getName();

			if (elemName.equals("annotation")) {
				annotation = reader.getAllCharacters();
			}
			else if (elemName.equals("connectinfo")) {
				attrList = decodeLdapConnectionInfo(reader, type);
			}
			else {
				addUnknownElementMessage(messages, elemName);
			}
			next = reader.nextSiblingElement();
		}
		// A new domain cannot be created without connectinfo, so its absence ends the import of
		// this element.
		if (attrList == null) {
			addMalformedMessage(messages, "connectinfo");
			return;
		}

		// Any failure in createExternalDomain leaves d null; it becomes the creation-failed
		// message below rather than aborting the whole import.
		try {
			d = DomainManager.Provider.getInstance().createExternalDomain(repoConn, name, type, null, attrList, true, false);
		}
		catch (Exception ex) {
			// a failed creation is reported below
		}
		if (d == null) {
			messages.add(new WMessage(1, 104, -1, ApiResources.getBundleMessage(9902039, new Object[] {name})));
			return;
		}
		d.setAnnotation(annotation);
	}

	// Tokens are stamped only when there is no start token. With changeToken equal to
	// USE_CHANGE_TOKEN, the element's own changeToken attribute is used, so 42 stays 42. Any other
	// non-ignore value replaces it, so a caller passing 500 stamps 500. An absent or unparsable
	// attribute gives 0.
	if (changeToken != Archive.IGNORE_CHANGE_TOKEN) {
		if (startChangeToken == Archive.IGNORE_CHANGE_TOKEN) {
			if (changeToken != Archive.USE_CHANGE_TOKEN) {
				token = changeToken.longValue();				// change to whatever we were told
			}

			d.setChangeToken(token);				// use the token read (and maybe fixed up) above
		}
	}

	// Ids are recorded only in overwrite mode, the only mode in which decodeUsers deletes unlisted
	// domains.
	if (Archive.resourceOverwrite(settings)) {
		domains.add(new Integer(d.getId()));
	}

	if (startChangeToken != Archive.IGNORE_CHANGE_TOKEN) {
		// found excludes domains created by this import. An existing domain that this import
		// dirtied, and whose token is newer than the start token, yields a conflict message.
		if (found && d.isDirty() && d.isChangeTokenNewer(startChangeToken)) {
			messages.add(new WMessage(1, 123, -1, ApiResources.getBundleMessage(9901459, new Object[] {name})));
		}
	}
}

/**
 * Converts a connectinfo element into an AttributeList, or returns null when the decoded value is
 * not a Map. Older key names are mapped to their a_domain_ forms, and null values become empty
 * strings. When the domain type is known, the result holds one attribute per defined name, in
 * definition order, except a_domain_admin_new_password. Values are taken from the renamed map, and
 * names absent from it get null. When the type is unknown, the original map is used with its keys
 * unrenamed.
 */
public static AttributeList
decodeLdapConnectionInfo(XmlReader reader, String type) throws Exception
{
	AttributeList attrList = null;
	Object obj = ArchiveAttributeCoder.decodeAttribute(reader, null);
	if (obj != null && obj instanceof Map) {
		Map domainMap = (Map)obj;
		Map newMap = new HashMap();
		Iterator ii = domainMap.entrySet().iterator();
		while (ii.hasNext()) {
			// For example, an entry named username becomes a_domain_admin_name with the same
			// value; names outside this chain keep their own.
			Map.Entry e = (Map.Entry)ii.next();
			String attrName = (String)e.getKey();
			Object attrValue = e.getValue();

			// check for cross-version mapping
			if (attrName.equals("type")) {
				attrName = "a_domain_subtype";
			}
			else if (attrName.equals("url")) {
				attrName = "a_domain_url";
			}
			else if (attrName.equals("username")) {
				attrName = "a_domain_admin_name";
			}
			else if (attrName.equals("password")) {
				attrName = "a_domain_admin_password";
			}
			else if (attrName.equals("domainname")) {
				attrName = "a_domain_name";
			}
			else if (attrName.equals("authentication")) {
				attrName = "a_domain_authentication";
			}

			if (attrValue == null) {
				attrValue = "";
			}
			newMap.put(attrName, attrValue);
		}

		DomainManager dm = DomainManager.Provider.getInstance();
		DomainType dt = dm.getDomainType(type);
		if (dt != null) {
			AttributeDefList attrDefs = dt.getAttributeDefs();
			attrList = new AttributeList();
			Iterator it = attrDefs.nameIterator();
			while (it.hasNext()) {
				String attrName = (String)it.next();
				Object attrValue = newMap.get(attrName);
				// The password value is wrapped by EncryptedString.getEncryptedString and added
				// with type code 37; other attributes use the constructor that takes no type.
				if ("a_domain_admin_password".equals(attrName)) {
					attrValue = EncryptedString.getEncryptedString(attrValue);
					attrList.add(new Attribute(attrName, 37, attrValue));
				}
				// skipped
				else if ("a_domain_admin_new_password".equals(attrName)) {
					;
				}
				else if ("a_domain_authentication".equals(attrName)) {
					// Simple is supplied only when the key was missing from the element, because a
					// key present with a null value was already turned into an empty string above.
					if (attrValue == null) {
						attrValue = "Simple";
					}
					attrList.add(new Attribute(attrName, attrValue));
				}
				else {
					attrList.add(new Attribute(attrName, attrValue));
				}
			}
		}
		else {
			// Built from domainMap rather than newMap, so the names here are as written in the
			// archive.
			attrList = new AttributeList(domainMap);
		}
	}

	return attrList;
}

/**
 * Imports one group element into a domain that must already exist. The group is created if absent,
 * subject to the same deleted-name and create-flag checks as domains, and its annotation and
 * rights are taken from the children. Member user elements are not resolved here; they are queued
 * in groupMembers for applyGroupMembers. For a group that already existed, current members that
 * are not listed are removed now. The group id is recorded regardless of resourceOverwrite, unlike
 * domains and users.
 */
public static void
decodeGroup(RepositoryConnection repoConn, XmlReader reader, List groupMembers, List messages, List groups, Map settings, Long changeToken, Long startChangeToken, int startCid, boolean generateConflictErrors) throws Exception
{
	String groupName = reader.getAttributeValue("name");
	String domainName = reader.getAttributeValue("domainName");
	String create = reader.getAttributeValue("create");
	long token = decodeChangeToken(reader.getAttributeValue("changeToken"));

	if ((groupName == null) || (domainName == null)) {
		addMalformedMessage(messages, "group");
		return;
	}

	Domain d = repoConn.getDomain(domainName);
	if (d == null) {
		messages.add(new WMessage(2, 208, -1, ApiResources.getBundleMessage(9902041, new Object[] {domainName})));
		return;
	}

        // lowercase names in internal domains
	boolean lowered = false;
	String originalGroupName = groupName;
	// Category 1 domains store names in lower case; for example, Admins becomes admins, and if the
	// group is new an informational message reports the renaming.
	if (dm.getDomainType(d.getDomainTypeName()).getCategory() == 1) {
		groupName = groupName.toLowerCase();	// this only works for internal domains
		if (! originalGroupName.equals(groupName)) {
			lowered = true;
		}
	}

	Group g = d.getGroup(groupName);
	boolean newGroup = false;
	if (g == null) {
		// if this member was deleted at some point using the same name.
		// throw an error asking them to use the at or before semantics.
		if (startChangeToken != Archive.IGNORE_CHANGE_TOKEN) {
			if (repoConn.isMemberDeleted(domainName, groupName, (short) 16, startCid)) {
				messages.add(new WMessage(1, 120, -1, ApiResources.getBundleMessage(9901460, new Object[] {domainName, groupName})));
				return;
			}
		}

		if (generateConflictErrors) {
			if (create == null) {
				messages.add(new WMessage(1, 123, -1,
					ApiResources.getBundleMessage(9901440, new Object[] {groupName, domainName})));
				return;
			}
		}

		// A new group starts with rights 0; the rights decided below are applied after the
		// children are read.
		g = dm.createGroup(repoConn, d, groupName, 0, null, true, false);		// get ready for later
		newGroup = true;
		if (lowered) {
			messages.add(new WMessage(3, 307, -1, ApiResources.getBundleMessage(9302098, new Object[] {originalGroupName, groupName})));
		}
	}

	Set members = new HashSet();
	int rights = 0;
	// rights defaults to 1 unless the domain is named composite or dynamic, and a rights child
	// overrides the default.
	if (! "composite".equals(domainName) && ! "dynamic".equals(domainName)) {
		rights = 1;
	}

	boolean next = reader.firstChildElement();
	while (next) {
		String elemName = reader.getName();
		if (elemName.equals("user")) {
			String userName = reader.getAttributeValue("name");
			String userDomain = reader.getAttributeValue("domainName");
			if ((userName == null) || (userDomain == null)) {
				addMalformedMessage(messages, "user");
			}
			else {
				Object[] array = {g, userName, userDomain};
				groupMembers.add(array);
				// The key joins both names with length prefixes; for example, user ab in domain
				// corp gives 2_ab4_corp. The pruning below builds keys for current members the
				// same way.
				Object key = Integer.toString(userName.length()) + "_" + userName + Integer.toString(userDomain.length()) + "_" + userDomain;
				members.add(key);
			}
		}
		else if (elemName.equals("annotation")) {
			g.setAnnotation(reader.getAllCharacters());
		}
		else if (elemName.equals("rights")) {
			rights = ConvertApi.convertRights(reader.getAllCharacters());
		}
		else {
			addUnknownElementMessage(messages, elemName);
		}
		next = reader.nextSiblingElement();
	}

	// The group with id 1 keeps its existing rights.
	if (g.getId() != 1) {
		g.setExplicitRights(rights);
	}

	if (changeToken != Archive.IGNORE_CHANGE_TOKEN) {
		if (startChangeToken == Archive.IGNORE_CHANGE_TOKEN) {
			if (changeToken != Archive.USE_CHANGE_TOKEN) {
				token = changeToken.longValue();				// change to whatever we were told
			}
			g.setChangeToken(token);				// use the token read (and maybe fixed up) above
		}
	}

	groups.add(new Integer(g.getId()));
	// Only groups that already existed are pruned: any member whose key is not among the listed
	// keys is removed, so an empty member list leaves only built-in members. Built-in members
	// survive, except id -1973, which is pruned like any other.
	if (! newGroup) {
		// remove members not found
		Iterator it = g.getMembers().iterator();
		while (it.hasNext()) {
			Member m = (Member)it.next();
			if (isBuiltInUser(m) && (m.getId() != -1973)) {
				continue;
			}
			Object key = Integer.toString(m.getName().length()) + "_" + m.getName() + Integer.toString(m.getDomain().getName().length()) + "_" + m.getDomain().getName();
			if (! members.contains(key)) {
				g.removeMember(m);
			}
		}
	}

	if (startChangeToken != Archive.IGNORE_CHANGE_TOKEN) {
		// As for domains, only an existing group that this import dirtied, and whose token is
		// newer than the start token, draws the conflict message.
		if (! newGroup && g.isDirty() && g.isChangeTokenNewer(startChangeToken)) {
			messages.add(new WMessage(1, 123, -1, ApiResources.getBundleMessage(9901462, new Object[] {domainName, groupName})));
		}
	}
}

/**
 * Resolves each queued [group, user name, user domain] triple to a user, adds it to the group and
 * logs an event. A missing domain or user yields a message and skips only that triple. Names in
 * category 1 domains are lowercased before lookup, matching how decodeUser stored them.
 */
public static void
applyGroupMembers(RepositoryConnection repoConn, List groupMembers, List messages, Map settings) throws Exception
{
	Iterator ii;
	Set members = new HashSet();

	ii = groupMembers.iterator();
	while (ii.hasNext()) {
		Object[] obj= (Object[])ii.next();
		Group g = (Group)obj[0];
		String userName = (String)obj[1];
		String userDomain = (String)obj[2];
		Domain ud = repoConn.getDomain(userDomain);
		if (ud == null) {
			messages.add(new WMessage(2, 208, -1, ApiResources.getBundleMessage(9902041, new Object[] {userDomain})));
			continue;
		}
		if (ud.getDomainTypeCategory() == 1) {
			userName = userName.toLowerCase();			// user is in internal domain, so go ahead and lowercase it

		}
		User u = ud.getUser(userName);
		if (u == null) {
			messages.add(new WMessage(2, 207, -1, ApiResources.getBundleMessage(9902043, new Object[] {userName, userDomain})));
			continue;
		}
		g.acceptMember(u);												// add user as member of group
		ServerEvents.logAddUserToGroupEvent(u.getName(), u.getDomain().getName(), g.getName(), g.getDomain().getName());
	}
}

/**
 * Imports one user element. The annotation and rights children are read before the domain is
 * looked up. An existing user is updated when resourceOverwrite is on, and again when merging is
 * off and includeUsers is on; built-in users keep their password and rights but still take locked
 * and annotation. An absent user is created after the same deleted-name and create-flag checks as
 * groups. Then the change token may be stamped, the id recorded in overwrite mode, and a conflict
 * reported.
 */
public static void
decodeUser(RepositoryConnection repoConn, XmlReader reader, List messages, List users, Map settings, Long changeToken, Long startChangeToken, int startCid, boolean generateConflictErrors) throws Exception
{
	String userName = reader.getAttributeValue("name");
	String domainName = reader.getAttributeValue("domainName");
	String create = reader.getAttributeValue("create");
	long token = decodeChangeToken(reader.getAttributeValue("changeToken"));
	String password = reader.getAttributeValue("password");
	String locked = reader.getAttributeValue("locked");

	if ((userName == null) || (domainName == null)) {
		addMalformedMessage(messages, "user");
		return;
	}

	int rights = 0;
	// Default rights are 1 only for users of the domain named composite other than anonymous, and
	// 0 for everyone else; a rights child replaces either default.
	if (("composite".equals(domainName)) && (! "anonymous".equals(userName))) {
		rights = 1;
	}

	String annotation = null;
	// Because children are read before the domain lookup, an unknown child is reported even when
	// the domain turns out to be missing.
	boolean moreLeftSibs = reader.firstChildElement();							// annotation?, rights?
	while (moreLeftSibs) {
		String name = reader.getName();
		if (name.equals("annotation")) {
			annotation = reader.getAllCharacters();
		}
		else if (name.equals("rights")) {
			rights = ConvertApi.convertRights(reader.getAllCharacters());
		}
		else {
			addUnknownElementMessage(messages, name);
		}
		moreLeftSibs = reader.nextSiblingElement();
	}

	Domain d = repoConn.getDomain(domainName);
	if (d == null) {
		messages.add(new WMessage(2, 208, -1, ApiResources.getBundleMessage(9902041, new Object[] {domainName})));
		return;
	}
	// lowercase names in internal domains
	boolean lowered = false;
	String originalUserName = userName;
	if (d.getDomainTypeCategory() == 1) {
		userName = userName.toLowerCase();			// user is in internal domain, so go ahead and lowercase it
		if (! originalUserName.equals(userName)) {
			lowered = true;
		}
	}

	User u = d.getUser(userName);
	boolean newUser = false;
	if (u != null) {
		// annotation is set unconditionally, so an element without an annotation child clears the
		// existing annotation.
		if (Archive.resourceOverwrite(settings)) {
			if (! isBuiltInUser(u)) {
				if (password != null) {
					u.setPassword(EncryptedString.createFromEncryptedText(password));
				}
				u.setExplicitRights(rights);
			}
			if (locked != null) {
				u.setLocked(Boolean.valueOf(locked).booleanValue());
			}
			u.setAnnotation(annotation);
		}

		// When both this and the overwrite condition hold, the same values are simply applied a
		// second time.
		if (! Archive.mergeUsers(settings)) {
			if (Archive.includeUsers(settings)) {
				if (! isBuiltInUser(u)) {
					if (password != null) {
						u.setPassword(EncryptedString.createFromEncryptedText(password));
					}
					u.setExplicitRights(rights);
				}
				if (locked != null) {
					u.setLocked(Boolean.valueOf(locked).booleanValue());
				}
				u.setAnnotation(annotation);
			}
		}
	}
	// The deleted-name and create-flag checks below return before anything is created.
	if (u == null) {
		newUser = true;

		// if this member was deleted at some point using the same name.
		// throw an error asking them to use the at or before semantics.
		if (startChangeToken != Archive.IGNORE_CHANGE_TOKEN) {
			if (repoConn.isMemberDeleted(domainName, userName, (short) 16, startCid)) {
				messages.add(new WMessage(1, 120, -1, ApiResources.getBundleMessage(9901463, new Object[] {domainName, userName})));
				return;
			}
		}

		if (generateConflictErrors) {
			if (create == null) {
				messages.add(new WMessage(1, 123, -1,
					ApiResources.getBundleMessage(9901441, new Object[] {userName, domainName})));
				return;
			}
		}

		EncryptedString encryptedString = null;

		if (password != null) {
			encryptedString = EncryptedString.createFromEncryptedText(password);
		}

		// Password, annotation and rights 0 go in at creation; the decoded rights are then set
		// unless the new user is built in.
		u = dm.createUser(repoConn, d, userName, encryptedString, 0, annotation, true, false);
		if (! isBuiltInUser(u)) {
			u.setExplicitRights(rights);
		}

		if (locked != null) {
			u.setLocked(Boolean.valueOf(locked).booleanValue());
		}

		if (lowered) {
			messages.add(new WMessage(3, 308, -1, ApiResources.getBundleMessage(9302099, new Object[] {originalUserName, userName})));
		}
	}

	// Same token rule as decodeDomain: USE_CHANGE_TOKEN keeps the element's own token, and any
	// other caller value replaces it.
	if (changeToken != Archive.IGNORE_CHANGE_TOKEN) {
		if (startChangeToken == Archive.IGNORE_CHANGE_TOKEN) {
			if (changeToken != Archive.USE_CHANGE_TOKEN) {
				token = changeToken.longValue();				// change to whatever we were told
			}
			u.setChangeToken(token);				// use the token read (and maybe fixed up) above
		}
	}

	if (Archive.resourceOverwrite(settings)) {
		users.add(new Integer(u.getId()));
	}

	if (startChangeToken != Archive.IGNORE_CHANGE_TOKEN) {
		if (! newUser && u.isDirty() && u.isChangeTokenNewer(startChangeToken)) {
			messages.add(new WMessage(1, 123, -1, ApiResources.getBundleMessage(9901465, new Object[] {domainName, userName})));
		}
	}
}

/**
 * Handles a domainDeletes section, where each delete names a domain. When deletes are not allowed,
 * one warning is added and the children are not read. A domain changed after the start token is
 * reported instead of deleted, and a missing one is reported only when conflict errors are on. A
 * failed deletion is caught, logged and reported, so later entries still run.
 */
public static void
deleteDomains(RepositoryConnection repoConn, XmlReader reader, List messages, Long startChangeToken, boolean allowDeletes, boolean generateConflictErrors) throws Exception
{
	if (! allowDeletes) {
		messages.add(new WMessage(2, 214, -1, ApiResources.getBundleMessage(9901426)));
		return;
	}

	boolean next = reader.firstChildElement();
	while (next) {
		String name = reader.getName();
		if (name.equals("delete")) {
			String domain = reader.getAllCharacters();
			try {
				Domain d = repoConn.getDomain(domain);
				if (d != null) {
					// do a check to see if we should delete.
					if ((startChangeToken != Archive.IGNORE_CHANGE_TOKEN) && d.isChangeTokenNewer(startChangeToken))
					{
						messages.add(new WMessage(1, 120, -1, ApiResources.getBundleMessage(9901458, new Object[] {domain})));
					}
					else {
						dm.deleteDomain(repoConn, d, true);
					}
				}
				else {
					if (generateConflictErrors) {
						messages.add(new WMessage(1, 120, -1, ApiResources.getBundleMessage(9901433, new Object[] {domain})));
					}
				}
			}
			catch (Exception ex) {
				if (logger.isDebug()) {
					logger.debug("Failure on delete of domain "+domain, ex);
				}
				messages.add(new WMessage(1, 118, -1, ApiResources.getBundleMessage(9901421, new Object[] {domain, ex.getMessage()})));
			}
		}
		else {
			addUnknownElementMessage(messages, name);
		}
		next = reader.nextSiblingElement();
	}
}

/**
 * Same pattern as deleteDomains, for groups; each delete holds domain and group children in either
 * order.
 */
public static void
deleteGroups(RepositoryConnection repoConn, XmlReader reader, List messages, Long startChangeToken, boolean allowDeletes, boolean generateConflictErrors) throws Exception
{
	if (! allowDeletes) {
		messages.add(new WMessage(2, 214, -1, ApiResources.getBundleMessage(9901427)));
		return;
	}

	boolean next = reader.firstChildElement();
	while (next) {
		String name = reader.getName();
		if (name.equals("delete")) {
			String group = null;
			String domain = null;
			// Both children are collected before the lookup; a child that is absent leaves its
			// value null.
			boolean next2 = reader.firstChildElement();
			while (next2) {
				String name2 = reader.getName();
				if (name2.equals("domain")) {
					domain = reader.getAllCharacters();
				}
				else if (name2.equals("group")) {
					group = reader.getAllCharacters();
				}
				else {
					addUnknownElementMessage(messages, name2);
				}
				next2 = reader.nextSiblingElement();
			}

			try {
				Domain d = repoConn.getDomain(domain);
				Group g = null;
				if (d != null) {
					g = d.getGroup(group);
				}
				if (g != null) {
					// do a check to see if we should delete.
					if ((startChangeToken != Archive.IGNORE_CHANGE_TOKEN) && g.isChangeTokenNewer(startChangeToken)) {
						messages.add(new WMessage(1, 120, -1, ApiResources.getBundleMessage(9901461, new Object[] {domain, group})));
					}
					else {
						dm.deleteGroup(repoConn, g, true, true);
					}
				}
				else {
					if (generateConflictErrors) {
						messages.add(new WMessage(1, 120, -1, ApiResources.getBundleMessage(9901434, new Object[] {group, domain})));
					}
				}
			}
			catch (Exception ex) {
				if (logger.isDebug()) {
					logger.debug("Failure on delete of group "+group+" in "+domain, ex);
				}
				messages.add(new WMessage(1, 118, -1, ApiResources.getBundleMessage(9901422, new Object[] {group, domain, ex.getMessage()})));
			}
		}
		else {
			addUnknownElementMessage(messages, name);
		}
		next = reader.nextSiblingElement();
	}
}

/**
 * Same pattern for users; each delete holds the domain and user children written by encodeUsers.
 */
public static void
deleteUsers(RepositoryConnection repoConn, XmlReader reader, List messages, Long startChangeToken, boolean allowDeletes, boolean generateConflictErrors) throws Exception
{
	if (! allowDeletes) {
		messages.add(new WMessage(2, 214, -1, ApiResources.getBundleMessage(9901428)));
		return;
	}

	boolean next = reader.firstChildElement();
	while (next) {
		String name = reader.getName();
		if (name.equals("delete")) {
			String user = null;
			String domain = null;
			boolean next2 = reader.firstChildElement();
			while (next2) {
				String name2 = reader.getName();
				if (name2.equals("domain")) {
					domain = reader.getAllCharacters();
				}
				else if (name2.equals("user")) {
					user = reader.getAllCharacters();
				}
				else {
					addUnknownElementMessage(messages, name2);
				}
				next2 = reader.nextSiblingElement();
			}

			try {
				Domain d = repoConn.getDomain(domain);
				User u = null;
				if (d != null) {
					u = d.getUser(user);
				}
				if (u != null) {
					// do a check to see if we should delete.
					if ((startChangeToken != Archive.IGNORE_CHANGE_TOKEN) && u.isChangeTokenNewer(startChangeToken)) {
						messages.add(new WMessage(1, 120, -1, ApiResources.getBundleMessage(9901464, new Object[] {domain, user})));
					}
					else {
						dm.deleteUser(repoConn, u, true, true);
					}
				}
				else {
					if (generateConflictErrors) {
						messages.add(new WMessage(1, 120, -1, ApiResources.getBundleMessage(9901435, new Object[] {user, domain})));
					}
				}
			}
			catch (Exception ex) {
				if (logger.isDebug()) {
					logger.debug("Failure on delete of user "+user+" in "+domain, ex);
				}
				messages.add(new WMessage(1, 118, -1, ApiResources.getBundleMessage(9901423, new Object[] {user, domain, ex.getMessage()})));
			}
		}
		else {
			addUnknownElementMessage(messages, name);
		}
		next = reader.nextSiblingElement();
	}
}

/**
 * Parses a changeToken attribute; null or unparsable text such as abc gives 0, while 123 gives
 * 123.
 */
private static long
decodeChangeToken(String st)
{
	if (st == null) {
		return 0;
	}

	try {
		return Long.parseLong(st);
	}
	catch (Throwable t) {
		return 0;
	}
}

/**
 * Ids treated as built-in members. They are skipped by the removal pass in decodeUsers, keep their
 * password and rights in decodeUser, and are spared when decodeGroup prunes members, apart from
 * -1973.
 */
private static boolean
isBuiltInUser(Member u)
{
	switch (u.getId()) {
		case -1978 :
		case -1976 :
		case -1975 :
		case -1974 :
		case -1973 :
		case -1 :
			return true;
		default :
			return false;
	}
}

/**
 * Severity 4 with code 400, naming the unexpected element; used for unrecognized children at every
 * level.
 */
public static void
addUnknownElementMessage(List messages, String elemName)
{
	messages.add(
		new WMessage(
			4,
			400,
			-1,
			ApiResources.getBundleMessage(9902044, new Object[] {elemName})));
}

/**
 * Severity 4 with code 401; used for missing required attributes, a missing or unreadable
 * connectinfo, or a domain type other than LDAP or COMPOSITE.
 */
public static void
addMalformedMessage(List messages, String elemName)
{
	messages.add(
		new WMessage(
			4,
			401,
			-1,
			ApiResources.getBundleMessage(9902045, new Object[] {elemName})));
}
}
//@formatter:on
