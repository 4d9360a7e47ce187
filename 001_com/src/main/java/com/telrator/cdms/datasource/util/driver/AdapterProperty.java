package com.telrator.cdms.datasource.util.driver;

/**
 * Named string value attached to an adapter definition, with a required flag that this class
 * stores but never checks.
 */
public class AdapterProperty {

    private String name = null;
    private String value = null;

    private boolean required = true;

    /**
     * Nothing is validated, and null values are stored as given. A null name later makes
     * AdapterDefinitionImpl.getAdapterProperty throw.
     */
    public AdapterProperty(String name, String value, boolean required)
    {
        this.name = name;
        this.value = value;
        this.required = required;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }
    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }
    /**
     * @return Returns the required.
     */
    public boolean isRequired() {
        return required;
    }
    /**
     * @param required The required to set.
     */
    public void setRequired(boolean required) {
        this.required = required;
    }
    /**
     * @return Returns the value.
     */
    public String getValue() {
        return value;
    }
    /**
     * @param value The value to set.
     */
    public void setValue(String value) {
        this.value = value;
    }

}
