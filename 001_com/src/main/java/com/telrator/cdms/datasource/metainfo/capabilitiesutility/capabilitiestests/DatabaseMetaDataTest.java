/*
 * Reads a mapping file that pairs capability names with no-argument DatabaseMetaData methods. test
 * calls each mapped method reflectively on a live connection and stores its result as a string. It
 * then adds one true/false entry per transaction isolation level. prep must run first, since test
 * reads the method map built from the file. Keys mapped to a null method are skipped and write
 * nothing.
 */
package com.telrator.cdms.datasource.metainfo.capabilitiesutility.capabilitiestests;

import com.telrator.cdms.datasource.metainfo.MetaInfoConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

public class DatabaseMetaDataTest extends AbstractCapabilitiesTest {
	private Map<String, Method> methodMapping;
	
	@Override
	public void prepTest(File file) throws FileNotFoundException{
		methodMapping = retrieveMethodMapping(file);
	}
	
	@Override
	public void test(Connection dbConn, String driverName,
			Map<String, String> jdbcSupportList) throws SQLException {
		results = new LinkedHashMap<String,String>();
		DatabaseMetaData dbMeta = dbConn.getMetaData();
		results.put("####jdbc capabilities", null);
		determineBasicSupport(dbMeta, methodMapping, results);
		results.put("####transactions support", null);
		determineTransactionSupport(dbMeta, results);
	}
	
	private static void determineTransactionSupport(DatabaseMetaData dbMeta,
			Map<String, String> supportMap) throws SQLException {
		// Each public Connection field is tried against a JDBC_-prefixed constant, e.g.
		// TRANSACTION_SERIALIZABLE against JDBC_TRANSACTION_SERIALIZABLE. A field without a
		// counterpart throws NoSuchFieldException, which is printed and skipped.
		for(Field field : Connection.class.getFields()){
			try {
				String capabilitiesName = (String) MetaInfoConstants.class.getField("JDBC_"+field.getName()).get(null);
				int level = field.getInt(null);
				boolean result = dbMeta.supportsTransactionIsolationLevel(level);
				supportMap.put(capabilitiesName, String.valueOf(result));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}

		}

	}

	private static void determineBasicSupport(DatabaseMetaData dbMeta, Map<String,Method> foundMethodMapping, Map<String,String> supportMap) {
		for(Map.Entry<String,Method> entry : foundMethodMapping.entrySet()){
			try {
				if(entry.getValue()!=null){
					// Methods are invoked with no arguments. A null return is stored as a null
					// value, and a failed call is reported and leaves its key absent.
					Object result = entry.getValue().invoke(dbMeta); 
					supportMap.put(entry.getKey(),result == null ? null : result.toString());
				}
			} catch (IllegalAccessException e) {
				System.err.println("Bad method mapping: "+entry.getValue().toString());
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				System.err.println("Bad method mapping: "+entry.getValue().toString());
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				System.err.println("Bad method mapping: "+entry.getValue().toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each non-# line is split on a colon with whitespace on both sides, so "key :
	 * getMaxColumnsInTable" maps key to that method. A line without that separator, including a
	 * blank one, maps its whole text to null. An unknown method name is reported and dropped.
	 * Insertion order is kept, so results follow file order.
	 */
	private static Map<String,Method> retrieveMethodMapping(File mapFile) throws FileNotFoundException {
		Map<String,Method> toReturn = new LinkedHashMap<String,Method>();
		Scanner fileScanner = new Scanner(new FileReader(mapFile));
		while(fileScanner.hasNextLine()){
			String line = fileScanner.nextLine();
			if(line.startsWith("#")) continue;
			String[] parts = line.split("\\s+:\\s+");
			if(parts.length>1){
				try {
					Method method = DatabaseMetaData.class.getMethod(parts[1]);
					toReturn.put(parts[0],method);
				} catch (NoSuchMethodException e) {
					System.err.println("Bad method mapping: "+parts[1]);
					e.printStackTrace();
				} catch (SecurityException e) {
					System.err.println("Bad method mapping: "+parts[1]);
					e.printStackTrace();
				}
			} else {
				toReturn.put(parts[0],null);
			}
		}
		fileScanner.close();
		return toReturn;
	}	
	
	
}
