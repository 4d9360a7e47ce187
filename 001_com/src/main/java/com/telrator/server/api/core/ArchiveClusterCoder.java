/*
 * Converts a cluster definition to and from an XML file in an archive. encodeCluster writes the
 * system name and display name. It then writes each member, with id, host and port as attributes
 * and its names and subject and issuer DNs as child elements. decodeCluster checks the root
 * element, installs a fresh ClusterDefinition on the local server node, then parses the file and
 * fills that definition in afterwards. Problems found while decoding are collected as WMessage
 * objects and returned. Unknown elements and malformed members are reported but do not stop the
 * parse.
 */
package com.telrator.server.api.core;

import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.api.ApiResources;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.archive.UnclosableInputStream;
import com.telrator.common.logging.Logger;
import com.telrator.server.cluster.ClusterDefinition;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.ClusterMember;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.DomainManager;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handle the encoding and decoding of an archive cluster file.
 */
public class ArchiveClusterCoder implements ArchiveConstants 
{
    static final Logger logger = Logger.getLogger(ArchiveClusterCoder.class.getName());
    
    static final DomainManager dm = DomainManager.Provider.getInstance();

    /** Encode a Cluster Definition into the Archive File
     * @param def
     * @param os
     * @param settings
     * @throws Exception
     */
    public static void encodeCluster( 
            ClusterDefinition def,
            OutputStream os,
            Map settings ) throws Exception
    {
        // The writer is flushed, not closed, at the end, so os is left open for the caller.
        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
        XmlWriter xw = new StreamWriter(osw, "UTF-8", true, "1.1");

        xw.writeXmlDeclaration();
        xw.writeStartElement("archiveCluster", null);
        xw.writeElement("packageFormatVersion", null, ArchiveConstants.VALUE_HEADER_VERSION);
        xw.writeElement("systemName", null, def.getSystemName() );
        xw.writeElement("displayName", null, def.getDisplayName() );
        // write the members
        xw.writeStartElement("members", null);
        List members = def.getClusterMembers();
        for (Iterator iterator = members.iterator(); iterator.hasNext();)
        {
            ClusterMember member = (ClusterMember) iterator.next();

            // These three attributes are set before writeStartElement("member") is called, and
            // decodeMember reads them back as attributes of the member element.
            xw.writeAttribute("id", Integer.toString(member.getServerId()));
            xw.writeAttribute("host", member.getHostName());
            xw.writeAttribute("port", Integer.toString(member.getJdbcPort()));
            xw.writeStartElement("member", null);
            xw.writeElement("systemName", null, member.getServerName());
            xw.writeElement("displayName", null, member.getDisplayName());
            xw.writeElement("dn", null, member.getSubjectDN() );
            xw.writeElement("issuerDn", null, member.getIssuerDN());
            xw.writeEndElement("member", null);
        }
        xw.writeEndElement("members", null);
        xw.writeEndElement("archiveCluster", null);
        osw.flush();

    }
    
    
    /** Decode the Cluster file (a ClusterDefinition) found in the Archive File
     * @param repoConn
     * @param is the InputStream containing the cluster definition file
     * @param settings
     * @throws Exception
     */
    public static List decodeCluster(RepositoryConnection repoConn, InputStream is, Map settings) throws Exception 
    {
        List messages = new ArrayList();
        XmlReader reader;
            
        reader = new StreamReader(null, null, new UnclosableInputStream(is) );

        String elemName = null;
        
        // The root is validated before the server node is touched, so an empty file or a wrong
        // root leaves the cluster state unchanged and returns a single message.
        boolean nextElement = reader.firstChildElement();
        if (!nextElement)
        {
            messages.add(new WMessage(1, 102, -1, 
                    ApiResources.getBundleMessage(9902061, 
                    new Object[] { "archiveCluster" } ) ) );
            return messages;            
        }

        if (!"archiveCluster".equals(reader.getName()))
        {
            messages.add(new WMessage(1, 102, -1, 
                    ApiResources.getBundleMessage(9902061, 
                    new Object[] { "archiveCluster" } ) ) );
            return messages;            
        }

        ModuleManager moduleManager = repoConn.getModuleManager();
        // Without a local server node there is nothing to attach the definition to, so message 117
        // is returned and the body of the file is not parsed.
        ServerNode node = moduleManager.getClusterManager().getServerNode();
        ClusterDefinition def = null;
        if (node != null)
        {
            def = new ClusterDefinition( null, null, null );
            // The empty definition is handed to the node before parsing; its system name, display
            // name and members are only set after the loop below finishes.
            node.setNewClusterDefinition(def);
        }
        if (def == null)
        {
            messages.add(new WMessage(1, 117, -1, 
                    ApiResources.getBundleMessage(9901407) ) );
            return messages;            
        }
        
        String sysName = null;
        String displayName = null;
        // Stays null when the file has no members element, and that null is what setClusterMembers
        // receives.
        List members = null; //ArrayList<ClusterMember> 
        String version = null;
         
        for (boolean nextChildElement = reader.firstChildElement(); nextChildElement; nextChildElement = reader.nextSiblingElement())
        {
            elemName = reader.getName();
            if ("systemName".equals(elemName))
            {
                sysName = reader.getAllCharacters();
            }
            else if ("displayName".equals(elemName))
            {
                displayName = reader.getAllCharacters();
            }
            else if ("members".equals(elemName))
            {
                members = new ArrayList();
                for (boolean nextMemberElement = reader.firstChildElement(); nextMemberElement; nextMemberElement = reader.nextSiblingElement())
                {
                    elemName = reader.getName();
                    if ("member".equals(elemName))
                    {
                        // A member whose id or port cannot be parsed comes back null and is left
                        // out; decodeMember has already added its message.
                        ClusterMember member = decodeMember(repoConn, reader, messages );
                        if (member != null)
                            members.add(member);
                    }
                    else
                    {
                        addUnknownElementMessage(messages, elemName);
                    }
                }
            }
            else if ("packageFormatVersion".equals(elemName)) 
            {
                version = reader.getAllCharacters();
            }
            else
            {
                // Unknown elements add a warning message and parsing continues with the next
                // sibling.
                addUnknownElementMessage(messages, elemName);
            }
        }

        def.setSystemName(sysName);
        def.setDisplayName(displayName);
        def.setClusterMembers( members );
        
        return messages;
    }
    
    
    /**
     * Reads the member's attributes while the reader is still on the member element, before the
     * child loop moves it. Integer.parseInt throws on a missing or non-numeric value, so
     * port="abc" or no port attribute gives a malformed "port" message and null. Child elements
     * that are absent stay null in the returned member, and host is used as read.
     */
    private static ClusterMember decodeMember(RepositoryConnection repoConn, XmlReader reader, List messages) throws Exception 
    {
        // First do the attributes
        String id = reader.getAttributeValue("id");
        String host = reader.getAttributeValue("host");
        String port = reader.getAttributeValue("port");
        int i_id;
        int i_port; 
        
        try 
        {
            i_id = Integer.parseInt(id);
        }
        catch( Exception ex )
        {
            addMalformedMessage(messages, "id" );
            return null;
        }

        try 
        {
            i_port = Integer.parseInt(port);
        }
        catch( Exception ex )
        {
            addMalformedMessage(messages, "port" );
            return null;
        }

        // Now do the elements

        String sysName = null;
        String displayName = null;
        String dn = null;
        String issuerDn = null;
        String elemName = null;
        
        for (boolean nextMemberChildElement = reader.firstChildElement(); nextMemberChildElement; nextMemberChildElement = reader.nextSiblingElement())
        {
            elemName = reader.getName();
            if ("systemName".equals(elemName))
            {
                sysName = reader.getAllCharacters();
            }
            else if ("displayName".equals(elemName))
            {
                displayName = reader.getAllCharacters();
            }
            else if ("dn".equals(elemName))
            {
                dn = reader.getAllCharacters();
            }
            else if ("issuerDn".equals(elemName))
            {
                issuerDn = reader.getAllCharacters();
            }
            else
            {
                addUnknownElementMessage(messages, elemName);
            }
        }

        // The constructor takes host, port, display name, id, subject DN, issuer DN and system
        // name in that order, which differs from the XML order.
        ClusterMember member = new ClusterMember(host, i_port, displayName, i_id, dn, issuerDn, sysName);
        
        return member;
    }

    
    /**
     * Adds a WMessage created with 4 and 400 whose text is bundle message 9902044 with the element
     * name as its argument; decodeCluster and decodeMember call it for unexpected elements.
     */
    public static void addUnknownElementMessage( List messages, String elemName )
    {
        messages.add(new WMessage(4, 400, -1, 
                ApiResources.getBundleMessage(9902044, 
                new Object[] { elemName } ) ) );
    }

    
    /**
     * Adds a WMessage created with 4 and 401 whose text is bundle message 9902045 with the name as
     * its argument; decodeMember calls it with "id" or "port" when that attribute does not parse.
     */
    public static void addMalformedMessage( List messages, String elemName )
    {
        messages.add(new WMessage(4, 401, -1, 
                ApiResources.getBundleMessage(9902045, 
                new Object[] { elemName } ) ) );
    }

}
