package com.telrator.cdms.datasource.metainfo;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeDefRegistry;
import com.telrator.common.api.AttributeList;
import com.telrator.common.logging.Logger;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class that serves to load JDBC default capability file, custom capability file and provide a list of
 * attributes out of them
 */
public class CustomCapabilities
{

	private static Logger logger            = Logger.getLogger(CustomCapabilities.class);

	private AttributeDefRegistry attrDefRegistry   = new AttributeDefRegistry();

	private Map<String, Object> customCapabilityMap = new HashMap<String, Object>();


	/**
	 * Constructs the jdbc driver capabilities object.
	 *
	 * @param defFilePath the file path containing the capability definitions.
	 * @param valuesFilePath the file path containing the capability values
	 * @throws XmlException  If this method encounters a problem during processing.
	 * @throws IOException   If this method encounters a problem during processing.
	 * @throws Exception     If this method encounters an other problem during processing.
	 *
	 */
	public CustomCapabilities(String defFilePath, String valuesFilePath) throws XmlException, IOException, Exception
	{
		this(new File(defFilePath), new File(valuesFilePath));
	}

	/**
	 * Constructs the jdbc driver capabilities object.
	 *
	 * @param defFile  the file containing the capability definitions.
	 * @param valuesFile  the file containing the capability values
	 * @throws XmlException  If this method encounters a problem during processing.
	 * @throws IOException   If this method encounters a problem during processing.
	 * @throws Exception     If this method encounters an other problem during processing.
	 *
	 */
	public CustomCapabilities(File defFile, File valuesFile) throws XmlException, IOException, Exception
	{
		// If either file is missing, no exception is thrown and the object keeps an empty
		// capability map.
		if(!defFile.exists() || !valuesFile.exists())
			return;

		//read the definitions of the driver
		AttributeDefList attrDefList = readDefFile(defFile);

		//for the ones that define defaults, add them to the list of capabilities map
		Iterator<AttributeDef> iterDef = attrDefList.iterator();
		// Definition defaults are loaded first so that values read from the values file afterwards
		// replace them under the same config id.
		while(iterDef.hasNext())
		{
			AttributeDef aDef = iterDef.next();
			String configId = aDef.getConfigID();
			Object val = aDef.getDefaultValue();
			if(val != null)
			{
				// Defaults are stored as their string form, not their typed value.
				customCapabilityMap.put(configId, val.toString());
			} else {
				// Definitions of type 38 with no default are skipped without logging.
				if(aDef.getType() != 38)
				{
					logger.info("Ignoring default value for " + aDef.getName() +
					" with config Id " + aDef.getConfigID() + " is empty");
				}
			}
		}

		// The registry must be filled before the values file is read, because each value is looked
		// up in it by config id.
		attrDefRegistry.addAll(attrDefList);

		//read the custom capability file - any values that exist, are now added to the capability map
		AttributeList attrList = readValueFile(valuesFile);
		Iterator<Attribute> iter = attrList.iterator();
		while(iter.hasNext())
		{
			Attribute a = iter.next();
			String configId = a.getConfigId();
			if(configId == null)
			{
				//config id should be defined for all jdbc driver configurations
				if(a.getType() != 38)
				{
					logger.info("Config ID for attribute " + a.getName() +
					" in custom Capability file " + valuesFile.getAbsolutePath() );
				}
				// Values without a config id have no map key and are dropped.
				continue;
			}

			AttributeDef aDef = attrDefRegistry.getById(configId);
			// A value with no matching definition is still stored; the missing definition is only
			// logged.
			if(aDef == null ){
				logger.info("Using attribute " + a.getConfigId() +
				" in spite of missing definition in file : " + defFile.getAbsolutePath());
			}

			// string list values are kept as a list
			if(a.getType() == 29)
			{
				String[] vals = (String[]) a.getValue();
				List<String> l = new ArrayList<String>();
				for (int i = 0; i < vals.length; i++) {
					l.add(vals[i]);
				}
				customCapabilityMap.put(configId, l);
			} else {
				Object val = a.getValue();
				if(val != null)
				{
					// Every other non-null value overwrites any default for the same config id, as
					// a string.
					customCapabilityMap.put(configId, val.toString());
				} else {
					logger.info("Attribute value for " + a.getName() +
					" with config Id " + a.getConfigId() + " is empty");
				}
			}
		}
	}

