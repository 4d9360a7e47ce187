/*
 * Checks generated capabilities files against reference matrices and writes a tab-separated
 * comparison for each. parseConfig reads two tab-separated matrices (constants and datatypes, each
 * headed by adapter names), an optional placeholder for blank reference cells, and ADAPTER_NAME=
 * and GENERATED_FILE= lines. The name and file lines are paired by position. For each pair,
 * compare reads the generated file's key:value lines and builds one CapabilityComparison per
 * capability, holding the reference value, the generated value and two verdict columns.
 * printComparisons writes the result to the generated path plus ".tsv". State lives in static
 * fields, so parseConfig must run before doComparisons.
 */
package com.telrator.cdms.datasource.metainfo.capabilitiesutility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.TreeSet;

public class CapabilityValidator {

    /**
     * Separates columns both in the input matrices and in the .tsv output.
     */
    private static final String COLUMN_DIVIDER      = "\t";
    /**
     * These four strings are the verdicts that can appear in the output's comment columns.
     */
    private static final String TOOL_NOT_GENERATED  = "Tool Did Not Generate A Value";
    private static final String ORIGINAL_NOT_PRESENT= "Capability absent in original file";
    private static final String VERIFCATION_COMMENT = "Verification Needed";
    private static final String VALIDATED_COMMENT   = "Matches";

    private static final String CONSTANTS_KEYWORD   = "CONSTANTS_MATRIX=";
    private static final String DATATYPES_KEYWORD   = "DATATYPES_MATRIX=";
    private static final String NAME_KEYWORD        = "ADAPTER_NAME=";
    private static final String GENERATED_KEYWORD   = "GENERATED_FILE=";
    /**
     * When set, a blank reference cell is compared as this string instead of as an empty value.
     */
    private static final String UNSPECIFIED_KEYWORD = "UNSPECIFIED_VALUE=";
    private static final String CONFIG_COMMENT_SEQUENCE
                                                    = "//";
    /**
     * Generated-file lines starting with this are skipped by getAsProperties.
     */
    private static final String GENERATED_FILE_COMMENT_IDENTIFIER
                                                    = "#";

    private static List<String>                 namesToCompare;
    private static List<String>                 generatedFiles;
    private static String                       unspecifiedString;
    private static Map<String,String[]>         dataTypesMatrix;
    private static Map<String,String[]>         constantsMatrix;
    /**
     * Scratch output of retrieveMatrix, holding the header of the matrix read last; parseConfig
     * copies it into the two fields below straight away.
     */
    private static String[]                     adapterNames;
    private static String[]                     constantsAdapterNames;
    private static String[]                     dataTypesAdapterNames;


