/*
 * Builds and maintains the repository definitions behind a web-service WSDL. For each service of a
 * WsDefinitions node it reuses or creates port-type, service, binding, message and schema-part
 * Definition entries in a DefinitionSet, then hands WSDL text generation to the subclass's
 * buildWsdl. setMdDefinition must run first, because it sets the definition and its
 * VirtualWsdlDataSource, and the namespace setup reads both. A build walks the services, then each
 * service's operations (procedures, tables or links to them), then its ports, passing state
 * through instance fields. Every definition reached is recorded by id, and the set's definitions
 * that were not reached are deleted at the end; failures are reported through the set's impact
 * level and message.
 */
package com.telrator.server.wsapi.util;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.ds.virtual.VirtualWsdlDataSource;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.StringUtil;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.data.coder.BinaryDataTypeCoder;
import com.telrator.data.types.XsdDataTypes;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.WsDataServicePort;
import com.telrator.server.repository.WsDefinitions;
import com.telrator.server.repository.WsImplementation;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.WsService;
import com.telrator.xml.SqlXmlUtil;
import com.telrator.xml.XmlConstants;
import com.telrator.xml.XmlException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.namespace.QName;

/**
 * Subclasses supply the WSDL text through buildWsdl. All build state lives in instance fields, and
 * only operationDataTypes is cleared per service, so visitedDefsMap, accessedPort, refDefSets and
 * the namespace sets keep growing across repeated build calls on one instance.
 */
public abstract class AbstractWsdlDefinitionSetBuilder implements WsdlDefinitionSetBuilder {

    /**
     * Shared by all instances; used only to log generation failures and service version decisions.
     */
    private static final Logger             logger              = Logger.getLogger(AbstractWsdlDefinitionSetBuilder.class);

    //================================
    // pre-collected metadata
    int portBindingType;
    /**
     * Endpoint computed by the most recent startVisitPort call, so after a build it holds the URL
     * of the last port visited that was not a JMS profile.
     */
    String endpointURL;
    /**
     * Local canonical host name set by genWSDLNamespaceURI, falling back to "localhost" when the
     * lookup fails.
     */
    String hostname;
    /**
     * Namespace of the service currently being visited, recomputed per service in visitDefinition;
     * operation, schema and part types are placed in it.
     */
    String portNamespaceURI;
    /**
     * Base namespace for definition names such as port types, bindings and messages; stays null
     * when the data source's namespace type is "none" and nothing else set it.
     */
    String wsdlNamespaceURI;

    /**
     * Set by setMdDefinition; the root whose services are visited and under whose "Definitions"
     * child the DefinitionSet lives.
     */
    WsDefinitions mdDefinition;
    /**
     * Found or created in startVisitDefinition and then used as the store for every definition
     * lookup and creation, as well as the target of impact reporting.
     */
    DefinitionSet mdDefinitionSet;
    /**
     * Current operation; when the listed entry is a link, this holds the link's target and
     * mdOperationLink holds the link itself.
     */
    Resource      mdOperation;
    /**
     * Non-null only while the current operation came through a link; attributes such as
     * bindingOperationName, needWrapper and soapAction are then written to the link, not the
     * target.
     */
    Link          mdOperationLink;
    private WsPort       mdPort;
    WsService     mdService;

    //================================
    // shared defs 
    Definition defBinding;
    /**
     * Each Definition below is paired with a freshly built RecordDataType; the pair is compared at
     * the matching end-visit step, and the stored type is replaced only when they differ.
     */
    RecordDataType defBindingDataType;
    Definition defFaultMessage;
    RecordDataType defFaultMessageDataType;
    Definition defInputMessage;
    RecordDataType defInputMessageDataType;
    Definition defOutputMessage;
    RecordDataType defOutputMessageDataType;
    Definition defPortType;
    RecordDataType defPortTypeDataType;
    Definition defService;
    RecordDataType defServiceDataType;

    // current version of service
    private int version;

    // port carrying an old namespace (EMERALD service version), if any
    private WsDataServicePort port;

    //===============================
    //current operation definition
    String operationName;
    /**
     * Operation types of the current service, cleared at the start of each service and filled as
     * operations are visited; they become elements of both the port type and every binding of that
     * service.
     */
    List<RecordDataType> operationDataTypes = new ArrayList<>();
    /**
     * Keyed by Integer definition id; every definition reached during a build goes in here, and
     * endVisitDefinition deletes the set's definitions whose ids are absent. The fault-message
     * naming also reads it to detect names already taken.
     */
    private Map  visitedDefsMap = new TreeMap();
    /**
     * Referenced definition sets collected by visitMessagePartType, kept once each and ordered by
     * repository path.
     */
    Set  refDefSets = new TreeSet(new DefinitionSetComparator());
    /**
     * Namespaces of message part types, deduplicated and sorted; null sorts as an empty string.
     */
    Set  wsdlNamespaceDeclarations = new TreeSet(new StringComparator());

    /**
     * Obtained in setMdDefinition; genWSDLNamespaceURI reads the namespace type and static text
     * from it.
     */
    VirtualWsdlDataSource ds;       // data source driver for this service

    //This is a map between port name and the linked list of ports.
    Map accessedPort = new HashMap();
    /**
     * Maps the port name produced by genPortName back to the port's stored name; filled in
     * startVisitPort.
     */
    Map new2oldPort = new HashMap();
    Map<String, String> nameSpaces = new HashMap<>();
    /**
     * Holds the same map object as XmlConstants.KNOWN_PREFIX_MAPPINGS, not a separate map.
     */
    Map<String, String> KNOWN_PREFIX_MAPPINGS = XmlConstants.KNOWN_PREFIX_MAPPINGS;
    /**
     * Sentinel thrown after the impact level and message are already set; buildDefinitionSet()
     * checks for it by identity and skips its own logging and impact update.
     */
    RuntimeException IMPACTED_EXCEPTION = new RuntimeException();
    /**
     * Service version markers: 7 is chosen when the service has an old namespace, 8 when one of
     * its ports has a namespace, and 9 or more makes the port type name the service name plus
     * "PortType".
     */
    private static int DIAMOND_VERSION = 7;
    private static int EMERALD_VERSION = 8;
    private static int FLINT_VERSION = 9;

    /**
     * Parsed once at class load from the archive header version string; a non-numeric value fails
     * class initialisation with NumberFormatException.
     */
    private static int CURRENT_VERSION  = Integer.parseInt(ArchiveConstants.VALUE_HEADER_VERSION);


    /**
     * Stores the definition and resolves its data source by id and connection; the result is cast
     * to VirtualWsdlDataSource. A DataSourceException is rethrown unchecked as
     * CompositeRuntimeException, so a failed lookup leaves mdDefinition set but ds unchanged.
     */
    @Override
	public void setMdDefinition(WsDefinitions mdDefinition) {
    	this.mdDefinition = mdDefinition;
        try {
			this.ds = (VirtualWsdlDataSource) DataSourceManager.Provider.getInstance().getDataSource(
                    mdDefinition.getId(), mdDefinition.getConnection());
		} catch (DataSourceException e) {
			throw new CompositeRuntimeException(e);
		}
	}

    /**
     * Implemented by subclasses to render the WSDL; soapAddress and wsAddress are passed as null
     * by both buildDefinitionSet variants in this class.
     */
    @Override
    public abstract String buildWsdl(String soapAddress, String wsAddress) throws XmlException;

