package com.telrator.cdms.datasource.util.driver;

/**
 * Mutable record of an adapter as stored: numeric id, owning user id, name, type, visibility and
 * state flags, and a list of named properties.
 */
public interface AdapterDefinition {

    /**
     * The name of the adapter.
     */
    public String getAdapterName();

    public void setAdapterName(String name);

    public String getAdapterType();

    public void setAdapterType(String type);

    /**
     * AdapterDefinitionImpl constructors that take no id set it to -1, while its Map constructor
     * leaves it at 0.
     */
    public int getId();

    public void setId(int id);


    public int getUserId();

    public void setUserId(int userId);



    public AdapterProperty[] getAdapterProperties();

    public void setAdapterProperties(AdapterProperty[] adapterProps);

    public void addAdapterProperty(AdapterProperty adapterProp);

    /**
     * Gets a property on the Properties object.
     *
     * @param propertyName The name of the property to get.
     *
     * @return The property or null if not found.
     */
    public AdapterProperty getAdapterProperty(String propertyName);




    /**
     * Adapters that are not visible will not be returned by
     * {@link AdapterManager#getAdapters()} or
     * {@link AdapterManager#getAdapterByType(String)}.
     */
    public boolean isVisible();

    public void setVisible(boolean v);


    /**
     * This indicates that a jar(s) has been loaded from the server into the system extension directory.
     * Note, this flag is different from {@link #isVisible()}
     */
    public boolean isAdapterLoaded();

    public void setAdapterLoaded(boolean adapterLoaded);


    /**
     * Updatable and deletable are independent flags, and neither implies the other.
     */
    public boolean isUpdatable();

    public void setUpdatable(boolean updatable);

    public boolean isDeletable();

    public void setDeletable(boolean deletable);

}
