/*
 * Serves HTTP GET calls for one REST binding by checking the Accept-Charset and Accept headers,
 * matching the path against the binding's operation URI templates and choosing a response media
 * type. It then maps path and query parameters onto string arguments for a Java interface
 * operation and invokes that operation through the runtime wire. Parameter values also become SQL
 * where nodes, and a row limit becomes an option, both stored in SqlTlv and cleared in service's
 * finally block at the end of each request. processJavaArguments must run before
 * processQueryParameters, because it removes the query keys it consumes so that the leftovers can
 * be validated. The result body is written as JSON or XML with JAXB, and the elapsed times go to
 * ServerProfile.
 */
package com.telrator.server.soa.runtime.binding.rest.provider;

import com.telrator.cdms.services.parser.Column;
import com.telrator.cdms.services.parser.LeafWhereNode;
import com.telrator.cdms.services.parser.Literal;
import com.telrator.cdms.services.parser.NullPredicate;
import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.cdms.services.parser.WhereNode;
import com.telrator.common.StackTraceUtil;
import com.telrator.common.soa.annotation.Projection;
import com.telrator.data.DataType;
import com.telrator.data.coder.JavaObjectCoder;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.soa.runtime.binding.ExchangeTlv;
import com.telrator.server.soa.runtime.binding.rest.RestBinding;
import com.telrator.server.soa.runtime.core.CisMessage;
import com.telrator.server.soa.runtime.implementation.cis.SqlTlv;
import com.metaparadigm.jsonrpc.MarshallException;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;
import com.sun.jersey.api.uri.UriTemplate;
import com.sun.jersey.json.impl.JSONHelper;
import com.sun.jersey.json.impl.writer.JsonXmlStreamWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.tuscany.sca.databinding.jaxb.JAXBContextHelper;
import org.apache.tuscany.sca.interfacedef.InterfaceContract;
import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.interfacedef.java.JavaOperation;
import org.apache.tuscany.sca.invocation.Message;
import org.apache.tuscany.sca.invocation.MessageFactory;
import org.apache.tuscany.sca.runtime.RuntimeComponentService;
import org.apache.tuscany.sca.runtime.RuntimeWire;
import org.json.JSONObject;

/**
 * Each instance serves a single binding: the constructor sets the transient fields and requests
 * only read them, while jsonCache fills lazily across requests.
 */
public class CisRestServiceServlet extends HttpServlet
{
    private static final String JSON_MIME = "application/json";
    private static final String XML_MIME = "application/xml";

    transient MessageFactory messageFactory;
    transient RestBinding binding;
    transient String serviceName;
    transient Object serviceInstance;
    transient RuntimeComponentService componentService;
    transient InterfaceContract serviceContract;
    transient Class<?> serviceInterface;
    /**
     * Holds one JSON JAXB context per result class; it is a concurrent map because the container
     * may run service on several threads at once.
     */
    private ConcurrentMap<Class, JAXBContext> jsonCache = new ConcurrentHashMap<Class, JAXBContext>();

