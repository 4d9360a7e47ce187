package com.telrator.server.soa.runtime.implementation.xquery.xml;

import com.telrator.common.xquery.parser.ModuleImport;
import com.telrator.common.xquery.parser.PrologStatement;
import com.telrator.common.xquery.parser.XQueryImpl;
import com.telrator.common.xquery.parser.XQueryParserModel;
import com.telrator.server.soa.runtime.implementation.xquery.WSDLSchemaURIResolver;
import com.telrator.server.soa.runtime.implementation.xquery.XQueryImplementation;
import com.telrator.server.transform.SaxonExtensions;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.config.JavaExtensionLibrary;
import com.saxonica.expr.ee.StaticQueryContextEE;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.wsdl.PortType;
import javax.xml.namespace.QName;

import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;

import org.apache.tuscany.sca.assembly.AssemblyFactory;
import org.apache.tuscany.sca.assembly.Multiplicity;
import org.apache.tuscany.sca.assembly.Property;
import org.apache.tuscany.sca.assembly.Reference;
import org.apache.tuscany.sca.assembly.Service;
import org.apache.tuscany.sca.contribution.resolver.ClassReference;
import org.apache.tuscany.sca.contribution.resolver.ModelResolver;
import org.apache.tuscany.sca.contribution.service.ContributionReadException;
import org.apache.tuscany.sca.contribution.service.ContributionResolveException;
import org.apache.tuscany.sca.interfacedef.InvalidInterfaceException;
import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.interfacedef.java.JavaInterface;
import org.apache.tuscany.sca.interfacedef.java.JavaInterfaceContract;
import org.apache.tuscany.sca.interfacedef.java.JavaInterfaceFactory;
import org.apache.tuscany.sca.interfacedef.util.JavaXMLMapper;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLDefinition;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLFactory;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLInterface;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLInterfaceContract;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLObject;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLOperation;

/**
 * XQuery introspector.
 * 
 */
public class XQueryIntrospector {
	/**
	 * Factories used to build the services, references and properties added to the implementation
	 * during introspection.
	 */
	private AssemblyFactory assemblyFactory;
	private WSDLFactory wsdlFactory;
	private JavaInterfaceFactory javaFactory;

	public XQueryIntrospector(AssemblyFactory assemblyFactory,
			WSDLFactory wsdlFactory, JavaInterfaceFactory javaFactory) {
		this.assemblyFactory = assemblyFactory;
		this.wsdlFactory = wsdlFactory;
		this.javaFactory = javaFactory;
	}

	private static String encodedValue = "9bbb3b3bkb909bkb9b30kbfbfbkb309bfb9030f0q0v090f00000b0q0bbq0b0k09bj0f000v09bj0v0a0a090f0k0a0fbfbfbv0a0b09000bb9b0bj0kb003bk0fb0bq000q0j0kbfbb0bb3b0bv00b3bb0bb3b3bfb00q0k0b0b0f0k0a0bbk0a000r093kj9jbjf3w3j3q309zazak0k000r00jqjf3bb9303w3f3w393bjw3q3f3rbzak0k000r00jqjf3bb93b3f3kjj3aj99zakj933j93w3r0w3d3q3bjf3kjq3ajvj9bzad3w3r0w3d3q3bjf39j$3f33j9bzaf0a0a0a0a9r0kj930j99zaf0q0a0a0a0a0j9r0$3f3q3kj9309zaj9r00j93q3kj9309zab0f0rkf0f0rkk0f0a0k0r0b3939j0j0jqbza0j93qjr039fb09za0j93qjr0f9fb09za0j93qjr0b9fb09za9b9br0w3d3q3bjq3b39bzar3d303wkjj0j93bjq30jd3ajr3d303abbj93kjq3bjz3r0$3q3f3r39bza93kjf3jjbj33d309ak93bjq30jd3ajr3d30bakrb9bdbr0qjw3f3ajr3d30bzabj93kjq3b9akw3d30jf3zbr093930jw39303q3$bzaf303q3w3d3vjf309r0kjd30jw39303q3$b";

