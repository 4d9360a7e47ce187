/*
 * Forwards events to a user-supplied handler loaded from a jar whose URL comes from configuration.
 * The constructor scans the jar's entries for class files, loads them through a child class
 * loader, and instantiates the first one that implements the extension EventHandler interface.
 * handleEvents then turns each EventEntry into a map of string fields and passes it to that
 * instance one event at a time. Both initHandler and isHandleEvent require custom logging to be
 * enabled and the debug switch that disables connection safety checks to be off.
 */
package com.telrator.server.event;

import com.telrator.common.config.ConfigValue;
import com.telrator.common.config.NewConfig;
import com.telrator.common.event.EventConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Server implementation of the custom event handling framework. Loads external java code from jar file
 * and sends events to an implementation registered.
 *
 */
public class CustomEventHandler implements EventHandler {

	private com.telrator.extension.events.EventHandler eventHandler;
	private List customHandlerList = new ArrayList();
	/**
	 * Debug switch; when true it turns this handler off whatever the enabled setting says.
	 */
	private static ConfigValue turboCv = ConfigValue.get("/server/config/debug/disableAllConnectionSafetyChecks");
	private static ConfigValue enabled = ConfigValue.get("/server/event/logging/custom/enableCustomLogging");
	private DateFormat df;
	
	/**
	 * Loading and instantiating happen here, so an unset jar location, an unreadable jar or a
	 * class without a usable public no-argument constructor makes construction throw.
	 */
	public CustomEventHandler() throws Exception {
		Class c = loadClass();
		eventHandler = (com.telrator.extension.events.EventHandler) c.newInstance();
	}
	public boolean initHandler() throws Exception {
		return  enabled.getBoolean() && !turboCv.getBoolean();
	}
	public boolean isHandleEvent(int flags) throws Exception {
		// 8 is the custom handler exposure flag
		return enabled.getBoolean() && !turboCv.getBoolean() && ( (flags & 8) != 0);
	}
	public boolean requiresPurging() { return false; }
	/**
	 * Each event becomes a fresh map keyed by field name; severity is sent both as a numeric id
	 * and as its name, and attributes as a URL-encoded query string that is empty rather than null
	 * when there are none.
	 */
	public void handleEvents(List events) throws Exception {
		for ( int i = 0; i < events.size(); i++ ) {
			EventEntry ee = (EventEntry)events.get(i);
			Map map = new HashMap();
			map.put("type", ee.getType().toString());
			map.put("family", ee.getType().getFamily().toString());
			map.put("id", Long.toString(ee.getEventId()) );
			map.put("snmpid", Integer.toString(ee.getSnmpId()) );
			map.put("parentid", Long.toString(ee.getParentId()) );
			map.put("severity", Integer.toString(EventConstants.getSeverityId(ee.getSeverity())));
			map.put("severityName", ee.getSeverity() );
			map.put("status", ee.getStatus() );
			map.put("typeid", Integer.toString(ee.getSnmpId()) );
			map.put("description", ee.getDescription() );
			map.put("time", Long.toString(ee.getTime()) );
			map.put("userid", Integer.toString(ee.getUserId()) );
			map.put("attributes", ee.getAttributesStringURLEncoded());
			eventHandler.handleEvent(map);
		}
	}
	
	/**
	 * Returns the class cached in customHandlerList if one is there; otherwise scans the jar,
	 * loads classes in entry order, caches and returns the first implementing class, and throws an
	 * EventLogException if the location is unset or unreadable or the jar holds no class files or
	 * no implementing class.
	 */
	private Class loadClass() throws Exception {
		if ( customHandlerList.size() == 0 ) {
			String url = NewConfig.getString("/server/event/logging/custom/customJarLocation");
			if ( url == null || "".equals(url) ) {
				throw new IllegalArgumentException("Please set the custom event handler jar file location");
			}

			URL urlHandle = null;
			JarInputStream jis = null;
			InputStream in = null;
			try {
				urlHandle = new URL(url);
				in = urlHandle.openStream();
				jis = new JarInputStream(in);
			} catch (Exception ex) {
				// Closes the raw stream here because no JarInputStream owns it yet.
				if ( in != null ) {
					try { in.close(); } catch (IOException e) {}
				}
				EventLogException exc = new EventLogException("eventlog", 1900150, new Object[]{"Error opening jar location="+url}, ex );
				throw exc;
		    }
			
			ArrayList classNames = new ArrayList();
			
			try {
				JarEntry je = null;
				while ( (je = jis.getNextJarEntry()) != null ) {
					String name = je.getName();
					if ( ! name.endsWith(".class") )
						continue;
					// Turns an entry path into a binary class name, e.g. com/x/Foo.class becomes
					// com.x.Foo.
					name = name.substring(0,name.indexOf(".class"));
					name = name.replace('/','.');
					classNames.add(name);
				}
			} catch (IOException ex) {
				EventLogException exc = new EventLogException("eventlog", 1900150, new Object[]{"Error locating classes to load."}, ex );
				throw exc;
			} finally {
		        try { jis.close(); } catch (IOException ex) {}
			}
			
			if ( classNames.size() == 0 ) {
				EventLogException exc = new EventLogException("eventlog", 1900150, new Object[]{"No classes found in jar location="+url}, null );
				throw exc;
			}
			
			// The parent is this class's own loader, so the extension interface resolves to the
			// same Class object used in the isAssignableFrom check below.
			ClassLoader classLoader = new URLClassLoader(new URL[]{urlHandle},this.getClass().getClassLoader());
			
			for ( Iterator it = classNames.iterator(); it.hasNext(); ) {
				String className = (String)it.next();
				
				Class c = null;
				try {
					c = classLoader.loadClass(className);
				} catch (ClassNotFoundException ex) {
					EventLogException exc = new EventLogException("eventlog", 1900150, new Object[]{"Class "+className+" not found."}, ex );
					throw exc;
				}
				
				// Skips the interface itself and accepts any class assignable to it.
				if ( !c.getName().equals("com.telrator.extension.events.EventHandler") && com.telrator.extension.events.EventHandler.class.isAssignableFrom(c) ) {
					synchronized(customHandlerList) {
						customHandlerList.add(c);
					}
					return c;
				}
			}
			
			EventLogException exc = new EventLogException("eventlog", 1900150, new Object[]{"No class found that implements the com.telrator.extension.events.EventHandler interface at jar location="+url}, null );
			throw exc;
			
		}
		else 
			return (Class)customHandlerList.get(0);
	}
}
