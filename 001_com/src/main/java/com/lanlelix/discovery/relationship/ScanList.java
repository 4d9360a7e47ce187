package com.lanlelix.discovery.relationship;

import java.util.List;

/**
 * Class ScanList - containing scan sets for the relationship scan.
 *
 */
public class ScanList {
    /** The path, name or description of this list */
    String path;
    
    /** The list of ColumnSets for self comparison */
    List<ColumnSet> selfList;
    
    /** The list of ColumnSets on the from side of a cross comparison */
    List<ColumnSet> fromList;
    
    /** The list of ColumnSets on the to side of a cross comparison */
    List<ColumnSet> toList;
    
    /**
     * This constructor leaves all fields null.
     */
    ScanList(){}
        
    /**
     * The lists are stored as given, not copied. RelationshipScanner sets either selfList alone,
     * or fromList and toList, and leaves the rest null.
     */
    ScanList( String path, List<ColumnSet> selfList, List<ColumnSet> fromList, List<ColumnSet>toList ) {
        this.path = path;
        this.selfList = selfList;
        this.fromList = fromList;
        this.toList = toList;
    }
}