	/**
	 * Genreate the custom driver capabilities values xml
	 * @param capabilities  map of configId to its definition
	 * @param valuesFile The file contatining values of the capabilities
	 * @throws XmlException  If this method encounters a problem during processing.
	 * @throws IOException   If this method encounters a problem during processing.
	 * @throws Exception     If this method encounters an other problem during processing.
	 */
	public static void generateValueXML(Map<String, Object> capabilities, File valuesFile)
	throws XmlException, IOException, Exception
	{
		// Builds one attribute per non-null map entry, named "/custom/" + key with the key as
		// config id; for key "foo" the name is "/custom/foo".
		AttributeList attrList = new AttributeList();
		Iterator<String> iter = capabilities.keySet().iterator();
		while(iter.hasNext())
		{
			String key = iter.next();
			Object value = capabilities.get(key);
			//non-null attributes go into attribute list
			if(value != null)
			{
				// string list values are written back as string arrays
				if(value instanceof List)
				{
					value = ((List<?>) value).toArray(new String[0]);
				}
				Attribute attribute = new Attribute("/custom/" + key, value);
				attribute.setConfigId(key);
				//check if boolean
				if(value instanceof String[])
				{
					attribute.setType(29);
				} else if(value instanceof String && (Boolean.valueOf((String)value) || "false".equalsIgnoreCase((String)value)))
				{
					attribute.setType(1);
				} else {
					attribute.setType(9);
				}

				if(attribute.getType() != 38)
				{
					attrList.add(attribute);
				}
			}
		}
		//sort the attribute list by name using default comparator
		attrList.sortOnName();
		writeAttributes(valuesFile, attrList, false);

	}

	/**
	 * Generates a commented value XML file, based on the definition file.
	 * Mainly used for initial standalone run of the generator
	 * @param defFile  the file containing the capability definitions.
	 * @param valuesFile the file with the commented values xml to be generated
	 * @throws XmlException  If this method encounters a problem during processing.
	 * @throws IOException   If this method encounters a problem during processing.
	 * @throws Exception     If this method encounters an other problem during processing.
	 */
	public static void generateCommentedValueXML(
	File defFile, File valuesFile)
	throws XmlException, IOException, Exception
	{
		// Unlike the constructor, a missing definition file here is an error.
		if ( ! defFile.exists() )
		{
			throw new Exception(" Definition file " + defFile.getPath() + " not found");
		}

		AttributeDefList attributeDefList = readDefFile(defFile);
		AttributeList attrList = new AttributeList();
		for (Iterator iter = attributeDefList.iterator(); iter.hasNext();)
		{
			AttributeDef attributeDef	= (AttributeDef) iter.next();
			// Every definition contributes its default attribute, including those without a
			// default value.
			attrList.add(attributeDef.getDefaultAttribute());
		}
		//sort the attribute list by name using default comparator
		attrList.sortOnName();

		File parentDir = valuesFile.getParentFile();
		// A bare file name has no parent, so nothing is created.
		if (parentDir != null)
		{
			parentDir.mkdirs();
		}

		//write values file as commented files as it is initialized by default
		writeAttributes(valuesFile, attrList, true);

	}

