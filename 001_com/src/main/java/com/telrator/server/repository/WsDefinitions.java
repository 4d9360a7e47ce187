package com.telrator.server.repository;

import com.telrator.server.api.core.ImpactApi;

import java.util.List;

/**
 * Holds WSDL services. For definitions of type VirtualWsdl, service children are also recorded as
 * Definition Set dependencies.
 */
public class WsDefinitions extends ContainerDecorator {
    public static final short TYPE = 1;
    public static final short SUBTYPE = -300;

    /**
     * Web Services Definitions
     */
    public WsDefinitions( Metadata resource ) {
        super( resource );
    }

    /**
     * Create a new WSDL Service resource.
     */
    public WsService createService( String name ) {
        return (WsService) createMetadata( name, (short) 1, (short) -301 );
    }

    /**
     * Get a WsService resource.
     */
    public WsService getService( String name ) {
        return (WsService) getMetadata( name, (short) 1 );
    }

    /**
     * Get the list of services.
     */
    public List getServices() {
        return getChildren( (short) 1, (short) -301 );
    }

    /**
     * Accept a WsService resource.
     */
    public void acceptService( WsService service, String name ) {
        acceptMetadata( service, name );
    }

    /**
     * Remove a WsService resource.
     */
    public void removeService( WsService service ) {
        removeMetadata( service );
    }

    /**
     * Accept only WS definition resources.
     */
    @Override
    public void acceptMetadata( Metadata resource, String name ) {
        if( (resource.getType() != 1) || (resource.getSubType() != -301 && resource.getSubType() != -10) ) {
            throw new RepositoryException( 1900107, Short.valueOf( resource.getType() ), Short.valueOf( resource.getSubType() ) );
        }
        // A null name falls back to the resource's own name.
        if( name == null ) {
            name = resource.getName();
        }
        getContainer().acceptMetadata( resource, name );
        // When ImpactApi.IS_DISABLE is set, the child is accepted but no dependency is recorded.
        if (ImpactApi.IS_DISABLE) {
            return;
        }
        // Only the subtype used by createService gets a dependency.
        if (resource.getSubType() == -301) {
            addDefinitionSetDependency(resource);
        }

    }

    /**
     * Remove a child resource and, for services, its Definition Set dependency.
     */
    @Override
    public void removeMetadata( Metadata resource ) {
        // The container removal always happens, even when ImpactApi.IS_DISABLE is set.
        getContainer().removeMetadata( resource );
        if (ImpactApi.IS_DISABLE) {
            return;
        }
        if (resource.getSubType() == -301) {
            removeDefinitionSetDependency(resource);
        }
    }

    @Override
    public Metadata createMetadata( String name, short type, short subType ) {
        // Only these type and subtype pairs may be created, plus any subtype of type 12. Others
        // throw RepositoryException 1900107.
        if( ((type == 1) && (subType == -301)) ||
            ((type == 1) && (subType == -10)) ||
            ((type == 10) && (subType == -124 || subType == -129 || subType == -128)) ||
            (type == 12)
            ) {

            Resource resource = (Resource) getContainer().createMetadata( name, type, subType );
            if (ImpactApi.IS_DISABLE) {
                return resource;
            }
            if (subType == -301) {
                addDefinitionSetDependency(resource);
            }
            return resource;
        }
        else {
            throw new RepositoryException( 1900107, Short.valueOf( type ), Short.valueOf( subType ) );
        }
    }

    /**
     * Get a child resource using the given name and type.
     */
    @Override
    public Metadata getMetadata( String name, short type ) {
        return getContainer().getMetadata( name, type );
    }

    /**
     * Get the namespace associated with the definition.
     */
    public String getNamespace() {
        return (String) getAttribute( "namespace" );
    }

    /**
     * Sets the namespace associated with the definition or removes the current namespace.
     */
    public void setNamespace( String value ){
        setAttribute( "namespace", value );
    }

    /**
     * Add a dependency for a resource on to the Definition Set.  Only applies
     * to VirtualWsdl definitions.
     * @param resource Metadata
     */
    public void addDefinitionSetDependency(Metadata resource){
        // Metadata that is not a Resource is ignored.
        if (!(resource instanceof Resource)) {
            return;
        }
        Resource block = (Resource) resource;
        // Definitions of any other type leave the Definition Set untouched.
        if ("VirtualWsdl".equals(getAttribute("type"))) {
            // The Definition Set is found by the fixed name "Definitions" and type 10. If it is
            // missing, nothing happens.
            DefinitionSet defSet = (DefinitionSet) getContainer().getMetadata("Definitions", (short) 10);
            if (defSet != null) {
                Dependency dep = null;
                if (block.getType() == 9 && ((Link) block).getTarget() == null) {
                    // An unbound link is added as a dependency by path.
                    dep = new Dependency((short) 9, block.getPath());
                }
                else {
                    // A non-link or a bound link: drop any path-based link
                    // dependency and add the resource itself.
                    defSet.removeDependency(new Dependency((short) 9, block.getPath()));
                    // A link first added unbound and later bound ends up with only the resource
                    // dependency, not both.
                    dep = Dependency.create(block);
                }
                defSet.addDependency(dep);
            }
        }
    }

    /**
     * Remove the dependency from the Definition Set.  Only apply to
     * resources in a Virtual WSDL.
     * @param resource Metadata
     */
    public void removeDefinitionSetDependency(Metadata resource){
        if (!(resource instanceof Resource)) {
            return;
        }
        Resource block = (Resource) resource;
        if ("VirtualWsdl".equals(getAttribute("type"))) {
            DefinitionSet defSet = (DefinitionSet) getContainer().getMetadata("Definitions", (short) 10);
            if (defSet != null) {
                defSet.removeDependency(Dependency.create(block));
            }
        }
    }

    public DefinitionSet getDefinitionSet() {
        // Returns null unless the type attribute is VirtualWsdl.
        if ("VirtualWsdl".equals(getAttribute("type"))) {
            return (DefinitionSet)
                    getContainer().getMetadata("Definitions", (short) 10);
        }
        return null;
    }
}
