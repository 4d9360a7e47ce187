/*
 * Base pool factory that creates, checks and tears down pooled JMS connections. create asks the
 * wrapped javax.jms ConnectionFactory for a connection, with or without credentials, and wraps it
 * in a CompositeJmsConnectionImpl tagged with a client id from a counter shared by every instance.
 * activate and deactivate reject wrappers whose closed flag is set, and destroy stops then closes
 * while swallowing errors. Subclasses configure the wrapped factory before calling create, using
 * methodInvoke for setters reached by reflection and loadDriver to load the vendor class from jar
 * files under the install directory.
 */
package com.telrator.common.pool.jms.impl;

import com.telrator.base.FileFinder;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.AbstractPoolableFactory;
import com.telrator.common.pool.PoolableInvalidException;
import com.telrator.common.security.EncryptionManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

public abstract class AbstractJmsConnectionFactory extends AbstractPoolableFactory
{    
    protected static Logger logger = Logger.getLogger(AbstractJmsConnectionFactory.class);
    
    /**
     * Joined with the shared counter by makeClientId, giving Composite1, Composite2 and so on.
     */
    private static String CLIENT_ID_PREFIX = "Composite";
    
    /**
     * Static, so each loadDriver call replaces the loader left by the previous call.
     */
    protected static URLClassLoader serverLoader;

    protected final ConnectionFactory jmsConnectionFactory;
    protected String userName;
    protected String encryptedPassword;
    
    /**
     * Static, so numbering is shared by all factory instances and subclasses alike.
     */
    private static AtomicInteger count = new AtomicInteger(0);
        
    public AbstractJmsConnectionFactory(ConnectionFactory cf, String username, String encryptedPassword)
    {
        this.jmsConnectionFactory = cf;
        this.userName = username;
        this.encryptedPassword = encryptedPassword;
    }

    public Object create(Object props) throws PoolableInvalidException
    {
        CompositeJmsConnectionImpl compositeJmsConnection = null;
        try
        {
            // A null or empty user name uses the no-argument createConnection; otherwise the
            // stored password is decrypted on every call. makeClientId is evaluated before
            // createConnection, so a failed attempt still uses up a number.
            if (userName == null || userName.length() == 0)
                compositeJmsConnection = new CompositeJmsConnectionImpl(makeClientId(), jmsConnectionFactory.createConnection());
            else
                compositeJmsConnection = new CompositeJmsConnectionImpl(makeClientId(), jmsConnectionFactory.createConnection(userName, EncryptionManager.decrypt(encryptedPassword)));
        }
        catch(Exception e)
        {
            // Any failure, whether from decryption, connection creation or wrapping, ends here and
            // is rethrown as PoolableInvalidException so the pool treats the object as unusable.
            logger.log("JMS Exception, create JMS connection failed.", e);  
            throw new PoolableInvalidException(e);
        }
        return compositeJmsConnection;
    }

    protected String makeClientId() {
        // The id is kept only in the wrapper; it is not passed to the JMS connection's
        // setClientID.
        return CLIENT_ID_PREFIX + count.incrementAndGet();
    }
    
    /**
     * The timeout argument is not used and nothing is thrown; a poolable that is not a
     * CompositeJmsConnectionImpl fails the cast and ends in the generic catch.
     */
    public void destroy(Object poolable, long timeout)
    {
        CompositeJmsConnectionImpl compositeJmsConnection = null;
        try
        {
            if(poolable != null)
            {
                compositeJmsConnection = (CompositeJmsConnectionImpl) poolable;
                // A failed stop is only logged at debug level, so close still runs afterwards.
                try
                {
                    compositeJmsConnection.stop();
                }
                catch(Exception e)
                {
                    if(logger.isDebug())
                        logger.debug("Failed to stop JMS connection", e);
                }
                compositeJmsConnection.close();
            }
        }
        catch(javax.jms.JMSException e)
        {
            if(logger.isDebug())
                logger.debug("Failed to close JMS connection", e);
        }
        catch(Exception e)
        {
            if(logger.isDebug())
                logger.debug("Failed to close JMS connection", e);
        }       
    }

    /**
     * Returns false for null, throws if the wrapper's closed flag is set, and returns true
     * otherwise; the two time arguments are not consulted.
     */
    public boolean activate(Object poolable, long lastTimeUsed, long creationTime) throws PoolableInvalidException
    {
        CompositeJmsConnectionImpl compositeJmsConnection = null;
        if(poolable != null)
        {
            compositeJmsConnection = (CompositeJmsConnectionImpl) poolable;
            if(compositeJmsConnection.isClosed())            
                throw new PoolableInvalidException(new Throwable("The JMS Connection closed!"));
            return true;
        }
        return false;
    }

    /**
     * A null poolable passes without error; only a wrapper already marked closed is rejected.
     */
    public void deactivate(Object poolable) throws PoolableInvalidException
    {
        CompositeJmsConnectionImpl compositeJmsConnection = null;
        if(poolable != null)
        {
            compositeJmsConnection = (CompositeJmsConnectionImpl) poolable;
            if(compositeJmsConnection.isClosed())            
                throw new PoolableInvalidException(new Throwable("The Pooled JMS connection object was already closed!"));
        }
    }
    
    // Invokes the named method reflectively, wrapping any failure in a PoolableInvalidException
    protected Object methodInvoke(Class objCls, String methodName, Class[] paramTypes, Object obj, Object[] params) throws PoolableInvalidException
    {
        Method method = null;
        
        try
        {
            // getMethod finds public methods only and matches parameter types exactly, so
            // Integer.class and the primitive int type are not interchangeable.
            method = objCls.getMethod(methodName, paramTypes);
        }
        catch(NoSuchMethodException e)
        {
            logger.log(e.getMessage());
            throw new PoolableInvalidException(e);
        }
        
        try
        {
            // Returns whatever the target method returns, or null for a void setter.
            return method.invoke(obj, params);
        }
        catch(IllegalAccessException e)
        {
            logger.log(e.getMessage());
            throw new PoolableInvalidException(e);
        } catch (InvocationTargetException e)
        {
            logger.log(e.getMessage());
            throw new PoolableInvalidException(e);
        }                
    }
    
    
    public static Class loadDriver(String className)
    {
        // If the property is unset, string concatenation yields a directory path that begins with
        // null.
        String appsDir = System.getProperty("apps.install.dir");
        String[] jarDirs = new String[] {appsDir + "/apps/server/lib"};//this is the folder of the driver's jar files
        List jars = null;
        try
        {
            // Every jar found in that directory goes on the new loader's class path; its parent is
            // this class's own loader, so classes the parent can see are loaded from there first.
            jars = FileFinder.findAllFiles(jarDirs, "jar"); 
            final URL[] path = FileFinder.makeClassPath(jars);
            serverLoader = new URLClassLoader(path, AbstractJmsConnectionFactory.class.getClassLoader());           
            return serverLoader.loadClass(className);
        }          
        catch (Exception e)
        {
            // Any failure is logged and reported as null, so callers must check the result.
            logger.log("Can't find " + className + " jar.", e);
            return null;
        }
    }
    

}
