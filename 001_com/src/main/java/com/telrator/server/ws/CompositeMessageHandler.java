/*
 * A JAX-WS message handler that, for inbound messages, gathers the message's attachments into a
 * map keyed by content ID and stores it in the context under the standard inbound-attachments
 * property. Outbound messages pass through unchanged. handleMessage always returns true so
 * processing continues, and handleFault always returns false.
 */
package com.telrator.server.ws;

import com.sun.xml.ws.api.handler.MessageHandler;
import com.sun.xml.ws.api.handler.MessageHandlerContext;
import com.sun.xml.ws.api.message.Attachment;
import com.sun.xml.ws.api.message.AttachmentSet;
import com.sun.xml.ws.api.message.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;

public class CompositeMessageHandler implements MessageHandler<MessageHandlerContext> 
{
    @Override
    public Set<QName> getHeaders() 
    {
        // Null here means the handler declares no headers of its own.
        return null;
    }

	@SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(MessageHandlerContext context) 
    {
    	 Message message = context.getMessage();
    	 
    	 // Unboxed at the if below, so the context must carry this standard property.
    	 Boolean outboundProperty = (Boolean) context.get("javax.xml.ws.handler.message.outbound");
		 Map<String, DataHandler> attachements = null;
		 
         if (outboundProperty) { 
        	 
        	 attachements = (Map<String, DataHandler>) context.get("javax.xml.ws.binding.attachments.outbound");
        	 
        	 Set<String> keys = attachements.keySet();
        	 
        	 
         }
         
         else { 
        
        	 attachements = (Map<String, DataHandler>) context.get("javax.xml.ws.binding.attachments.inbound");
        	 attachements = new HashMap<String, DataHandler>();
        	 
        	 message = context.getMessage();
    		 AttachmentSet as = message.getAttachments();
    		 Iterator<Attachment> iter = as.iterator();
    		 
    		 while (iter.hasNext()) {
    			 Attachment attch =  iter.next();
    			 // Attachments that share a content ID overwrite one another, and the last one
    			 // iterated is kept.
    			 attachements.put(attch.getContentId(), attch.asDataHandler());
    		 }
    		 context.put("javax.xml.ws.binding.attachments.inbound", attachements);
         }

        return true;
    }

    @Override
    public boolean handleFault(MessageHandlerContext context) {
        // Returning false stops later handlers from processing the fault.
        return false;
    }

    @Override
    public void close(MessageContext context) {
    }
}
