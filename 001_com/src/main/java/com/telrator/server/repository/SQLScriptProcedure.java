package com.telrator.server.repository;

import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.coder.BinaryDataTypeCoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * This class is a decorator on the real SQL Procedure metadata
 * object. It caches the decoded public types and constants in
 * memory, so they are not decoded again from their encoded form
 * on every access.
 * Note that this cache MUST stay in sync with the programming
 * interface, or it will not be useful.
 */
public class SQLScriptProcedure extends ProcedureDecorator {

    //
    // Some well-known values for the SQL status
    //
    /** Status that indicates the SQL is good. */
    public static final int SQL_OK = 1;
    /** Status that indicates the SQL is bad. */
    public static final int SQL_INVALID = -1;
    /** Status that indicates the state of the SQL is not yet known. */
    public static final int SQL_UNKNOWN = 0;

    //
    // Cache all the decoded types.
    //
    protected Map decodedPublicTypes = null;
    protected Map decodedPublicConstants = null;

    /**
     * The standard constructor used by the repository.
     * @param metadata The metadata instance around which we are wrapping.
     */
    public SQLScriptProcedure(Metadata metadata) {
        super(metadata);
    }

    /**
     * Returns the SQL of this stored procedure.
     * @return the SQL of this stored procedure.
     */
    public String getScript() {
        // Returns whatever object is stored under "Script". getSourceCode reports this same value.
        return (String) getAttribute("Script");
    }

    /**
     * Sets the SQL of this stored procedure.
     * @param sql The SQL of this stored procedure.
     */
    public void setScript(String sql) {
        setAttribute("Script", sql);
    }

    /**
     * Returns the status of the SQL of this stored procedure.
     * @return the status of the SQL of this stored procedure.
     */
    public int getStatus() {
        Integer setting = (Integer) getAttribute("status");
        // A procedure whose status was never set reports SQL_UNKNOWN (0) instead of failing on a
        // null Integer.
        if (setting == null) {return SQL_UNKNOWN;}
        else {return setting.intValue();}
    }

    /**
     * Sets the status of the SQL of this stored procedure.
     * @param status The status of the SQL of this stored procedure.
     */
    public void setStatus(int status) {
        setAttribute("status", new Integer(status));
    }

    /**
     * Returns the model of this stored procedure.
     * @return the model of this stored procedure.
     */
    public byte[] getModel() {
        return (byte[]) getAttribute("model");
    }

    /**
     * Sets the model of this stored procedure.
     * @param model The model of this stored procedure.
     */
    public void setModel(byte[] model) {
        setAttribute("model", model);
    }

    /**
     * Sets the references of this stored procedure.
     * @param map The references of this stored procedure.
     */
    public void setReferences(Map map) {
        setAttribute("references", map);
    }

    /**
     * Returns the references of this stored procedure.
     * @return the references of this stored procedure.
     */
    public Map getReferences() {
        return (Map) getAttribute("references");
    }

    /**
     * Returns the public exceptions of this stored procedure.
     * @return the public exceptions of this stored procedure.
     */
    public String[] getPublicExceptions() {
        return (String[]) getAttribute("public_exceptions");
    }

    /**
     * Sets the public exceptions of this stored procedure.
     * @param exceptions The public exceptions of this stored procedure.
     */
    public void setPublicExceptions(String[] exceptions) {
        setAttribute("public_exceptions", exceptions);
    }

    /**
     * Clears the public exceptions of this stored procedure.
     */
    public void clearPublicExceptions() {
        clearAttribute("public_exceptions");
    }

    /**
     * Returns true iff one or more public exceptions are present on this stored procedure.
     * @return true iff one or more public exceptions are present on this stored procedure.
     */
    public boolean hasPublicExceptions() {
        String[] types = getPublicExceptions();
        return types != null && types.length > 0;
    }

