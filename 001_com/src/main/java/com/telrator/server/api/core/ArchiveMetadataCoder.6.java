package com.telrator.server.api.core;

import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.StringUtil;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.archive.ArchiveChangeInfo;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.archive.ArchiveMetadataCoderUtil;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.coder.XmlDataTypeCoder;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.User;
import com.telrator.xml.XmlReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Decodes archive XML for a resource's security, dependencies, attributes and columns. Most
 * problems are added to the caller's messages list as WMessage entries instead of stopping the
 * import.
 */
public class ArchiveMetadataCoder extends ArchiveMetadataCoderUtil
{
    static Logger logger = Logger.getLogger(ArchiveMetadataCoder.class.getName());


    /**
     * Walks the children of a security element. An owner element sets or checks the item's owner,
     * a privilege element goes to ArchivePrivilegeCoder, and other names are ignored. found says
     * whether the item already exists; securityOverwrite decides whether an existing owner is
     * replaced or only compared.
     */
    public static void decodeSecurity(
            RepositoryConnection repoConn,
            XmlReader reader,
            Metadata item,
            ArchiveChangeInfo changeInfo,
            List privs,
            List messages,
            boolean found,
            boolean securityOverwrite)
                                        throws Exception
    {
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            String elemName = reader.getName();
            if (elemName.equals("owner")) {
                String userName = reader.getAttributeValue("user");
                String domainName = reader.getAttributeValue("domain");
                // Each reuser entry is read as {old domain, old user, new domain, new user}, and a
                // matching owner is rewritten before lookup. There is no break, so if several
                // entries match, the last one wins.
                if (changeInfo != null && changeInfo.getReusers() != null) {
                  for (int j = 0; j < changeInfo.getReusers().size(); ++j) {
                    String[] r = (String[]) changeInfo.getReusers().get(j);
                    if (r[0].equals(domainName) && r[1].equals(userName)) {
                      userName = r[3];
                      domainName = r[2];
                    }
                  }
                }
                // An owner missing either attribute is reported as malformed and leaves the item's
                // owner unchanged.
                if (userName != null && domainName != null) {
                    if (found) {
                        // If existing object, verify that user matches.
                        if (domainName.equals("composite")) {
                            // In the "composite" domain the name is lowercased before comparison,
                            // so "Admin" in the file matches a stored "admin".
                            userName = userName.toLowerCase();
                        }
                        // Type 10 items under the web services path always take their parent's
                        // owner, whatever the file names and whatever securityOverwrite is.
                        if (item.getType() == 10 && item.getPath().startsWith(ApiConstants.PATH_SERVICES_WEBSERVICES)) {
                            item.setUserId(item.getParent().getUserId());
                        }
                        else if (securityOverwrite) {
                            // With securityOverwrite, only immutable items get their owner
                            // replaced; other existing items keep theirs.
                            if (ResourceApi.isImmutable(item)) {
                                Domain d = repoConn.getDomain(domainName);
                                User u = null;
                                if (d != null) {
                                    u = d.getUser(userName);
                                    if (u == null) {
                                        u = repoConn.getUser(-1975);
                                    }
                                }
                                // u is null here only when the domain was not found. An unknown
                                // user in a known domain falls back to user -1975 without a
                                // message.
                                if (u == null) {
                                    u = repoConn.getUser(-1975);
                                    if (item instanceof Column) {
                                        messages.add(new WMessage(2, 204,
                                                -1,
                                                ApiResources.getBundleMessage(9902017,
                                                new Object[] {item.getParent().getPath().toString() +
                                                        "." + item.getName()})));
                                    }
                                    else {
                                        messages.add(new WMessage(2, 204,
                                                -1,
                                                ApiResources.getBundleMessage(9902017,
                                                new Object[] {item.getPath().toString()})));
                                    }
                                }
                                item.setUserId(u.getId());
                            }
                        }
                        else {
                            // Verify that passed-in user matches the meta.xml user.
                            // It is possible the owner is missing now.
                            User u = repoConn.getUser(item.getUserId());
                            // The stored owner id may no longer resolve. It is reported, and the
                            // comparison below is made against user -1975 instead.
                            if (u == null) {
                                if (item instanceof Column) {
                                    messages.add(new WMessage(2, 204,
                                            -1,
                                            ApiResources.getBundleMessage(9902017,
                                            new Object[] {item.getParent().getPath().toString() +
                                                    "." + item.getName()})));
                                }
                                else {
                                    messages.add(new WMessage(2, 204,
                                                    -1,
                                                    ApiResources.getBundleMessage(9902017,
                                                    new Object[] {item.getPath().toString()})));
                                }
                                u = repoConn.getUser(-1975);
                            }
                            // A mismatch only adds a 203 warning and the stored owner is kept.
                            // Subtype -124 items skip the comparison.
                            if ((!u.getName().equals(userName) || !u.getDomain().getName().equals(domainName))
                                && (item.getSubType() != -124)) {
                                if (item instanceof Column) {
                                    messages.add(new WMessage(2, 203,
                                                    -1,
                                                    ApiResources.getBundleMessage(9902016,
                                                        new Object[] {item.getParent().getPath().toString() +
                                                        "." + item.getName()})));
                                }
                                else {
                                    // Immutable items other than columns do not report a mismatch.
                                    if (!ResourceApi.isImmutable(item)) {
                                        messages.add(new WMessage(2, 203,
                                                                    -1,
                                                                    ApiResources.getBundleMessage(9902016,
                                                                    new Object[] {item.getPath().toString()})));
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // For a new item, the owner named in the file is looked up and assigned.
                        User u = null;
                        Domain d = repoConn.getDomain(domainName);
                        if (d != null) {
                            // In domains of type category 1, the lookup uses the lowercased user
                            // name.
                            if (d.getDomainTypeCategory() == 1) {
                                userName = userName.toLowerCase();
                            }
                            u = d.getUser(userName);
                        }
                        if (u == null) {
                            if (item instanceof Column) {
                                messages.add(new WMessage(2, 204,
                                        -1,
                                        ApiResources.getBundleMessage(9902017,
                                        new Object[] {item.getParent().getPath().toString() +
                                                "." + item.getName()})));
                            }
                            else if (!(item instanceof Relationship)) {
                                    // Relationships with an unresolved owner get no message, but
                                    // they still fall back to user -1975.
                                    messages.add(new WMessage(2, 204,
                                                    -1,
                                                    ApiResources.getBundleMessage(9902017,
                                                        new Object[] {item.getPath().toString()})));
                            }
                            u = repoConn.getUser(-1975);
                        }
                        // A resolved id of -1974 is replaced by the user that
                        // Archive.getUserInThread returns for this connection.
                        if (u.getId() == -1974) {
                          u = Archive.getUserInThread(repoConn);
                        }
                        item.setUserId(u.getId());
                    }
                }
                else {
                    if (item instanceof Column) {
                        addMalformedMessage(messages, item.getParent().getPath(), elemName);
                    }
                    else {
                        addMalformedMessage(messages, item.getPath(), elemName);
                    }
                }
            }
            else if (elemName.equals("privilege")) {
                ArchivePrivilegeCoder.decodePrivilege(repoConn, reader, elemName, item, privs, messages);
            }
        }
    }


    /**
     * Reads one dependency element. A missing or unparsable target, or a type that decodes to -1,
     * drops the dependency and adds one malformed message. If there are several datatype children,
     * the last one wins. Unknown children are reported, but decoding continues.
     */
    public static void decodeDependency(
            XmlReader reader,
            Metadata item,
            List dependencyList,    // List of Dependency objects.
            ArchiveChangeInfo changeInfo,
            List messages) throws Exception
    {
        Path target = null;
        try {
            // A failure building the Path is swallowed so that target stays null; the malformed
            // message below then reports it.
            target = new Path(reader.getAttributeValue("target"));
        }
        catch (Throwable t) {
            ;
        }
        short depType = decodeType(reader.getAttributeValue("type"));
        DataType dt = null;
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            String elemName = reader.getName();
            if (elemName.equals("dataTypeBase64")) {
                dt = internDataType(XmlDataTypeCoder.decodeDataTypeBase64(reader.getAllCharacters()));
            }
            else if (elemName.equals("datatype")) {
                dt = internDataType(XmlDataTypeCoder.decode(reader));
            }
            else {
                addUnknownElementMessage(messages, item.getPath(), elemName);
            }
        }

        if (target != null && depType != -1) {
            // changeInfo is dereferenced whenever the dependency is valid, so callers must pass a
            // non-null one.
            remapPath(new Path(target), changeInfo.getRebinds(), depType, changeInfo.getRebindMap());
            dependencyList.add(new Dependency(depType, target, dt));
        }
        else {
            addMalformedMessage(messages, item.getPath(), "dependency");
        }
    }


    public static String decodeAttribute(
            XmlReader reader,
            Metadata item,
            List messages,
            boolean includeSourceInfo,
            boolean includeCaching,  // Include caching attributes?
            boolean includeCachePolicy, // Include cache policy attributes?
            Map header) throws Exception {
        // Passes -1 as the file version. -1 compares as older than every version, so the
        // version-gated rules below (ignored decode errors for type 19, millisecond timeouts)
        // always apply through this entry point.
        return decodeAttribute(reader, item, messages, includeSourceInfo, includeCaching,
                includeCachePolicy, -1, header);
    }

    /**
     * Returns the attribute name when the element was applied or deliberately skipped, and null
     * when decoding or setting failed. Callers keep an attribute from being cleared only on a
     * non-null result.
     */
    private static String decodeAttribute
    (
        XmlReader reader,
        Metadata item,
        List messages,
        boolean includeSourceInfo,
        boolean includeCaching,  //Include caching attributes?
        boolean includeCachePolicy,
        int fileVersionInt,
        Map header
    ) throws Exception {
        String attrName = reader.getAttributeValue("name");
        Object value;
        try {
            boolean ignoreDecodeErrors = false;
            // Type 19 items from version 9 or older, including -1, decode with errors ignored.
            if (fileVersionInt <= 9 && item.getType() == 19){
                ignoreDecodeErrors = true;
            }
            value = ArchiveAttributeCoder.decodeAttribute(reader,attrName, header, ignoreDecodeErrors);
        }
        catch (Throwable t) {
            if (item instanceof Column) {
                addMalformedMessage(messages, item.getParent().getPath(), "attribute");
            }
            else {
                addMalformedMessage(messages, item.getPath(), "attribute");
            }
            return null;
        }

        if (attrName == null || attrName.length() == 0) {
            if (item instanceof Column) {
                addMalformedMessage(messages, item.getParent().getPath(), "attribute");
            }
            else {
                addMalformedMessage(messages, item.getPath(), "attribute");
            }
            return null;
        }

        // A skipped attribute still returns its name, so the caller keeps the existing value
        // instead of clearing it.
        boolean skip = false;
        if (!includeSourceInfo && item.getType() == 8) {
            for (int i = 0; i < ArchiveConstants.SUPPRESS_SOURCE_ATTRS.length; ++i) {
                if (ArchiveConstants.SUPPRESS_SOURCE_ATTRS[i].equals(attrName)) {
                    skip = true;
                    break;
                }
            }
        }

        // introspectionReport on type 8 is never imported, even when includeSourceInfo is set.
        if (item.getType() == 8 && ("introspectionReport").equals(attrName)) {
            skip = true;
        }

        if (!includeCachePolicy &&
                ((item.getType() == 2 ||
                item.getType() == 3) && 
                ("cachePolicy").equals(attrName))){

            logger.debug("Skipping resource:" + item.getName() + " attribute:"
                    + attrName + " value:" + value + ", since includeCachePolicy is not set.");
            skip = true;
        }

        if (!includeCaching && (item.getType() == 2 || item.getType() == 3)) {
            for (int i = 0; i < ArchiveConstants.SUPPRESS_CACHE_ATTRS.length; ++i) {
                if (ArchiveConstants.SUPPRESS_CACHE_ATTRS[i].equals(attrName)) {
                   logger.debug("Skipping resource:" + item.getName() + " attribute:"
                            + attrName + " value:" + value);
                    skip = true;
                    break;
                }
            }
        }
        if (!skip) {
            // A column default goes to setDefaultValue. Here a null value clears the default,
            // while setAttribute leaves it unchanged on null.
            if ((item instanceof Column) && ("COLUMN_DEF").equals(attrName)) {
                ((Column)item).setDefaultValue((value != null ? value.toString() : null));
            }
            else {
                try {
                    setAttribute(item, attrName, value, messages, fileVersionInt);
                }
                catch (Throwable t) {
                   if (item instanceof Column) {
                        addMalformedMessage(messages, item.getParent().getPath(), "attribute");
                    }
                    else {
                        addMalformedMessage(messages, item.getPath(), "attribute");
                    }
                   return null;
                }
            }
        }
        return attrName;  //Return the name so the caller does not clear this attribute.
    }

    public static void setAttribute( Metadata item, String attrName, Object value, List messages )
    {
      // File version -1 behaves as in the public decodeAttribute.
      setAttribute(item, attrName, value, messages, -1);
    }

    /**
     * Normalizes a decoded value by attribute name, item type and subtype before storing it.
     * Several branches return early and store nothing.
     */
    private static void setAttribute( Metadata item, String attrName, Object value, List messages, int fileVersionInt )
    {
        //Set the COLUMN_DEF equal to the defaultValue instead of in the
        //attributes.

        if ((item.getType() == 5) && ("COLUMN_DEF").equals(attrName) ) {
            // A null COLUMN_DEF on a type 5 item leaves the existing default unchanged.
            if (value != null) {
                ((Column)item).setDefaultValue(value.toString());
            }
            return;
        }

        // If this instance of CIS is a stand-alone (lite) install, then block any custom translator steps
        // and report a message.
        if ( "inputPipeline".equals( attrName ) || "outputPipeline".equals( attrName ) ) {
            // On a lite install, pipeline attributes are dropped with a warning. On other installs
            // they fall through and are stored unchanged.
            final LicenseManager licenseManager = (LicenseManager) LicenseManager.Provider.getInstance();
            if ( licenseManager.isCisLite() ) {
                messages.add( new WMessage( 3, 211, -1,
                        ApiResources.getBundleMessage( 4602107,
                                new Object[] {item.getPath()} ) ) );
                return;
            }
        }

        // Convert values given as strings to their typed form.
        if ("autoAddChildren".equals(attrName)) {
	      if (value instanceof String) {
                // new Boolean(String) is true only for "true" in any case. Any other text,
                // including "yes", gives false.
                value = new Boolean((String)value);
	      }
        }
        else if ("selectionState".equals(attrName)) {
	      if (value instanceof String) {
	        // new Integer(String) throws NumberFormatException on non-numeric text. Through
	        // decodeAttribute this is caught and reported as a malformed attribute.
	        value = new Integer((String)value);
	      }
        }
        else if ("local".equals(attrName) &&
                (item.getSubType() == -3905 || item.getSubType() == -3906)){
            if (value instanceof String) {
                value = new Boolean((String)value);
            }
        }
        else if ("hasHeaders".equals(attrName) &&
                (item.getSubType() == -3905 || item.getSubType() == -3906 || 
                 item.getSubType() == -3903)) {
            if (value instanceof String) {
                value = new Boolean((String) value);
            }
        }
        else if ("urlPort".equals(attrName) &&
                item.getType() == 8 &&
                item.getSubType() == -100){
            if (value instanceof String) {
                value = new Integer((String) value);
            }
        }
        else if ("persistPassword".equals(attrName)) {
            if (value instanceof String) {
                value = new Boolean((String) value);
            }
        }
        else if ("connPoolTimeout".equals(attrName)) {
            if (value instanceof String) {
                value = new Integer((String) value);
            }
        }
        else if ("connPoolMaxSize".equals(attrName)) {
            if (value instanceof String) {
                value = new Integer((String) value);
            }
        }
        else if ("connPoolMinSize".equals(attrName)) {
            if (value instanceof String) {
                value = new Integer((String) value);
            }
        }
        else if ("allDatabases".equals(attrName) ) {
            if (value instanceof String) {
                value = new Boolean((String) value);
            }
        }
        else if ("inputNone".equals(attrName) ) {
            if (value instanceof String) {
                value = new Boolean((String) value);
            }
        }
        else if ("inputQueryString".equals(attrName) ) {
            if (value instanceof String) {
                value = new Boolean((String) value);
            }
        }
        else if ("commitOnFetchDone".equals(attrName) ) {
            if (value instanceof String){
                value = new Boolean((String) value);
            }
        }


        // When a type 7 item's direction is 4, DIRECTION_RETURN changes it to 8 and stores
        // nothing. Otherwise the value is stored as an ordinary attribute.
        if (("DIRECTION_RETURN".equals(attrName)) && (item.getType() == 7)){
            if (((Parameter)item).getDirection() == 4){
                ((Parameter) item).setDirection((byte) 8);
                return;
            }
        }

        // selectionState is never stored on types 5, 6, 7 and 17, even after the Integer
        // conversion above.
        if (item.getType() == 5 ||
            item.getType() == 7 ||
            item.getType() == 6 ||
            item.getType() == 17) {
	       if ("selectionState".equals(attrName)) {
               return;
	        }
        }
        if (item.getType() == 8) {
            // Old driver names are mapped to current ones. Names not listed pass through
            // unchanged.
            if (attrName.equals("driverName")) {
                if ("DB2 v8".equals(value)) {
                    value = "DB2 v8 (Type 4)";
                }
                else if ("DB2 v7".equals(value)) {
                    value = "DB2 v7 (Type 4)";
                }
                else if ("MS Excel".equals(value)) {
                    value = "Microsoft Excel";
                }
                else if ("MS SQL Server".equals(value)) {
                    value = "Microsoft SQL Server 2000";
                }
                else if ("MS Access".equals(value)) {
                    value = "Microsoft Access";
                }
                else if ("MySQL 4.x".equals(value)) {
                    value = "MySQL 4.0";
                }
                else if ("Microsoft SQL Server".equals(value)) {
                    value = "Microsoft SQL Server 2000";
                }
                else if ("Oracle 8i".equals(value)) {
                    value = "Oracle 8i (Thin Driver)";
                }
                else if ("Oracle 9i".equals(value)) {
                    value = "Oracle 9i (Thin Driver)";
                }
                else if ("Oracle 10g".equals(value)) {
                    value = "Oracle 10g (Thin Driver)";
                }
                else if ("Composite 2.5".equals(value)) {
                    value = "Composite";
                }
            }
            else if (attrName.equals("txnIsolationLevel")) {
                // Constant-style isolation names are mapped to display names. Unlisted values pass
                // through unchanged.
                if ("READ_COMMITTED".equals(value)) {
                    value = "Read Committed";
                }
                else if ("READ_UNCOMMITTED".equals(value)) {
                    value = "READ_UNCOMMITTED";
                }
                else if ("REPEATABLE_READ".equals(value)) {
                    value = "Repeatable Read";
                }
                else if ("SERIALIZABLE".equals(value)) {
                    value = "Serializable";
                }
                else if ("NONE".equals(value)) {
                    value = "None";
                }
            }
            else if ("isPassThrough".equals(attrName)) {
                if ("Introspect and runtime.".equals(value)) {
                    value = "Disabled";
                }
            }
            else if ("id".equals(attrName)) {
                // The id is not imported.
                return;

            }
        }

        // Older file versions give the timeout in milliseconds; convert it to seconds.
        if (item.getType() == 8 && attrName.equals("connPoolTimeout")) {
            if (value instanceof Integer) {
               Integer intValue = (Integer) value;
               // Only values over 1000 from files older than version 7 are divided. 30000 becomes
               // 30, 1500 becomes 1 by integer division, and 900 stays 900.
               if (intValue != null && intValue.intValue() > 1000 && fileVersionInt < 7) {
                   value = new Integer(intValue.intValue() / 1000);
               }
            }
        }

        if (item.getType() == 10 &&
            item.getSubType() == -123 &&
            attrName.equals("sourceURI") && value instanceof String) {
            String strValue = (String) value;
            String serverBaseURI = (String) item.getAttribute("serverBaseURI");
            if (serverBaseURI != null && "".equals(serverBaseURI)) {
            }
        }

        // driverClass on type 8 is never stored.
        if (item.getType() == 8 && "driverClass".equals(attrName)) {
            return;
        }

        if (attrName.equals("url")) {
            // A url value that is not a String throws ClassCastException here, which
            // decodeAttribute reports as malformed.
            String urlStr = (String) value;
            if (urlStr != null && urlStr.indexOf("forwardReadOnlyMethod") >= 0) {
                // "serverCursor" is replaced only when "forwardReadOnlyMethod" is present. So
                // "forwardReadOnlyMethod=serverCursor" becomes "selectMethod=cursor".
                urlStr = urlStr.replace("forwardReadOnlyMethod", "selectMethod");
                urlStr = urlStr.replace("serverCursor", "cursor");
                value = urlStr;
            }
        }

        if (item.getType() == 8 && "offlineResources".equals(attrName) &&
            value instanceof String) {
            List list = new ArrayList();
            // Brackets and commas are delimiters, and each token is trimmed. "[a, b]" becomes the
            // list [a, b], and "[]" gives an empty list.
            StringTokenizer tokenizer = new StringTokenizer((String) value, "[],");
            while (tokenizer.hasMoreTokens()) {
                list.add(tokenizer.nextToken().trim());
            }
            value = list;
        }

        if (item.getType() == 8 && ("inputDocument".equals(attrName) ||
                                                  "outputDocument".equals(attrName)) &&
                                                  (value instanceof String) &&
                                       ((String)value).length() > 0) {
            value = fixXmlHttpDefinitionPath((String) value);
          }
          // For these four subtypes, xqueryModel and transformModel text longer than 20000
          // characters is stored compressed. Shorter text stays plain.
          switch (item.getSubType()) {
            case -127:
            case -126:
            case -118:
            case -117: {
                if ("xqueryModel".equals(attrName) || "transformModel".equals(attrName)) {
                    if (value != null && value instanceof String && value.toString().length() > 20000) {
                      value = StringUtil.compressString(value.toString());
                    }
                }
            }
          }
          // Convert stored TransformModel from internal representation to editable representation.
          if ( item.getSubType() == -117 &&
              "model".equals( attrName ) &&
              value != null ) {
              // The model value must be a byte[]. It is stored converted under transformModel and
              // model is cleared, so the item does not keep both.
              item.setAttribute( "transformModel", convertTransformModel( (byte[]) value ) );

              item.setAttribute("model", null);
            }
            else {
                item.setAttribute(attrName, value);
            }
    }


    /**
     * Decodes a columns element into an existing Table, reusing columns by position. The nth
     * column element overwrites column n, the table grows as needed, and at the end it shrinks to
     * the number read. Only type 2 items accept columns.
     */
    public static void decodeColumns(
            RepositoryConnection repoConn,
            XmlReader reader,
            Metadata item,
            ArchiveChangeInfo changeInfo,
            List messages,
            boolean found,
            List privs,
            boolean includeSecurity,
            String fileVersion,
            boolean resourceOverwrite,
            boolean securityOverwrite,
            Map header) throws Exception
    {
        if (item.getType() != 2) {
            addUnknownElementMessage(messages, item.getPath(), "columns");
            return;
        }
        Table t = (Table) item;
        int columnCount = 0;

        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            String elemName = reader.getName();

            if (elemName.equals("column")) {

            if (columnCount >= t.getNumColumns()) {
            // Grows by exactly one so that getColumn(columnCount) is in range.
            t.setNumColumns(columnCount + 1);
            }

            Column c = t.getColumn(columnCount);
            ++columnCount;

            String colName = reader.getAttributeValue("name");
            // A column without a name is still kept, under "UNKNOWN", so later columns keep their
            // positions.
            if (colName == null) {
            colName = "UNKNOWN";
                addMalformedMessage(messages, item.getPath(), elemName);
            }
            c.setName(colName);

            String nullable = (String) reader.getAttributeValue("nullable");
            // "true" gives 1, "false" gives 2, and any other text gives 0.
            byte colNullable = 0;
            if (nullable.equals("true")) {
            colNullable = 1;
            }
            else if (nullable.equals("false")) {
            colNullable = 2;
            }
            c.setNullable(colNullable);

            // Snapshot of the column's current attribute names. Each name re-read from the file is
            // removed from it, and whatever remains is cleared afterwards, so attributes missing
            // from the archive do not survive the import.
            List attrNames = new ArrayList();
            //Remove attributes that are not reset so they will be cleared.
            Iterator ii = c.getAttributeNames();
            while (ii.hasNext()) {
                attrNames.add(ii.next());
            }
            boolean annotationFound = false;
            for (boolean next2 = reader.firstChildElement(); next2; next2 = reader.nextSiblingElement()) {
                String elemName2 = reader.getName();

                if (elemName2.equals("dataTypeBase64")) {
                    c.setDataType(internDataType(XmlDataTypeCoder.decodeDataTypeBase64(reader.getAllCharacters())));
                }
                else if (elemName2.equals("datatype")) {
                    DataType d = XmlDataTypeCoder.decode(reader);
                    // For subtype -120 tables and tables that ConvertApi treats as Vista tables,
                    // the datatype subtype is forced to 15 before interning.
                    if ((t.getSubType() == -120) || ConvertApi.isVistaTable(t.getSubType())){
                      d.setSubType(15);
                    }
                    d = internDataType(d);
                    c.setDataType(d);
                }
                else if (elemName2.equals("attribute")) {
                    // Column attributes are always decoded with source info, caching and cache
                    // policy included, and with file version -1.
                    String attrName = decodeAttribute(reader, c, messages, true, true, true, header);
                    if (attrName != null) {
                        attrNames.remove(attrName);
                    }
                } // attribute
                else if (elemName2.equals("security")) {
                    if (includeSecurity) {
                      decodeSecurity(repoConn,reader, c, changeInfo, privs, messages,
                              found, securityOverwrite);
                    }
                } // security
                else if (elemName2.equals("annotation")) {
                    String st = reader.getAllCharacters();
                    if (st == null) {
                      st = "";
                    }
                    c.setAnnotation(st);
                    annotationFound = true;
                }
                else {
                    // An unknown child element is reported with code 400 under the column's
                    // qualified name, which is the table path, ".", then the column name.
                    messages.add(new WMessage(4, 400,
                                                    -1,
                                                    ApiResources.getBundleMessage(9902046,
                                                    new Object[] {elemName2, t.getPath().toString() + "." + c.getName()}
                                                    )));
                }
            } // for reader

            Iterator ii2 = attrNames.iterator();
            while (ii2.hasNext()) {
                c.clearAttribute((String)ii2.next());
            }
            if (!annotationFound) {
                // A column without an annotation element has its annotation cleared rather than
                // kept.
                c.setAnnotation(null);
            }
            // Files of version "1" or "3" get the same subtype 15 for subtype -120 tables. It is
            // applied after all of the column's children have been read.
            if (("1".equals(fileVersion) || "3".equals(fileVersion)) && item.getSubType() == -120) {
              c.getDataType().setSubType(15);
            }
            } // column
            else {
            addUnknownElementMessage(messages, item.getPath(), elemName);
            }
        }  // for columns

        // Update number of columns in case there are fewer columns than previously existed.
        if (columnCount < t.getNumColumns()) {
            t.setNumColumns(columnCount);
        }
    }

}
