package com.telrator.server.soa.runtime.binding;

import com.telrator.server.repository.Connector;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.WsPort;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBinding;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBindingException;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * This is a convenient class to handle the details of keeping and acquiring binding
 * extensions for common JMS components (username tokens, consumer properties, etc)
 */
public class JMSBindingExtensionHelper
{

    //adds connector to binding extensions
    public static void addConnector( JMSBinding jmsBinding, Connector connector )
    {
        putResource( jmsBinding, connector );
    }
    //adds wsport to the binding extensions
    public static void addWsPort( JMSBinding jmsBinding, WsPort port )
    {
        putResource( jmsBinding, port );
    }

    public static void addUsernameToken(JMSBinding jmsBinding, JMSUsernameToken usernameToken)
    {
        jmsBinding.getExtensions().add(usernameToken);
    }

    public static void addConsumerProperties(JMSBinding jmsBinding, JMSConsumerProperties props)
    {
        jmsBinding.getExtensions().add(props);
    }

    public static HeldResource<ThreadPoolExecutor> getThreadPoolExecutor(JMSBinding jmsBinding)
    {
        return getExtension(jmsBinding, ThreadPoolExecutor.class);
    }

    public static void addThreadPoolExecutor(JMSBinding jmsBinding, ThreadPoolExecutor executor)
    {
        jmsBinding.getExtensions().add( executor );
    }

    public static void removeThreadPoolExecutor(JMSBinding jmsBinding)
    {
        synchronized (jmsBinding)
        {
            HeldResource<ThreadPoolExecutor> heldPool = getThreadPoolExecutor( jmsBinding );
            if (heldPool != null)
            {
                jmsBinding.getExtensions().remove( heldPool.getResource() );
                jmsBinding.notifyAll();
            }
        }
    }

    /**
     * Put our resources in the binding extensions.  Only a key made of the resource id, the
     * repository cid and the resource class is stored; the resource is fetched again from the
     * repository when it is read back.
     *
     * @param binding JMS binding to dump stuff into
     * @param resource the resource to put in
     * @param <V> WsPort or Connector
     */
    private static <V extends Resource> void putResource( JMSBinding binding, V resource )
    {
        ResourceKey resKey = new ResourceKey(
                resource.getId(),
                resource.getConnection().getCid(),
                resource.getClass());

        binding.getExtensions().add(resKey);
    }

    /**
     * Extract and wrap up connector from binding extensions
     * @param jmsBinding binding to read and get extension from
     * @return wrapped up HeldResource or null if not found
     */
    public static HeldResource<Connector> getConnector( JMSBinding jmsBinding )
    {
        return getExtension(jmsBinding, Connector.class);
    }

    /**
     * Extract and wrap up wsport from binding extensions
     * @param jmsBinding binding to read and get extension from
     * @return wrapped up HeldResource or null if not found
     */
    public static HeldResource<WsPort> getWsPort( JMSBinding jmsBinding )
    {
        return getExtension(jmsBinding, WsPort.class);
    }

    public static HeldResource<JMSUsernameToken> getUsernameToken(JMSBinding jmsBinding)
    {
        return getExtension(jmsBinding, JMSUsernameToken.class);
    }

    public static HeldResource<JMSConsumerProperties> getConsumerProperties(JMSBinding jmsBinding)
    {
        return getExtension(jmsBinding, JMSConsumerProperties.class);
    }

    /**
     * Helper function that handles common case of getting resources from the repository
     * and putting in our held resource wrapper
     * @param jmsBinding    binding to find extension in
     * @param iface type of extension we are looking for
     * @param <V>           type of the extension
     * @return wrapped up HeldResource containing resource of iface type, or null if not found
     */
    private static <V> HeldResource<V> getExtension( JMSBinding jmsBinding, Class<V> iface )
    {
        HeldResource<V> heldRes;

        //walk extensions looking for one of the requested type
        for (Object extension : jmsBinding.getExtensions())
        {
            if (extension instanceof ResourceKey &&
                iface.isAssignableFrom(((ResourceKey)extension).resourceClass))
            {
                try
                {
                    //try to get it from our syncrhonization repository
                    RepositoryConnection repo =
                    		RepositoryManager.Provider.getInstance().getReadOnlyConnection( ((ResourceKey)extension).cid );

                    Resource resource = repo.getResource( ((ResourceKey)extension).resourceId );
                    heldRes = new HeldResource<V>(iface.cast( resource ), repo);

                    return heldRes;
                }
                catch (RepositoryException repoException)
                {
                    //we are going to try to fetch it from any repository (inlinedIds)
                    try
                    {
                        RepositoryConnection repo =
                        		RepositoryManager.Provider.getInstance().getReadOnlyConnection();
                        Resource resource = repo.getResource( ((ResourceKey)extension).resourceId );
                        heldRes = new HeldResource<V>(iface.cast( resource ), repo);

                        return heldRes;
                    }
                    catch (RepositoryException repoException2)
                    {
                        throw new JMSBindingException(
                            "Unable to get " + iface + " from binding extenstion, repository cid " +
                            ((ResourceKey)extension).cid + "or resource id " +
                            ((ResourceKey)extension).resourceId + " is invalid.", repoException2);
                    }
                }
                catch (ClassCastException classCastException)
                {
                    throw new JMSBindingException( "Unable to get cast resource to " + iface
                            + " from binding extension", classCastException );
                }
            }
            else if (iface.isInstance( extension ))
            {
                heldRes = new HeldResource<V>(iface.cast( extension ), null);
                return heldRes;
            }
        }

        return null;
    }

    /**
     * Container class to store resource id, cid, and class
     */
    static class ResourceKey
    {
        public int resourceId;
        public int cid;
        public Class resourceClass;

        public ResourceKey(int resourceId, int cid, Class resourceClass)
        {
            this.resourceId = resourceId;
            this.cid = cid;
            this.resourceClass = resourceClass;
        }

        @Override
        public int hashCode()
        {
            int result = resourceId;
            result = 31 * result + cid;
            result = 31 * result + (resourceClass != null ? resourceClass.getName().hashCode() : 0);
            return result;
        }

        @Override
        public boolean equals( Object o )
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ResourceKey rk = (ResourceKey) o;

            if (resourceId != rk.resourceId) return false;
            if (cid != rk.cid) return false;
            if (resourceClass != null ? !resourceClass.getName().equals( rk.resourceClass.getName() )
                                      : rk.resourceClass != null) return false;

            return true;
        }
    }

}