    public CisRestServiceServlet(MessageFactory messageFactory, RestBinding binding, RuntimeComponentService componentService, InterfaceContract serviceContract,
            Class<?> serviceInterface, Object serviceInstance)
    {
        super();
        this.messageFactory = messageFactory;
        this.binding = binding;
        this.serviceName = binding.getName();
        this.componentService = componentService;
        this.serviceContract = serviceContract;
        this.serviceInterface = serviceInterface;
        this.serviceInstance = serviceInstance;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // totalTime and both write times are kept in nanoseconds until the finally block converts
        // them, while executeTime is already converted to milliseconds when it is measured.
        long totalTime = System.nanoTime();
        long writeXmlTime = 0;
        long writeJsonTime = 0;
        long executeTime = 0;
        try
        {
            // GET is the only method allowed
            String httpMethod = request.getMethod();
            if (!"GET".equals(httpMethod))
            {
                // Any method other than GET gets a 405 response carrying an Allow header.
                response.addHeader("Allow", "GET");
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED); // 405
                return;
            }

            // Application must accept UTF-8
            String acceptCharset = request.getHeader("ACCEPT-CHARSET");
            // A missing or blank header accepts any charset. For example, "ISO-8859-1;q=0.5,
            // utf-8" passes on its second entry, but "iso-8859-1" alone gets a 406.
            if (acceptCharset != null)
            {
                acceptCharset = acceptCharset.trim();
                if (acceptCharset.length() != 0)
                {
                    boolean matched = false;
                    for (String acceptedCharset : acceptCharset.split(","))
                    {
                        acceptedCharset = acceptedCharset.split(";")[0].trim(); // TODO: check quality value when there are multiple matches.
                        if ("*".equals(acceptedCharset) || "UTF-8".equalsIgnoreCase(acceptedCharset))
                        {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched)
                    {
                        response.sendError(
                                HttpServletResponse.SC_NOT_ACCEPTABLE, // 406
                                "Unacceptable charset " + escapeHtml(acceptCharset)
                        );
                        return;
                    }
                }
            }
            // Get the operation name from the URI
            String pathParameter = request.getPathInfo();

            // initialize request variables
            String requestMimeType = request.getContentType();
            String accept = request.getHeader("ACCEPT");
            // This is a mutable copy because processJavaArguments removes the query keys it
            // consumes, which leaves the container's own map unchanged.
            Map<String, String[]> queryParameters = new HashMap<String, String[]>(request.getParameterMap());
            String requestURI = request.getRequestURI();

            // sort out what the requester will accept
            List<MediaType> acceptTypes = new ArrayList<MediaType>();
            // Quality parameters are dropped and the client's order is kept, so "text/html;q=0.9,
            // application/json" becomes [text/html, application/json].
            if (accept != null && !"".equals(accept))
            {
                String[] s = accept.split(",");
                for (String a : s)
                {
                    a = a.trim();

                    if (a.indexOf(';') > -1)
                    {
                        // ignore stuff like quality
                        a = a.split(";")[0].trim();
                    }
                    try
                    {
                        if ("*".equals(a)) // illegal mime type
                            a = "*/*";
                        acceptTypes.add(MediaType.valueOf(a));
                    }
                    catch (Exception e)
                    {
                        response.sendError(
                                HttpServletResponse.SC_NOT_ACCEPTABLE, // 406
                                "Illegal mime type: " + escapeHtml(a) + " in ACCEPT header: " + escapeHtml(accept)
                        );
                        return;
                    }
                }
            }
            else
            {
                acceptTypes.add(new MediaType());
            }
            // accept cannot be null here, because more than one entry only comes from a non-empty
            // header.
            if (acceptTypes.size() > 1 && accept.indexOf('*') > -1)
            {
                // sort the accept order for */* or something/*
                sortMime(acceptTypes);
            }

            // get the runtime wire for this binding
            RuntimeWire wire = componentService.getRuntimeWire(binding, serviceContract);

            // find the REST operation.
            Map<String, String> pathParameters = new HashMap<String, String>();
            // The first operation, in binding order, whose method and URI template match wins, and
            // its decoded template variables fill pathParameters.
            RestBinding.Operation restOperation = findOperation(pathParameter, httpMethod, pathParameters);
            if (restOperation == null)
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            // find the matching MIME type
            MediaType output = getMime(acceptTypes, restOperation);

            // are we going to give the user what they requested
            if (output == null)
            {
                response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, // 406
                        "Mime types not accepted: " + escapeHtml(accept));
                return;
            }

            // find matching java operation.
            List<String> arguments = new ArrayList<String>();
            // Besides picking the method, this builds the argument strings, adds where nodes to
            // SqlTlv and consumes query keys. Its exceptions reach the outer catch and become a
            // 500.
            Operation operation = findJavaOperation(restOperation, pathParameters, queryParameters, arguments);
            if (operation == null)
            {
                String msg = "Unable to find Java method: " + restOperation.getOperationName() +
                        " in Java interface " + serviceContract.getInterface() + ".\nPlease check your deployment bundle.";
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
                return;
            }

            // process the request.
            Message requestMessage = messageFactory.createMessage();
            requestMessage.setOperation(operation);
            // pass the incoming request along in the message headers
            requestMessage.getHeaders().add(request);
            // we need to set the binding before invocation
            if (requestMessage instanceof CisMessage)
                ExchangeTlv.setBinding("restBinding");
            // There is one string per Java parameter, in declaration order, as built by
            // processJavaArguments.
            Object[] args = arguments.toArray(new String[arguments.size()]);
            requestMessage.setBody(args);
            Message responseMessage = null;

            try
            {
                // Only query keys not consumed by @QueryParam arguments remain here, and any key
                // other than the row-limit or filter parameter gives a 400.
                processQueryParameters(restOperation, queryParameters);
            }
            catch (Exception e)
            {
                ExchangeTlv.clearBinding();
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, escapeHtml(e.getMessage()));
                return;
            }