    /**
     * Visits the definitions and returns the subclass's three-argument WSDL text. Only
     * XmlException is caught here, logged and turned into impact level 32 with an empty-string
     * result; runtime exceptions, including IMPACTED_EXCEPTION, reach the caller.
     */
    @Override
    public String buildDefinitionSet(boolean useImports)
    {
        try {
            visitDefinition();
            return buildWsdl(null, null, useImports);
        }
        catch (XmlException e) {
            logger.log("Error generating WSDL.", e);
            mdDefinitionSet.setImpactLevel(32);
            mdDefinitionSet.setImpactMessage("Error generating WSDL. "+e.getMessage());
        }

        return "";
    }

    /**
     * Visits the definitions and runs the two-argument buildWsdl for its side effects, discarding
     * its text. IMPACTED_EXCEPTION is swallowed because the impact is already recorded; any other
     * runtime exception or XmlException is logged and recorded as impact level 32 with its
     * message.
     */
    @Override
    public void buildDefinitionSet()
    {
        try {
            visitDefinition();
            buildWsdl(null, null);
        }
        catch (RuntimeException e) {
        	// Identity check: only the builder's own sentinel counts as already reported, so a
        	// different RuntimeException with the same type still gets logged.
        	if (e != IMPACTED_EXCEPTION) {
    			logger.log("Error generating WSDL.", e);
	            mdDefinitionSet.setImpactLevel(32);
	            mdDefinitionSet.setImpactMessage("Error generating WSDL. "+e.getMessage());
        	}
        }
        catch (XmlException e) {
            logger.log("Error generating WSDL.", e);
            mdDefinitionSet.setImpactLevel(32);
            mdDefinitionSet.setImpactMessage("Error generating WSDL. "+e.getMessage());
        }
    }

    // visit web service: java, stored proc/table, query
    private void visitDefinition()
    {
        // The namespace must exist before startVisitDefinition and the per-service loop, since
        // every QName built later uses wsdlNamespaceURI.
        genWSDLNamespaceURI();  // set up namespace URI for use below 
        startVisitDefinition(); // starting point for visiting every node in DefinitionSet
        List services = mdDefinition.getServices();
        // Services, operations and ports are each sorted by repository path, so definitions are
        // visited in a stable order and duplicate-name detection and fault-name numbering give
        // repeatable results.
        Collections.sort(services, new MetadataComparator());
        for (Iterator it=services.iterator(); it.hasNext(); ) {
            this.mdService = (WsService)it.next();
            WsImplementation  implementation = mdService.getImplementation();
            // A service without an implementation contributes no port type, service or binding
            // definitions; any it had before are deleted in endVisitDefinition because they are
            // never marked visited.
            if (implementation == null)
                continue;

            // current version of port name
            String oldPortName = "";
            // Stays null unless the service is at version 7, where it is derived from the old
            // namespace; null later selects the "PortType" naming.
            String wsdlPortName = null;

            // current version of namespace
            String nsURI = "";

            //Retrieve operations
            List operations = null;
            // Operation entries are Resources; those of type 9 are treated as links and resolved
            // in the loop below.
            operations = implementation.getOperations();
            Collections.sort(operations, new MetadataComparator());

            List ports = mdService.getPorts();

            if (this.wsdlNamespaceURI != null) {
                // With no base namespace, the service namespace is just the escaped service name;
                // otherwise it is the base namespace, a slash and that name.
                nsURI = this.wsdlNamespaceURI + "/";
            }
            nsURI = nsURI + esc(mdService.getName());

            // Reset per service so a version or port found for an earlier service does not leak
            // into this one.
            this.version = CURRENT_VERSION;
            this.operationDataTypes.clear();
            this.port = null;

            String namespaceMessage = null;
            // The labeled block picks the version: a service-level old namespace gives version 7;
            // otherwise the first port, in list order, with a namespace gives version 8 and is
            // kept in this.port; if neither applies the current version stays.
            loop: {
                if (mdService.getOldNamespace() == null) {
                    WsDataServicePort tempPort;
                    for (Iterator it2=ports.iterator(); it2.hasNext(); ) {
                        tempPort = (WsDataServicePort)it2.next();
                        if (tempPort.getNamespace() != null) {
                            namespaceMessage = "[wsdl-builder] Namespace of port "+tempPort.getName()+": "+tempPort.getNamespace();
                            this.port = tempPort;
                            this.version = EMERALD_VERSION;
                            break loop;
                        }
                    }
                } else {
                    namespaceMessage = "[wsdl-builder] Namespace of service "+mdService.getName()+": "+mdService.getOldNamespace();
                    this.version = DIAMOND_VERSION;
                    break loop;
                }
            }

            // Version and namespace are logged only when an older layout was detected; services at
            // the current version log nothing.
            if (!StringUtil.isBlank(namespaceMessage)) {
                logger.info("[wsdl-builder] Version of service "+mdService.getName()+" is "+this.version);
                logger.info(namespaceMessage);
            }

            // For a service with an old namespace the last path segment becomes the old port name,
            // and "Type" is appended for the port type; a namespace ending in "/Orders" yields
            // "Orders" and "OrdersType".
            if (this.version <= DIAMOND_VERSION) {
                // set name space and port name
                String oldNameSpace = mdService.getOldNamespace();
                oldPortName = oldNameSpace.substring(oldNameSpace.lastIndexOf("/") + 1);

                wsdlPortName = oldPortName + "Type";

                // When a base URI is configured, the old namespace is rebased: its tail from the
                // web-services path constant onward is appended to the base URI with any trailing
                // slash removed. If the constant does not occur, or no base URI is set, the old
                // namespace is used unchanged.
                String baseURL = NewConfig.getString("/server/webservices/baseURI");
                if (baseURL != null && baseURL.length() > 0) {
                    if (baseURL.endsWith("/"))
                        baseURL = baseURL.substring(0, baseURL.length() - 1);

                    int wsIndex = oldNameSpace.indexOf(ApiConstants.PATH_SERVICES_WEBSERVICES.toUrlString());
                    nsURI = (wsIndex >= 0) ? baseURL + oldNameSpace.substring(wsIndex) : oldNameSpace;
                } else {
                    nsURI = oldNameSpace;
                }
            }

            // port level namespace of an older version
            if ((this.version == EMERALD_VERSION) && (this.port != null) && (this.port.getNamespace() != null)) {
                // Same rebasing as for the service-level old namespace, applied to the namespace
                // of the port chosen above.
                String oldNameSpace = this.port.getNamespace();

                String baseURL = NewConfig.getString("/server/webservices/baseURI");
                if (baseURL != null && baseURL.length() > 0) {
                    if (baseURL.endsWith("/"))
                        baseURL = baseURL.substring(0, baseURL.length() - 1);

                    int wsIndex = oldNameSpace.indexOf(ApiConstants.PATH_SERVICES_WEBSERVICES.toUrlString());
                    nsURI = (wsIndex >= 0) ? baseURL + oldNameSpace.substring(wsIndex) : oldNameSpace;
                } else {
                    nsURI = oldNameSpace;
                }
            }

            // Version 8 services always reach this with a null port name, so they get the service
            // name plus "PortType", as do services at version 9 or higher.
            if (this.version >= FLINT_VERSION || wsdlPortName == null) {
            	wsdlPortName = mdService.getName() + "PortType";
            }

            // Must be set before startVisitService and the operation loop, which place operation,
            // schema and part types in this namespace.
            this.portNamespaceURI = nsURI.toString();

            startVisitService(wsdlPortName); // start node for java stored proc,...

            // Each operation is taken through start, messages and end in that order:
            // startVisitOperation creates empty message types, visitMessages fills them, and
            // endVisitOperation compares and stores them.
            for (Iterator ix=operations.iterator(); ix.hasNext(); ) {
                this.mdOperation = (Resource)ix.next();
                RecordDataType operationDataType;
                // A link whose target cannot be resolved stops the whole build with impact level
                // 8. Definitions reached so far stay, and endVisitDefinition does not run, so
                // nothing is deleted.
                if (this.mdOperation.getType() == 9) {
                    this.mdOperationLink = (Link)this.mdOperation;
                    this.mdOperation = this.mdOperationLink.getTarget();
                    if (this.mdOperation == null) {
                        mdDefinitionSet.setImpactLevel(8);
                        mdDefinitionSet.setImpactMessage("Resource "+this.mdOperationLink.getTargetPath()+" not found.");
                        throw IMPACTED_EXCEPTION;
                    }
                } else {
                    this.mdOperationLink = null;
                }

                operationDataType = startVisitOperation(oldPortName);
                visitMessages();
                endVisitOperation(operationDataType);

                // Collected after the operation is completed so the port type and each binding of
                // this service receive the fully populated operation type.
                this.operationDataTypes.add(operationDataType);

            }

            // register each port; a duplicated port name is an error
            Collections.sort(ports, new MetadataComparator());
            // Ports are visited after all operations so every binding gets the complete operation
            // list. accessedPort is never cleared, so a port name already used by an earlier
            // service of the same definition is also rejected as duplicated with impact level 32.
            for (Iterator ii=ports.iterator(); ii.hasNext(); ) {
                this.mdPort = (WsPort)ii.next();
                Object obj = this.accessedPort.get(this.mdPort.getName());

                if (obj != null) {
                    this.mdDefinitionSet.setImpactLevel(32);
                    this.mdDefinitionSet.setImpactMessage("The name of port '"+this.mdPort.getName()+"' is duplicated in wsdl.");
                    throw IMPACTED_EXCEPTION;
                }
                // Each name maps to a list holding only this port, placed before startVisitPort
                // because genPortName looks the port up in this list and returns null when it is
                // absent.
                LinkedList  ll = new LinkedList();
                ll.add(this.mdPort);
                this.accessedPort.put(this.mdPort.getName(), ll);
                startVisitPort();
                endVisitPort();
            }
            // end each service
            endVisitService();
        }
        
        // Runs only after every service has been visited; running it earlier would delete
        // definitions that later services still reuse.
        endVisitDefinition(); // after visiting all nodes in DefinitionSet, do something

        // Reached only on a full walk, so a successful build clears any impact left from an
        // earlier failed build.
        this.mdDefinitionSet.setImpactLevel(0);
        this.mdDefinitionSet.setImpactMessage(null);

    }

