package com.telrator.server.repository;

import com.telrator.common.ws.binding.HTTPAuthScheme;
import com.telrator.common.ws.binding.HTTPSecurityModel;
import com.telrator.common.ws.binding.HTTPTransportSecurity;

import java.util.EnumSet;
import java.util.List;

/**
 * This provides a {@link Metadata} container decorator for relational data sources.
 */
public class Relational extends ContainerDecorator {

    /**
     * Both attribute keys hold String values. The getters below return null for a value still
     * stored as an Integer, so any writer must store the marshalled String form.
     */
    public static final String ATTR_AUTH_SCHEMES = "authMethods";
    public static final String ATTR_TRANSPORT_SECURITY = "transportSecurity";

    private static final int DEFAULT_AUTH_METHODS = 2147483647;
    private static final int DEFAULT_TRANSPORT_SECURITY = 1;

    public Relational(Metadata container) {
        super(container);
    }

    // C A T A L O G

    /**
     * Create a catalog with the specified name in the receiver.
     *
     * @param memberName The name of the catalog to be created.
     * @return The catalog with the specified name.
     */
    public Catalog createCatalog(String memberName) {
        // Catalogs and schemas share type 1 and differ only by subtype (-101 here). getCatalog,
        // getCatalogs and acceptMetadata test the same pair, so all of them must change together.
        return (Catalog) createMetadata(memberName, (short) 1, (short) -101);
    }

    /**
     * Answer the catalog with the specified name contained in the receiver.  If none exists, answer
     * <code>null</code>.
     *
     * @param memberName The name of the catalog.
     * @return aCatalog Catalog metadata, or <code>null</code>.
     */
    public Catalog getCatalog(String memberName) {
        // A lookup by name and type 1 can find a schema as well, because schemas also use type 1.
        // The subtype test makes a same-named schema give null here instead of a failed cast.
        Metadata m = getChild(memberName, (short) 1);
        if (m != null && m.getSubType() == -101)
            return (Catalog) m;
        return null;
    }

    public Catalog[] getCatalogs() {
        // The subtype argument keeps schemas out of this list. When there are no catalogs the
        // result is an empty array, not null.
        List catalogs = getChildren((short) 1, (short) -101);
        return (Catalog[]) catalogs.toArray(new Catalog[catalogs.size()]);
    }

    public void acceptCatalog(Catalog metadata, String newName) {
        acceptMetadata(metadata, newName);
    }

    public void removeCatalog(Catalog metadata) {
        removeMetadata(metadata);
    }


    // S C H E M A

    /**
     * Create a schema with the specified name in the receiver.
     *
     * @param memberName The name of the schema to be created.
     * @return The schema with the specified name.
     */
    public Schema createSchema(String memberName) {
        return (Schema) createMetadata(memberName, (short) 1, (short) -102);
    }

    /**
     * Answer the schema with the specified name contained in the receiver.  If none exists, answer
     * <code>null</code>.
     *
     * @param memberName The name of the schema.
     * @return A schema.
     */
    public Schema getSchema(String memberName) {
        // This mirrors getCatalog: a catalog with this name gives null, because only subtype -102
        // counts as a schema.
        Metadata m = getChild(memberName, (short) 1);
        if (m != null && m.getSubType() == -102)
            return (Schema) m;
        return null;
    }

    public Schema[] getSchemas() {
        // The subtype filter keeps catalogs out. When there are no schemas the result is an empty
        // array.
        List schemas = getChildren((short) 1, (short) -102);
        return (Schema[]) schemas.toArray(new Schema[schemas.size()]);
    }

    public void acceptSchema(Schema metadata, String newName) {
        acceptMetadata(metadata, newName);
    }

    public void removeSchema(Schema metadata) {
        removeMetadata(metadata);
    }


    // T A B L E

    /**
     * Create a table with the specified name and subtype in the receiver.
     *
     * @param memberName The name of the table.
     * @param subType The subtype of the table to be created.
     * @return The table with the specified name and type.
     */
    public Table createTable(String memberName, short subType) {
        // The subtype is passed through unchecked, because createMetadata accepts any subtype for
        // type 2.
        return (Table) createMetadata(memberName, (short) 2, subType);
    }

    /**
     * Answer the table with the specified name contained in the receiver.
     *
     * @param memberName The name of the table.
     * @return The table with the specified name.
     */
    public Table getTable(String memberName) {
        // Unlike getCatalog, there is no subtype test here, so every type-2 child counts as a
        // table.
        return (Table) getMetadata(memberName, (short) 2);
    }

    /**
     * Answer the receiver's tables.
     *
     * @return The receiver's tables.
     * @see Table
     */
    public Table[] getTables() {
        // All type-2 children are returned, whatever their subtype.
        List tables = getChildren((short) 2);
        return (Table[]) tables.toArray(new Table[tables.size()]);
    }

    public void acceptTable(Table metadata, String newName) {
        acceptMetadata(metadata, newName);
    }

    public void removeTable(Table metadata) {
        removeMetadata(metadata);
    }


    // P R O C E D U R E

    /**
     * Create a procedure with the specified name and subtype in the receiver.
     *
     * @param memberName The name of the procedure.
     * @param subType The subtype of the procedure to be created.
     * @return The procedure with the specified name and type.
     */
    public Procedure createProcedure(String memberName, short subType) {
        return (Procedure) createMetadata(memberName, (short) 3, subType);
    }

    /**
     * Answer the procedure with the specified name contained in the receiver.
     *
     * @param memberName The name of the procedure.
     * @return The procedure with the specified name.
     */
    public Procedure getProcedure(String memberName) {
        return (Procedure) getMetadata(memberName, (short) 3);
    }