            try
            {
                long t = System.nanoTime();
                responseMessage =
                        wire.getInvocationChain(operation).getHeadInvoker().invoke(requestMessage);
                executeTime = (System.nanoTime() - t) / 1000000;
            }
            catch (RuntimeException re)
            {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
            finally
            {
                // we can remove the binding now.
                ExchangeTlv.clearBinding();
            }

            // get the response.
            if (responseMessage.isFault())
            {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
            else
            {
                try
                {
                    response.setContentType(output.toString());
                    Object result = responseMessage.getBody();
                    // A null body gives a 204, with the content type already set.
                    if (result == null)
                    {
                        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                        return;
                    }

                    PrintWriter out = response.getWriter();
                    // The comparison is on the exact string. Any other chosen type leaves the body
                    // empty but keeps its content type.
                    if (output.toString().equals(JSON_MIME))
                    {
                        long t = System.nanoTime();
                        writeJSON(result, out);
                        writeJsonTime = System.nanoTime() - t;
                    }
                    else if (output.toString().equals(XML_MIME))
                    {
                        long t = System.nanoTime();
                        writeXml(result, out);
                        writeXmlTime = System.nanoTime() - t;
                    }

                    out.flush();
                    out.close();
                }
                catch (Exception e)
                {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        }
        catch (Throwable t)
        {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        finally
        {
            // SqlTlv is cleared on every exit, including early returns and the where nodes added
            // during argument processing, so this request's filter and row-limit state does not
            // remain afterwards.
            SqlTlv.clear();

            ServerProfile.setTime("request.client.rest", (System.nanoTime() - totalTime) / 1000000);
            // At most one output time is recorded, XML taking precedence, and zero values are
            // skipped.
            if (writeXmlTime != 0)
            {
                ServerProfile.setTime("request.client.rest.output.xml", writeXmlTime / 1000000);
            }
            else if (writeJsonTime != 0)
                ServerProfile.setTime("request.client.rest.output.json", writeJsonTime / 1000000);
            if (executeTime != 0)
                ServerProfile.setTime("request.client.rest.operation", executeTime);
        }
    }

    /**
     * Replaces the five characters & < > " ' with entities, and returns null for null. Example:
     * a<b'c becomes a&lt;b&#39;c.
     */
    private static String escapeHtml(String s)
    {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray())
        {
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Combines the operation's configured row limit with the request's row-limit parameter. For
     * example, a configured 100 with a request of 50 gives 50, a request of 500 gives 100, and a
     * request of 0 keeps 100. With no configured limit, the request value is used as is, so a
     * request of 20 gives 20. Any other unknown key throws, which service reports as a 400.
     */
    private void processQueryParameters(RestBinding.Operation op, Map<String, String[]> queryParameters)
    {
        if (queryParameters.isEmpty())
        {
            if ( op.getRowLimit() > 0 )
            {
                Map<String, String> options = new HashMap<String, String>();
                options.put("MAX_ROWS_LIMIT", Integer.toString(op.getRowLimit()));
                SqlTlv.setOptions(options);
            }
            return;
        }

        int rowLimit = op.getRowLimit() > 0 ? op.getRowLimit() : 0;
        for (String key : queryParameters.keySet())
        {
            if (key.equals(op.getRowLimitQueryParameter()))
            {
                String[] v = queryParameters.get(key);
                // A repeated parameter such as limit=1&limit=2 is rejected, just as an absent
                // value would be.
                if (v.length != 1)
                    throw new IllegalArgumentException("Illegal row limit parameter: " + op.getRowLimitQueryParameter());
                int i = -1;
                try
                {
                    i = Integer.valueOf(v[0]);
                }
                catch (NumberFormatException nfe)
                {
                    throw new IllegalArgumentException(
                            "Row limit parameter must be a number: " + op.getRowLimitQueryParameter(), nfe);
                }
                // When a limit is configured, a non-positive request value is ignored. Without
                // one, a value such as -5 is kept but is then dropped by the positive check below.
                rowLimit = rowLimit == 0 ? i : (i > 0 ? Math.min(rowLimit, i) : rowLimit);
            }
            else if (key.equals(op.getWhereFilterQueryParameter()))
            {
                String[] values = queryParameters.get(key);
                if (values.length != 1)
                    throw new IllegalArgumentException();
                String filterString = values[0].trim();
                // A blank filter is skipped without touching SqlTlv.
                if ("".equals(filterString))
                    continue;

                try
                {
                    // Parser failures are rewrapped so that service answers with a 400 and the
                    // filter text.
                    WhereNode where = ParserImpl.parseFilter(filterString);
                    SqlTlv.setWhereNode(where);
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException(
                            "Unable to parse filter: " + op.getWhereFilterQueryParameter() + "=" + filterString, e);
                }
            }
            else
            {
                // unknown parameter
                throw new IllegalArgumentException("Unknown query parameter: " + key);
            }
        }

        // The option is only set when the final limit is positive.
        if (rowLimit > 0)
        {
            Map<String, String> options = new HashMap<String, String>();
            options.put("MAX_ROWS_LIMIT", Integer.toString(rowLimit));
            SqlTlv.setOptions(options);
        }
    }

    /**
     * Builds each template from the prefix plus the operation URI and matches it against the full
     * URI; otherwise it works like the two-argument overload.
     */
    private RestBinding.Operation findOperation(String prefix, String uri, String httpMethod, Map<String, String> pathParameters)
            throws UnsupportedEncodingException
    {
        RestBinding.Operation operation = null;
        for (RestBinding.Operation op : binding.getOperations())
        {
            if (!op.getMethod().equals(httpMethod))
                continue;
            String s = prefix;
            if (op.getUri() != null)
            {
                s += op.getUri();
            }

            if (new UriTemplate(s).match(uri, pathParameters))
            {
                for (Map.Entry<String, String> entry : pathParameters.entrySet())
                {
                    // URLDecoder also turns '+' into a space. For example, a template "/{id}"
                    // matched against "/a%20b" gives id = "a b".
                    entry.setValue(URLDecoder.decode(entry.getValue(), "UTF-8"));
                }
                operation = op;
                break;
            }
        }
        return operation;
    }

    /**
     * The template is the operation URI alone, or an empty string when it is null, and it is
     * matched against the servlet's path info.
     */
    private RestBinding.Operation findOperation(String pathInfo, String httpMethod, Map<String, String> pathParameters)
            throws UnsupportedEncodingException
    {
        RestBinding.Operation operation = null;
        for (RestBinding.Operation op : binding.getOperations())
        {
            if (!op.getMethod().equals(httpMethod))
                continue;
            String s = "";
            if (op.getUri() != null)
            {
                s += op.getUri();
            }

            if (new UriTemplate(s).match(pathInfo, pathParameters))
            {
                for (Map.Entry<String, String> entry : pathParameters.entrySet())
                {
                    entry.setValue(URLDecoder.decode(entry.getValue(), "UTF-8"));
                }
                operation = op;
                break;
            }
        }
        return operation;
    }

    /**
     * Takes the first interface operation whose name matches ignoring case, and appends its
     * argument strings to the caller's list.
     */
    private Operation findJavaOperation(RestBinding.Operation operation, Map pathParameters, Map<String, String[]> queryParameters, List<String> arguments)
    {
        // find the operation that matches the name
        List<Operation> operations = serviceContract.getInterface().getOperations();
        for (Operation o : operations)
        {
            if (o.getName().equalsIgnoreCase(operation.getOperationName()))
            {
                List operationArguments = processJavaArguments(o, pathParameters, queryParameters);
                if (operationArguments == null)
                    continue; // error parsing arguments, skip the operation
                arguments.addAll(operationArguments);
                return o;
            }
        }
        return null;
    }

    private List<String> processJavaArguments(Operation o, Map<String, String> pathParameters, Map<String, String[]> queryParameters)
    {
        List<String> out = new ArrayList<String>();
        if (!(o instanceof JavaOperation))
            throw new IllegalArgumentException("Implementation must be java.");
        JavaOperation javaOperation = (JavaOperation)o;
        Method javaMethod = javaOperation.getJavaMethod();
        Annotation[][] annotations = javaMethod.getParameterAnnotations();
        List<String> usedQueryParameters = new ArrayList<String>();
        List<String> usedPathParameters = new ArrayList<String>();

        int index = -1;
        for (Annotation[] parameterAnnotations : annotations)
        {
            index++;
            // index follows the annotation array, which has one entry per parameter in declaration
            // order.
            Class parameterType = javaMethod.getParameterTypes()[index];
            DefaultValue defaultValue = null;

            // first find the default value
            for (Annotation annotation : parameterAnnotations)
            {
                if (annotation.annotationType() == DefaultValue.class)
                {
                    defaultValue = (DefaultValue)annotation;
                    break;
                }
            }
            String name = null;
            String value = null;
            String path = null;
            String resourceType = null;

            for (Annotation annotation : parameterAnnotations)
            {
                // we only care about PathParam, QueryParam and Projection
                if (annotation.annotationType() == PathParam.class)
                {
                    PathParam pathParam = (PathParam)annotation;
                    // A PathParam never replaces a name that is already set, but a later
                    // QueryParam or Projection does overwrite it.
                    if (name == null) name = pathParam.value(); // keep a name that is already set
                    if (pathParameters.containsKey(pathParam.value()))
                    {
                        value = pathParameters.get(pathParam.value());
                        usedPathParameters.add(pathParam.value());
                    }
                }
                else if (annotation.annotationType() == QueryParam.class)
                {
                    QueryParam queryParam = (QueryParam)annotation;
                    name = queryParam.value();
                    if (queryParameters.containsKey(queryParam.value()))
                    {
                        // @QueryParam has 0 or 1 values
                        String[] values = queryParameters.get(queryParam.value());
                        // Only the first value is used, so a second occurrence of the same key is
                        // ignored.
                        value = values[0];
                        usedQueryParameters.add(queryParam.value());
                    }
                    else if (defaultValue != null)
                        value = defaultValue.value();
                }
                else if (annotation.annotationType() == Projection.class)
                {
                    Projection columnMapping = (Projection)annotation;
                    name = columnMapping.name();
                    // Empty annotation strings mean "not set", so only a non-empty path with type
                    // TABLE scopes the node below.
                    path = "".equals(columnMapping.path()) ? null : columnMapping.path();
                    resourceType = "".equals(columnMapping.type()) ? null : columnMapping.type();
                }
            }

            // A parameter with no binding annotation gets its DefaultValue, or else the Java zero
            // value: "0", "false", the NUL character, or null for object types. This covers all
            // eight primitive types.
            if (name == null)
            {
                if (defaultValue != null)
                {
                    out.add(defaultValue.value());
                    continue;
                }
                // we don't have parameters, assign the java-default value
                // we have a limited number of java variable types in the parameter list
                if (parameterType.isPrimitive())
                {
                    if (parameterType == int.class ||
                            parameterType == short.class ||
                            parameterType == byte.class ||
                            parameterType == long.class ||
                            parameterType == float.class ||
                            parameterType == double.class)
                    {
                        out.add("0");
                    }
                    else if (parameterType == boolean.class)
                    {
                        out.add("false");
                    }
                    else if (parameterType == char.class)
                    {
                        out.add(Character.toString((char)0x0));
                    }
                }
                else
                {
                    out.add(null);
                }
            }
            else
            {
                // The raw value is added before the BIT conversion, so the argument keeps "true"
                // while the SQL literal gets "1".
                out.add(value);
                DataType dt = JavaObjectCoder.createDataTypeForJavaClass(parameterType);
                boolean isNull = false;
                // OTHER falls back to a VARCHAR literal, and every other type keeps its own data
                // type.
                if (dt == JdbcDataTypes.OTHER)
                    dt = JdbcDataTypes.VARCHAR;
                else if (dt == JdbcDataTypes.VARCHAR)
                {
                    // already good
                }
                else if (dt == JdbcDataTypes.BIT)
                {
                    if ("true".equals(value))
                        value = "1";
                    else if ("false".equals(value))
                        value = "0";
                }
                // An absent value (a missing path key, or a missing query key with no default) or
                // the text "null" becomes an IS NULL predicate instead of an equality.
                if ("null".equals(value) || value == null)
                    isNull = true;
                WhereNode node = null;
                if (isNull == true)
                {
                    NullPredicate n = new NullPredicate();
                    n.setValue(new Column(name));
                    node = n;
                }
                else
                {
                    LeafWhereNode leaf = new LeafWhereNode();
                    leaf.setOp("=");
                    leaf.setLeft(new Column(name));
                    try
                    {
                        // A value that the Literal cannot build for dt, such as "abc" for an int,
                        // becomes a RuntimeException that service reports as a 500.
                        leaf.setRight(new Literal(dt, value));
                        node = leaf;
                    }
                    catch (Exception e)
                    {
                        String msg = "Invalid input for path parameter '" + name +
                                "'.  The input '" + value + "' is invalid for data type " +
                                JdbcDataTypes.getBestJdbcDataTypeName(dt);
                        throw new RuntimeException(msg, e);
                    }
                }
                if (path != null && "TABLE".equalsIgnoreCase(resourceType))
                {
                    SqlTlv.addWhereNode(path, node);
                }
                else
                {
                    SqlTlv.addWhereNode(node);
                }
            }
        }
        // remove used query parameters, so that the remaining ones
        // can be checked for errors in processQueryParameters.
        for (String key : usedQueryParameters)
        {
            queryParameters.remove(key);
        }

        // if there are any path parameters, make sure they were used.
        if (!pathParameters.isEmpty())
        {
            Map<String, String> copy = new HashMap<String, String>(pathParameters);
            for (String s : usedPathParameters)
                copy.remove(s);
            if (!copy.isEmpty())
                throw new IllegalArgumentException("Path parameters " + copy.keySet() +
                        " are not used in the java interface.");
        }
        return out;
    }

    private void sortMime(List<MediaType> accept)
    {
        // put more generic wildcard mime types later in the accept list
        ListIterator<MediaType> it = accept.listIterator();
        boolean hasWildCard = false;
        List wildcardSubtypes = new ArrayList();
        while (it.hasNext())
        {
            MediaType m = it.next();
            if (m.isWildcardType())
            {
                it.remove();
                hasWildCard = true;
                continue;
            }
            if (m.isWildcardSubtype())
            {
                it.remove();
                wildcardSubtypes.add(m);
            }
        }
        accept.addAll(wildcardSubtypes);
        if (hasWildCard)
            accept.add(new MediaType());
    }

    private MediaType getMime(List<MediaType> accept, RestBinding.Operation operation)
    {
        for (MediaType m : accept)
        {
            for (MediaType m2 : operation.getMime())
            {
                if (m2.isCompatible(m))
                    return m2;
            }
        }
        return null;
    }

    /**
     * Marshals the object straight to the writer with a JAXB context created on each call, and
     * writes nothing for null.
     */
    private void writeXml(Object object, Writer writer) throws JAXBException
    {
        if (object == null)
        {
            // nothing to write...
            return;
        }
        QName qname = new QName("");
        JAXBElement element = new JAXBElement(qname, object.getClass(), object);
        JAXBContext context = JAXBContextHelper.createJAXBContext(object.getClass());
        Marshaller m = context.createMarshaller();
        m.marshal(object, writer);
    }

    /**
     * null is written as the JSON literal null. Otherwise the object is marshalled through a JSON
     * stream writer whose root element name comes from the object's class.
     */
    private void writeJSON(Object source, Writer writer)
            throws MarshallException, IOException, JAXBException, XMLStreamException
    {
        if (source == null)
        {
            writer.write(JSONObject.NULL.toString());
            return;
        }
        // Assumes the object is a JAXB object.
        XMLStreamWriter jxsw = JsonXmlStreamWriter.createWriter(writer, JSONConfiguration.DEFAULT,
                JSONHelper.getRootElementName((Class) source.getClass()));
        JAXBContext context = null;
        context = jsonCache.get(source.getClass());
        // If two threads race here, putIfAbsent keeps the first context stored, while each thread
        // still uses the one it built for this call.
        if (context == null)
        {
            context = new JSONJAXBContext(source.getClass());
            jsonCache.putIfAbsent(source.getClass(), context);
        }
        Marshaller m = context.createMarshaller();
        m.marshal(source, jxsw);
        jxsw.flush();
    }
}