    /**
     * Reuses the definition's "Definitions" child of type 10 if present; otherwise creates it, so
     * later lookups always have a set to work in.
     */
    void startVisitDefinition()
    {
        mdDefinitionSet = (DefinitionSet)mdDefinition.getChild("Definitions", (short) 10);
        if (mdDefinitionSet == null)
            mdDefinitionSet = (DefinitionSet)mdDefinition.createMetadata("Definitions", (short) 10, (short) -124);
    }

    void endVisitDefinition()
    {
        // delete all def nodes which are not used.
        List existingDefs = mdDefinitionSet.getDefinitions();
        // Any definition of the set whose id was not recorded during this walk is deleted,
        // including definitions for services, operations or ports removed since the last build.
        Definition  def;
        for (Iterator it=existingDefs.iterator(); it.hasNext(); ) {
            def = (Definition)it.next();
            if (!this.visitedDefsMap.containsKey(new Integer(def.getId())))
                def.delete();
        }
    }

    /**
     * Gets or creates the port-type and service definitions for the current service and starts
     * fresh data types for them; their contents are filled by the operation and port visits and
     * stored in endVisitService.
     */
    void startVisitService(String wsdlPortName)
    {
        String nsURI = "";
        if (this.wsdlNamespaceURI != null) {
            nsURI = this.wsdlNamespaceURI + "/";
        }
        
        // Definition names are QName strings, so lookups match a definition only if both the
        // namespace and escaped local name agree.
        QName portTypeName = new QName(this.wsdlNamespaceURI, esc(wsdlPortName));
        this.defPortType = this.mdDefinitionSet.getDefinition(portTypeName.toString(), (short) -3911);
        if (this.defPortType == null)
            this.defPortType = this.mdDefinitionSet.createDefinition(portTypeName.toString(), (short) -3911);
        this.visitedDefsMap.put(new Integer(this.defPortType.getId()), this.defPortType);

        this.defPortTypeDataType = DataTypeFactory.createTreeDataType(portTypeName.getLocalPart());
        this.defPortTypeDataType.setSubType(3);
        this.defPortTypeDataType.setNamespace(portTypeName.getNamespaceURI());

        // The service definition is first sought under the bare escaped service name, then under
        // its qualified name, and is created under the qualified name only when both fail, so a
        // definition stored under either form is reused.
        this.defService = this.mdDefinitionSet.getDefinition(esc(this.mdService.getName()), (short) -3914);
        QName defServiceName = new QName(this.wsdlNamespaceURI, esc(this.mdService.getName()));
        if (this.defService == null)
            this.defService = this.mdDefinitionSet.getDefinition(defServiceName.toString(), (short) -3914);
        if (this.defService == null)
            this.defService = this.mdDefinitionSet.createDefinition(defServiceName.toString(), (short) -3914);
        this.visitedDefsMap.put(new Integer(this.defService.getId()), this.defService);

        // Port elements are added to this type in endVisitPort, which runs before endVisitService
        // stores it.
        this.defServiceDataType = DataTypeFactory.createTreeDataType(defServiceName.getLocalPart());
        this.defServiceDataType.setSubType(9);
        this.defServiceDataType.setNamespace(defServiceName.getNamespaceURI());
    }

    /**
     * Completes the port type with the service's operation types and writes the port-type and
     * service data types only when the stored ones are missing or not exactly equal, so an
     * unchanged service leaves its definitions untouched.
     */
    void endVisitService()
    {
        RecordDataType  dt;
        for (Iterator ix=this.operationDataTypes.iterator(); ix.hasNext(); ) {
            dt = (RecordDataType)ix.next();
            this.defPortTypeDataType.addElement(dt.getName(), dt, (byte) 2);
        }

        // compare etc.
        dt = (RecordDataType)this.defPortType.getDataType();
        // Comparing with exactlyEquals before setDataType avoids rewriting a stored definition
        // whose type is already identical.
        if (dt == null || (!DataTypeComparator.exactlyEquals(dt, this.defPortTypeDataType)))
            this.defPortType.setDataType(this.defPortTypeDataType);

        dt = (RecordDataType)this.defService.getDataType();
        if (dt == null || (!DataTypeComparator.exactlyEquals(dt, this.defServiceDataType)))
            this.defService.setDataType(this.defServiceDataType);
    }

