/*
 * Generates a capabilities report for each configured database connection by running a list of
 * pluggable tests against it. parseConfigFile reads the config file: the connections file (data
 * source blocks and driver jars), the output directory, the expand flag, and a closing TESTS=
 * section of test classes and file paths. It turns that section into prepared test instances.
 * runTests then loads the drivers, opens each connection, and runs every prepared test in order,
 * merging results into an insertion-ordered map. It writes that map to one file per data source.
 * All of this passes through static fields, so parseConfigFile must run before runTests, and
 * allTests is only ever added to.
 */
package com.telrator.cdms.datasource.metainfo.capabilitiesutility;

import com.telrator.cdms.datasource.metainfo.capabilitiesutility.capabilitiestests.CapabilitiesTest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

public class CapabilityGenerator {

    /**
     * Each prefix keeps its '=' so substring(prefix.length()) yields the value, and the same
     * prefix, '=' included, is the key in the per-connection Properties, e.g.
     * getProperty("NAME=").
     */
    private static final String PASSWORD_PROPERTY       = "PASSWORD=";
    private static final String USERNAME_PROPERTY       = "USERNAME=";
    private static final String URL_PROPERTY            = "URL=";
    private static final String DRIVER_PROPERTY         = "DRIVER=";
    private static final String JAR_PROPERTY            = "REQUIRED_JAR=";
    private static final String NAME_PROPERTY           = "NAME=";
    private static final String CAPABILITIES_EXTENSION  = ".capabilities";
    /**
     * Keywords recognised at the start of trimmed lines in the main config file.
     */
    private static final String CONNECTIONS_KEYWORD     = "CONNECTIONS_FILE=";
    private static final String OUTPUT_KEYWORD          = "OUTPUT_DIRECTORY=";
    private static final String TEST_KEYWORD            = "TESTS=";
    private static final String TEST_CLASS_KEYWORD      = "TEST_CLASS=";
    private static final String EXPANDED_KEYWORD        = "EXPAND_OUTPUT=";

    private static final String EXTERNAL_COMMENT_IDENTIFIER = "//";

    /**
     * Set from EXPAND_OUTPUT=; when true, printMap also writes keys whose value is null.
     */
    private static boolean expandFlag = false;

    /**
     * Every successfully prepared test, run in list order against each connection in turn.
     */
    private static List<CapabilitiesTest> allTests = new ArrayList<>();
    private static List<Properties> connectionProps;
    private static String outputDir;
    private static List<File> requiredJars;

    /**
     * A result key with this prefix is not a capability; printMap writes the rest of the key as a
     * raw line.
     */
    public static final String INTERNAL_COMMENT_IDENTIFER = "###";