    /**
     * Only a missing config or matrix file ends the run here; per-file problems are reported
     * inside doComparisons, which moves on to the next pair.
     */
    public static void runValidator(String configFilePath){
        try{
            parseConfig(new File(configFilePath));
            doComparisons();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The i-th adapter name is paired with the i-th generated file, so their counts must match.
     * The name must also appear in both matrix headers. Output goes next to the input:
     * "out/pg.capabilities" gives "out/pg.capabilities.tsv".
     */
    private static void doComparisons() {
        if(namesToCompare.size() != generatedFiles.size()) {
            System.err.println("Amount of adapter names and generated files do not match.");
            return;
        }
        for(int i = 0; i < namesToCompare.size(); i++){
            if(getIndex(constantsAdapterNames, namesToCompare.get(i)) < 0
                    || getIndex(dataTypesAdapterNames, namesToCompare.get(i)) < 0){
                System.err.println("Adapter name: "+namesToCompare.get(i)+" not found in matrix header");
                continue;
            }
            try {
                printComparisons(compare(new File(generatedFiles.get(i)),
                                         namesToCompare.get(i)),
                                 new PrintWriter(new BufferedWriter(new FileWriter(generatedFiles.get(i)+".tsv"))));
            } catch (FileNotFoundException e) {
                System.err.println("Generated file: "+generatedFiles.get(i)+" not found");
            } catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Parse the config file and handle the
     * keywords.
     */
    private static void parseConfig(File config) throws FileNotFoundException {
        // Keywords must start the line, since lines are not trimmed before matching; only the
        // values after the keyword are trimmed. Lines that are empty or start with // are ignored,
        // and any other unrecognised line is reported.
        Scanner configScanner = new Scanner(config);
        String line;
        namesToCompare = new ArrayList<>();
        generatedFiles = new ArrayList<>();
        while(configScanner.hasNextLine()){
            line = configScanner.nextLine();
            if(line.startsWith(CONSTANTS_KEYWORD)){
                constantsMatrix =
                        retrieveMatrix(new File(line.substring(CONSTANTS_KEYWORD.length()).trim()));
                // Copied right away because the next retrieveMatrix call overwrites adapterNames.
                constantsAdapterNames = adapterNames;
            }else if(line.startsWith(DATATYPES_KEYWORD)){
                dataTypesMatrix =
                        retrieveMatrix(new File(line.substring(DATATYPES_KEYWORD.length()).trim()));
                dataTypesAdapterNames = adapterNames;
            }else if(line.startsWith(NAME_KEYWORD)){
                namesToCompare.add(line.substring(NAME_KEYWORD.length()).trim());
            }else if(line.startsWith(GENERATED_KEYWORD)){
                generatedFiles.add(line.substring(GENERATED_KEYWORD.length()).trim());
            }else if(line.startsWith(UNSPECIFIED_KEYWORD)){
                unspecifiedString = line.substring(UNSPECIFIED_KEYWORD.length()).trim();
            }else if(!line.startsWith(CONFIG_COMMENT_SEQUENCE) && !line.isEmpty()){
                System.err.println("Unknown keyword in config file: " + line);
            }
        }
        configScanner.close();
    }

    /**
     * Constants rows are compared in matrix order. Datatype keys are then the union of generated
     * "jdbcds.datatype." keys and matrix rows with a non-blank cell for this adapter, sorted by
     * the TreeSet. A generated key missing from the matrix gets "" as its reference value. A
     * generated key absent from both sets does not appear in the results.
     */
    private static Map<String, CapabilityComparison> compare(File generatedFile, String adapterName) throws FileNotFoundException {
        Map<String, CapabilityComparison> results = new LinkedHashMap<>();
        Properties generatedCaps = getAsProperties(generatedFile);
        //compare each constants value to the generated file
        int adpterIdx = getIndex(constantsAdapterNames, adapterName);
        int dataTypesIdx = getIndex(dataTypesAdapterNames, adapterName);
        for(Map.Entry<String, String[]> entry : constantsMatrix.entrySet()){
            CapabilityComparison comparison = new CapabilityComparison(entry.getKey());
            // The cell under this adapter's column; cells come from a split with limit -1, so
            // blank trailing cells keep their positions.
            comparison.setFoundValue(entry.getValue()[adpterIdx]);
            // Null when the generated file has no such key; setComments turns that into "" plus a
            // verdict.
            comparison.setGeneratedValue(generatedCaps.getProperty(entry.getKey()));
            comparison.setComments();
            results.put(entry.getKey(), comparison);
        }
        TreeSet<String> nativeTypes = new TreeSet<>();
        for(String prop : generatedCaps.stringPropertyNames()){
            if(prop.startsWith("jdbcds.datatype.")){
                nativeTypes.add(prop);
            }
        }
        for(Map.Entry<String, String[]> entry : dataTypesMatrix.entrySet()){
            if(!entry.getValue()[dataTypesIdx].isEmpty()){
                nativeTypes.add(entry.getKey());
            }
        }
        for(String dt : nativeTypes){
            CapabilityComparison comparison = new CapabilityComparison(dt);
            String[] allMappings = dataTypesMatrix.get(dt);
            comparison.setFoundValue(allMappings == null ? "" : allMappings[dataTypesIdx]);
            comparison.setGeneratedValue(generatedCaps.getProperty(dt));
            comparison.setComments();
            results.put(dt, comparison);
        }
        return results;
    }

    /**
     * The header's first cell (the capability column's title) is dropped and the rest become
     * adapterNames. Each later line maps its first cell to the remaining cells. For example,
     * header "Cap\tA\tB" gives [A,B], and row "x\t1\t" gives x to ["1",""]. Rows with no tab are
     * skipped, and a repeated capability replaces the earlier values but keeps the earlier
     * position.
     */
    private static Map<String, String[]> retrieveMatrix(File matrixFile) throws FileNotFoundException {
        Map<String, String[]> results = new LinkedHashMap<>();
        Scanner matrixScanner = new Scanner(matrixFile);
        String line = matrixScanner.nextLine();
        int idx = line.indexOf(COLUMN_DIVIDER);
        adapterNames = line.substring(idx + 1).split(COLUMN_DIVIDER);
        while (matrixScanner.hasNextLine()) {
            line = matrixScanner.nextLine();
            idx = line.indexOf(COLUMN_DIVIDER);
            if (idx < 0) continue; //invalid capabilities
            String capability = line.substring(0, idx);
            String[] values = line.substring(idx + 1).split(COLUMN_DIVIDER, -1);
            results.put(capability, values);
        }
        matrixScanner.close();
        return results;
    }

    /**
     * Print the comparisons to the given writer in tab delimited format.
     */
    private static void printComparisons(Map<String, CapabilityComparison> comparisons, PrintWriter out){
        // print column headers
        out.println("Capability" + COLUMN_DIVIDER +
                            "Found Value" + COLUMN_DIVIDER +
                            "Generated Value" + COLUMN_DIVIDER +
                            "Comments");
        for(Map.Entry<String, CapabilityComparison> entry : comparisons.entrySet()){
            out.print(entry.getKey());
            out.print(COLUMN_DIVIDER+entry.getValue().getFoundValue());
            out.print(COLUMN_DIVIDER+entry.getValue().getGeneratedValue());
            for(String comment : entry.getValue().getComments()){
                out.print(COLUMN_DIVIDER+comment);
            }
            out.println();
            out.flush();
        }
        out.close();
    }

    /**
     * Splits at the first ':' only, so "a.b:x:y" gives key "a.b" with value "x:y". Blank lines,
     * '#' lines and lines without a colon are skipped, and keys and values are not trimmed.
     */
    private static Properties getAsProperties(File generatedFile) throws FileNotFoundException {
        Properties result = new Properties();
        Scanner fileScanner = new Scanner(generatedFile);
        while(fileScanner.hasNextLine()){
            String line = fileScanner.nextLine();
            int idx = line.indexOf(':');
            if(!line.trim().isEmpty() &&
                    !line.startsWith(GENERATED_FILE_COMMENT_IDENTIFIER) &&
                    idx >= 0)
                //Ensure we exclude internal comments
                result.setProperty(line.substring(0,idx), line.substring(idx+1));
        }
        fileScanner.close();
        return result;
    }

    /**
     * Get the index of the adapter in the adapterNames array
     * or -1 if it doesn't exist.
     */
    private static int getAdapterIndex(String adapterName) {
        return getIndex(adapterNames, adapterName);
    }

    /**
     * A linear scan with case-sensitive equals; it returns the first matching position, or -1 when
     * no element matches.
     */
    private static int getIndex(String[] arr, String toFind) {
        for(int i = 0; i < arr.length; i++){
            if(arr[i].equals(toFind))
                return i;
        }
        return -1;
    }


    /**
     * Holds one capability's comparison. comments[0] gives the verdict on the generated value, and
     * comments[1] notes when the reference left the capability blank.
     */
    private static class CapabilityComparison {

        String capability;
        String foundValue;
        String generatedValue;
        String[] comments;

        private CapabilityComparison(String capability){
            this.capability = capability;
        }
        private String getFoundValue(){
            return foundValue;
        }
        private String getGeneratedValue(){
            return generatedValue;
        }
        private String[] getComments(){
            return comments;
        }
        private void setFoundValue(String foundValue){
            this.foundValue = foundValue;
        }
        private void setGeneratedValue(String generatedValue){
            this.generatedValue = generatedValue;
        }
        /**
         * Must be called after both setters. It also replaces a null generatedValue with "" so
         * printComparisons prints an empty cell.
         */
        private void setComments(){
            comments = new String[]{"", ""};
            /*The way in which we determine similarity greatly varies depending
             * on what we are comparing.  I say "similarity" because some values
             * may not be exactly equal (like a boolean true versus non-empty),
             * but they may still convey the same information.  In addition, constants
             * require string equality for a true equivalence, yet datatypes required
             * a bit more of tokenization and special keywords.  It is incredibly hard
             * to deduce if two types are equal as you may know a type is "CHAR(x)"
             * and it an map CHAR to "text(y)" where x>y but neither is excatly equal.
             */
            String found = foundValue;
            // A blank reference cell is flagged, and for this check only it is replaced by the
            // configured placeholder, when one is set.
            if(found.isEmpty()) {
                //if the found string is empty, then the document given did not specify
                //some capability.
                comments[1] = ORIGINAL_NOT_PRESENT;
                if(unspecifiedString != null) found = unspecifiedString;
            }
            if(generatedValue == null){
                //if the generatedValue is null, then the value wasn't generated, so the tool
                //couldn't generate it.
                generatedValue = "";
                comments[0] = TOOL_NOT_GENERATED;
            }else {
                // The generated value is read as a list: its first and last characters are removed
                // and the rest is split at a comma followed by whitespace. The reference, with
                // every parenthesised part removed, must equal one entry. For example "[text,
                // varchar]" against "varchar(255)" looks up "varchar", finds it at index 1 and
                // gives Matches.
                if (capability.startsWith("composite.datatype.")) {
                    //Then this is a "datatype" property, see it as special case.  Necessary
                    //edge cases to handle here.  If generatedValue is not present -> tool malformed
                    if (generatedValue.isEmpty()) {
                        comments[0] = TOOL_NOT_GENERATED;
                    } else {
                        String[] possibleMappings =
                                generatedValue.substring(1, generatedValue.length() - 1).split(",\\s");

                        int idx = getIndex(possibleMappings, found.replaceAll("\\([^)]*\\)", ""));
                        comments[0] = idx < 0 ? VERIFCATION_COMMENT : VALIDATED_COMMENT;
                    }
                } else {
                    //this is a normal capability, so we require an exact string match
                    comments[0] = generatedValue.equals(found) ? VALIDATED_COMMENT : VERIFCATION_COMMENT;
                }
            }
        }
    }

}