    /**
     * Records the generated port name, computes the port's endpoint URL from configuration and its
     * repository path, sets the SOAP binding style and transport on the port, and gets or creates
     * its binding definition with a fresh binding data type.
     */
    void startVisitPort()
    {
        // set element and attribute
        this.new2oldPort.put(genPortName(this.mdPort), this.mdPort.getName());

        // Only data-service ports carry an alternate URL; for any other port the default services
        // path below is used.
        String alterURL = null;
        if (mdPort instanceof WsDataServicePort) {
            alterURL = ((WsDataServicePort)mdPort).getAlternateURL();
        }

        // The first two parts of the port's repository path are dropped and the rest made
        // relative; that remainder forms the endpoint path after "/services/" with ".ws" appended.
        Path portPath = this.mdPort.getPath();
        portPath.remove(0);
        portPath.remove(0);
        portPath.setAbsolute(false);

        // Either transport-security bit 1 or bit 2 switches to https with the configured https
        // port; with neither bit set, plain http and the configured http port are used.
        String protocol = "http";
        int port = NewConfig.getInteger("/server/webservices/communications/http/port");
        
        if ((mdPort.getTransportSecurity() & 1) > 0) {
            protocol = "https";
            port = NewConfig.getInteger("/server/webservices/communications/https/port");
        } else if ((mdPort.getTransportSecurity() & 2) > 0) {
            protocol = "https";
            port = NewConfig.getInteger("/server/webservices/communications/https/port");
        }
        
        // Host for the endpoint: the WSDL-specific host name setting, then the general host name
        // setting, then "localhost" when both are empty or absent.
        String hstName = NewConfig.getString("/server/config/net/wsdlhostname");
        if (hstName == null || hstName.length() == 0)
            hstName = NewConfig.getString("/server/config/net/hostname");
        if (hstName == null || hstName.length() == 0)
            hstName = "localhost";
        
        // An alternate URL replaces the repository path: part index 1 of it is removed and the
        // rest follows host and port, again with ".ws" appended.
        if(alterURL != null && alterURL.length() > 0) {
            Path path = new Path(alterURL);
            path.remove(1);                
            this.endpointURL = protocol+"://"+hstName+":"+port+path.toUrlString()+".ws";
        } else {
            this.endpointURL = protocol+"://"+hstName+":"+port+"/services"+"/"+portPath.toUrlString()+".ws";
        }

        // The two JMS binding profiles set document style and their own profile string as
        // transport and leave the port's endpoint URL as it was; only other profiles receive the
        // computed endpoint.
        if ("http://schemas.xmlsoap.org/soap/jms".equals(this.mdPort.getBindingProfileType())) {
            this.mdPort.setSoapBindingStyle("document");
            this.mdPort.setSoapBindingTransport("http://schemas.xmlsoap.org/soap/jms");
        } else if ("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS".equals(this.mdPort.getBindingProfileType())) {
            this.mdPort.setSoapBindingStyle("document");
            this.mdPort.setSoapBindingTransport("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS");
        } else {
            this.mdPort.setEndpointURL(this.endpointURL);
            // Binding type 0 gives document style over SOAP HTTP and types 1 and 2 give rpc style;
            // any other binding type leaves style and transport unchanged.
            if (this.mdPort.getBindingType() == 0) {
                this.mdPort.setSoapBindingStyle("document");
                this.mdPort.setSoapBindingTransport("http://schemas.xmlsoap.org/soap/http");
            } else if (this.mdPort.getBindingType() == 2
                    || this.mdPort.getBindingType() == 1) {
                this.mdPort.setSoapBindingStyle("rpc");
                this.mdPort.setSoapBindingTransport("http://schemas.xmlsoap.org/soap/http");
            }
        }
        
        // The binding is named after the generated port name plus "Binding"; a port named "Main"
        // gets the local name "MainBinding".
        QName bindingName = new QName(this.wsdlNamespaceURI, esc(genPortName(this.mdPort)) + "Binding");
        this.defBinding = this.mdDefinitionSet.getDefinition(bindingName.toString(), (short) -3912);
        if (this.defBinding == null)
            this.defBinding = this.mdDefinitionSet.createDefinition(bindingName.toString(), (short) -3912);
        this.visitedDefsMap.put(new Integer(this.defBinding.getId()), this.defBinding);

        this.defBindingDataType = DataTypeFactory.createTreeDataType(bindingName.getLocalPart());
        this.defBindingDataType.setSubType(4);
        this.defBindingDataType.setNamespace(bindingName.getNamespaceURI());
    }

    /**
     * Fills the binding type with the service's operation types, stores it only when changed, adds
     * a port entry to the service type, points the binding's "type" attribute at the port-type
     * definition, and renames the port to its generated name when the two differ.
     */
    void endVisitPort()
    {
        RecordDataType  dt;
        for (Iterator ix=this.operationDataTypes.iterator(); ix.hasNext(); ) {
            dt = (RecordDataType)ix.next();
            this.defBindingDataType.addElement(dt.getName(), dt, (byte) 2);
        }

        // compare etc.
        dt = (RecordDataType)this.defBinding.getDataType();
        if (dt == null || (!DataTypeComparator.exactlyEquals(dt, this.defBindingDataType)))
            this.defBinding.setDataType(this.defBindingDataType);

        // service binding end.
        RecordDataType portDataType = DataTypeFactory.createTreeDataType(esc(genPortName(this.mdPort)));
        // Subtype 10 marks the entry appended to the service type; endVisitService stores that
        // type only after every port has added its entry.
        portDataType.setSubType(10);

        this.defServiceDataType.addElement(esc(genPortName(this.mdPort)), portDataType, 0);

        // The attribute is rewritten only when missing or different, so an unchanged binding keeps
        // its stored attribute.
        String existingPortType = (String)this.defBinding.getAttribute("type");
        if (existingPortType == null || !existingPortType.equals(this.defPortType.getName()))
            this.defBinding.setAttribute("type", this.defPortType.getName());

        // genPortName appends the port's list index when it is above 0; with the single-entry
        // lists built in visitDefinition the name comes back unchanged and no rename happens.
        if (!genPortName(this.mdPort).equals(this.mdPort.getName())) {
            this.mdPort.setName(genPortName(this.mdPort));
        }
    }

    /**
     * Clears the per-operation message fields, sets the escaped operation name, tags the operation
     * or its link with the operation type's qualified name, and gets or creates the input and
     * output message definitions with empty message types that visitMessages fills.
     */
    private RecordDataType startVisitOperation(String oldPortName)
    {
        RecordDataType operationDataType;

        // Fault fields are reset because only some procedure operations create a fault message;
        // without this, a later operation would reuse an earlier one's fault.
        this.defFaultMessage = null;
        this.defFaultMessageDataType = null;
        this.defInputMessage = null;
        this.defInputMessageDataType = null;
        this.defOutputMessage = null;
        this.defOutputMessageDataType = null;

        // A link's own name wins over its target's, so one target linked under two names yields
        // two operations.
        if (this.mdOperationLink != null)
            this.operationName = esc(this.mdOperationLink.getName());
        else
            this.operationName = esc(this.mdOperation.getName());
        operationDataType = DataTypeFactory.createTreeDataType(this.operationName);
        operationDataType.setNamespace(this.portNamespaceURI);
        operationDataType.setSubType(8);

        if (this.mdOperationLink != null) {
            this.mdOperationLink.setAttribute("bindingOperationName", operationDataType.getQualifiedNameString());
        } else {
            this.mdOperation.setAttribute("bindingOperationName", operationDataType.getQualifiedNameString());
        }

        String suffix = "SoapIn";

        // create/get Input Mesg def
        QName inputMsgName = null;
        // Message names use the old port name when there is one, otherwise the service name plus
        // "Port"; for service "Orders" and operation "get" the input is "OrdersPortgetSoapIn" and
        // the output "OrdersPortgetSoapOut".
        if (!StringUtil.isBlank(oldPortName)) {
            inputMsgName = new QName(this.wsdlNamespaceURI, esc(oldPortName)+this.operationName+suffix);
        } else {
            inputMsgName = new QName(this.wsdlNamespaceURI, esc(this.mdService.getName())+"Port"+this.operationName+suffix);
        }

        this.defInputMessage = this.mdDefinitionSet.getDefinition(inputMsgName.toString(), (short) -3913);
        if (this.defInputMessage == null)
            this.defInputMessage = this.mdDefinitionSet.createDefinition(inputMsgName.toString(), (short) -3913);
        this.visitedDefsMap.put(new Integer(this.defInputMessage.getId()), this.defInputMessage);

        this.defInputMessageDataType = DataTypeFactory.createTreeDataType(inputMsgName.getLocalPart());
        this.defInputMessageDataType.setNamespace(inputMsgName.getNamespaceURI());
        this.defInputMessageDataType.setSubType(2);

        suffix = "SoapOut";

        // create/get Output Mesg def
        QName outputMsgName = null;
        if (!StringUtil.isBlank(oldPortName)) {
            outputMsgName = new QName(this.wsdlNamespaceURI, esc(oldPortName)+this.operationName+suffix);
        } else {
            outputMsgName = new QName(this.wsdlNamespaceURI, esc(this.mdService.getName())+"Port"+this.operationName+suffix);
        }

        this.defOutputMessage = this.mdDefinitionSet.getDefinition(outputMsgName.toString(), (short) -3913);
        if (this.defOutputMessage == null)
            this.defOutputMessage = this.mdDefinitionSet.createDefinition(outputMsgName.toString(), (short) -3913);
        this.visitedDefsMap.put(new Integer(this.defOutputMessage.getId()), this.defOutputMessage);

        this.defOutputMessageDataType = DataTypeFactory.createTreeDataType(outputMsgName.getLocalPart());
        this.defOutputMessageDataType.setNamespace(outputMsgName.getNamespaceURI());
        this.defOutputMessageDataType.setSubType(2);

        return operationDataType;
    }

