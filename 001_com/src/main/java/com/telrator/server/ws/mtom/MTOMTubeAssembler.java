package com.telrator.server.ws.mtom;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.pipe.ClientTubeAssemblerContext;
import com.sun.xml.ws.api.pipe.ServerTubeAssemblerContext;
import com.sun.xml.ws.api.pipe.Tube;
import com.sun.xml.ws.api.pipe.TubelineAssembler;
import com.sun.xml.ws.assembler.TubelineAssemblerFactoryImpl;

/**
 * Metro's tubelines (with the tubes of the port's policy, WS-Security among them), with an MTOMTube
 * at the head of the server's, so that responses carry their attachments as MTOM.
 */
public class MTOMTubeAssembler implements TubelineAssembler
{
    private final BindingID bindingID;
    private final TubelineAssembler standard;

    public MTOMTubeAssembler(BindingID bindingID)
    {
        this.bindingID = bindingID;
        this.standard = new TubelineAssemblerFactoryImpl().doCreate(bindingID);
    }

    public Tube createClient(ClientTubeAssemblerContext context)
    {
        return standard.createClient(context);
    }

    public Tube createServer(ServerTubeAssemblerContext context)
    {
        return new MTOMTube(standard.createServer(context));
    }

    public String toString()
    {
        return "MTOM tubeline for " + bindingID;
    }
}
