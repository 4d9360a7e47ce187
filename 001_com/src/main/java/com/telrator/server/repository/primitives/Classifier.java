/*
 * Classifies repository metadata by its type and subtype codes. Each Classification constant pairs
 * a set of allowed type codes with a set of allowed subtype codes. isOf checks a metadata against
 * both sets. The two table helpers add a table-type check on top of isOf, casting the resource to
 * Table.
 */
package com.telrator.server.repository.primitives;

import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Classifier {
    /**
     * A null set accepts any code, so LINK matches every resource of type 9 whatever its subtype.
     */
    public enum Classification {
        COMPOSITE_WEBSERVICE_DATA_SOURCE(
                arrayToSet(new Short[] {(short) 8}),
                arrayToSet(new Short[] {(short) -4000})
                ),
        LINK(
                arrayToSet(new Short[] {(short) 9}),
                null
                ),
        RELATIONAL_DATA_SOURCE(
                arrayToSet(new Short[] {(short) 8}),
                arrayToSet(new Short[] {(short) -100})
                ), 
        RELATIONAL_TABLE_OR_VIEW(
                arrayToSet(new Short[] {(short) 2}),
                arrayToSet(new Short[] {(short) -121, (short) -120})
                ),
        VIEW(
                arrayToSet(new Short[] {(short) 2}),
                arrayToSet(new Short[] {(short) -121})
                ),
        RELATIONAL_TABLE(
                arrayToSet(new Short[] {(short) 2}),
                arrayToSet(new Short[] {(short) -120})
                ),
        PROCEDURE(
                arrayToSet(new Short[] {(short) 3}),
                null
                ),
        CONNECTOR(
                arrayToSet(new Short[] {(short) 1}),
                arrayToSet(new Short[] {(short) -305})
                ),
        /**
         * Accepts type 1 or type 8 with any subtype.
         */
        CONTAINER_OR_DATASOURCE(
                arrayToSet(new Short[] {(short) 1, (short) 8}),
                null
                ),
        CATALOG_OR_SCHEMA(
                arrayToSet(new Short[] {(short) 1}),
                arrayToSet(new Short[] {(short) -101, (short) -102})
                ),
        INDEX(
                arrayToSet(new Short[] {(short) 6}),
                null
                ),
        /**
         * Type and subtype are checked separately, so any listed type combined with any listed
         * subtype matches. For example, type 3 with subtype -120 matches, as does type 2 with
         * subtype -303.
         */
        TABLE_OR_PROCEDURE(
                arrayToSet(new Short[] {(short) 2, (short) 3}),
                arrayToSet(
                        new Short[] {(short) -121, (short) -120, (short) -3916, (short) -3903, (short) -112,
                                (short) -111, (short) -115, (short) -131, (short) -132, (short) -119,
                                (short) -130, (short) -126, (short) -116, (short) -117, (short) -118,
                                (short) -127, (short) -303}
                    )
                ),
        CACHE_POLICY(
                arrayToSet(new Short[] {(short) 20}),
                arrayToSet(new Short[] {(short) -200})
                );

        private final Set<Short> typeSet;
        private final Set<Short> subTypeSet;

        Classification(Set<Short> typeSet, Set<Short> subTypeSet) {
            this.typeSet = typeSet;
            this.subTypeSet = subTypeSet;
        }
        
        /**
         * Wraps the array in a new HashSet so that isOf can use contains.
         */
        private static Set<Short> arrayToSet(Short[] array) {
            return new HashSet<Short>(Arrays.asList(array));
        }
    }

    private Classifier() {
    }

    // A null type or subtype set matches any value.
    public static boolean isOf(Metadata metadata, Classification classification) {
        // Both conditions must hold. For example, VIEW checked against type 2 with subtype -120
        // fails on the subtype set even though the type matches.
        return ((classification.typeSet == null || classification.typeSet.contains(metadata.getType())) &&
            (classification.subTypeSet == null || classification.subTypeSet.contains(metadata.getSubType())));
    }
    
    /**
     * Subtype -121 passes on the classification alone. Subtype -120 also needs the Table's table
     * type to equal 2, so a -120 resource with any other table type returns false. The cast
     * requires every -120 resource that reaches this point to be a Table.
     */
    public static boolean isCompositeViewOrRelationalTable(Resource resource) {
        boolean result = Classifier.isOf(resource, Classification.RELATIONAL_TABLE_OR_VIEW);
        if (result && resource.getSubType() == -120) {
            result = ((Table)resource).getTableType() == 2;
        }        
        return result;
    }

    /**
     * The same table-type check as above, but the classification admits only subtype -120, so
     * subtype -121 resources never pass.
     */
    public static boolean isRelationalTable(Resource resource) {
        boolean result = Classifier.isOf(resource, Classification.RELATIONAL_TABLE);
        if (result) {
            result = ((Table)resource).getTableType() == 2;
        }        
        return result;
    }

}
