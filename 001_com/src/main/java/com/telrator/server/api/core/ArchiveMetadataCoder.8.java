package com.telrator.server.api.core;

import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.api.ApiResources;
import com.telrator.common.archive.ArchiveChangeInfo;
import com.telrator.common.archive.ArchiveMetadataCoderUtil;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.WsDataServicePort;
import com.telrator.server.repository.WsImplementation;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.WsService;
import com.telrator.server.security.PrivilegeEntry;
import com.telrator.xml.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.xml.sax.InputSource;

/**
 * Encodes and decodes archive subtype, table type and change token strings, applies rename
 * elements from an imported archive, and upgrades resources from older archive file versions by
 * moving virtual WSDL port operations into implementation containers.
 */
public class ArchiveMetadataCoder extends ArchiveMetadataCoderUtil {

    static Logger logger = Logger.getLogger(ArchiveMetadataCoder.class.getName());

    /**
     * Each forward map has a reverse map. Keep both in step, or a value that encodes to a name
     * will not decode back to the same number.
     */
    static Map<Short, String> subtypesMap = new HashMap<Short, String>();
    static Map<String, Short> subtypesMap2 = new HashMap<String, Short>();
    static Map<Short, String> tableTypesMap = new HashMap<Short, String>();
    static Map<String, Short> tableTypesMap2 = new HashMap<String, Short>();

    /**
     * Shared static state. addOldWsdlPortRebinds hands the whole map to each ArchiveChangeInfo it
     * is given.
     */
    static Map<ResourceRef,ResourceRef> upgradeWsdlRebindMap = new HashMap<ResourceRef,ResourceRef>();
    
    /**
     * This method processes any rename elements in a MXL file being imported. The purpose of these elements is to allow
     * a resource to be moved before an import is actually done. This allows subsequent resource references within the
     * import to reference the new name or location.
     *
     * @param repoConn      an open repository connection.
     * @param xmlr          the XmlReader containing the MXL file being imported.
     * @param importedIds   a list of metadata resource IDs successfully imported (IDs of any renamed resources are stored
     *                      here.
     * @param messages      any messages related to the import of this file.
     * @param allowDeletes  a flag indicating if resource renaming is allowed. If false, then an error is generated.
     * @param generateWarnOnNotFound        a flag indicating if a message should be generated if a resource is not found.
     *                      If false, the resource is ignored.
     * @param overrideLocks a flag indicating if resource locks should be ignored and overridden.
     * @throws Exception    if renaming causes a problem.
     */
    public static void renameMetadata(RepositoryConnection repoConn, XmlReader xmlr,
            List importedIds, List messages, boolean allowDeletes, boolean generateWarnOnNotFound, boolean overrideLocks)
            throws Exception {

        // The check runs before any element is read, so a single error message is added and every
        // rename in the file is skipped.
        if (!allowDeletes) {
            // If deletes are not allowed, then rename is not allowed.
            messages.add(new WMessage(2, 215, -1,
                    ApiResources.getBundleMessage(9901425)));
            return;
        }

        //
        // Loop thru all rename elements
        //
        for (boolean mOk = xmlr.firstChildElement(); mOk; mOk = xmlr.nextSiblingElement()) {

            String xname = xmlr.getName();

            if (xname.equals("rename")) {

                String fromPathString = null, toPathString = null;
                // Stays -1 if the rename has no from element.
                short type = -1;

                // for for from and to nodes
                for (boolean fromToOk = xmlr.firstChildElement(); fromToOk; fromToOk = xmlr.nextSiblingElement()) {

                    xname = xmlr.getName();

                    if (xname.equals("from")) {
                        fromPathString = xmlr.getAttributeValue("path");
                        type = decodeType(xmlr.getAttributeValue("type"));

                    } else if (xname.equals("to")) {
                        toPathString = xmlr.getAttributeValue("path");

                    } else {
                        addUnknownElementMessage(messages, xname);
                    }
                }

                // Rename the from resource to the to path and name. The move resource method also requires the
                // parent path.
                try {
                    Path fromPath = new Path(fromPathString);
                    Path toPath = new Path(toPathString);
                    // Any failure from building the paths through to the move is turned into a
                    // warning for this rename only. The loop then goes on with the next element.
                    Resource meta = repoConn.getResource(new Path(fromPathString), type, 2);
                    // If the resource is not found, then that's okay. This is what we want -- just move resources if
                    // they exist.
                    if (meta != null) {
                        // Check the locks on the existing resource before moving it.
                        performLockCheck(repoConn, meta, messages, overrideLocks);

                        // Move the resource to the new name.
                        ResourceApi.moveResourceInternal(repoConn, fromPath, type, toPath.getParentPath(), toPath.getName(), false);
                        // IDs are stored as Integer objects, so readers of importedIds must expect
                        // Integer rather than int.
                        importedIds.add(new Integer(meta.getId()));
                    }
                    else {
                        if (generateWarnOnNotFound) {
                            messages.add(new WMessage(1, 121, -1,
                                    ApiResources.getBundleMessage(9901430,
                                            new Object[]{fromPathString, toPathString})));
                        }
                    }
                }
                catch (Exception e) {
                    if (logger.isDebug())
                        logger.debug("Failure on rename from " + fromPathString + " to " + toPathString, e);

                    messages.add(new WMessage(1, 119, -1,
                            ApiResources.getBundleMessage(9901420,
                                new Object[]{fromPathString, toPathString, e.getMessage()})));
                }
            }
            else {
                addUnknownElementMessage(messages, xname);
            }
        }
    }