	// Decodes pairs of characters (read from the end) into one char each.
	private static String deobfuscate(String encoded) {
		String digits = "afk0b93jvqz;$rwd";
		StringBuffer buff = new StringBuffer(encoded.length());
		// Characters are read in pairs from the end: the later character of each pair gives the
		// high four bits, the earlier one the low four bits. The input length must be even, or the
		// last step reads charAt(-1) and throws.
		for (int i = encoded.length()-1; i >= 0; i -= 2) {
			int c1 = digits.indexOf(encoded.charAt(i));
			int c2 = digits.indexOf(encoded.charAt(i-1));
			buff.append((char)(c1 << 4 | c2));
		}
		return buff.toString();
	}
	
	/**
	 * Introspect the XQuery implementation and add the services, references and
	 * properties found to the implementation.
	 * <h2>Description</h2>
	 * <ul>
	 * <li>The composite annotations are split out of the XQuery script (and of imported modules), then parsed</li>
	 * <li>The script is appended with "\r\n<main/>" to form a complete xquery script, which is compiled</li>
	 * <li>If compiling yields no expression, "false" is returned; errors are thrown as
	 * ContributionResolveException</li>
	 * <li>For each service operation an expression is built that passes the operation name as
	 * external variable, compiled and put into the implementation's compiled expressions cache</li>
	 * </ul>
	 *   
	 * @param xqueryImplementation The implementation
	 * @param resolver The model resolver
	 * @return true on success, false otherwise.
	 * @throws ContributionResolveException if loading, parsing or compiling fails
	 * @see XQueryExpression
	 */
	public boolean introspect(XQueryImplementation xqueryImplementation, ModelResolver resolver) throws ContributionResolveException {
		String xqExpression = null;    	
    	try {
    		URL url = new URL(xqueryImplementation.getLocationURL());
    		xqExpression = loadXQExpression(url);
    	} catch (FileNotFoundException e) {
			throw new ContributionResolveException(e);
		} catch (IOException e) {
			throw new ContributionResolveException(e);
		}
    	// This is null only when openStream returns null; that case returns false before anything
    	// is added to the implementation.
    	if(xqExpression == null)
			return false;
    	
    	// Kept so that a parse or serialization failure after clearBody can fall back to the
    	// unchanged script text.
    	String backupXQExp = xqExpression;
		// parse the Xquery expression and strip its body; on failure keep the original text
		XQueryParserModel model = null;
		try{
			model = XQueryImpl.parse(xqExpression);
			// The body is cleared only when it has text. The stored expression is then only the
			// prolog, which fillExpressionExtensions later prefixes to every per-operation query.
			if(model != null && model.getBody() != null) {
				String dummyBody = model.getBody().getText();
				if(dummyBody != null && dummyBody.length() > 0) {
					model.clearBody();
					xqExpression = model.toString(); // if no exception
				}				
			}
		}catch(Exception pe) {
			xqExpression = backupXQExp;
		}		
		xqueryImplementation.setXqExpression(xqExpression);
		// A prolog alone is not a complete main module, so a placeholder body is appended for the
		// validation compile. The stored expression at the previous line does not include it.
		xqExpression += "\r\n<main/>";
		try {		
			// introspect the annotation, and generate the component type
			StringBuffer annotationBuf = new StringBuffer(extractAnnotation(xqExpression));
			// The model is null when parsing failed, and then the annotations of imported modules
			// are not collected.
			if(model != null) {
				List<PrologStatement> prologs = model.getPrologStatements();
				List<String> imports = new ArrayList<String>();
				for(PrologStatement prolog : prologs) {
					if(prolog instanceof ModuleImport) {
						List<String> urls = ((ModuleImport)prolog).getUrls();
						imports.addAll(urls);					
					}
				}
				
				for(String importModule : imports) {
					// The URL strings of the module imports may still carry their double quotes,
					// and these would break URI resolution.
					importModule = importModule.replaceAll("\"", "");
					String annotations = extractModuleAnnotation(xqueryImplementation, importModule);
					if(annotations != null)
						annotationBuf.append(annotations);
				}				
			}			
			// The main script's annotation lines come first, followed by those of each imported
			// module in import order.
			String annotation = annotationBuf.toString();			
			CisComponentType componentType = XQueryAnnotationParser.parse(annotation);
			xqueryImplementation.setCisComponentType(componentType);
			
			// create and config static query context
			EnterpriseConfiguration config = new EnterpriseConfiguration();
			config.setErrorListener(new XQueryParseErrorListener());
			
			// create a SchemaURIResolver to resolve xschema defined in WSDL files.
			SchemaURIResolver shemaURIResolver = new WSDLSchemaURIResolver(config);
			config.setSchemaURIResolver(shemaURIResolver);
			
			// setup the dynamic loader
			config.setDynamicLoader(xqueryImplementation.getDynamicLoader());
			config.supplyLicenseKey(new BufferedReader(new StringReader(deobfuscate(encodedValue))));
			// strict schema validation
			config.setSchemaValidationMode(1);
			// The value is passed as the string "false", the form the property is given here.
			config.setConfigurationProperty("http://saxon.sf.net/feature/generateByteCode", "false");
			
			// The extension class and namespaces are declared before compiling. The namespaces
			// depend on the component type set above, so they must come after it.
			declareImpliedClasses(xqueryImplementation, config);
			StaticQueryContext sqc = new StaticQueryContextEE(config);
			sqc.setBaseURI(xqueryImplementation.getLocationURL());
			declareImpliedNamespaces(xqueryImplementation, sqc);
        	
			// Final compiling
			XQueryExpression exp = sqc.compileQuery(xqExpression);
			// A null expression returns false before any service, reference or cached expression
			// is added.
			if(exp == null)
				return false;			
			// Services must be added first, because fillExpressionExtensions iterates over the
			// services created here.
			introspectServicesAndReferences(xqueryImplementation, resolver);
			fillExpressionExtensions(xqueryImplementation, sqc);
		} catch(XPathException e) {
			throw new ContributionResolveException(e);
		} catch (ClassNotFoundException e) {
			throw new ContributionResolveException(e);
		} catch (InvalidInterfaceException e) {			
			throw new ContributionResolveException(e);			
		} catch (ContributionReadException e) {
			throw new ContributionResolveException(e);
		} catch (Exception e) {
			throw new ContributionResolveException(e);
		}		
		return true;
	}
	
