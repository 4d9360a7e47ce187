/*
 * Acts as the JAX-WS container for a REST endpoint: it answers SPI lookups with an inner module
 * and the binding model, and holds the endpoint's document sources, operation binding and message
 * listener. setRestfulDocSources stores the sources and converts them into the documents list.
 * Unless one of those documents is a WSDL, it also indexes them in restDocs under fixed keys. The
 * operation binding and the listener are plain slots that other code sets and reads.
 */
package com.telrator.server.ws.boot;

import com.telrator.common.ws.binding.WSBindingModel;
import com.telrator.common.ws.binding.rest.RestfulOperationBinding;
import com.telrator.server.ws.MessageListener;
import com.sun.istack.NotNull;
import com.sun.xml.ws.api.server.BoundEndpoint;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.api.server.Module;
import com.sun.xml.ws.api.server.SDDocumentSource;
import com.sun.xml.ws.server.SDDocumentImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompositeContainer extends Container {
    /**
     * getBoundEndpoints hands out this list itself, so endpoints added through the returned list
     * accumulate here for the life of the container.
     */
    private final Module module = new Module() {
        private final List<BoundEndpoint> endpoints = new ArrayList<>();

        @Override
        @NotNull
        public List<BoundEndpoint> getBoundEndpoints() {
            return endpoints;
        }
    };

    WSBindingModel model;

    @Override
    public <T> T getSPI(final Class<T> spiType) {
        // The module lists the endpoint's adapters (ServerHttpAdapter) for the endpoint page.
        if (spiType == Module.class) return spiType.cast(module);
        // Until setModel is called, every SPI type except Module resolves to null.
        if (model == null) return null;
        if (spiType == WSBindingModel.class) {
            return spiType.cast(model);
        }
        return null;
    }

    public void setModel(WSBindingModel model) {
        this.model = model;
    }

    public WSBindingModel getModel() {
        return model;
    }

    public Map<String, SDDocumentImpl> restDocs = new HashMap<>();

    /**
     * Example: sources [a non-schema doc D, schema S1, schema S2] map csdl and CSDL to D, csd=1 to
     * S1 and csd=2 to S2; with several non-schema documents the last one wins. Null or empty input
     * is still stored, but conversion is skipped.
     */
    public void setRestfulDocSources(List<SDDocumentSource> documentSources) {
        this.documentSources = documentSources;
        if (documentSources == null || documentSources.size() == 0) {
            return;
        }
        int xsdnum = 1;
        convertDocs();
        // When any converted document is a WSDL, restDocs is left untouched even though documents
        // stays filled.
        if (isWSDL()) return;
        // the non-schema document is published as the CSDL, schemas are numbered
        for (int i = 0; i < documents.size(); i++) {
            if (!documents.get(i).isSchema()) {
                restDocs.put("csdl", documents.get(i));
                restDocs.put("CSDL", documents.get(i));
            } else {
                restDocs.put("csd=" + (xsdnum++), documents.get(i));

            }
        }
    }

    public boolean isWSDL() {


        for (int i = 0; i < documents.size(); i++) {
            if (documents.get(i).isWSDL()) {
                return true;
            }
        }
        return false;
    }


    public List<SDDocumentSource> getRestfulDocSources() {
        return documentSources;
    }


    private List<SDDocumentSource> documentSources;

    private List<SDDocumentImpl> documents = new ArrayList<>();

    /**
     * Appends one document per source, in source order; documentSources must be non-null here.
     */
    public void convertDocs() {
        for (int i = 0; i < documentSources.size(); i++) {
            documents.add(SDDocumentImpl.create(documentSources.get(i), null, null));
        }
    }


    private RestfulOperationBinding operationBinding = null;

    public void setOperationBinding(RestfulOperationBinding operationBinding) {
        this.operationBinding = operationBinding;
    }

    public RestfulOperationBinding getOperationBinding() {
        return operationBinding;
    }

    private MessageListener listener;

    public void registerMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    public MessageListener getListener() {
        return listener;
    }
}