    /**
     * Stores each message type on its definition when it differs, keeps an encoded copy of the
     * input message type on the operation or link, wires input, output and fault into the
     * operation type, and sets soapAction to the operation name.
     */
    private void endVisitOperation(RecordDataType operationDataType)
    {
        // compare etc.
        DataType inputMsgType = null;
        // The input message type cached on the operation or link as encoded bytes is decoded for
        // comparison; a decoding IOException stops the build with impact level 2.
        try {
            if (this.mdOperationLink != null) {
                if (this.mdOperationLink.getAttribute("inputMessageType") != null)
                    inputMsgType = BinaryDataTypeCoder.decode((byte[])(byte[])this.mdOperationLink.getAttribute("inputMessageType"));
            } else {
                if (this.mdOperation.getAttribute("inputMessageType") != null)
                    inputMsgType = BinaryDataTypeCoder.decode((byte[])(byte[])this.mdOperation.getAttribute("inputMessageType"));
            }
        } catch (IOException e1) {
            this.mdDefinitionSet.setImpactLevel(2);
            this.mdDefinitionSet.setImpactMessage(e1.toString());
            throw IMPACTED_EXCEPTION;
        }
        RecordDataType  dt = (RecordDataType)this.defInputMessage.getDataType();

        // The input message is rewritten when the stored type is missing, differs, has a different
        // subtype, or the cached encoded copy differs. In each of those cases the cached copy is
        // re-encoded, so the attribute and the definition stay in step.
        if (dt == null || (!DataTypeComparator.exactlyEquals(dt, this.defInputMessageDataType))
                || dt.getSubType() != this.defInputMessageDataType.getSubType()
                || (inputMsgType != null && !DataTypeComparator.exactlyEquals(inputMsgType, this.defInputMessageDataType)) ) {
            this.defInputMessage.setDataType(this.defInputMessageDataType);
            try {
                if (this.mdOperationLink != null) {
                    this.mdOperationLink.setAttribute("inputMessageType", BinaryDataTypeCoder.encode(this.defInputMessageDataType));
                } else {
                    this.mdOperation.setAttribute("inputMessageType", BinaryDataTypeCoder.encode(this.defInputMessageDataType));
                }
            } catch (IOException e) {
                this.mdDefinitionSet.setImpactLevel(2);
                this.mdDefinitionSet.setImpactMessage(e.toString());
                throw IMPACTED_EXCEPTION;
            }
        }

        // Output and fault messages are compared only against their definitions; they have no
        // cached attribute.
        dt = (RecordDataType)this.defOutputMessage.getDataType();
        if (dt == null || (!DataTypeComparator.exactlyEquals(dt, this.defOutputMessageDataType))
                || dt.getSubType() != this.defOutputMessageDataType.getSubType())
            this.defOutputMessage.setDataType(this.defOutputMessageDataType);

        if (this.defFaultMessage != null) {
            dt = (RecordDataType)this.defFaultMessage.getDataType();

            if (dt == null || (!DataTypeComparator.exactlyEquals(dt, this.defFaultMessageDataType))
                    || dt.getSubType() != this.defFaultMessageDataType.getSubType())
                this.defFaultMessage.setDataType(this.defFaultMessageDataType);
        }

        // Input is added with direction 1 and output with direction 4; a fault message, if one was
        // created, is added with direction 4 as well.
        RecordElement  element;
        element = operationDataType.addElement(this.defInputMessageDataType.getName(),
                this.defInputMessageDataType.getNamespace(), this.defInputMessageDataType, (byte) 2);
        element.setDirection(1);

        element = operationDataType.addElement(this.defOutputMessageDataType.getName(),
                this.defOutputMessageDataType.getNamespace(), this.defOutputMessageDataType, (byte) 2);
        element.setDirection(4);

        if (this.defFaultMessageDataType != null) {
            element = operationDataType.addElement(this.defFaultMessageDataType.getName(),
                    this.defFaultMessageDataType.getNamespace(), this.defFaultMessageDataType, (byte) 2);
            element.setDirection(4);
        }

        if (this.mdOperationLink != null) {
            this.mdOperationLink.setAttribute("soapAction", this.operationName);
        } else {
            this.mdOperation.setAttribute("soapAction", this.operationName);
        }
    }

