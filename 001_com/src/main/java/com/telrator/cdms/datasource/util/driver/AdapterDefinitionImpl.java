/*
 * Holds an adapter definition as plain mutable state: ids, name, type, four flags and an ordered
 * list of AdapterProperty entries. Every public constructor except the Map one ends in the private
 * nine-argument constructor, which first runs the no-argument one for defaults and then overwrites
 * each field. The Map constructor instead assigns through the setters. Properties live in a list
 * owned by the object; getAdapterProperties hands out array snapshots, and lookups by name scan
 * the list in insertion order.
 */
package com.telrator.cdms.datasource.util.driver;

import com.telrator.cdms.datasource.DataSourceConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plain holder of an adapter definition.
 */
public class AdapterDefinitionImpl implements AdapterDefinition, DataSourceConstants
{
    protected int id;
	protected int userId;
	protected String name;
	protected String type;
	protected boolean loaded;
	protected boolean updatable;
	protected boolean deletable;
	/**
	 * The list may hold several properties with the same name; addAdapterProperty does not check
	 * for duplicates, and getAdapterProperty returns the first.
	 */
	protected List<AdapterProperty> properties = new ArrayList<AdapterProperty>();
	protected boolean visible;

	@Override
	public boolean isVisible()
	{
		return visible;
	}

	@Override
	public void setVisible(boolean adapterVisible)
	{
		visible = adapterVisible;
	}

	/**
     * Creates a basic adapter definition that is a straight copy of the passed in.
     *
     */
    public AdapterDefinitionImpl(AdapterDefinition adapterDef)
    {
        // The properties go into a new list, so adding or removing on either definition does not
        // affect the other. The AdapterProperty objects returned by the source's
        // getAdapterProperties are placed in it as-is, so when the source is this class, setValue
        // on one shows in both. The id is kept rather than reset to -1.
        this(adapterDef.getId(), adapterDef.getUserId(), adapterDef.getAdapterName(), adapterDef.getAdapterType(),
             new ArrayList(Arrays.asList(adapterDef.getAdapterProperties())), adapterDef.isAdapterLoaded(),
             adapterDef.isVisible(), adapterDef.isDeletable(), adapterDef.isUpdatable());
    }

	/**
     * Creates a basic adapter definition with <code>loaded</code> false and <code>visible</code> true.
     *
     */
    public AdapterDefinitionImpl(int userId, String adapterName, String adapterType,
                                 AdapterProperty[] adapterProperties)
    {
        // The id starts at -1 and both updatable and deletable are false. The array is copied into
        // a new list, so later writes to the caller's array do not reach this object, and a null
        // array fails in Arrays.asList.
        this(-1, userId, adapterName, adapterType, new ArrayList(Arrays.asList(adapterProperties)), false, true,
             false, false);
    }

	/**
     * Creates a basic adapter definition without any Properties, with <code>loaded</code> false and <code>visible</code>
     * true.
     *
     */
    public AdapterDefinitionImpl(int userId, String name, String type)
    {
        // Goes through the eight-argument constructor with id -1, loaded false, visible true,
        // updatable false and deletable false.
        this(-1, userId, name, type, false, true, false, false);
    }

	public AdapterDefinitionImpl(int id, int userId, String name, String type, boolean loaded, boolean visible,
			boolean updatable, boolean deletable)
		{
			// The eight-argument signature takes updatable then deletable, but the private
			// constructor takes deletable then updatable, hence the swapped order here.
			this(id, userId, name, type, new ArrayList(), loaded, visible, deletable, updatable);
		}

		/**
		 * @param def Map containing driverName, driverType, optionally driverLoaded, driverUpdatable and
		 *        driverDeletable; all other entries become properties.
		 *
		 */
		public AdapterDefinitionImpl(Map<String, Object> def)
		{
			// Working on a copy leaves the caller's map untouched while recognised keys are
			// removed, so only unrecognised entries remain for the property loop.
			Map<String, Object> copy = new HashMap<String, Object>(def);

			String name = (String) copy.remove("driverName");
			String type = (String) copy.remove("driverType");
			// Absent flag keys default to true here, unlike the other constructors where updatable
			// and deletable default to false. A flag key that is present with a null or
			// non-Boolean value fails on the cast.
			boolean loaded = true;
			boolean updatable = true;
			boolean deletable = true;

			if (copy.containsKey("driverLoaded"))
			{
				loaded = (Boolean) copy.remove("driverLoaded");
			}

			if (copy.containsKey("driverUpdatable"))
			{
				updatable = (Boolean) copy.remove("driverUpdatable");
			}

			if (copy.containsKey("driverDeletable"))
			{
				deletable = (Boolean) copy.remove("driverDeletable");
			}

			// Name and type are null when their keys are missing. Fields not set here keep Java
			// defaults, because the no-argument constructor is not run: id and userId 0, visible
			// false.
			setAdapterName(name);
			setAdapterType(type);
			setAdapterLoaded(loaded);
			setUpdatable(updatable);
			setDeletable(deletable);

			// Each leftover entry becomes a required property, and each value must be a String or
			// the cast throws ClassCastException. For example, {driverName=a, driverType=b,
			// host=h, port=p} yields two properties, host and port, in HashMap order.
			Iterator<String> itr = copy.keySet().iterator();
			while (itr.hasNext())
			{
				String propName = itr.next();
				String propValue = (String) copy.get(propName);

				addAdapterProperty(new AdapterProperty(propName, propValue, true));
			}
		}