	/**
	 * Any failure is logged and rethrown, so callers learn when writing fails.
	 */
	private static void writeAttributes(File valuesFile, AttributeList attrList, boolean commented)
	throws XmlException, IOException
	{

		OutputStream os = null;
		StreamWriter writer = null, strStreamWriter = null;

		try
		{

			// The attribute list is first serialized to a string so it can be emitted raw,
			// optionally wrapped in a comment.
			StringWriter strW = new StringWriter();
			BufferedWriter br = new BufferedWriter(strW);
			strStreamWriter  = new StreamWriter(br, "UTF-8", true, "1.1");

			// The prefix must be declared on this writer too, so attributes serialized here can
			// use it.
			strStreamWriter.writeNamespace("common", "http://www.telrator.com/services/system/util/common");

			writeAttributeList(strStreamWriter, attrList);
			strStreamWriter.flush();
			String text = strW.toString();

			os = new BufferedOutputStream(new FileOutputStream(valuesFile));

			OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");

			writer  = new StreamWriter(osw, "UTF-8", true, "1.1");

			writer.writeNamespace("common", "http://www.telrator.com/services/system/util/common");

			// The XML declaration has to come before the root element.
			writer.writeXmlDeclaration();
			writer.writeNamespace("http://www.telrator.com/services/system/util/common");
			writer.writeStartElement("attributes", "http://www.telrator.com/services/system/util/common");

			if (commented) {
				// Wrapped as "<!--" + text + "-->", the attributes element parses as empty.
				writer.writeRawCharacters("\n<!--" + text + "\n-->");
			} else {
				writer.writeRawCharacters(text);
			}

			writer.writeEndElement("attributes", "http://www.telrator.com/services/system/util/common");
			writer.flush();

		} catch (Exception ex)
		{
			logger.log("Failed when saving config values.");
			logger.log(ex);
			throw ex;
		} finally {
			// The file writer is closed before its stream; errors while closing are ignored.
			if(writer!= null) try { writer.close(); } catch(Exception ex) { }
			if(os != null) try { os.close(); } catch(Exception ex) { }
			if( strStreamWriter != null ) try { strStreamWriter.close(); }catch (Exception es) { }
		}
	}

	private static void writeAttributeList(XmlWriter writer, AttributeList attrs)
	throws XmlException
	{
		if (attrs != null)
		{
			Iterator it = attrs.iterator();
			while (it.hasNext())
			{
				Attribute attr = (Attribute)it.next();
				if (attr.getType()!=38)
				{
					ApiAttributeCoder.writeAttribute(writer, attr);
				}
			}
		}
	}

	/**
	 * Callback that lets readAttributes own opening and closing of the stream, while the caller
	 * decides what to parse.
	 */
	private interface ProcessReader {
		public Object processReader(XmlReader reader) throws XmlException;
	}

	/**
	 * The reader and the stream are closed in finally whether or not parsing throws; the exception
	 * then reaches the caller.
	 */
	private static Object readAttributes(File defFile, ProcessReader processor) throws XmlException, IOException, Exception
	{

		InputStream is = null;
		XmlReader reader = null;

		try{

			is = new BufferedInputStream(new FileInputStream(defFile));
			reader = new StreamReader(null, null, is);

			Object obj = processor.processReader(reader);

			return obj;

		}catch (Exception ex)
		{
			throw ex;
		}finally
		{
			if( reader != null ) reader.close();
			if( is != null ) is.close();
		}
	}

	private static AttributeList  readValueFile(File defFile) throws XmlException, IOException, Exception
	{
		// Expects a wrapped attribute list, the format writeAttributes produces.
		return (AttributeList)readAttributes(defFile, new ProcessReader(){
			public Object processReader(XmlReader reader) throws XmlException {
				return ApiAttributeCoder.readWrappedAttributeList(reader);
			}
		});
	}

	/**
	 * @param defFile file with definition of jdbc driver capabilities
	 * @return a list of capability definitions defined @link AttributeDefList
	 * @throws XmlException the xml exception if any, when reading the file
	 * @throws IOException the exception during input - output operations
	 * @throws Exception the general exception
	 */
	public static AttributeDefList readDefFile(File defFile) throws XmlException, IOException, Exception
	{
		return (AttributeDefList)readAttributes( defFile, new ProcessReader(){
					public Object processReader(XmlReader reader) throws XmlException {
						return ApiAttributeCoder.readWrappedAttributeDefList(reader);
					}
				});
	}

