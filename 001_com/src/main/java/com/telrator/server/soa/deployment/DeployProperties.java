/*
 * Holds deployment settings of mixed types in one map keyed by name, along with the contribution
 * being deployed. The typed getters cast the stored object, so reading a name with a getter for a
 * different type throws ClassCastException.
 */
package com.telrator.server.soa.deployment;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.tuscany.sca.contribution.Contribution;

public class DeployProperties
{
    private Map<String,Object> values;
    private transient int index;
    private Contribution contrib;
    private static int MAX_SIZE=100;
    private static int DEFAULT_SIZE=10;

    public final static String INTRFACE_WSDL_PATH = "interfaceWSDLPath";

    /**
     * Clamps the initial map capacity: zero or a negative size becomes 10 and anything over 100
     * becomes 100, so 250 gives 100; the map can still grow beyond it.
     */
    public DeployProperties(int size) {
        if(size <=0){
            size = DEFAULT_SIZE;
        }
        else if(size >MAX_SIZE){
            size=MAX_SIZE;
        }
        values = new HashMap<String,Object>(size);
    }
    
    public Contribution getContribution(){
        return contrib;
        
    }

    public void setContribution(Contribution contrib){
        this.contrib = contrib;
    }


    public void putString(String name, String value){
        values.put(name, value);
    }

    public void putInt(String name, int value){
        values.put(name, value);
    }
    
      public void putURL(String name, URL value){
        values.put(name, value);
    }
      public URL getURLProperty(String name){
          return (URL)values.get(name);
      }
      
      public String getStringProperty(String name){
          return (String)values.get(name);
      }
      
      public int getIntProperty(String name){
          return (int) values.get(name);
      }
}