	/**
	 * Reads the whole resource byte by byte. The bytes are turned into text as UTF-8.
	 */
	private String loadXQExpression(URL locationURL) throws FileNotFoundException, IOException{
		   	
		InputStream xqResourceStream = locationURL.openStream();		   	
	   	if(xqResourceStream == null)
			return null;
	   	ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		int i = 0;
		try {
			while ( (i = xqResourceStream.read()) >= 0 ) {
				baos.write(i);
			}
		} finally {
			xqResourceStream.close();
		}
		baos.flush();
		baos.close();
					
		return baos.toString("UTF-8");
	}
	
	/**
	 * Declare the classes usable from the XQuery expression in the "java" ExtensionBinder.
	 * Currently only the helper class SaxonExtensions.
	 * 
	 * @param xqueryImplementation
	 * @param config
	 * @throws ClassNotFoundException
	 */
	private void declareImpliedClasses(XQueryImplementation xqueryImplementation, EnterpriseConfiguration config) throws ClassNotFoundException {
		JavaExtensionLibrary extensionLibrary = (JavaExtensionLibrary) config.getExtensionBinder("java");
		extensionLibrary.declareJavaClass("http://www.telrator.com/extensions", SaxonExtensions.class);
	}
	
	/**
	 * Declare the implied namespaces:
	 * one per composite service (prefix is the service name), and "composite" for the extensions.
	 * 
	 * @param xqueryImplementation
	 * @param sqc
	 */
	private void declareImpliedNamespaces(XQueryImplementation xqueryImplementation, StaticQueryContext sqc) {
		for(CisService service : xqueryImplementation.getCisComponentType().getServices()) {
			// The service name serves as both the prefix and the suffix of the namespace. The
			// generated per-operation calls use this prefix.
			sqc.declareNamespace(service.getName(), "http://www.telrator.com/service/" + service.getName());
		}
		sqc.declareNamespace("composite", "http://www.telrator.com/extensions");
	}