    /**
     * Returns true iff one or more public types are present on this stored procedure.
     * @return true iff one or more public types are present on this stored procedure.
     */
    public boolean hasPublicUserTypes() {
        Map types = getPublicUserTypes();
        return types != null && !types.isEmpty();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNativeOnly() {
        Object ret = getAttribute("native_only");
        // The value is compared through toString, so a stored Boolean true and a stored string
        // "TRUE" in any case both count. Anything else, including a missing attribute, is false.
        return ret == null ? false : "true".equalsIgnoreCase(ret.toString());
    }

    /** {@inheritDoc} */
    @Override
    public void setNativeOnly(boolean nativeOnly) {
        // The boolean is autoboxed to a Boolean, which isNativeOnly reads back through toString.
        setAttribute("native_only", nativeOnly);
    }

    /**
     * Returns the public types of this stored procedure.
     * @return the public types of this stored procedure.
     */
    public Map getPublicUserTypes() {
        // This returns the encoded form, with values as byte arrays. Use getDecodedPublicUserTypes
        // for DataType values.
        return (Map) getAttribute("public_types");
    }

    /**
     * Returns the public types of this stored procedure,
     * with the value objects already decoded into {@link DataType} instances.
     * The decoded map is cached, so repeated calls do not decode again.
     * @return the public types of this stored procedure.
     */
    public Map getDecodedPublicUserTypes() {
        if (decodedPublicTypes == null) {
            Map map = (Map) getAttribute("public_types");
            // The cache is left null when nothing is stored, so a map set later is still picked up
            // by the next call.
            if (map == null) {
                return null;
            }
            decodedPublicTypes = decodeTypeMap(map);
        }

        // Every call returns the same map instance until a set or clear resets the cache. Changes
        // made to that map by a caller change the cache too.
        return decodedPublicTypes;
    }

    /**
     * Sets the public types of this stored procedure.
     * @param map The public types of this stored procedure.
     */
    public void setPublicUserTypes(Map map) {

        //
        // Setting a null value removes the entire map, so the cache must be flushed too.
        //
        if (map == null) {
            setAttribute("public_types", null);
            decodedPublicTypes = null;
            return;
        }

        Map encodedMap = encodeTypeMap(map);
        setAttribute("public_types", encodedMap);
    }

    /**
     * Clears the public types of this stored procedure.
     */
    public void clearPublicUserTypes() {
        clearAttribute("public_types");
        // clearAttribute is not intercepted by setAttribute in this class, so the cache has to be
        // dropped here. Otherwise the getter would keep returning the old types.
        decodedPublicTypes = null;
    }

    /**
     * Returns true iff one or more public constants are present on this stored procedure.
     * @return true iff one or more public constants are present on this stored procedure.
     */
    public boolean hasPublicConstants() {
        Map constants = getPublicConstants();
        return constants != null && !constants.isEmpty();
    }

    /**
     * Returns the public constants of this stored procedure.
     * @return the public constants of this stored procedure.
     */
    public Map getPublicConstants() {
        return (Map) getAttribute("public_constants");
    }

    /**
     * Returns the public constants of this stored procedure,
     * with the value objects already decoded into {@link DataType} instances.
     * The decoded map is cached, so repeated calls do not decode again.
     * @return the public constants of this stored procedure.
     */
    public Map getDecodedPublicConstants() {
        if (decodedPublicConstants == null) {
            Map map = (Map) getAttribute("public_constants");
            if (map == null) {
                // As with the types, no cache entry is made for a missing attribute.
                return null;
            }
            decodedPublicConstants = decodeTypeMap(map);
        }

        return decodedPublicConstants;
    }

    /**
     * Sets the public constants of this stored procedure.
     * @param map The public constants of this stored procedure.
     */
    public void setPublicConstants(Map map) {

        //
        // Setting a null value removes the entire map, so the cache must be flushed too.
        //
        if (map == null) {
            setAttribute("public_constants", null);
            decodedPublicConstants = null;
            return;
        }

        Map encodedMap = encodeTypeMap(map);
        setAttribute("public_constants", encodedMap);
    }

    /**
     * Clears the public constants of this stored procedure.
     */
    public void clearPublicConstants() {
        clearAttribute("public_constants");
        // clearAttribute does not reset the cache itself, so the cached constants are dropped
        // here.
        decodedPublicConstants = null;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public String getSourceCode() {
        return getScript();
    }

    /**
     * Handles the setting of a value, and caches an internal decoded
     * value, so repeated decoding of internal values is avoided.
     *
     * @param name The name of the attribute.
     * @param value The value of the attribute.
     * @return True iff the attribute was modified; false if unchanged.
     */
    @Override
    public boolean setAttribute(String name, Object value) {
        // If we have a decoded map, check whether the new value is exactly equal to it;
        // if so, there is no need to call super.setAttribute().
        Map existingMap = null;
        // Only these two attributes have a decoded cache. All other names go straight to the
        // wrapped metadata.
        if ("public_constants".equals(name)) {
            // Reading the decoded map here may decode the stored map and fill the cache before the
            // comparison.
            existingMap = getDecodedPublicConstants();
        } else if ("public_types".equals(name)) {
            existingMap = getDecodedPublicUserTypes();
        }

        if (existingMap != null) {
            Map encodedMap = (Map) value;
            Map decodedMap = null;
            if (encodedMap != null) {
                decodedMap = decodeTypeMap(encodedMap);
                // When the new content equals the stored content, nothing is written and false is
                // returned. This spares a write and keeps the attribute marked as unchanged.
                if (typeMapsAreEqual(existingMap, decodedMap)) {
                    return false;
                }
            }
            // The cache is replaced with the freshly decoded map before the write, so the getters
            // never decode the new value again. For a null value the cache becomes null.
            if ("public_constants".equals(name)) {
                decodedPublicConstants = decodedMap;
            } else if ("public_types".equals(name)) {
                decodedPublicTypes = decodedMap;
            }
        }

        // When no map was stored before, the cache stays null and the first getter call decodes
        // the new value lazily.
        return super.setAttribute(name, value);
    }

    /**
     * Takes two maps of DataTypes, and correctly compares their contents using the
     * {@link DataTypeComparator#exactlyEquals(DataType, DataType)} method in order to
     * determine if the two are equal (including their names).
     * @param lhs Left hand side of the map being compared.
     * @param rhs Right hand side of the map being compared.
     * @return true iff the two maps are equal; otherwise false.
     */
    boolean typeMapsAreEqual(Map lhs, Map rhs) {
        // When only one of the two maps is null, they are unequal.
        if ((lhs == null || rhs == null) && lhs != rhs) {
            return false;
        }

        // Equal sizes, together with every left key being found on the right, mean the two key
        // sets are identical.
        if (lhs.size() != rhs.size()) {
            return false;
        }

        //
        // Loop through the lhs and compare with the matching items in the rhs.
        Iterator lhsIt = lhs.entrySet().iterator();
        while (lhsIt.hasNext()) {
            Map.Entry entry = (Map.Entry) lhsIt.next();
            DataType lhsValue = (DataType) entry.getValue();
            Object key = entry.getKey();
            if (rhs.containsKey(key)) {
                DataType rhsValue = (DataType) rhs.get(key);
                if (!DataTypeComparator.exactlyEquals(lhsValue, rhsValue)) {
                    return false;
                }
            } else {
                // A key missing on the right side makes the maps unequal, even if the sizes match.
                return false;
            }
        }

        return true;
    }

    /**
     * Takes an encoded map of strings to byte arrays, decodes the byte array values
     * into DataType instances, and returns a new map. The original map remains intact.
     * @param encodedMap This must be a map of strings and byte[].
     * @return A new map with the same keys, but the values are now {@link DataType} instances instead of byte arrays.
     */
    Map decodeTypeMap(Map encodedMap) {
        // The values are replaced in a copy, so the caller's encoded map keeps its byte arrays.
        // This is because setAttribute still passes the original map on to the wrapped metadata.
        Map decodedMap = new HashMap(encodedMap);
        Iterator iterator = decodedMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            DataType decoded = null;
            try {
                decoded = BinaryDataTypeCoder.decode((byte[]) entry.getValue());
            } catch (IOException ex) {
                // RepositoryException is thrown without a throws clause, so it is unchecked. A
                // single undecodable value aborts the whole map.
                throw new RepositoryException(ex);
            }
            // setValue on an entry is not a structural change, so the iteration stays valid.
            entry.setValue(decoded);
        }
        return decodedMap;
    }

    /**
     * Takes a decoded map of strings and DataType, and encodes the DataType values
     * into byte arrays, and returns a new map. The original map remains intact.
     * @param decodedMap This must be a map of strings and {@link DataType} instances.
     * @return A new map with the same keys, but the values are now encoded byte arrays instead of {@link DataType} instances.
     */
    Map encodeTypeMap(Map decodedMap) {
        // The values are encoded in a copy, so the caller's map of DataType values is left
        // untouched.
        Map encodedMap = new HashMap(decodedMap);
        Iterator iterator = encodedMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            byte[] encoded = new byte[0];
            try {
                encoded = BinaryDataTypeCoder.encode((DataType) entry.getValue());
            } catch (IOException ex) {
                throw new RepositoryException(ex);
            }
            entry.setValue(encoded);
        }
        return encodedMap;
    }
}