    /**
     * A FileNotFoundException here can come from the config file or the connections file, since
     * parseConfigFile opens both; IOException comes from creating an output file.
     */
    public static void runFinder(String filePath){
        try {
            parseConfigFile(new File(filePath));
            runTests();
        } catch (FileNotFoundException e) {
            System.out.println("Could not find config file or connections file");
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Blank lines and lines starting with // are skipped. TESTS= hands the same scanner to
     * prepTests and stops, so every later line, keyword or not, is read as a test line; the other
     * keywords must therefore appear before TESTS=.
     */
    private static void parseConfigFile(File configFile) throws FileNotFoundException{
        try (Scanner configScanner = new Scanner(configFile)) {
        while(configScanner.hasNextLine()){
            String line = configScanner.nextLine().trim();
            if(line.isEmpty() || line.startsWith(EXTERNAL_COMMENT_IDENTIFIER))
                continue;
            if(line.startsWith(CONNECTIONS_KEYWORD)){
                connectionProps =
                        getConnectionProps(
                                new File(line.substring(CONNECTIONS_KEYWORD.length()).trim()));
            }else if (line.startsWith(OUTPUT_KEYWORD)){
                outputDir = line.substring(OUTPUT_KEYWORD.length()).trim();
            }else if (line.startsWith(EXPANDED_KEYWORD)){
                // Parsed without trimming the value, so anything other than a case-insensitive
                // "true" leaves expandFlag false.
                expandFlag = Boolean.parseBoolean(line.substring(EXPANDED_KEYWORD.length()));
            }else if(line.startsWith(TEST_KEYWORD)) {
                prepTests(configScanner);
                break;
            }else{
                System.err.println("Unknown keyword or bad syntax in config file");
                System.err.println(line);
            }
        }
        }
    }

    /**
     * Each NAME= line opens a new Properties block, and the following known-prefix lines fill it.
     * For example "NAME=pg" then "URL=jdbc:x" gives {"NAME=":"pg","URL=":"jdbc:x"}. REQUIRED_JAR=
     * lines are collected globally, not per block. Lines are not trimmed, so leading spaces stop a
     * prefix from matching.
     */
    private static List<Properties> getConnectionProps(File connectionFile) throws FileNotFoundException {
        // Reset here, so only jars from the most recently read connections file are loaded.
        requiredJars = new ArrayList<>();
        String[] properties = {NAME_PROPERTY,DRIVER_PROPERTY,URL_PROPERTY,USERNAME_PROPERTY,PASSWORD_PROPERTY};
        try (Scanner fileScanner = new Scanner(new FileReader(connectionFile))) {
        List<Properties> dsInfos = new ArrayList<>();
        Properties dsInfo = null;
        while(fileScanner.hasNextLine()){
            String line = fileScanner.nextLine();
            // The block is created before the property loop below, so the same NAME= line is then
            // stored as the new block's name.
            if(line.startsWith(NAME_PROPERTY)){
                dsInfo = new Properties();
                dsInfos.add(dsInfo);
            }
            if(line.startsWith(JAR_PROPERTY)){
                requiredJars.add(new File(line.substring(JAR_PROPERTY.length())));
            }
            for(String prop : properties){
                if(line.startsWith(prop)){
                    // A known property appearing before any NAME= line has no block to go into and
                    // is dropped.
                    if(dsInfo == null){
                        System.err.println("Property before any NAME= line in connections file");
                        System.err.println(line);
                        break;
                    }
                    dsInfo.setProperty(prop, line.substring(prop.length()));
                    break;
                }
            }
        }
        return dsInfos;
        }
    }

    /**
     * File paths are grouped under the most recent TEST_CLASS= line, and each group is flushed to
     * addTests when the next class line appears and once more at the end. For example
     * "TEST_CLASS=A, f1, f2, TEST_CLASS=B" yields A prepped with f1 and with f2, and one B prepped
     * with null.
     */
    private static void prepTests(Scanner configScanner){
        Class<? extends CapabilitiesTest> testClass = null;
        List<String> testFilePaths = new ArrayList<>();
        while(configScanner.hasNextLine()){
            String line = configScanner.nextLine().trim(); //remove any whitespace from beginning and end
            if(line.startsWith(EXTERNAL_COMMENT_IDENTIFIER)) //never add comments
                continue;
            if(line.startsWith(TEST_CLASS_KEYWORD)){
                // On the first class line testClass is null and the list is usually empty, so this
                // call does nothing; paths seen before any class line are reported and dropped.
                addTests(testClass, testFilePaths);
                testFilePaths = new ArrayList<>();
                try{
                    testClass =
                            Class.forName(line.substring(TEST_CLASS_KEYWORD.length()).trim()).asSubclass(CapabilitiesTest.class);
                }catch(ClassNotFoundException e){
                    System.err.println("Class not found for: "+line.substring(TEST_CLASS_KEYWORD.length()));
                    // Reset to null so the paths that follow an unloadable class are reported and
                    // ignored, not attached to the previous class.
                    testClass = null;
                }catch(ClassCastException e){
                    System.err.println("Class found for '"+line.substring(TEST_CLASS_KEYWORD.length())
                                        +"' does not extend AbstractCapabilitiesTest.");
                    testClass = null;
                }
            }else if(!line.isEmpty()){
                //if we reach this point then it must be a line containing a file path as
                //the line is not empty and is not a comment and is not a test class.
                testFilePaths.add(line);
            }
        }
        addTests(testClass, testFilePaths);
    }

    /**
     * Needs a public no-argument constructor. With no paths, one test is still created and prepped
     * with null, so path-free tests need only their class line.
     */
    private static void addTests(Class<? extends CapabilitiesTest> testClass, List<String> testFilePaths){
        try {
            if(testClass == null){
                if(!testFilePaths.isEmpty()){
                    System.err.print("No Test Class specified before the files " + testFilePaths.toString());
                    System.err.println(" Ignoring these files");
                }
                return;
            }
            Constructor<? extends CapabilitiesTest> testClassConstr = testClass.getConstructor();
            if(testFilePaths.isEmpty()){
                addTest(testClassConstr, null);
            }else{
                for (String filepath : testFilePaths) {
                    addTest(testClassConstr, filepath);
                }
            }
        }catch(NoSuchMethodException e){
            System.err.println("Test class '"+testClass.getName()+"' does not have a default constructor.");
            System.err.println("Skipping tests for '"+ testClass.getName());
        }catch(SecurityException e){
            System.err.println("Internal error getting test class constructor:" + testClass.getName());
            e.printStackTrace();
        }
    }

    /**
     * A fresh instance is made per path, and only tests whose prep call succeeds are added to
     * allTests.
     */
    private static void addTest(Constructor<? extends CapabilitiesTest> testClassConstr,
                                String filepath){
        try {
            CapabilitiesTest test = testClassConstr.newInstance();
            test.prep(filepath);
            allTests.add(test);
        } catch (InstantiationException e) {
            System.err.println("Could not prepare test for file: " + filepath);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            System.err.println("Could not prepare test for file: " + filepath);
            System.err.println("Default constructor '" + testClassConstr.toString() + "' is not public.");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            System.err.println("Internal error preparing test for file: " + filepath);
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            System.err.println("Could not prepare test for file: " + filepath);
            e.printStackTrace();
        } catch(FileNotFoundException e){
            System.err.println("Could not find file for test: " + filepath);
        }
    }

    /**
     * Drivers are registered once, then each connection gets its own output file and result map.
     * The file name is a plain concatenation, so outputDir needs its trailing separator: "out/"
     * plus "pg" gives "out/pg.capabilities". The file is created even when the connection fails,
     * in which case it stays empty.
     */
    private static void runTests() throws IOException{
        loadDrivers();
        for(Properties prop : connectionProps) {
            PrintWriter out = new PrintWriter(new BufferedWriter
                                                      (new FileWriter(outputDir +
                                                                              prop.getProperty(NAME_PROPERTY) +
                                                                              CAPABILITIES_EXTENSION)));
            // A new map per connection keeps one data source's results out of the next one's
            // report.
            Map<String, String> supportMap = generateSupportMapTemplate();
            determineCapabilities(prop, supportMap, prop.getProperty(NAME_PROPERTY));
            printMap(supportMap, out);
            out.close();
        }
    }

    /**
     * Every listed jar goes into one class loader, and each connection's DRIVER= class is loaded
     * through it. A malformed jar path is skipped with a stack trace, and a driver that fails only
     * logs an error, so other connections still proceed.
     */
    private static void loadDrivers(){
        List<URL> jarURLs = new ArrayList<>();
        for(File jarFile : requiredJars){
            try{
                jarURLs.add(jarFile.toURI().toURL());
            } catch (MalformedURLException e){
                e.printStackTrace();
            }
        }
        URLClassLoader urlCL = new URLClassLoader(jarURLs.toArray(new URL[jarURLs.size()]));
        for(Properties info : connectionProps){
            //Load the correct driver for each connection
            try {
                Driver driver = (Driver) Class.forName(info.getProperty(DRIVER_PROPERTY), true, urlCL).newInstance();
                // DriverManager hands out only drivers whose class is visible to the caller's
                // class loader, which a class from urlCL is not, so the driver is registered
                // inside a DriverShim instance.
                DriverManager.registerDriver(new DriverShim(driver));
            } catch (ClassNotFoundException e) {
                System.err.println("Could not find driver: " + info.getProperty(DRIVER_PROPERTY));
            } catch (SQLException e) {
                System.err.println("Could not register driver: "+info.getProperty(DRIVER_PROPERTY));
                e.printStackTrace();
            } catch (InstantiationException e) {
                System.err.println("Could not instantiate driver: "+ info.getProperty(DRIVER_PROPERTY));
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                System.err.println("Could not instantiate driver: "+info.getProperty(DRIVER_PROPERTY));
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null on failure; determineCapabilities treats null as skip-this-connection.
     */
    private static Connection getDBconnection(Properties info) {
        try {
            return DriverManager.getConnection(info.getProperty(URL_PROPERTY),
                                               info.getProperty(USERNAME_PROPERTY),
                                               info.getProperty(PASSWORD_PROPERTY));
        } catch (SQLException e) {
            //never print the password
            Properties loggedInfo = new Properties();
            // A copy is logged so the caller's Properties keep their "PASSWORD=" entry while the
            // password stays out of the output.
            loggedInfo.putAll(info);
            loggedInfo.remove(PASSWORD_PROPERTY);
            System.out.println("Could not establish connection using properties: " + loggedInfo.toString());
            System.out.println("Detail Message: "+e.getMessage());
        }
        return null;
    }

    /**
     * Insertion order is kept, so the output file lists capabilities in the order tests produced
     * them.
     */
    private static Map<String, String> generateSupportMapTemplate() {
        return new LinkedHashMap<>();
    }

    /**
     * All tests share one connection and see a read-only view of the results gathered so far, so a
     * later test can build on earlier ones. putAll lets a later test overwrite a key set by an
     * earlier one. A failing test is logged and the rest still run.
     */
    private static void determineCapabilities(Properties prop, Map<String, String> supportMap, String name) {
        System.out.println();
        System.out.println("Determining capabilities for: "+name);
        //Get the connection
        Connection dbconn = getDBconnection(prop);
        if(dbconn == null) return;

        //Run the tests and get the correct output value
        for(CapabilitiesTest test : allTests){
            try{
                System.out.println("Running test: "+test.getClass().getName()+" with file: "+test.getPrepString());
                test.test(dbconn, name, Collections.unmodifiableMap(supportMap));
                supportMap.putAll(test.getTestResults());
                // A test may close the connection; reopening it here gives the next test a live
                // one.
                if(dbconn.isClosed()){
                    //check to see if we killed the connection in our test
                    dbconn = getDBconnection(prop);
                }
            }catch(Exception e){
                //something went wrong while running the test.
                //Output that we failed to run the test and continue on
                //So we can still get some information.
                System.out.println("Failed to run test class '"+test.getClass().getName()+"' for");
                System.out.println("connection: "+name);
                System.out.println("Reason: "+e.getMessage());
                e.printStackTrace();
            }
        }
        try {
            // dbconn is null when a reconnect above failed.
            if(dbconn != null) dbconn.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Each entry takes one of three paths. A "###" key prints the rest of the key as a line. A
     * null value prints "key:" only when expandFlag is set and is otherwise skipped. Any other
     * entry prints "key:value".
     */
    private static void printMap(Map<String, String> map, PrintWriter out) {
        for(Map.Entry<String, String> entry : map.entrySet()){
            if(entry.getKey().startsWith(INTERNAL_COMMENT_IDENTIFER)){
                //print it as a comment
                String comment = entry.getKey().substring(INTERNAL_COMMENT_IDENTIFER.length());
                out.println(comment);
            } else if (expandFlag) { //if user wants expanded output, include entries without a value
                out.write(entry.getKey() + ":");
                out.write(entry.getValue() == null ? "" : entry.getValue());
                out.println();
            } else if(entry.getValue() != null) { //else print only the non-null values
                out.write(entry.getKey() + ':');
                out.write(entry.getValue());
                out.println();
            }
            out.flush();
        }
    }


}