    /**
     * A subtype with no name is written as its decimal text, for example 42 becomes "42", so
     * decodeSubtype can still read it back.
     */
    public static String encodeSubtype(short subtype) {
        String st = subtypesMap.get(new Short(subtype));
        if (st == null)
            return Short.toString(subtype);

        return st;
    }

    /**
     * Tries the name map first, then a numeric parse. Null text, text that is not a number, or a
     * number outside the short range, such as "70000", all give -1.
     */
    private static short decodeSubtype(String st) {
        Short s = subtypesMap2.get(st);
        if (s == null) {
            try {
                return Short.parseShort(st);
            } catch (Throwable t) {
                // Do nothing here. Be tolerant of errors.
            }
            return -1;
        }
        return s;
    }

    public static String encodeTableType(short tableType) {
        String st = tableTypesMap.get(new Short(tableType));
        if (st == null)
            return Short.toString(tableType);

        return st;
    }

    /**
     * Same rules as decodeSubtype, except that null is checked explicitly before the map lookup.
     */
    private static short decodeTableType(String st) {
        if (st == null)
            return -1;

        Short s = tableTypesMap2.get(st);
        if (s == null) {
            try {
                return Short.parseShort(st);
            } catch (Throwable t) {
                // Do nothing here. Be tolerant of errors.
            }
            return -1;
        }
        return s;
    }

    /**
     * A missing or unparsable token gives 0.
     */
    private static long decodeChangeToken(String st) {
        if (st == null)
            return 0;

        try {
            return Long.parseLong(st);
        } catch (Throwable t) {
            // Do nothing here. Be tolerant of errors.
        }
        return 0;
    }

    /**
     * Applies each upgrade step whose file version condition matches, in version order. A missing
     * resource is ignored, but a fileVersion that is not an integer throws. For version 1 both the
     * first step and the pre-8 step can run.
     */
    @SuppressWarnings("unchecked")
    private static void upgradeItem(RepositoryConnection repoConn, int itemId,
            List deleteIds, List messages, String fileVersion, List privs, boolean includeSecurity,
            ArchiveChangeInfo changeInfo, List importIdList, Map settings)
            throws Exception {

        Resource resource = repoConn.getResource(itemId);
        if (resource == null) {
            return;
        }

        int fileVersionInt = Integer.parseInt(fileVersion);
        if (fileVersionInt == 1 && resource.getSubType() == -300 &&
                "VirtualWsdl".equals(resource.getAttribute("type")))
            upgradeVirtualWsdlDataSource((Container)resource, deleteIds, messages, privs);

        // Only one branch runs. A port (-302) upgrades its grandparent data source, and a service
        // (-301) upgrades its parent. A link upgrades only itself.
        if (fileVersionInt < 8) {
            if (resource.getType() == 8 && resource.getSubType() == -300 &&
                "VirtualWsdl".equals(resource.getAttribute("type"))) {
                upgradeVirtualWsdlDataSource2((Container)resource, deleteIds, messages, privs, changeInfo, importIdList, settings);
            }
            else if (resource.getType() == 9 && resource.getPath().startsWith(NamespaceConstants.PATH_WEBSERVICES) &&
                    resource.getParent().getCid() > 0)
                upgradeVirtualWsdlOperation((Link)resource, privs, settings);

            else if (resource.getSubType() == -302 &&
                    resource.getPath().startsWith(NamespaceConstants.PATH_WEBSERVICES) &&
                    resource.getParent().getCid() > 0)
                upgradeVirtualWsdlDataSource2((Container)resource.getParent().getParent(), deleteIds, messages, privs, changeInfo, importIdList, settings);
            else if (resource.getSubType() == -301 &&
                    resource.getPath().startsWith(NamespaceConstants.PATH_WEBSERVICES) &&
                    resource.getParent().getCid() > 0)
                upgradeVirtualWsdlDataSource2((Container)resource.getParent(), deleteIds, messages, privs, changeInfo, importIdList, settings);
        }

        if (fileVersionInt < 10 &&
                resource.getType() == 10 && resource.getSubType() == -123)
            UpgradeXmlSchemaDefinitionSet.upgrade((DefinitionSet) resource, messages);
    }

