/*
 * Defers MBean setup until the server's module manager reaches a given start level, then watches
 * configuration changes. The constructor hands a job to the thread pool. The job blocks in
 * waitForLevel and then calls initialize, so initialize runs on a pool thread, after the
 * constructor has returned. initialize registers a listener that forwards each property change to
 * the overridable configChanged hook, and tearDown removes that same listener.
 */
package com.telrator.server.jmx;

import com.telrator.common.config.NewConfig;
import com.telrator.common.jmx.AbstractMBean;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.RepositoryManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.management.MBeanNotificationInfo;

public abstract class AbstractCisMBean extends AbstractMBean
{
    /**
     * One instance is kept so that tearDown removes exactly the object that initialize added.
     */
    private ConfigChangeListener configChangeListener = new ConfigChangeListener();

    public AbstractCisMBean()
    {
        // Uses start level 10 when no level is given.
        this(10);
    }

	public AbstractCisMBean(MBeanNotificationInfo... notificationInfo)
	{
        this(10, notificationInfo);
	}

    public AbstractCisMBean(final int startLevel, MBeanNotificationInfo... notificationInfo)
    {
        super(notificationInfo);

        // initialize once the module manager has reached the requested start level
        Runnable job = new CompositeRunnable("cis-mbean-initializer") {
            public void run() {
                ModuleManager mod    = RepositoryManager.Provider.getInstance().getModuleManager();
                // Only the pool thread waits here; object construction is never held up.
                mod.waitForLevel(startLevel);
                initialize();
            }
        };
        ThreadPool.runNormalPriorityJob(job);
    }

    /**
     * Subclasses that override this must call super, or the config listener is never registered.
     */
    protected void initialize() {
        super.initialize();
        NewConfig.addPropertyChangeListener(configChangeListener);
    }

    protected void tearDown() {
        super.tearDown();
        NewConfig.removePropertyChangeListener(configChangeListener);
    }

    /**
     * Default does nothing; subclasses override it to react to configuration changes.
     */
    protected void configChanged(PropertyChangeEvent event)
    {
    }

    private class ConfigChangeListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent evt) {
            configChanged(evt);
        }
    }
}