    /**
     * Builds the message parts for the current operation. A procedure (type 3) gets wrapper types
     * built from its parameters, or its own single parameter types when they already fit the
     * document form; a table (type 2) gets an empty input and a response holding its rows. Other
     * operation types leave both message types without parts.
     */
    void visitMessages()
    {
        boolean needWrapper;
        PrimitiveDataType  inputType = null;
        PrimitiveDataType  outputType = null;
        PrimitiveDataType  faultType = null;

        if (this.mdOperation.getType() == 3) {
            //Java stored procedure
            Procedure proc = (Procedure)this.mdOperation;
            Parameter param;
            List inputParams = new ArrayList();
            List outputParams = new ArrayList();
            // The two masks overlap at bit value 2: a parameter whose direction includes that bit
            // is placed in both the input and output lists.
            for (int i=0; i<proc.getNumParameters(); i++) {
                param = proc.getParameter(i);
                if ((param.getDirection() & 3) > 0) {
                    inputParams.add(param);
                }
                if ((param.getDirection() & 0xe) > 0) {
                    outputParams.add(param);
                }
            }

            // Wrapping is skipped only when the procedure already has one input named like the
            // operation and one output named like the operation plus "Response", optionally
            // followed by an output named "fault", all with base type 269. For operation "get",
            // parameters "get", "getResponse" and "fault" qualify.
            needWrapper = true;
            if (inputParams.size() == 1 && ((Parameter)inputParams.get(0)).getName().equals(this.operationName)
                    && ((Parameter)inputParams.get(0)).getDataType().getBaseType() == 269) {

                if ((outputParams.size() == 1 && ((Parameter)outputParams.get(0)).getName().equals(this.operationName+"Response")
                        && ((Parameter)outputParams.get(0)).getDataType().getBaseType() == 269)
                        || (outputParams.size() == 2 && ((Parameter)outputParams.get(0)).getName().equals(this.operationName+"Response")
                                && ((Parameter)outputParams.get(0)).getDataType().getBaseType() == 269
                                && ((Parameter)outputParams.get(1)).getName().equals("fault")
                                && ((Parameter)outputParams.get(1)).getDataType().getBaseType() == 269)) {
                    needWrapper = false;
                }
            }

            // needWrapper is recorded on the link when there is one, otherwise on the procedure.
            if (this.mdOperationLink != null) {
                this.mdOperationLink.setAttribute("needWrapper", new Boolean(needWrapper));
            } else {
                this.mdOperation.setAttribute("needWrapper", new Boolean(needWrapper));
            }

            // Wrapped form: the input is an XML type named after the operation whose schema tree
            // gets one element per input parameter, and the output is named after the operation
            // plus "Response", built the same way from the output parameters.
            if (needWrapper) {
                DataType  inputSchemaType;
                // create input msg
                inputSchemaType = DataTypeFactory.createTreeDataType(this.operationName);
                inputSchemaType.setNamespace(this.portNamespaceURI);
                inputSchemaType.setSubType(14);
                inputType = DataTypeFactory.createXmlType(this.operationName);
                inputType.setNamespace(this.portNamespaceURI);
                ((XmlDataType)inputType).setSchemaDataType(inputSchemaType);
                inputType.setSubType(14);

                // With no inputs the schema is replaced by an XML type wrapping another XML type
                // of subtype 12; the element loop below does not run then, so the record cast in
                // it never sees this XML type.
                if (inputParams.size() == 0) {
                    // no input parameters: an empty xml type is used as schema type
                    inputSchemaType = DataTypeFactory.createXmlType(this.operationName);
                    inputSchemaType.setNamespace(this.portNamespaceURI);
                    inputSchemaType.setSubType(14);
                    DataType dt = DataTypeFactory.createXmlType(this.operationName);
                    dt.setNamespace(this.portNamespaceURI);
                    dt.setSubType(12);
                    ((XmlDataType)inputSchemaType).setSchemaDataType(dt);

                    ((XmlDataType)inputType).setSchemaDataType(inputSchemaType);
                }
                for (int i=0; i<inputParams.size(); i++) {
                    param = (Parameter)inputParams.get(i);
                    DataType partType = param.getDataType();
                    // An unnamed parameter type gets the parameter's name and a namespace of the
                    // service namespace plus "/" plus the operation name; read-only types are
                    // cloned first so the shared type itself is not renamed.
                    if (partType.getName() == null) {
                        if (partType.isReadOnly())
                            partType = DataTypeFactory.cloneDataType(partType);
                        partType.setName(param.getName());
                        partType.setNamespace(this.portNamespaceURI+"/"+this.operationName);
                    }
                    partType = visitMessagePartType(partType);

                    ((RecordDataType)inputSchemaType).addElement(esc(param.getName()), this.portNamespaceURI, partType, (byte) 1);
                }

                // setup definition
                Definition defPart = this.mdDefinitionSet.getDefinition(inputType.getQualifiedNameString(), (short) -3908);
                // Wrapper definitions are keyed by qualified type name and always receive the new
                // type, without the equality check used for message definitions.
                if (defPart == null) {
                    defPart = this.mdDefinitionSet.createDefinition(inputType.getQualifiedNameString(), (short) -3908);
                }
                this.visitedDefsMap.put(new Integer(defPart.getId()), defPart);
                defPart.setDataType(inputType);

                // create output msg
                RecordDataType  outputSchemaType = DataTypeFactory.createTreeDataType(this.operationName+"Response");
                outputSchemaType.setSubType(14);
                outputSchemaType.setNamespace(this.portNamespaceURI);

                outputType = DataTypeFactory.createXmlType(this.operationName+"Response");
                outputType.setNamespace(this.portNamespaceURI);
                ((XmlDataType)outputType).setSchemaDataType(outputSchemaType);
                outputType.setSubType(14);

                // Output parts are built like input parts, except that an unnamed part type is
                // given the escaped parameter name rather than the raw one.
                for (int i=0; i<outputParams.size(); i++) {
                    param = (Parameter)outputParams.get(i);
                    DataType partType = param.getDataType();
                    if (partType.getName() == null) {
                        if (partType.isReadOnly())
                            partType = DataTypeFactory.cloneDataType(partType);
                        partType.setName(esc(param.getName()));
                        partType.setNamespace(this.portNamespaceURI+"/"+this.operationName);
                    }
                    partType = visitMessagePartType(partType);

                    outputSchemaType.addElement(esc(param.getName()), this.portNamespaceURI, partType, (byte) 1);
                }

                // setup definition
                defPart = this.mdDefinitionSet.getDefinition(outputType.getQualifiedNameString(), (short) -3908);
                if (defPart == null) {
                    defPart = this.mdDefinitionSet.createDefinition(outputType.getQualifiedNameString(), (short) -3908);
                }
                this.visitedDefsMap.put(new Integer(defPart.getId()), defPart);
                defPart.setDataType(outputType);
            } else { // simplify wrapper
                // Document form: the parameter types themselves, after visitMessagePartType,
                // become the message parts; inputParams holds exactly one entry and outputParams
                // one or two here, as required by the check above.
                inputType = visitMessagePartType(((Parameter)inputParams.get(0)).getDataType());
                outputType = visitMessagePartType(((Parameter)outputParams.get(0)).getDataType());
                // create output msg
                if (outputParams.size() == 2) {
                    // A second output is the fault; its type becomes the only element, "fault", of
                    // a separate fault message definition.
                    faultType = visitMessagePartType(((Parameter)outputParams.get(1)).getDataType());

                    // generate fault message and port type definition for procedure that has fault output
                    String suffix = "SoapFault";
                    QName faultMsgName = null;
                    // Fault names carry no service prefix, so the same operation name in two
                    // services can collide; the numbering below resolves that.
                    faultMsgName = new QName(this.wsdlNamespaceURI, this.operationName+suffix);

                    this.defFaultMessage = this.mdDefinitionSet.getDefinition(faultMsgName.toString(), (short) -3913);
                    if (this.defFaultMessage == null) {
                        this.defFaultMessage = this.mdDefinitionSet.createDefinition(faultMsgName.toString(), (short) -3913);
                    } else {
                        // in possible conflict, add a number to distinguish procedures with the same name
                        int i = 1;
                        // If the name is already used by a definition visited in this build,
                        // numbers are inserted before the suffix until an unvisited or missing
                        // name is found: "getSoapFault" is taken, then "get1SoapFault" is tried,
                        // then "get2SoapFault", and so on. A missing one is created.
                        while (this.defFaultMessage != null &&
                                this.visitedDefsMap.containsKey(new Integer(this.defFaultMessage.getId()))) {
                            faultMsgName = new QName(this.wsdlNamespaceURI, this.operationName+i+suffix);
                            this.defFaultMessage = this.mdDefinitionSet.getDefinition(faultMsgName.toString(), (short) -3913);
                            i++;
                        }
                        if (this.defFaultMessage == null)
                            this.defFaultMessage = this.mdDefinitionSet.createDefinition(faultMsgName.toString(), (short) -3913);
                    }
                    this.visitedDefsMap.put(new Integer(this.defFaultMessage.getId()), this.defFaultMessage);

                    this.defFaultMessageDataType = DataTypeFactory.createTreeDataType(faultMsgName.getLocalPart());
                    this.defFaultMessageDataType.setNamespace(faultMsgName.getNamespaceURI());
                    this.defFaultMessageDataType.setSubType(2);
                    this.defFaultMessageDataType.addElement("fault", this.defFaultMessageDataType.getNamespace(),
                            faultType, (byte) 1);
                }
            }

        } else if (this.mdOperation.getType() == 2) {
            // Table
            if (this.mdOperationLink != null) {
                // Tables always use the wrapped form.
                this.mdOperationLink.setAttribute("needWrapper", Boolean.TRUE);
            } else {
                this.mdOperation.setAttribute("needWrapper", Boolean.TRUE);
            }

            // create input msg
            RecordDataType  inputSchemaType = DataTypeFactory.createTreeDataType(this.operationName);
            // The table input schema is an empty tree, so the input carries no fields, only the
            // wrapper element named after the operation.
            inputSchemaType.setNamespace(this.portNamespaceURI);
            inputSchemaType.setSubType(14);
            inputType = DataTypeFactory.createXmlType(this.operationName);
            inputType.setNamespace(this.portNamespaceURI);
            ((XmlDataType)inputType).setSchemaDataType(inputSchemaType);
            inputType.setSubType(14);

            Definition defPart = this.mdDefinitionSet.getDefinition(inputType.getQualifiedNameString(), (short) -3908);
            if (defPart == null) {
                defPart = this.mdDefinitionSet.createDefinition(inputType.getQualifiedNameString(), (short) -3908);
            }
            this.visitedDefsMap.put(new Integer(defPart.getId()), defPart);
            defPart.setDataType(inputType);

            // create output msg
            Table mdTable = (Table)this.mdOperation;
            // One element per column, each typed as a derived type named after the column whose
            // supertype is the best XSD type for the column's data type.
            RecordDataType  rowDataType = DataTypeFactory.createTreeDataType(mdTable.getName()+"Row");

            DataType dataType;
            DataType elemType;
            RecordElement  element;
            Column column;
            for (int i=0; i<mdTable.getNumColumns(); i++) {
                column = mdTable.getColumn(i);

                dataType = XsdDataTypes.getBestDataType(
                        XsdDataTypes.getXsdType(column.getDataType()));

                elemType = DataTypeFactory.createDataType(esc(column.getName()), dataType);
                elemType.setNamespace(this.portNamespaceURI);
                elemType.setSubType(14);
                elemType.setSuperTypeName(dataType.getName());
                elemType.setSuperTypeNamespace(dataType.getNamespace());

                element = rowDataType.addElement(esc(column.getName()), elemType, (byte) 1);
                element.setCategory(0);
            }

            // The row type is stored as its own definition under the escaped table name plus
            // "Row", and the table type refers to it through the "row" element.
            XmlDataType rowDefDataType = DataTypeFactory.createXmlType(esc(mdTable.getName())+"Row");
            rowDefDataType.setNamespace(this.portNamespaceURI);
            rowDefDataType.setSubType(12);
            rowDefDataType.setSchemaDataType(rowDataType);

            Definition rowDef = this.mdDefinitionSet.getDefinition(rowDefDataType.getQualifiedNameString(), (short) -3907);
            if (rowDef == null) {
                rowDef = this.mdDefinitionSet.createDefinition(
                        rowDefDataType.getQualifiedNameString(), (short) -3907);
            }
            rowDef.setDataType(rowDefDataType);
            this.visitedDefsMap.put(new Integer(rowDef.getId()), rowDef);

            RecordDataType  tableDataType = DataTypeFactory.createTreeDataType(esc(mdTable.getName()));
            tableDataType.setNamespace(this.portNamespaceURI);

            // The row element's type derives from the row definition's type by name and namespace,
            // the same pattern used for column elements above.
            elemType = DataTypeFactory.createDataType(rowDefDataType.getName(), rowDefDataType);
            elemType.setNamespace(this.portNamespaceURI);
            elemType.setSubType(14);
            elemType.setSuperTypeName(rowDefDataType.getName());
            elemType.setSuperTypeNamespace(rowDefDataType.getNamespace());

            // Integer.MAX_VALUE is passed as the last bound argument, as in the table-to-tree
            // conversion in visitMessagePartType.
            element = tableDataType.addElement("row", this.portNamespaceURI, elemType, (byte) 1, 0, 0, Integer.MAX_VALUE);
            element.setCategory(0);

            RecordDataType  outputSchemaType = DataTypeFactory.createTreeDataType(this.operationName+"Response");
            outputSchemaType.setNamespace(this.portNamespaceURI);
            outputSchemaType.setSubType(14);

            outputType = DataTypeFactory.createXmlType(this.operationName+"Response");
            outputType.setNamespace(this.portNamespaceURI);
            ((XmlDataType)outputType).setSchemaDataType(outputSchemaType);
            outputType.setSubType(14);

            // The table type goes through visitMessagePartType like a procedure parameter, so it
            // gets its own part definition and a service-and-operation-prefixed name when the
            // version is above 7.
            PrimitiveDataType partType = visitMessagePartType(tableDataType);

            outputSchemaType.addElement(esc(this.operationName), this.portNamespaceURI, partType, (byte) 1);

            defPart = this.mdDefinitionSet.getDefinition(outputType.getQualifiedNameString(), (short) -3908);
            if (defPart == null) {
                defPart = this.mdDefinitionSet.createDefinition(
                        outputType.getQualifiedNameString(), (short) -3908);
            }
            this.visitedDefsMap.put(new Integer(defPart.getId()), defPart);
            defPart.setDataType(outputType);
        }

        // Whatever part types were built are wrapped as "inputParameters" and "outputParameters"
        // in the base WSDL namespace; these elements are what endVisitOperation compares and
        // stores.
        if (inputType != null) {
            this.defInputMessageDataType.addElement("inputParameters", this.wsdlNamespaceURI, inputType, (byte) 2);
        }

        if (outputType != null) {
            this.defOutputMessageDataType.addElement("outputParameters", this.wsdlNamespaceURI, outputType, (byte) 2);
        }
    }