    /**
     * Moves one operation link from its port into the service's implementation and records the
     * operation name in the port's operationProperties list. A link whose parent is already a
     * WsImplementation has been moved already, so the method returns at once.
     */
    private static void upgradeVirtualWsdlOperation(Link operation, List privs, Map settings) {
        if (operation.getParent() instanceof WsImplementation) {
            return; // Nothing to be done
        }
        WsDataServicePort port = (WsDataServicePort)operation.getParent();
        WsImplementation implementation = ((WsService)port.getParent()).getImplementation();

        List<Map> operationList = null;
        if (port.getBindingProperty() != null)
            operationList = (List)port.getBindingProperty().get("operationProperties");
        else {
            operationList = new ArrayList<Map>();
            Map map = new HashMap();
            map.put("operationProperties", operationList);
            port.setBindingProperty(map);
        }

        Map map = null;
        // When the port's cid is 0 or less, an existing entry with the same operationName is
        // reused so the name is not listed twice. Otherwise a new entry is always appended.
        if (port.getCid() <= 0) {
            boolean found = false;
            for (Iterator i=operationList.iterator(); i.hasNext();) {
                Map temp = (Map)i.next();
                if (operation.getName().equals((String)temp.get("operationName"))) {
                    found = true;
                    map = temp;
                    break;
                }
            }
            if (!found) {
                map = new HashMap();
                operationList.add(map);
            }
        } else {
            map = new HashMap();
            operationList.add(map);
        }
        map.put("operationName", operation.getName());

        // Gives the link a dependency on its target when it has none, so that the moved link keeps
        // what it points at.
        if ((operation.getDependencies() == null || operation.getDependencies().isEmpty()) &&
            operation.getTargetPath() != null)
            operation.addDependency(new Dependency(operation.getTargetType(), operation.getTargetPath()));
        // If the implementation already has an operation with this name and type, the choice
        // depends on resourceOverwrite. Without overwrite, the existing one takes the imported
        // attributes, a single target dependency and copies of the privileges, and the imported
        // link is deleted. With overwrite, the existing one is deleted and the imported link moves
        // in.
        Link old = (Link)implementation.getChild(operation.getName(), operation.getType());
        if (old != null) {
            if (!Archive.resourceOverwrite(settings)) {
                Map<String,Object> attributes = operation.getAttributes();
                for (Iterator<Map.Entry<String,Object>> j=attributes.entrySet().iterator(); j.hasNext();) {
                    Map.Entry<String,Object> entry = j.next();
                    old.setAttribute(entry.getKey(), entry.getValue());
                }

                old.removeDependencies();
                old.addDependency(new Dependency(operation.getTargetType(), operation.getTargetPath()));
                // Privilege entries are copied to the new ID. The entries for the old ID stay in
                // privs.
                List<PrivilegeEntry> authEntries = findAuthEntriesById(privs, operation.getId());
                for (PrivilegeEntry e : authEntries) {
                    PrivilegeEntry entry = new PrivilegeEntry(e);
                    entry.resId = old.getId();
                    privs.add(entry);
                }
                operation.delete();
                return;
            }
            old.delete();
        }
        implementation.acceptMetadata(operation, null);
    }