    /**
     * Answer the receiver's procedures.
     *
     * @return The receiver's procedures.
     * @see Procedure
     */
    public Procedure[] getProcedures() {
        List procedures = getChildren((short) 3);
        return (Procedure[]) procedures.toArray(new Procedure[procedures.size()]);
    }

    public void acceptProcedure(Procedure metadata, String newName) {
        acceptMetadata(metadata, newName);
    }

    public void removeProcedure(Procedure metadata) {
        removeMetadata(metadata);
    }


    // M E T A D A T A

    /**
     * Make sure the <code>child</code> can be added to the receiver.
     *
     * @param child The member to be added.
     * @param name  The name to be used for the member
     * @throws RepositoryException Thrown if the member cannot be added.
     */
    @Override
    public void acceptMetadata(Metadata child, String name) {
        // Only type-1 children have their subtype checked here; children of other types go
        // straight to the container. A type-1 child whose subtype is not -101 or -102 is rejected
        // with error 1900107, which carries its type and subtype.
        if ((child.getType() == 1)) {
            if (child.getSubType() == -101)
                ;
            else
            if (child.getSubType() == -102)
                ;
            else
                throw new RepositoryException(1900107,
                        new Short(child.getType()),
                        new Short(child.getSubType()));
        }

        // A null name means the child keeps its current name.
        if (name == null)
            name = child.getName();

        getContainer().acceptMetadata(child, name);
    }

    /**
     * Answer a new child of the given type.
     *
     * @param memberName The name of the new member.
     * @param type       The type of resource to be instantiated.
     * @param subType    The subtype of resource to be instantiated.
     * @return The new resource.
     * @throws RepositoryException Thrown if the type or container subtype is not allowed here.
     */
    @Override
    public Metadata createMetadata(String memberName, short type, short subType) {
        // Only types 1, 2, 3, 9 and 12 may be created under a relational container. Any other type
        // throws 1900107 with its type and subtype, and type 1 is further limited to subtypes -101
        // and -102.
        switch (type) {
            case 1:
                if (subType == -101) {
                }
                else
                if (subType == -102) {
                }
                else
                    throw new RepositoryException(1900107,
                            new Short(type),
                            new Short(subType));
                return getContainer().createMetadata(memberName, type, subType);

            case 2:
                return getContainer().createMetadata(memberName, type, subType);

            case 3:
                return getContainer().createMetadata(memberName, type, subType);

            case 9:
                return getContainer().createMetadata(memberName, type, subType);

            case 12:
                return getContainer().createMetadata(memberName, type, subType);

            default:
                throw new RepositoryException(1900107,
                        new Short(type),
                        new Short(subType));
        }
    }

    /**
     * Answer whether the receiver's data is case sensitive.
     *
     * @return <code>true</code> if the data is case sensitive.
     */
    public boolean isDataCaseSensitive() {
        // When the attribute is absent the data counts as case-insensitive.
        Boolean b = (Boolean) getAttribute("isDataCaseSensitive");
        if (b != null)
            return b.booleanValue();
        return false;
    }

    /**
     * Set whether this data store's data is case sensitive.
     *
     * @param isCaseSensitive <code>true</code> if the data is case sensitive.
     */
    public void setDataCaseSensitive(boolean isCaseSensitive) {
        setAttribute("isDataCaseSensitive", new Boolean(isCaseSensitive));
    }

    public String getTransportSecurity() {
        // An absent or Integer value gives null. Any other non-String value fails the cast.
        Object v = getAttribute(ATTR_TRANSPORT_SECURITY);

        // legacy integer values are ignored
        return (v instanceof Integer ? null : (String) v);
    }

    public void setTransportSecurity(String securitySetting) {
        setAttribute(ATTR_TRANSPORT_SECURITY, securitySetting);
    }

    public String getAuthSchemes() {
        Object v = getAttribute(ATTR_AUTH_SCHEMES);

        // legacy integer values are ignored; default to basic authentication
        String value = (v instanceof Integer ? null : (String) getAttribute(ATTR_AUTH_SCHEMES));
        // The default is a set holding only BASIC, marshalled to the stored String form. It is
        // returned but never written back, so the attribute stays absent.
        if (value == null) {
            EnumSet<HTTPAuthScheme> authSchemes = EnumSet.noneOf(HTTPAuthScheme.class);
            authSchemes.add(HTTPAuthScheme.BASIC);
            return HTTPAuthScheme.marshal(authSchemes);
        }

        return value;
    }

    public void setAuthSchemes(String authSchemes) {
        setAttribute(ATTR_AUTH_SCHEMES, authSchemes);
    }

    /**
     * A new model is built on each call, and both values are read through the getters. The auth
     * default of BASIC therefore applies, and a missing transport security reaches unmarshal as
     * null.
     */
    public HTTPSecurityModel getHTTPSecurityModel() {
        HTTPSecurityModel securityModel = new HTTPSecurityModel();
        securityModel.setAuthSchemes(HTTPAuthScheme.unmarshal(getAuthSchemes()));
        securityModel.setTransportSecurity(HTTPTransportSecurity.unmarshal(getTransportSecurity()));
        return securityModel;
    }

    /**
     * Both attributes are always overwritten, in their marshalled String form, so the getters no
     * longer ignore them.
     */
    public void setHTTPSecurityModel(HTTPSecurityModel securityModel) {
        setAuthSchemes(HTTPAuthScheme.marshal(securityModel.getAuthSchemes()));
        setTransportSecurity(HTTPTransportSecurity.marshal(securityModel.getTransportSecurity()));
    }
}
