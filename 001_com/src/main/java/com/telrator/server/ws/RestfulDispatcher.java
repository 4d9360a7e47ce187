/*
 * Routes incoming JAX-WS restful requests to an operation binding and then hands them to procedure
 * or table handling. When a port binding is set, its operations are grouped by path template. Each
 * dispatch then matches the request's path info against those templates and its HTTP method
 * against each grouped operation. It stores the chosen binding in the composite container and
 * delegates to the matching handler. Any failure during dispatch, including finding no match,
 * becomes an XML error document rather than a thrown exception. setPortBinding must run before
 * dispatch, since the map starts empty.
 */
package com.telrator.server.ws;

import com.telrator.common.logging.Logger;
import com.telrator.common.ws.WSRuntimeException;
import com.telrator.common.ws.binding.WSOperationBinding;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.common.ws.binding.rest.HTTPMethod;
import com.telrator.common.ws.binding.rest.RestfulOperationBinding;
import com.telrator.common.ws.binding.rest.RestfulPortBinding;
import com.telrator.common.ws.binding.rest.RestfulProcedureBinding;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.ws.boot.CompositeContainer;
import com.sun.jersey.api.uri.UriTemplate;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.api.server.WSEndpoint;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

/**
 * Dispatcher for JAX-WS based server side restful web services. It is configured 
 * with the corresponding 
 * {@link com.telrator.common.ws.binding.rest.RestfulPortBinding RestfulPortBinding}.
 */
public class RestfulDispatcher extends WSDispatcher<Source, RestfulPortBinding> {

	  private static final Logger logger = Logger.getLogger(RestfulDispatcher.class);

	  /**
	   * Keyed by path template, and each value lists the operations that share that template. The
	   * map stays empty until setPortBinding is called, so an earlier dispatch finds no match.
	   */
	  private Map<String, Collection<RestfulOperationBinding>> operationBindingMap = 
	    Collections.emptyMap();
	  
	  @Override
	  public void setPortBinding(RestfulPortBinding portBinding) {
	     super.setPortBinding(portBinding);
	 		 buildOperationBindingMap(portBinding);
	  }

	  private void buildOperationBindingMap(RestfulPortBinding portBinding) {

	         // A fresh map replaces any earlier one, so setting a new port binding drops the
	         // previous routes. For example, GET and DELETE operations that both use
	         // /customers/{id} end up as one key with a two-element list.
	         operationBindingMap = new HashMap<String, Collection<RestfulOperationBinding>>();
	         
	         for(RestfulOperationBinding operationBinding : portBinding.getOperationBindings()){
	             String path = operationBinding.getOperationPathTemplate();
	             // Operations without a path template are left out and can never be selected by
	             // dispatch.
	             if(path != null){
	                 Collection<RestfulOperationBinding> operationsList = operationBindingMap.get(path);
	                 if(operationsList == null){
	                     operationsList = new ArrayList<RestfulOperationBinding>();
	                 }
	                 operationsList.add(operationBinding);
	                 operationBindingMap.put(path, operationsList);
	             }
	         }
	  }

