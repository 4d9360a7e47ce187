package com.telrator.server.transform;

import com.telrator.common.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class reads in XQuery function properties from a conf file
 * under the install directory.
 */
public class XQueryFunctionLoader {
   
    private static Logger logger = Logger.getLogger("com.telrator.server.transform.XQueryFunctionLoader");
    
    /**
     * The path is built once, when the class loads, so later changes to conf.install.dir are not
     * seen.
     */
    private static String XQUERY_FUNCTIONS = System.getProperty("conf.install.dir") +
        File.separator + "conf" + File.separator + "server" + File.separator + 
        "transform" + File.separator + "xquery" + File.separator + 
        "functions.properties";
        
    /**
     * Returns functions from XML Query function implementation file, if there are any.
     * 
     * @return the loaded properties, empty if the file is missing or unreadable
     */
    public static Properties getFunctions() {
        
        // Callers always get a Properties object. It is empty when the file does not exist, and a
        // failed read is logged, not thrown.
        Properties props = new Properties();
        
        InputStream is = null;
        File propertiesFile = null;
        try {
            propertiesFile = new File(XQUERY_FUNCTIONS);
            if (propertiesFile != null && propertiesFile.exists()) {
                is = new FileInputStream(propertiesFile);
                
                props.load(is);
                is.close();
            } else {
                logger.log("XQuery Functions file: '" + XQUERY_FUNCTIONS + "' doesn't exist");
            }
        } catch (IOException ioe) {
            logger.log(ioe);
        } finally {
            // Closes the stream on every path, including when load throws.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ioe) {
                logger.log(ioe);
            }
        }

        return props;
    }
    
}
