/*
 * JAX-WS filter tube that passes requests through untouched. On the response path it replaces the
 * packet's message with an MTOMMessage wrapping it.
 */
package com.telrator.server.ws.mtom;

import com.sun.istack.NotNull;
import com.sun.xml.ws.api.message.Message;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.pipe.NextAction;
import com.sun.xml.ws.api.pipe.Tube;
import com.sun.xml.ws.api.pipe.TubeCloner;
import com.sun.xml.ws.api.pipe.helper.AbstractFilterTubeImpl;

public class MTOMTube extends AbstractFilterTubeImpl
{
    protected MTOMTube(Tube next)
    {
        super(next);
    }
   
    /**
     * Copy constructor used by copy when the runtime clones the tubeline.
     */
    protected MTOMTube(AbstractFilterTubeImpl that, TubeCloner cloner)
    {
        super(that, cloner);
    }
   
    @Override
    public MTOMTube copy(TubeCloner cloner)
    {
        return new MTOMTube(this, cloner);
    }
   
    @Override
    public NextAction processResponse(Packet packet)
    {
        Message message = packet.getMessage();
        // The wrapping happens before the null check, so a packet with no message also gets an
        // MTOMMessage around null.
        Message newMsg = new MTOMMessage(message);
        packet.setMessage(newMsg);
        if (message==null)
            return super.processResponse(packet);
        else
            return super.processResponse(packet);
    }
   
    /**
     * Passes the request on to the next tube unchanged.
     */
    @NotNull
    public NextAction processRequest(Packet request)
    {
        return doInvoke(next, request);
    }
}
