package com.telrator.server.license;

/**
 *  Restrictions on licenses
 * 
 * 
 */
public enum Restriction
{
    /**
     * The declaration order sets each ordinal, and the ordinals are exposed as license type codes.
     * Add new constants only at the end.
     */
    None
    {
        @Override
        public String toString()
        {
            return "none";
        }
    },

    Client
    {
        @Override
        public String toString()
        {
            return "client";
        }
    },

    Trial
    {
        @Override
        public String toString()
        {
            return "trial";
        }
    },

    PowerCenter
    {
        @Override
        public String toString()
        {
            return "powercenter";
        }
    },

    CisLite
    {
        @Override
        public String toString()
        {
            return "cis-lite";
        }
    },
    
    CisNetezza
    {
        @Override
        public String toString()
        {
            return "cis-netezza";
        }
    };

    /**
     * Obtain the enum type by the toString() value.
     *
     * @param value
     *        String representation of the value
     *
     * @return The Restriction Type <br />
     *         NULL if the string is not defined.
     */
    public static Enum<Restriction> fromText(String value)
    {
        // Matches the exact lower-case text, such as "cis-lite". An unknown value returns null.
        for (Enum<Restriction> t : values())
            if (value.equals(t.toString()))
                return t;
        return null;
    }
}