	private Class<?> resolveClass(ModelResolver resolver, String className)
			throws ClassNotFoundException {
		ClassReference classReference = new ClassReference(className);
		classReference = resolver.resolveModel(ClassReference.class, classReference);
		Class<?> javaClass = classReference.getJavaClass();
		// The resolver can return a reference without a class, and this is reported as
		// ClassNotFoundException.
		if(javaClass == null) {
			throw new ClassNotFoundException(className);
		}
		return javaClass;
	}

	// The result of this step will be all the properties, services and references are ready
	private void introspectServicesAndReferences(XQueryImplementation xqueryImplementation, ModelResolver resolver)
			throws ClassNotFoundException, InvalidInterfaceException, ContributionReadException, ContributionResolveException {
		CisComponentType componentType = xqueryImplementation.getCisComponentType();
		// make sure the componentType's services, references and properties
		// are ready
		for(CisService service : componentType.getServices()) {
			Service theService = createService(service.getWsdlInterface(), service.getName(), resolver);
			xqueryImplementation.getServices().add(theService);
		}
		for(CisReference reference : componentType.getReferences()) {
			Reference theReference = createWSDLReference(reference.getWsdlInterface(), reference.getName(), resolver);
			xqueryImplementation.getReferences().add(theReference);
		}
		for(CisProperty property : componentType.getProperties()) {
			String type = property.getType();
			// "java" properties take their XSD type from the resolved class. "xml" properties take
			// it from a QName string in "{namespace}local" form. Any other type adds no property.
			if("java".equals(type)) {
				Class<?> clazz = resolveClass(resolver, property.getClassName());
				QName xmlType = JavaXMLMapper.getXMLType(clazz);
				Property theProperty = createProperty(xmlType, property.getName());
				xqueryImplementation.getProperties().add(theProperty);
			}
			if("xml".equals(type)) {
				QName xmlType = QName.valueOf(property.getQname());
				Property theProperty = createProperty(xmlType, property.getName());
				xqueryImplementation.getProperties().add(theProperty);
			}
		}
	}
	
	private Service createService(String interfaze, String name, ModelResolver resolver)
			throws InvalidInterfaceException, ContributionReadException, ContributionResolveException {
		Service service = assemblyFactory.createService();
		
		WSDLInterfaceContract wsdlInterfaceContract = wsdlFactory.createWSDLInterfaceContract();
		// A null interface leaves the contract without an interface.
		if (interfaze != null) {
			WSDLInterface wsdlInterface = createWSDLInterface(interfaze);
			wsdlInterface = resolveWSDLInterface(wsdlInterface, resolver);
			wsdlInterfaceContract.setInterface(wsdlInterface);
		}
		service.setInterfaceContract(wsdlInterfaceContract);
		
		service.setName(name);
		return service;
	}
	
    protected Property createProperty(QName type, String name) {
        Property property = assemblyFactory.createProperty();
        property.setName(name);
        property.setXSDType(type);
        // Every property is single-valued.
        property.setMany(false);
        return property;
	}

	/**
	 * Builds a Java-interface reference. A callback interface is attached only when the interface
	 * declares a callback class.
	 */
	private Reference createReference(Class<?> interfaze, String name) throws InvalidInterfaceException {
		Reference reference = assemblyFactory.createReference();
		JavaInterfaceContract interfaceContract = javaFactory.createJavaInterfaceContract();
		reference.setInterfaceContract(interfaceContract);
		reference.setName(name);
		reference.setMultiplicity(Multiplicity.ONE_ONE);
		JavaInterface callInterface =  javaFactory.createJavaInterface(interfaze);
		reference.getInterfaceContract().setInterface(callInterface);
		if (callInterface.getCallbackClass() != null) {
			JavaInterface callbackInterface = javaFactory.createJavaInterface(callInterface.getCallbackClass());
			reference.getInterfaceContract().setCallbackInterface(callbackInterface);
		}
		return reference;
	}
	
