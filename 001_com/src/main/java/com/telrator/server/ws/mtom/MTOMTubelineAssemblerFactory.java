/*
 * Gives the JAX-WS runtime an MTOMTubeAssembler for each binding ID it asks for.
 */
package com.telrator.server.ws.mtom;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.pipe.TubelineAssembler;
import com.sun.xml.ws.api.pipe.TubelineAssemblerFactory;

public class MTOMTubelineAssemblerFactory extends TubelineAssemblerFactory
{
    /**
     * create a MTOMTubeAssembler
     */
    @Override
    public TubelineAssembler doCreate(BindingID bindingID) {
        return new MTOMTubeAssembler(bindingID);
    }

}