    /**
     * Moves all of a port's operations and its pipeline and mapping settings into the service's
     * implementation container, and rebuilds the port's binding properties.
     */
    private static void upgradeVirtualWsdlPort(WsDataServicePort port, List deleteIds, List messages, List privs,
            ArchiveChangeInfo changeInfo, List importIdList, Map settings) {
        port.setBindingProfileType("http://schemas.xmlsoap.org/soap/http");
        WsService service = (WsService)port.getParent();
        WsImplementation implementation = null;
        // Reuses "operations" only if it is already an implementation (-304). Otherwise the first
        // free numbered name is taken: if "operations" and "operations1" exist, the new container
        // is "operations2".
        Metadata m = service.getChild("operations", (short)1);
        if (m != null && m.getSubType() == -304)
            implementation = (WsImplementation)m;
        else {
            String name = "operations";
            if (m != null) {
                int i = 1;
                do {
                    name = "operations" + i++;
                } while (service.getChild(name, (short)1) != null);
            }
            implementation = (WsImplementation)service.createMetadata(name, (short)1, (short)-304);
        }

        List<PrivilegeEntry> authEntries = findAuthEntriesById(privs, port.getId());
        for (PrivilegeEntry e : authEntries) {
            PrivilegeEntry entry = new PrivilegeEntry(e);
            entry.resId = implementation.getId();
            privs.add(entry);
        }

        // The port refers to its implementation by path text, so the implementation must exist
        // before this point.
        port.setImplementation(implementation.getPath().toString());

        // Each setting is cleared from the port after it is copied, so it lives only on the
        // implementation.
        if (port.getAttribute("inputPipeline") != null) {
            implementation.setInputPipelineXml((String)port.getAttribute("inputPipeline"));
            port.clearAttribute("inputPipeline");
        }
        if (port.getAttribute("outputPipeline") != null) {
            implementation.setOutputPipelineXml((String)port.getAttribute("outputPipeline"));
            port.clearAttribute("outputPipeline");
        }
        if (port.getAttribute("inputMappingOptions") != null) {
            implementation.setInputMappingOptions((Integer)port.getAttribute("inputMappingOptions"));
            port.clearAttribute("inputMappingOptions");
        }
        if (port.getAttribute("outputMappingOptions") != null) {
            implementation.setOutputMappingOptions((Integer)port.getAttribute("outputMappingOptions"));
            port.clearAttribute("outputMappingOptions");
        }
        if (port.getAttribute("inputMappingType") != null) {
            implementation.setInputMappingType((Integer)port.getAttribute("inputMappingType"));
            port.clearAttribute("inputMappingType");
        }
        if (port.getAttribute("outputMappingType") != null) {
            implementation.setOutputMappingType((Integer)port.getAttribute("outputMappingType"));
            port.clearAttribute("outputMappingType");
        }

        Map bindingProperties = null;
        List<Map> operationList = null;
        // A port with a cid above 0 starts with empty binding properties. Otherwise the existing
        // map is copied and its operation entries are reused.
        if (port.getCid() > 0) {
            bindingProperties = new HashMap();
            operationList = new ArrayList<Map>();
        }
        else {
            bindingProperties = port.getBindingProperty();
            if (bindingProperties == null) {
                bindingProperties = new HashMap();
                operationList = new ArrayList<Map>();
            }
            bindingProperties = new HashMap(bindingProperties);
            operationList = (List)bindingProperties.get("operationProperties");
            if (operationList == null)
                operationList = new ArrayList<Map>();
        }

        List<Link> list = port.getChildren();
        for (Link operation:list) {
            Map map = null;
            if (port.getCid() <= 0) {
                boolean found = false;
                for (Iterator i=operationList.iterator(); i.hasNext();) {
                    Map temp = (Map)i.next();
                    if (operation.getName().equals((String)temp.get("operationName"))) {
                        found = true;
                        map = temp;
                        break;
                    }
                }
                if (!found) {
                    map = new HashMap();
                    operationList.add(map);
                }
            } else {
                map = new HashMap();
                operationList.add(map);
            }
            map.put("operationName", operation.getName());
            if ((operation.getDependencies() == null || operation.getDependencies().isEmpty()) &&
                operation.getTargetPath() != null)
                operation.addDependency(new Dependency(operation.getTargetType(), operation.getTargetPath()));
            Link old = (Link)implementation.getChild(operation.getName(),  operation.getType());
            if (old != null) {
                if (!Archive.resourceOverwrite(settings)) {
                    Map<String,Object> attributes = operation.getAttributes();
                    for (Iterator<Map.Entry<String,Object>> j=attributes.entrySet().iterator(); j.hasNext();) {
                        Map.Entry<String,Object> entry = j.next();
                        old.setAttribute(entry.getKey(), entry.getValue());
                    }

                    old.removeDependencies();
                    old.addDependency(new Dependency(operation.getTargetType(), operation.getTargetPath()));
                    authEntries = findAuthEntriesById(privs, operation.getId());
                    for (PrivilegeEntry e : authEntries) {
                        PrivilegeEntry entry = new PrivilegeEntry(e);
                        entry.resId = old.getId();
                        privs.add(entry);
                    }
                    operation.delete();
                    continue;
                }
                old.delete();
            }
            implementation.acceptMetadata(operation, null);
        }
        // The key is only set when there are operations. An empty map still replaces the port's
        // binding properties.
        if (!operationList.isEmpty())
            bindingProperties.put("operationProperties", operationList);
        port.setBindingProperty(bindingProperties);
    }

