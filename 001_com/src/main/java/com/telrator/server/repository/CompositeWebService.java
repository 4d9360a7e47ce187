/*
 * Wraps a container whose children must all be type 9 entries, which getOperation returns as Link
 * operations. It also carries a web-service binding model stored as a marshalled string attribute.
 * Each child change either marks the object dirty or records a dependency on the child's path,
 * depending on ImpactApi.IS_DISABLE. The binding model is unmarshalled lazily into a cached field.
 * setBindingModel writes the attribute before updating the cache, so that cache and attribute
 * agree.
 */
package com.telrator.server.repository;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.ws.binding.WSBindingModel;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.common.ws.binding.rest.RestfulPortBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.repository.internal.MetadataImpl;
import com.telrator.server.ws.RestfulImplFirstBindingFactory;
import com.telrator.server.ws.SOAPImplFirstBindingFactory;

import java.util.List;

import javax.xml.bind.JAXBException;

public class CompositeWebService extends ContainerDecorator {

	private static final Logger logger = Logger.getLogger(CompositeWebService.class);

	public static final String ATTR_BINDING_MODEL = "bindingModel";

	/**
	 * Cached parse of the bindingModel attribute; null means it is not yet parsed or parsing
	 * failed, and in both cases getBindingModel tries again on its next call.
	 */
	private WSBindingModel bindingModel = null;

	public CompositeWebService(Metadata metadata) {
		super(metadata);
	}

	public Link getOperation(String name) {
		return (Link) getMetadata(name, (short) 9);
	}

	public List<Link> getOperations() {
		return getChildren((short) 9);
	}

	/**
	 * Add a metadata object as a child of this object.
	 * 
	 * @param child metadata to add as child
	 * @param name name of child object
	 */
	public void acceptMetadata(Metadata child, String name) {
		// Any child that is not type 9 is refused with code 1900107 before the wrapped container
		// is touched.
		if (child.getType() != 9) {
			throw new RepositoryException(1900107,
					Short.valueOf(child.getType()),
					Short.valueOf(child.getSubType()));
		}
		if (name == null)
			name = child.getName();
		getContainer().acceptMetadata(child, name);

		// With the impact feature disabled the object is only marked dirty; otherwise a dependency
		// keyed on the child's type and path is added. removeMetadata and createMetadata follow
		// the same rule.
		if (ImpactApi.IS_DISABLE) {
			setDirty();
		} else {
			addDependency (new Dependency (child.getType (), child.getPath ()));
		}
	}

	public void removeMetadata(Metadata child) {
		getContainer().removeMetadata(child);
		if (ImpactApi.IS_DISABLE) {
			setDirty();
		} else {
			removeDependency (new Dependency (child.getType (), child.getPath ()));
		}
	}

	public Metadata createMetadata(String name, short type, short subType) {
		if (type != 9) {
			throw new RepositoryException(1900107,
					Short.valueOf(type),
					Short.valueOf(subType));
		}
		// The cast to Resource gives access to the new child's type and path, which the dependency
		// needs.
		Resource m = (Resource) getContainer().createMetadata(name, type, subType);

		if (ImpactApi.IS_DISABLE) {
			setDirty();
		} else {
			addDependency (new Dependency (m.getType (), m.getPath ()));
		}
		
		return m;
	}

	public Metadata getMetadata(String name, short type) {
		return getContainer().getMetadata(name, type);
	}

	public WSBindingModel getBindingModel() {
		if (bindingModel == null) {
			try {
				// A failed unmarshal is logged and leaves the cache null, so every later call
				// repeats the attempt.
				bindingModel = WSBindingModel.unmarshal((String) getAttribute(ATTR_BINDING_MODEL));
				if (bindingModel != null) {

					// Each port binding is stamped with this service's path after parsing, because
					// the path is not read back from the stored string.
					for (WSPortBinding portBinding : bindingModel.getPortBindings()) {
						portBinding.setResourcePath(this.getPath());
					}

				}
			} catch (JAXBException e) {
				logger.log("Error unmarshalling WSBindings for " + getPath().toString(), e);
			}
		}
		return bindingModel;
	}