    /**
     * Turns a parameter or table type into the type used as a message part. Types from a
     * referenced WSDL definition set are kept as they are, complex types get their own part
     * definition in this set, and everything else, including types from other referenced
     * resources, maps to the best matching XSD type. Complex types must already be named.
     */
    PrimitiveDataType visitMessagePartType(DataType dataType)
    {
        PrimitiveDataType partType = null;
        // Subtype 14 is looked up and created as definition subtype -3908; any other subtype uses
        // -3907.
        short subType = (dataType.getSubType() == 14) ?
                (short) -3908 : (short) -3907;

        // A referenced set path must resolve to a definition set or at least to a metadata
        // resource; if neither exists the build stops with impact level 8.
        if (dataType.getReferenceDefinitionSet() != null) {
            RepositoryConnection repoConn = this.mdDefinitionSet.getConnection();
            Path path = new Path(dataType.getReferenceDefinitionSet());
            DefinitionSet mdRefDefSet = (DefinitionSet)repoConn.getResource(path, (short) 10);

            // A path that names plain metadata rather than a definition set falls back to the XSD
            // type mapping, as does a definition set of any subtype other than -123.
            if (mdRefDefSet == null) {
                Metadata metadata = (Metadata)repoConn.getResource(path, (short) 3);
                if (metadata == null) {
                    this.mdDefinitionSet.setImpactLevel(8);
                    this.mdDefinitionSet.setImpactMessage("DefinitionSet '"+dataType.getReferenceDefinitionSet()+"' not found.");
                    throw IMPACTED_EXCEPTION;
                }
                partType = (PrimitiveDataType)XsdDataTypes.getBestDataType(
                        XsdDataTypes.getXsdType(dataType));
            } else if (mdRefDefSet.getSubType() == -123) {
                // Add to list of referenced wsdl
                Definition defPart = mdRefDefSet.getDefinition(dataType.getReferenceType(), subType);
                if (defPart == null) {
                    this.mdDefinitionSet.setImpactLevel(8);
                    this.mdDefinitionSet.setImpactMessage("Type or element '"+dataType.getReferenceType()+
                            "' was not found in definition set '"+dataType.getReferenceDefinitionSet()+"'.");
                    throw IMPACTED_EXCEPTION;
                }
                this.refDefSets.add(mdRefDefSet);
                partType = (PrimitiveDataType)dataType;
            } else {
                partType = (PrimitiveDataType)XsdDataTypes.getBestDataType(
                        XsdDataTypes.getXsdType(dataType));
            }
        } else if (dataType.isComplex()) {
            DataType clonedType;
            Definition defPart;

            // A type named "fault" keeps its name and is modified in place; every other complex
            // type is cloned and renamed through genUniqueParamTypeName so parts of different
            // operations do not share a definition.
            if (!dataType.getName().equals("fault")) {
                clonedType = DataTypeFactory.cloneDataType(dataType);
                clonedType.setName(esc(genUniqueParamTypeName(dataType.getName())));
            } else {
                clonedType = dataType;
            }

            if (clonedType.isTable()) {
                // Table types become a tree whose "row" element holds an unnamed record copying
                // every column element, each renamed with esc and retyped to its best XSD type.
                RecordDataType  rowType = DataTypeFactory.createTreeDataType(null);
                for (int i=0; i<((RecordDataType)clonedType).getNumElements(); i++) {
                    rowType.setNumElements(rowType.getNumElements()+1);
                    RecordElement element = rowType.getElement(rowType.getNumElements()-1);
                    element.copyFrom(((RecordDataType)clonedType).getElement(i));
                    element.setName(esc(element.getName()));

                    element.setDataType(XsdDataTypes.getBestDataType(
                                XsdDataTypes.getXsdType(element.getDataType())));
                }

                RecordDataType treeType = DataTypeFactory.createTreeDataType(clonedType.getName());
                treeType.setNamespace(this.portNamespaceURI);
                treeType.addElement("row", this.portNamespaceURI, rowType, (byte) 1, 0, 0, Integer.MAX_VALUE);

                clonedType = treeType;

            }

            // The part definition is reused by qualified name and always overwritten with the new
            // XML type, with no equality check.
            defPart = this.mdDefinitionSet.getDefinition(clonedType.getQualifiedNameString(), subType);
            if (defPart == null) {
                defPart = this.mdDefinitionSet.createDefinition(clonedType.getQualifiedNameString(), subType);

            }
            this.visitedDefsMap.put(new Integer(defPart.getId()), defPart);

            partType = (PrimitiveDataType)DataTypeFactory.createXmlType(clonedType.getName(), clonedType);
            partType.setNamespace(clonedType.getNamespace());

            defPart.setDataType(partType);
        } else {
            partType = (PrimitiveDataType)XsdDataTypes.getBestDataType(
                    XsdDataTypes.getXsdType(dataType));
        }
        // Each part namespace is collected so that namespace declarations can be produced later;
        // null namespaces are skipped.
        if (partType.getNamespace() != null)
            this.wsdlNamespaceDeclarations.add(partType.getNamespace());

        return partType;

    }
    
