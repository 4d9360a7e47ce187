/*
 * Converts user-administration data between XML elements and API objects, all within one
 * namespace. The write methods emit domains, domain types, users or groups, and member reference
 * lists as nested elements. Each list writer opens a caller-named wrapper and hands every item to
 * a single-item writer. The read methods parse a list of entry elements into DomainMemberReference
 * objects; UpdateUserOperation uses them for groupNames. The element-name constants are public so
 * operation classes can share them when parsing and writing.
 */
package com.telrator.server.api.ws.user;

import com.telrator.common.api.AbstractCoder;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.logging.Logger;
import com.telrator.server.api.core.ApiDomain;
import com.telrator.server.api.core.ApiMember;
import com.telrator.server.api.core.DomainList;
import com.telrator.server.api.core.DomainMemberReference;
import com.telrator.server.security.DomainType;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserCoder extends AbstractCoder {

    @SuppressWarnings("unused")
    private static final Logger logger = Logger.getLogger(UserCoder.class);

    /**
     * Every element produced or accepted by the single-item writers and the readers uses this
     * namespace. The list writers put only their outer wrapper in the namespace the caller passes.
     */
    final static private String NAMESPACE = "http://www.telrator.com/services/system/admin/user";

    public static final String E_ANNOTATION       = "annotation";
    public static final String E_ATTRIBUTES       = "attributes";
    public static final String E_ATTRIBUTE_DEFS   = "attributeDefs";
    public static final String E_DETAIL           = "detail";
    public static final String E_DOMAIN_TYPE      = "domainType";
    public static final String E_DOMAIN_TYPES     = "domainTypes";
    public static final String E_DOMAIN           = "domain";
    public static final String E_DOMAINS          = "domains";
    public static final String E_DOMAIN_NAME      = "domainName";
    public static final String E_EFFECTIVE_RIGHTS = "effectiveRights";
    public static final String E_ENTRY            = "entry";
    public static final String E_EXPLICIT_RIGHTS  = "explicitRights";
    public static final String E_GROUP            = "group";
    public static final String E_GROUPS           = "groups";
    public static final String E_GROUP_NAME       = "groupName";
    public static final String E_GROUP_NAMES      = "groupNames";
    public static final String E_INHERITED_RIGHTS = "inheritedRights";
    public static final String E_IS_BLOCKING      = "isBlocking";
    public static final String E_MEMBER_ID        = "id";
    public static final String E_IS_LOCKED        = "isLocked";
    public static final String E_NAME             = "name";
    public static final String E_NAMES            = "names";
    public static final String E_OLDPASSWORD      = "oldPassword";
    public static final String E_PASSWORD         = "password";
    public static final String E_SCOPE            = "scope";
    public static final String E_STATUS           = "status";
    public static final String E_USER             = "user";
    public static final String E_USERS            = "users";
    public static final String E_USER_NAME        = "userName";
    public static final String E_USER_NAMES       = "userNames";

    /**
     * Each list item is cast to ApiDomain, so any other element type in the list throws
     * ClassCastException partway through the output.
     */
    public static void writeDomainList(XmlWriter writer,
                                       String name,
                                       String namespace,
                                       DomainList domainTypeList)
    throws XmlException {
        // force common namespace
        writer.writeNamespace(NAMESPACE);
        writer.writeStartElement(name, namespace);
        for (Iterator it = domainTypeList.iterator();it.hasNext();) {
            ApiDomain apiDomain = (ApiDomain) it.next();
            writeDomain(writer, apiDomain);
        }
        writer.writeEndElement(name, namespace);
    }


    /**
     * Follows the same pattern as writeDomainList, but each item is cast to DomainType.
     */
    public static void writeDomainTypesList(XmlWriter writer,
                                       String name,
                                       String namespace,
                                       List domainTypeList)
    throws XmlException {
        // force common namespace
        writer.writeNamespace(NAMESPACE);
        writer.writeStartElement(name, namespace);
        for (Iterator it = domainTypeList.iterator();it.hasNext();) {
            DomainType domainType = (DomainType) it.next();
            writeDomainType(writer, domainType);
        }
        writer.writeEndElement(name, namespace);
    }

    /**
     * Name and type are always written. The annotation is written only when it is non-null.
     */
    public static void writeDomain(XmlWriter writer, ApiDomain apiDomain)
    throws XmlException {
        writer.writeStartElement(E_DOMAIN, NAMESPACE);

        writer.writeElement(E_NAME, NAMESPACE, apiDomain.getName());
        writer.writeElement(E_DOMAIN_TYPE, NAMESPACE, apiDomain.getType());
        writeElementUnlessNull(writer, E_ANNOTATION, NAMESPACE, apiDomain.getAnnotation());

        // If the attribute list is null, then do not write an empty element.
        if (apiDomain.getAttributeList() != null) {
            // The null check is made on the full attribute list, but the list written is the
            // variant without the password attribute.
            ApiAttributeCoder.writeAttributeList(writer, E_ATTRIBUTES, NAMESPACE, apiDomain.getAttributeListWithNoPasswordAttribute());
        }

        writer.writeEndElement(E_DOMAIN, NAMESPACE);
    }

    /**
     * The single isGroup flag applies to every member in the list, so users and groups cannot be
     * mixed in one call.
     */
    public static void writeMemberList(XmlWriter writer,
                                       String name,
                                       String namespace,
                                       List memberList,
                                       boolean isGroup)
    throws XmlException {
        // force common namespace
        writer.writeNamespace(NAMESPACE);
        writer.writeStartElement(name, namespace);
        for (Iterator it = memberList.iterator();it.hasNext();) {
            ApiMember apiMember = (ApiMember) it.next();
            writeMember(writer, apiMember, isGroup);
        }
        writer.writeEndElement(name, namespace);
    }

    public static void writeMember(XmlWriter writer, ApiMember member, boolean isGroup)
    throws XmlException {
        String name = isGroup ? E_GROUP : E_USER;
        writer.writeStartElement(name, NAMESPACE);
        writer.writeElement(E_NAME, NAMESPACE, member.getName());
        writer.writeElement(E_DOMAIN_NAME, NAMESPACE, member.getDomainName());
        // The id is turned into text by string concatenation; for example, an id of 42 is written
        // as "42".
        writer.writeElement(E_MEMBER_ID, NAMESPACE, ""+member.getId());
        writer.writeElement(E_EXPLICIT_RIGHTS, NAMESPACE,
                            ConvertApi.convertToRightsString(member.getRights()));
        writer.writeElement(E_EFFECTIVE_RIGHTS, NAMESPACE,
                            ConvertApi.convertToRightsString(member.getEffectiveRights()));
        writer.writeElement(E_INHERITED_RIGHTS, NAMESPACE,
                            ConvertApi.convertToRightsString(member.getInheritedRights()));
        writeElementUnlessNull(writer, E_ANNOTATION,   NAMESPACE, member.getAnnotation());

        if (!isGroup) {
            // Only users carry a lock state, written as "Y" or "N".
            writer.writeElement(E_IS_LOCKED, NAMESPACE, member.isLocked() ? "Y" : "N");
        }

        if (member.getMemberReferences() != null) {
            // The reference list names the other kind of member: a group lists userNames and a
            // user lists groupNames.
            String nameForList = (isGroup ? E_USER_NAMES : E_GROUP_NAMES);
            // An empty list writes nothing, because writeDomainMemberReferenceList returns before
            // opening the element.
            writeDomainMemberReferenceList(writer, nameForList, NAMESPACE, member.getMemberReferences());
        }

        writer.writeEndElement(name, NAMESPACE);
    }

    public static void writeDomainType(XmlWriter writer, DomainType domainType)
    throws XmlException {
        writer.writeStartElement(E_DOMAIN_TYPE, NAMESPACE);
        writeElement(writer, E_NAME, NAMESPACE, domainType.getName());
        writeElementUnlessNull(writer, E_ANNOTATION,  NAMESPACE, domainType.getAnnotation());
        if (domainType.getAttributeDefs() != null) {
            ApiAttributeCoder.writeAttributeDefsList(writer, E_ATTRIBUTE_DEFS, NAMESPACE, domainType.getAttributeDefs());
        }

        writer.writeEndElement(E_DOMAIN_TYPE, NAMESPACE);
    }

    public static void writeDomainMemberReferenceList(XmlWriter writer,
                                                   String elementName,
                                                   String namespace,
                                                   List nameReferences)
    throws XmlException {
        // A null or empty list produces no wrapper element at all. A reader therefore sees the
        // element as absent, not empty.
        if (nameReferences == null || nameReferences.size() == 0) {
            return;
        }

        writer.writeStartElement(elementName, namespace);
        for (Iterator iter = nameReferences.iterator(); iter.hasNext();) {
            DomainMemberReference ref = (DomainMemberReference) iter.next();
            // Every item is written as an entry element. Null items are skipped inside
            // writeDomainMemberReference, so a list of three with one null yields two entries.
            writeDomainMemberReference(writer, E_ENTRY, namespace, ref);
        }
        writer.writeEndElement(elementName, namespace);
    }

    public static void writeDomainMemberReference(XmlWriter writer,
                                                    String elementName,
                                                    String namespace,
                                                    DomainMemberReference memberRef)
    throws XmlException {

        if (memberRef == null) {
            return;
        }
        writer.writeStartElement(elementName, namespace);
        writer.writeElement(E_NAME, namespace, memberRef.getMemberName());
        // The domain child is omitted when null. readDomainMemberReference then leaves domainName
        // null, so a reference survives a write and read round trip.
        if (memberRef.getDomainName() != null) {
            writer.writeElement(E_DOMAIN, namespace, memberRef.getDomainName());
        }
        writer.writeEndElement(elementName, namespace);
    }


    /**
     * Returns an empty list, never null, when the element has no entry children. Entries keep
     * their document order.
     */
    public static List readDomainMemberReferenceList(XmlReader reader)
    throws XmlException {
        List domainMemberReferences = new ArrayList();
        for (boolean next = reader.firstChildElement();
                next; next = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_ENTRY.equals(reader.getName())) {
                    DomainMemberReference ref = readDomainMemberReference(reader);
                    domainMemberReferences.add(ref);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        return domainMemberReferences;
    }

    /**
     * If a name or domain child repeats, the later one wins. The domain is optional and the name
     * is required.
     */
    public static DomainMemberReference readDomainMemberReference(XmlReader reader)
    throws XmlException {
        String name = null;
        String domainName = null;
        for (boolean next = reader.firstChildElement();
                next; next = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_NAME.equals(reader.getName())) {
                    name = reader.getAllCharacters();
                } else if (E_DOMAIN.equals(reader.getName())) {
                    domainName = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        // An entry without a name child fails here, before any DomainMemberReference is built.
        testNullObject(name, E_NAME, NAMESPACE);
        return new DomainMemberReference(name, domainName);
    }
}
