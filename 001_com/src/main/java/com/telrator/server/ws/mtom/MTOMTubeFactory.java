/*
 * Tube factory that builds an MTOMTube for client and server tubelines alike, each with the
 * current head of the tubeline being assembled as its next tube.
 */
package com.telrator.server.ws.mtom;

import com.sun.xml.ws.api.pipe.Tube;
import com.sun.xml.ws.assembler.dev.ClientTubelineAssemblyContext;
import com.sun.xml.ws.assembler.dev.ServerTubelineAssemblyContext;
import com.sun.xml.ws.assembler.dev.TubeFactory;

import javax.xml.ws.WebServiceException;

public class MTOMTubeFactory implements TubeFactory
{

    @Override
    public Tube createTube(ClientTubelineAssemblyContext ctx)
            throws WebServiceException
    {
        return new MTOMTube(ctx.getTubelineHead());
    }

    @Override
    public Tube createTube(ServerTubelineAssemblyContext ctx)
            throws WebServiceException
    {
        return new MTOMTube(ctx.getTubelineHead());
    }

}