    /**
     * Returns the port's name when it is first in the list registered under that name, the name
     * plus its index when later, and null when the port is not registered or is not the same
     * object as a listed port.
     */
    private String genPortName(WsPort port)
    {
        LinkedList  ll = (LinkedList)this.accessedPort.get(port.getName());
        if (ll == null || ll.size() == 0)
            return null;

        for (int i=0; i<ll.size(); i++) {
            WsPort tmpPort = (WsPort)ll.get(i);
            if (tmpPort == port) {
                if (i == 0) {
                    return port.getName();
                } else {
                    return port.getName()+i;
                }
            }
        }

        return null;
    }

    /**
     * Version 7 services keep the parameter type name as is; later versions prefix service and
     * operation, so service "Orders", operation "get" and type "Input" give "Orders_get_Input".
     */
    private String genUniqueParamTypeName(String  paramTypeName)
    {
        if (this.version <= DIAMOND_VERSION)
            return paramTypeName;

        // The raw operation name is used here, not the link name, so linked operations sharing a
        // target share this prefix.
        return this.mdService.getName()+"_"+this.mdOperation.getName()+"_"+paramTypeName;
    }

    String getNSAttrName(String prefix)
    {
        return "xmlns:"+prefix;
    }

    /**
     * Converts an SQL name to an XML name. Any converted result that differs from its input is
     * remembered in the static sql2xml set, and a name found in that set is returned unchanged, so
     * escaping an already-escaped name does not convert it again.
     */
    protected static String esc(String s)
    {
        if (sql2xml.contains(s))
            return s;

        String result = SqlXmlUtil.sqlNameToXmlName(s, new char[0]);
        if (!s.equals(result)) {
            sql2xml.add(result);
        }
        return result;
    }

    /**
     * Inverse of esc, delegated to SqlXmlUtil.
     */
    protected static String unesc(String  s)
    {
        return SqlXmlUtil.xmlNameToSqlName(s);
    }

    /**
     * Orders metadata by repository path; used to sort services, operations and ports before they
     * are visited.
     */
    static class MetadataComparator implements Comparator
    {
        @Override
		public int compare(Object left, Object right)
        {
            return ((Metadata)left).getPath().compareTo(((Metadata)right).getPath());
        }
    }

    void genWSDLNamespaceURI()
    {
        // Preset so a failed lookup still leaves a usable host; the failure is only logged.
        this.hostname = "localhost";
        try {
            this.hostname = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e2) {
            logger.log("Cannot determine hostname. Check tcp/ip configuration.");
        }

        String baseURL = NewConfig.getString("/server/webservices/baseURI");
        if (baseURL == null || "".equals(baseURL)) {
            baseURL = "http://"+this.hostname;
        } else  if (baseURL.endsWith("/")) {
            baseURL = baseURL.substring(0, baseURL.length()-1);
        }

        String namespaceURI = this.ds.getNamespaceURIType();
        if ("dynamic".equals(namespaceURI))  {
            Path defPath = this.mdDefinition.getPath();
            // The definition path loses its leading WEBSERVICES_PATH parts, and the rest is
            // appended after the base URL and "/services/webservices/"; a definition whose
            // remaining path is "shop/Orders" gets a namespace ending in
            // "/services/webservices/shop/Orders".
            defPath = defPath.subpath(WEBSERVICES_PATH.getNumParts(), defPath.getNumParts());
            this.wsdlNamespaceURI = baseURL+"/services/webservices"+"/"+
                    defPath.toUrlString();
        } else if ("static".equals(namespaceURI)) {
            this.wsdlNamespaceURI = this.ds.getNamespaceURIStaticText();

        } else if ("none".equals(namespaceURI)) {
            // namespace is left unchanged
        }

    }

    /**
     * Ordering for refDefSets: compares definition sets by repository path, so a set reached
     * through several parts is kept once; anything that is not a DefinitionSet raises
     * ClassCastException.
     */
    class DefinitionSetComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            if (!(o1 instanceof DefinitionSet))
                throw new ClassCastException("Expecting DefinitionSet");

            if (!(o2 instanceof DefinitionSet))
                throw new ClassCastException("Expecting DefinitionSet");

            DefinitionSet ds1 = (DefinitionSet)o1;
            DefinitionSet ds2 = (DefinitionSet)o2;

            return ds1.getPath().compareTo(ds2.getPath());

        }
    }

    /**
     * Ordering for wsdlNamespaceDeclarations: null counts as the empty string, so null and "" are
     * treated as equal and only one of them is kept; non-strings raise ClassCastException.
     */
    class StringComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            if (!(o1 instanceof String) && o1 != null)
                throw new ClassCastException("Expecting String or null");

            if (!(o2 instanceof String) && o2 != null)
                throw new ClassCastException("Expecting String or null");

            String s1 = (o1 == null) ? "" : (String)o1;
            String s2 = (o2 == null) ? "" : (String)o2;
            return s1.compareTo(s2);

        }
    }
}
