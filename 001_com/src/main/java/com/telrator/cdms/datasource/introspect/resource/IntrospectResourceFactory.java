package com.telrator.cdms.datasource.introspect.resource;

import com.telrator.common.api.Attribute;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathTypeSubtype;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * This class creates introspection resources based on a resource id plus a list of (MetaObj) attributes.
 */
public class IntrospectResourceFactory {
    /**
     * This class is used when neither the subtype map nor the type map has an entry, for example
     * type 7 with any subtype.
     */
    private static Class<IntroResource> defaultResourceClass = IntroResource.class;
    private static Map<Short, Class<? extends IntroResource>> resourceClassByType;
    private static volatile Map<Short, Class<? extends IntroResource>> resourceClassBySubtype;

    private static void initializeResourceTypeMappings() {
        //This is just the check if the mappings are already populated.  Since they are, we can shortcut some synch.
        if (resourceClassBySubtype != null) {
            return;
        }

        //Grab the synch lock and check again in case another thread initialized while we were waiting on lock
        synchronized (IntrospectResourceFactory.class) {
            if (resourceClassBySubtype != null) {
                return;
            }

            resourceClassByType = new HashMap<Short, Class<? extends IntroResource>>();
            resourceClassByType.put((short) 1,  IntroResource.class);
            resourceClassByType.put((short) 2,  IntroTable.class);
            resourceClassByType.put((short) 3,  IntroProcedure.class);
            resourceClassByType.put((short) 4,  IntroTree.class);
            resourceClassByType.put((short) 10, IntroDefinitionSet.class);

            // The subtype map is created empty and nothing here adds to it, so every lookup falls
            // through to the type map.
            resourceClassBySubtype = new HashMap<Short, Class<? extends IntroResource>>();
        }
    }

    public IntroResource createResource(final PathTypeSubtype resourceId, final Map<String, Attribute> attrs) throws Exception {
        Path vdsPath = resourceId.getPath();
        short resourceType = resourceId.getType();
        short resourceSubtype = resourceId.getSubtype();
        Class<? extends IntroResource> resourceClass = getBestResourceClass(resourceType, resourceSubtype);

        // Every class in the maps must declare a public (Path, short, short, Map) constructor, or
        // this throws NoSuchMethodException.
        Constructor<? extends IntroResource> con = resourceClass.getConstructor(Path.class, Short.TYPE, Short.TYPE, Map.class);
        // An exception thrown by the constructor reaches the caller wrapped in
        // InvocationTargetException.
        return con.newInstance(vdsPath, resourceType, resourceSubtype, attrs);
    }

    /**
     * Look up table of resource classes by type/subtype and return the best one
     *
     * @param       type     the type of resource
     * @param       subtype  the subtype of resource
     *
     * @return      the resource class to instantiate
     */
    private Class <? extends IntroResource> getBestResourceClass(short type, short subtype) {
        initializeResourceTypeMappings();

        //Try to find class based on subtype, which is the more specific if it exists at all.
        Class<? extends IntroResource> resourceClass = null;
        // Subtype is tried first because it is the more specific key; for example, type 2 with any
        // subtype yields IntroTable.
        resourceClass = resourceClassBySubtype.get(subtype);
        if (resourceClass == null) {
            //Fall back to class based on type
            resourceClass = resourceClassByType.get(type);
            if (resourceClass == null) {
                //Fall all the way back to the default
                resourceClass = defaultResourceClass;
            }
        }

        return resourceClass;
    }
}