	private Reference createWSDLReference(String interfaze, String name, ModelResolver resolver) 
			throws InvalidInterfaceException, ContributionReadException, ContributionResolveException {
		Reference reference = assemblyFactory.createReference();
		reference.setName(name);
		// The reference must be wired to exactly one target.
		reference.setMultiplicity(Multiplicity.ONE_ONE);
		
		WSDLInterfaceContract wsdlInterfaceContract = wsdlFactory.createWSDLInterfaceContract();
		if (interfaze != null) {
			WSDLInterface wsdlInterface = createWSDLInterface(interfaze);
			wsdlInterface = resolveWSDLInterface(wsdlInterface, resolver);
			wsdlInterfaceContract.setInterface(wsdlInterface);
		}
		reference.setInterfaceContract(wsdlInterfaceContract);
		return reference;
	}
	
	// compiles one expression per service operation and caches it by service and operation name
	private void fillExpressionExtensions(XQueryImplementation xqueryImplementation, StaticQueryContext sqc) throws XPathException {
		for(Service service : xqueryImplementation.getServices()) {			
			List<Operation> operations = ((WSDLInterface)service.getInterfaceContract().getInterface()).getOperations();
			for(Operation operation : operations) {
				String expressionExtension = createExpressionExtension(operation, service.getName());				
				expressionExtension = xqueryImplementation.getXqExpression() + expressionExtension;
				XQueryExpression xqe = sqc.compileQuery(expressionExtension);
				// The cache is keyed by service and operation name, as the call "s:op" names them, so
				// equal operation names in two services keep an expression each.
				xqueryImplementation.getCompiledExpressionsCache().put(service.getName() + ":" + operation.getName(), xqe);
			}
		}
	}
	
	/**
	 * Example: service "s" and operation "op" with an input give "\r\ndeclare variable $op
	 * external;\r\ns:op($op)". Without an input they give "\r\ns:op()".
	 */
	private String createExpressionExtension(Operation operation, String serviceName) {
		StringBuffer exprBuf = new StringBuffer();		
		exprBuf.append("\r\n");
		String operationName = operation.getName();
        javax.wsdl.Operation op = ((WSDLOperation)operation).getWsdlOperation();
		// declare variable
		if(op.getInput() != null) {
			exprBuf.append("declare variable $"+operationName+" external;\r\n");
			exprBuf.append(serviceName+":"+operationName+"(");
			exprBuf.append("$"+operationName+")");
		}		
		else {
			exprBuf.append(serviceName+":"+operationName+"()");
		}		
		return exprBuf.toString();
	}
	
	private WSDLInterface resolveWSDLInterface(WSDLInterface wsdlInterface, ModelResolver resolver) 
			throws ContributionResolveException 	{
        // Only unresolved interfaces are looked up. The resolver is tried first, then the WSDL
        // definition for the interface's namespace. If neither yields the port type, the interface
        // is returned still unresolved.
        if (wsdlInterface != null && wsdlInterface.isUnresolved() ) {
        	wsdlInterface = resolver.resolveModel(WSDLInterface.class, wsdlInterface);
            if (wsdlInterface.isUnresolved()) {
                // Get the WSDL definitions containing this port type
                WSDLDefinition wsdlDefinition = wsdlFactory.createWSDLDefinition();
                wsdlDefinition.setUnresolved(true);
                wsdlDefinition.setNamespace(wsdlInterface.getName().getNamespaceURI());
                WSDLDefinition resolved = resolver.resolveModel(WSDLDefinition.class, wsdlDefinition);
                if (!resolved.isUnresolved()) {
                    wsdlDefinition.setDefinition(resolved.getDefinition());
                    wsdlDefinition.setLocation(resolved.getLocation());
                    wsdlDefinition.getXmlSchemas().addAll(resolved.getXmlSchemas());
                    wsdlDefinition.setUnresolved(false);

                    // Get the port type
                    WSDLObject<PortType> portType = wsdlDefinition.getWSDLObject(PortType.class, wsdlInterface.getName());
                    if (portType != null) {
                        try {
							wsdlDefinition.setDefinition(portType.getDefinition());
							// A freshly built interface replaces the lookup key and is registered
							// with the resolver, so later lookups of the same name find it.
							wsdlInterface = wsdlFactory.createWSDLInterface(portType.getElement(), wsdlDefinition, resolver);
	                        wsdlInterface.setWsdlDefinition(wsdlDefinition);
						} catch (InvalidInterfaceException e) {
							String wsdlfile = null;
							try {
								// The location may be absent. If reading it fails, the message is
								// produced without it.
								wsdlfile = wsdlDefinition.getLocation().toString();
							} catch (Exception ex) {								
								// location unavailable; report without it
							}
							throw new ContributionResolveException("Resolve wsdl interface("+portType.getElement().getQName()+") failed!"+(wsdlfile==null ? "" : "\nRefered WSDL file is:"+wsdlfile), e);
						}

                        // Add it to the resolver
                        resolver.addModel(wsdlInterface);
                    }
                }
            }
        }
        return wsdlInterface;
    }
	