    /**
     * Moves a group of equivalent ports into a new service under the same data source. The list
     * must not be empty, because its first port names the service.
     */
    private static void moveVirtualWsdlPorts(List<WsDataServicePort> ports, List deleteIds, List messages, List privs,
            ArchiveChangeInfo changeInfo, List importIdList, Map settings, String wsdlText) {
        WsDataServicePort port = ports.get(0);
        String oldServiceName = port.getParent().getName();
        Container dataSource = (Container)port.getParent().getParent();
        String s = port.getName();
        // Picks the first free name: for port "P", if "P" is taken it tries "P1", then "P2".
        for (int i=1; dataSource.getChild(s, (short)1) != null; s=port.getName()+(i++)) {
        }
        WsService service = (WsService)dataSource.createMetadata(s, (short)1, (short)-301);
        service.setOldNamespace(port.getNamespace());
        // The new service gets copies of the old service's privileges.
        List<PrivilegeEntry> authEntries = findAuthEntriesById(privs, port.getParent().getId());
        for (PrivilegeEntry e : authEntries) {
            PrivilegeEntry entry = new PrivilegeEntry(e);
            entry.resId = service.getId();
            privs.add(entry);
        }

        int i=0;
        // If the namespace lookup fails, it is only logged and the port keeps its current
        // namespace.
        while (true) {
            try {
                if (wsdlText != null)
                    port.setNamespace(getSchemaNamespace(new ByteArrayInputStream(wsdlText.getBytes("UTF-8")), oldServiceName, port.getName()));
            } catch (Exception e1) {
                logger.log(e1);
            }

            // Records the port's path from before the move.
            port.setAlternateURL(port.getPath().toString());
            String url = port.getEndpointURL();
            int index = url.lastIndexOf('/'+oldServiceName+'/');
            String newURL = url.substring(0, index+1)+s+url.substring(index+1+oldServiceName.length());
            port.setEndpointURL(newURL);
            // The port is moved before it is upgraded, so that upgradeVirtualWsdlPort finds or
            // creates the implementation under the new service.
            service.acceptMetadata(port, null);
            upgradeVirtualWsdlPort(port, deleteIds, messages, privs, changeInfo, importIdList, settings);
            i++;
            if (i >= ports.size())
                return;
            port = ports.get(i);
        }
    }

    /**
     * Returns the element namespace of the first part of the first operation that has one. The
     * input message is used, or the output message if the input has no parts. Returns null if no
     * operation has any parts. The service is looked up in the WSDL target namespace, and verbose
     * output follows the reader's debug setting.
     */
    public static String getSchemaNamespace(InputStream wsdlStream, String serviceName, String portName) throws WSDLException {
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", Logger.getLogger(WSDLReader.class).isDebug());
        javax.wsdl.Definition wsdl = reader.readWSDL(null, new InputSource(wsdlStream));
        Service service = wsdl.getService(new QName(wsdl.getTargetNamespace(), serviceName));
        Port port = service.getPort(portName);
        PortType portType = port.getBinding().getPortType();
        for (Iterator i=portType.getOperations().iterator(); i.hasNext();) {
            Operation operation= (Operation)i.next();
            Message message = operation.getInput().getMessage();
            if (message.getParts().size() == 0)
                message = operation.getOutput().getMessage();
            // Returns on the first entry, so only one part is ever read.
            for (Iterator j=message.getParts().entrySet().iterator(); j.hasNext();) {
                Map.Entry<String, Part> partInfo = (Map.Entry<String, Part>)j.next();
                return partInfo.getValue().getElementName().getNamespaceURI();
            }
        }
        return null;
    }