		@Override
		public int getId()
		{
			return id;
		}

		@Override
		public void setId(int id)
		{
			this.id = id;
		}

		@Override
		public int getUserId()
		{
			return userId;
		}

		@Override
		public void setUserId(int userId)
		{
			this.userId = userId;
		}

		@Override
		public String getAdapterName()
		{
			return name;
		}

		@Override
		public void setAdapterName(String name)
		{
			this.name = name;
		}

		@Override
		public String getAdapterType()
		{
			return type;
		}

		@Override
		public void setAdapterType(String type)
		{
			this.type = type;
		}

		@Override
		public boolean isAdapterLoaded()
		{
			return loaded;
		}

		@Override
		public void setAdapterLoaded(boolean loaded)
		{
			this.loaded = loaded;
		}

	    @Override
	    public boolean isUpdatable()
	    {
	        return this.updatable;
	    }

	    @Override
	    public void setUpdatable(boolean updatable)
	    {
	        this.updatable = updatable;
	    }

	    @Override
	    public boolean isDeletable()
	    {
	        return this.deletable;
	    }

	    @Override
	    public void setDeletable(boolean deletable)
	    {
	        this.deletable = deletable;
	    }


		@Override
		public AdapterProperty[] getAdapterProperties()
		{

			// Builds a fresh array on each call, so writing into it does not change the list,
			// though its elements are the stored objects.
			return properties.toArray(new AdapterProperty[properties.size()]);
		}

		@Override
		public void setAdapterProperties(AdapterProperty[] properties)
		{
			// Clearing first means a null array leaves no properties before the loop throws.
			// Passing this object's own getAdapterProperties result works because that array is a
			// snapshot.
			this.properties.clear();
			for (int ndx = 0; ndx < properties.length; ndx ++)
			{
				addAdapterProperty(properties[ndx]);
			}
		}

		@Override
		public void addAdapterProperty(AdapterProperty property)
		{
			properties.add(property);
		}


		/**
         * Gets a property on the Properties object.
         *
         * @param propName
         * @return The property or null if not found.
         */
        @Override
        public AdapterProperty getAdapterProperty(String propName)
        {
            AdapterProperty prop = null;

            // A linear scan where the first exact, case-sensitive match wins. A stored property
            // with a null name makes the call throw NullPointerException, and a null propName
            // returns null.
            Iterator itr = properties.iterator();
            while (itr.hasNext())
            {
                AdapterProperty currProp = (AdapterProperty) itr.next();

                if (currProp.getName().equals(propName))
                {
                    prop = currProp;
                    break;
                }
            }

            return prop;
        }

        private AdapterDefinitionImpl()
        {
            // These are defaults only for the private nine-argument constructor, which overwrites
            // all of them; type keeps its field default.
            id = -1;
            userId = -1;
            name = null;
            loaded = false;
            properties = new ArrayList<AdapterProperty>();
            visible = true;
            updatable = false;
            deletable = false;
        }

        private AdapterDefinitionImpl(int id, int userId, String name, String type, List<AdapterProperty> properties, boolean loaded, boolean visible,
                boolean deletable, boolean updatable)
        {
            this();
            this.id = id;
            this.userId = userId;
            this.name = name;
            this.type = type;
            // The passed list is kept, not copied, so each caller hands over a list that it no
            // longer uses.
            this.properties = properties;
            this.loaded = loaded;
            this.visible = visible;
            this.deletable = deletable;
            this.updatable = updatable;
        }

        @Override
        public String toString()
        {
            // Only name and type appear; ids, flags and properties are left out.
            StringBuilder sb = new StringBuilder();
            sb.append("name = ").append(name);
            sb.append(", type = ").append(type);
            return sb.toString();
        }

}