	private WSDLInterface createWSDLInterface(String uri) throws ContributionReadException {
    	WSDLInterface wsdlInterface = wsdlFactory.createWSDLInterface();
        wsdlInterface.setUnresolved(true);

        // The expected form is "namespace#wsdl.interface(Name)". For example,
        // "urn:x#wsdl.interface(Foo)" gives namespace "urn:x" and name "Foo". The prefix length
        // and the final character are cut off without being compared.
        int index = uri.indexOf('#');
        if (index == -1) {
            throw new ContributionReadException("Invalid WSDL interface attribute: " + uri);
        }

        String namespace = uri.substring(0, index);
        String name = uri.substring(index + 1);
        name = name.substring("wsdl.interface(".length(), name.length() - 1);

        wsdlInterface.setName(new QName(namespace, name));
        return wsdlInterface;
    }
	
	// returns annotation only content
	private String extractAnnotation(String query) throws Exception {
		BufferedReader br = new BufferedReader(new StringReader(query));
		StringBuffer buf = new StringBuffer();		
		while(true){
			String line = br.readLine();
			if(line == null)
				break;
			line = line.trim();
			// After trimming, an annotation must open with "(:@" and close with ":)" on the same
			// line. All other lines are ignored, and each kept line is ended with "\n".
			if(line.startsWith("(:@")) {
				if(line.endsWith(":)"))
					buf.append(line).append("\n");
				else
					throw new Exception("Annotation declaration must being with \"(:@\", end with \":)\" and in the same line!");
			}
		}
		return buf.toString();		
	}

	/**
	 * Load the module and get the annotation 
	 * @param xqueryImplementation the implementation importing the module
	 * @param module the module location, relative to the implementation's location
	 * @return the annotation lines of the module
	 * @throws ContributionResolveException
	 */
	private String extractModuleAnnotation(XQueryImplementation xqueryImplementation, String module) throws ContributionResolveException {		
		try {
			// The base is the location URL with the relative location removed as literal text.
			// Example: URL "file:/a/b/q.xq" with location
			// "b/q.xq" gives "file:/a/". Module "m.xq" resolves to "b/m.xq", and the loaded URL is
			// "file:/a/b/m.xq".
			String baseURI = xqueryImplementation.getLocationURL().replace(xqueryImplementation.getLocation(), "");
			String relatedModule = new URI(xqueryImplementation.getLocation()).resolve(module).toString();
			
			// This prevents a double slash when the base and the resolved module both supply one.
			if(baseURI.endsWith("/") && relatedModule.startsWith("/"))
				relatedModule = relatedModule.substring(1);
			
			URL url = new URL(baseURI + relatedModule);
			String xqExpression = loadXQExpression(url);
			
			return extractAnnotation(xqExpression);
		} catch (FileNotFoundException e) {
			throw new ContributionResolveException(e);
		} catch (IOException e) {
			throw new ContributionResolveException(e);
		} catch (URISyntaxException e) {
			throw new ContributionResolveException(e);
		} catch (Exception e) {
			throw new ContributionResolveException(e);
		} 		
	}
}