    /**
     * Records rebinds from the old port path, and from each operation under it, to the new
     * location. That location is the port's own path if the service has a child of that name, and
     * the service's "operations" path otherwise. Each operation rebind uses the link's target
     * type.
     */
    private static void addVirtualWsdlPortRebinds(ArchiveChangeInfo changeInfo, Container newService, Container oldPort) {
        List<Link> children = oldPort.getChildren((short)9);
        Path sourcePortPath = oldPort.getPath();
        Path targetImplementationPath = null;
        if (newService.getChildren(sourcePortPath.getName()) != null)
            targetImplementationPath = sourcePortPath;
        else
            targetImplementationPath = newService.getPath().append("operations");
        changeInfo.mapRebind(new ResourceRef((short)1, sourcePortPath, null),
                new ResourceRef((short)1, targetImplementationPath, null));

        for (Link link : children) {
            String linkName = link.getName();
            short type = link.getTargetType();
            Path source = new Path(sourcePortPath).append(linkName);
            Path target = new Path(targetImplementationPath).append(linkName);
            changeInfo.mapRebind(new ResourceRef(type, source, null),
                    new ResourceRef(type, target, null));
        }
    }

    private static void addOldWsdlPortRebinds(ArchiveChangeInfo changeInfo) {
        changeInfo.addRebind(upgradeWsdlRebindMap);
    }

    /**
     * Upgrades every service of a virtual WSDL data source. The data source must have a
     * "Definitions" child, since its text is read without a null check.
     */
    private static void upgradeVirtualWsdlDataSource2(Container dataSource, List deleteIds, List messages, List privs,
            ArchiveChangeInfo changeInfo, List importIdList, Map settings)
            throws Exception {
        DefinitionSet def = (DefinitionSet)dataSource.getChild("Definitions", (short)10);
        String wsdlText = def.getText();

        List children = dataSource.getChildren();
        for (Iterator<Metadata> i=children.iterator(); i.hasNext();) {
            Metadata m = i.next();
            if (m.getType() != 1)
                continue;
            Container service = (Container)m;
            Set<String> servicesSet = new HashSet<String>();
            List<Metadata> portChildren = service.getChildren((short)1);
            // Group the ports of this service into lists of equivalent ports
            List<List> list = new ArrayList<List>();
            for (Iterator<Metadata> j=portChildren.iterator(); j.hasNext();) {
                WsPort port1, port2;
                Metadata meta = j.next();
                if (meta.getSubType() != -302)
                    continue;
                else if (list.isEmpty()) {
                    List o = new ArrayList<Object>();
                    o.add(meta);
                    list.add(o);
                    continue;
                }
                else
                    port1 = (WsPort)meta;
                boolean found = false;
                for (Iterator k=list.iterator(); k.hasNext();) {
                    List<WsPort> sublist = (List)k.next();
                    port2 = sublist.get(0);
                    if (isPortsSame(port1, port2)) {
                        sublist.add(port1);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    List o = new ArrayList<Object>();
                    o.add(meta);
                    list.add(o);
                    continue;
                }
            }

            // A service with no -302 ports is left unchanged.
            if (list.isEmpty()) {
                continue;
            }
            // Every group after the first is moved out to a new service before the first group is
            // upgraded, so the original service keeps only the first group.
            if (list.size() > 1) {
                for (ListIterator<List> k = list.listIterator(1); k.hasNext();) {
                    List<WsDataServicePort> ports = k.next();
                    moveVirtualWsdlPorts(ports, deleteIds, messages, privs, changeInfo, importIdList, settings, wsdlText);
                }
            }
            ((WsService)service).setOldNamespace(((WsDataServicePort)list.get(0).get(0)).getNamespace());
            // Ports that stay get rebinds recorded before they are upgraded, while their old path
            // and children can still be read.
            List<WsDataServicePort> ports = list.get(0);
            for (WsDataServicePort port : ports) {
                addVirtualWsdlPortRebinds(changeInfo, (Container)port.getParent(), port);
                upgradeVirtualWsdlPort(port, deleteIds, messages, privs, changeInfo, importIdList, settings);
            }
        }
    }

}