	  @Override
	  public Source dispatch(WebServiceContext wsContext, MessageContext context,
	                              TransactionContext tcontext, Source request) {

	         if (logger.isDebug()) {
	            logger.debug("Dispatching rest request " + portBinding.getEndpointUrlPath());
	         }
	         // These keys are the standard JAX-WS MessageContext properties for path info and the
	         // HTTP method.
	         String pathInfo = (String)context.get("javax.xml.ws.http.request.pathinfo");
           if (logger.isDebug()) {
              logger.debug("Path info is " + pathInfo);
           }

           String requestMethod = (String) context.get("javax.xml.ws.http.request.method");

	       try {
	         Map<String, String> params = new HashMap<String, String>();
	         RestfulOperationBinding operationBinding = null;
	        
	          // search through operations looking for a match to the pathInfo and the HTTP method.
	          for(String pathTemplate : operationBindingMap.keySet()){
	              
	              // Templates are parsed again on every request, and one that fails to parse is
	              // logged and skipped rather than failing the dispatch.
	              UriTemplate uriTemplate = null;
	              try {
	                  uriTemplate = new UriTemplate(pathTemplate);
	              } catch(Exception e){
	                  logger.log("Unable to build UriTemplate for " + pathTemplate);
	              }

	              if(uriTemplate != null &&
	                  uriTemplate.match(pathInfo, params)){

	                  Collection<RestfulOperationBinding> operationsList = operationBindingMap.get(pathTemplate);
	                
	                  // The first operation under the matched template whose HTTP method equals
	                  // the request's method wins, and only then are the extracted template
	                  // variables published under procedureParameters. HTTPMethod.valueOf throws
	                  // for a method name with no enum constant, which the outer catch turns into
	                  // an error document.
	                  for ( RestfulOperationBinding binding : operationsList ) {
	                    operationBinding = binding;
	                    if ( operationBinding.getHTTPMethod() != HTTPMethod.valueOf(requestMethod) ) {
	                      operationBinding = null;
	                      continue;
	                    }
	                    if (logger.isDebug()) {
                        logger.debug( "Matched resource " + operationBinding.getResourceName() );
                      }
	                    context.put( "procedureParameters", params );
	                    break;
	                  }
	                  // Stops at the first template that both matches and has an operation for
	                  // this method. When several templates match, the HashMap's iteration order
	                  // decides which one is tried first.
	                  if ( operationBinding != null ) 
	                    break;
	              }
	          }
	             
	          if(operationBinding == null){
	              throw new WSRuntimeException(1900200, new Object[]{pathInfo});
	          }


          // Store the operation binding in the container
	      if ( compositeContainer == null ) {
	        Container container = ((WSEndpoint)wsContext.getMessageContext().get(WSEndpoint.class.getName())).getContainer();
	        compositeContainer = (CompositeContainer) container;
	      }
	      compositeContainer.setOperationBinding(operationBinding);

	      switch (HTTPMethod.valueOf(requestMethod) ) {

	             case GET: case HEAD:  case POST: case PUT: case DELETE:
	            	 // Only procedure bindings receive the request body, while table requests are
	            	 // built from the binding and the context alone.
	            	 if(operationBinding instanceof RestfulProcedureBinding){
	            		 return handleProcedureRequest(operationBinding, request, tcontext, context);
	            	 } else {
	            		 return handleTableRequest(operationBinding, tcontext, context);
	            	 }
	          default: 
	                    throw new WSRuntimeException(1900201, new Object[] {requestMethod});
	       }

	       } catch (Throwable e) {
          // The single caught throwable is wrapped in a stack to fit the shared error-encoding
          // signature.
          Stack<Throwable> throwables = new Stack<Throwable>();
          throwables.push( e );
	        return encapsulatErrorMessage(throwables);
	       }
	  }

	  @Override
	  protected Source encapsulatErrorMessage( Stack<Throwable> throwables ) {
	        StringWriter sw = new StringWriter();
	        sw.append("<error xmlns=\'www.telrator.com\'>");
	        StringWriter trace = new StringWriter();
	        PrintWriter pw = new PrintWriter(trace);
	        // Full stack traces go only to the log. The returned document carries just the
	        // non-null messages, one per line, in stack order from bottom to top.
	        for(int i=0;i<throwables.size();i++) {
	        	throwables.get(i).printStackTrace( pw );
	        	pw.println();
	        }
	        pw.flush();
	        logger.log(trace.toString());
	        StringBuilder messages = new StringBuilder();
	        for(int i=0;i<throwables.size();i++) {
	        	String msg = throwables.get(i).getMessage();
	        	if (msg != null) {
	        		messages.append(msg).append('\n');
	        	}
	        }
	        sw.append(escapeXmlText(messages.toString()));
	        sw.append("</error>");
	        return new StreamSource(new StringReader(sw.toString()));
	  }

	  private static String escapeXmlText(String text) {
	        StringBuilder sb = new StringBuilder(text.length());
	        for (int i = 0; i < text.length(); i++) {
	            char c = text.charAt(i);
	            switch (c) {
	                case '&': sb.append("&amp;"); break;
	                case '<': sb.append("&lt;"); break;
	                case '>': sb.append("&gt;"); break;
	                default:
	                    // Control characters other than tab, newline and carriage return are
	                    // dropped because XML 1.0 does not allow them, and markup characters are
	                    // escaped, so "a<b" becomes "a&lt;b".
	                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
	                        sb.append(c);
	                    }
	            }
	        }
	        return sb.toString();
	  }

	    @Override
	    protected Source encodeResponse(MessageContext messageContext, WSOperationBinding operationBinding,
	                                     Request request) {

	        // Delegates to the superclass's four-argument form, always passing true.
	        return super.encodeResponse(messageContext, operationBinding, request, true);
	    }
	}