	/**
	 * This method can be used for test the custom capabilities
	 * for a jdbc driver.
	 * This posts the values of the jdbc driver capabilities with
	 * short description
	 */
	public static void main(String[] args)
	{
		// Test entry point: writes a commented values file and loads it, so the map holds only
		// definition defaults.
		String dir = "C:\\Temp\\testdef";
		//Path to file with the capability definitions
		String fileDefName = dir + "\\server_defs.xml";
		File defFile = new File(fileDefName);

		try {

			//generate a commented xml file out of the definitions
			generateCommentedValueXML(defFile,
					new File(dir + "\\server_values.xml"));

			CustomCapabilities cusCaps = new CustomCapabilities(defFile,
					new File(dir + "\\server_values.xml"));
			Map map = cusCaps.getCustomCapabilitiesMap();
			map.toString();

		} catch (XmlException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

   }

	public static void createValueFile(Map jdbcDriverCapabilities,
			File valFile) throws XmlException, IOException, Exception {
			generateValueXML(jdbcDriverCapabilities,valFile);
	}

	/**
	 * map of capabilities containing every non-null attribute value
	 * @return an unmodifiable view of the capabilities map
	 */
	public Map<String, Object> getCustomCapabilitiesMap()
	{
		// Read-only live view: later calls to update() show through, but callers cannot modify it.
		return Collections.unmodifiableMap(customCapabilityMap);
	}

	/**
	 * Keys are used as attribute names as they are, without the "/custom/" prefix, and no config
	 * id or type is set.
	 */
	public AttributeList toAttributeList()
	{
		final AttributeList attrList = new AttributeList();
		for (Map.Entry<String, Object> kv : customCapabilityMap.entrySet())
		{
			final Object value = kv.getValue();

			if (value != null)
			{
				final Attribute attribute = new Attribute(kv.getKey(), value);
				attrList.add(attribute);
			}
		}

		//sort the attribute list by name using default comparator
		attrList.sortOnName();

		return attrList;
	}

	public void update(AttributeList partialList)
	{
		// Keys in the partial list replace existing values; all other keys keep their values.
		customCapabilityMap.putAll(partialList.convertToMap());
	}

	public void save(File file) throws XmlException, IOException, Exception
	{
		generateValueXML(customCapabilityMap, file);
	}

	/**
	 * Reads the definition file and returns a map of config id to default value
	 * for every definition that has a default value.
	 */
	public static Map<String, Object> getMapofDefinitions(File defFile)
	throws XmlException, IOException, Exception
	{
		Map<String, Object> returnMap = new HashMap<String, Object>();
		final AttributeDefList attrDefList = readDefFile(defFile);

		//for the ones that define defaults, add them to the list of capabilities map
		Iterator<AttributeDef> iterDef = attrDefList.iterator();
		while(iterDef.hasNext())
		{
			AttributeDef aDef = iterDef.next();
			String configId = aDef.getConfigID();
			Object val = aDef.getDefaultValue();
			if(val != null)
			{
				returnMap.put(configId, val.toString());
			} else {
				if(aDef.getType() != 38)
				{
					logger.info("Ignoring default value for " + aDef.getName() +
					" with config Id " + aDef.getConfigID() + " is empty");
				}
			}
		}
		return returnMap;
	}

	/**
	 * Applies the same value rules as the constructor, but never checks values against
	 * definitions.
	 */
	public static Map<String, Object> getMapofValues(File valuesFile) throws XmlException, IOException, Exception
	{
		Map<String, Object> returnMap = new HashMap<String, Object>();
		//read the custom capability file - any values that exist, are now added to the capability map
		AttributeList attrList = readValueFile(valuesFile);
		Iterator<Attribute> iter = attrList.iterator();
		while(iter.hasNext())
		{
			Attribute a = iter.next();
			String configId = a.getConfigId();
			if(configId == null)
			{
				//config id should be defined for all jdbc driver configurations
				if(a.getType() != 38)
				{
					logger.info("Config ID for attribute " + a.getName() +
					" in custom Capability file " + valuesFile.getAbsolutePath() );
				}
				continue;
			}

			// string list values are kept as a list
			if(a.getType() == 29)
			{
				String[] vals = (String[]) a.getValue();
				List<String> l = new ArrayList<String>();
				for (int i = 0; i < vals.length; i++) {
					l.add(vals[i]);
				}
				returnMap.put(configId, l);
			} else {
				Object val = a.getValue();
				if(val != null)
				{
					returnMap.put(configId, val.toString());
				} else {
					logger.info("Attribute value for " + a.getName() +
					" with config Id " + a.getConfigId() + " is empty");
				}
			}
		}
		return returnMap;
	}



}