	public void setBindingModel(WSBindingModel bindingModel) {
		// Passing the very instance already cached skips remarshalling and rewriting the
		// attribute.
		if (this.bindingModel != null && this.bindingModel == bindingModel) return;

		try {
			setAttribute(ATTR_BINDING_MODEL, WSBindingModel.marshall(bindingModel));
		} catch (JAXBException e) {
			logger.log("Error marshalling WSBindings for " + getPath().toString(), e);
			// On a marshalling failure the cache keeps its previous model, which matches the
			// attribute that was left unchanged.
			return;
		}

		// The cache is updated only after the attribute was written.
		this.bindingModel = bindingModel;
	}

	/**
	 * Sets the bindingModel attribute string in the Metadata object and
	 * drops the cached binding model when the attribute changed.
	 * @param value the serialized binding model
	 */
	public void setBindingModelAsString(String value) {
		// The cache is dropped only when setAttribute reports a change, so the next
		// getBindingModel reparses the new string.
		if (this.setAttribute(CompositeWebService.ATTR_BINDING_MODEL, value)) {
			this.bindingModel = null;
		}
	}

	/**
	 * Marshals the current binding model directly into the attribute of the
	 * underlying metadata object.
	 */
	public void setBindingModelAsStringInternal() {
		// This writes through the MetadataImpl internal setter rather than setAttribute, so the
		// wrapped metadata must be a MetadataImpl or the cast throws ClassCastException.
		try {
			((MetadataImpl) this.metadata).setAttributeInternal(ATTR_BINDING_MODEL, WSBindingModel.marshall(bindingModel));
		} catch (JAXBException e) {
			logger.log("Error marshalling WSBindings for " + getPath().toString(), e);
		}
	}

	public boolean isContractFirst() {

		bindingModel = getBindingModel();
		if (bindingModel == null) {
			return false;
		}
		// Only the first SOAP port binding decides the answer; it counts as contract-first only
		// when it is flagged that way and has a contract.
		for (WSPortBinding portBinding : bindingModel.getPortBindings()) {
			if (!(portBinding instanceof SOAPPortBinding)) {
				continue;
			}
			SOAPPortBinding soapPortBinding = (SOAPPortBinding) portBinding;
			return (soapPortBinding.isContractFirst() && (soapPortBinding.getContract() != null));
		}

		return false;
	}

	public Path getImplementationFolder() {

		bindingModel = getBindingModel();
		if (bindingModel == null) {
			return null;
		}
		// Returns the implementation folder of the first SOAP binding that is not contract-first,
		// or null when there is none.
		for (WSPortBinding portBinding : bindingModel.getPortBindings()) {
			if (!(portBinding instanceof SOAPPortBinding)) {
				continue;
			}
			SOAPPortBinding soapPortBinding = (SOAPPortBinding) portBinding;
			if (soapPortBinding.isContractFirst()) {
				continue;
			}
			return soapPortBinding.getImplementationFolder();
		}

		return null;
	}

	/**
	 * Builds a default model with one SOAP and one RESTful binding, each configured by its
	 * factory. It adds a type-20 dependency on the SOAP binding's policy path, then stores the
	 * model through setBindingModel so both attribute and cache are set.
	 */
	public static void initialBindingModel(CompositeWebService webService) {

		WSBindingModel bindingModel = new WSBindingModel();
		SOAPPortBinding soapPortBinding = new SOAPPortBinding();
		bindingModel.getPortBindings().add(soapPortBinding);
		new SOAPImplFirstBindingFactory().configurePortBinding(webService, soapPortBinding);
		webService.addDependency(new Dependency((short) 20,
				new Path(soapPortBinding.getPolicyName())));

		RestfulPortBinding restfulPortBinding = new RestfulPortBinding();
		bindingModel.getPortBindings().add(restfulPortBinding);
		new RestfulImplFirstBindingFactory().configurePortBinding(webService, restfulPortBinding);

		webService.setBindingModel(bindingModel);
	}
}
