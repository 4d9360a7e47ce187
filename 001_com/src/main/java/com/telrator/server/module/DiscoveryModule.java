/*
 * Starts and stops the discovery service as a composite module. At level 3 on the way up, it loads
 * the discovery manager class by name through reflection, registers the returned instance with
 * DiscoveryManager.Provider and initializes it. At level 3 on the way down, it fetches the
 * registered instance back from the Provider and shuts it down, so the Provider is the state
 * shared by the two directions. A separate static slot holds a DiscoveryTaskApi that other code
 * sets and reads through the static accessors.
 */
package com.telrator.server.module;

import com.telrator.common.logging.Logger;
import com.telrator.server.api.core.DiscoveryTaskApi;
import com.lanlelix.discovery.DiscoveryManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DiscoveryModule extends AbstractCompositeModule
{
  private static Logger logger             = Logger.getLogger(DiscoveryModule.class);

  public final static String MODULE_NAME = "Discovery";

  /**
   * Static, so one value is shared across the process; it stays null until setDiscoveryTaskApi is
   * called, and the level methods never touch it.
   */
  private static DiscoveryTaskApi taskApiInstance;

  public static DiscoveryTaskApi getDiscoveryTaskApi() { return taskApiInstance; }
  public static void setDiscoveryTaskApi(DiscoveryTaskApi taskApi) { taskApiInstance = taskApi; }

  protected DiscoveryModule() {
    super(MODULE_NAME);
  }

  @Override
  public void moveUpToLevel(int ctx)
  {
    if (logger.isDebug()) {
      logger.debug("Entering level \"" + CompositeModule.LEVEL_NAMES[ctx] + "\"");
    }

    super.moveUpToLevel(ctx);

    switch (ctx) {
    case 3:
      upToInitTwo();
      break;
    }

    if (logger.isDebug()) {
      logger.debug("Exiting level \"" + CompositeModule.LEVEL_NAMES[ctx] + "\"");
    }
  }

  @Override
  public void moveDownFromLevel(int ctx, boolean burn)
  {
    if (logger.isDebug()) {
      logger.debug("Entering level \"" + CompositeModule.LEVEL_NAMES[ctx] + "\"");
    }

    super.moveDownFromLevel(ctx, burn);

    switch (ctx) {
    case 3:
      downFromInitTwo();
      break;
    }

    if (logger.isDebug()) {
      logger.debug("Exiting level \"" + CompositeModule.LEVEL_NAMES[ctx] + "\"");
    }
  }

  private void upToInitTwo()
  {
    // the discovery implementation is looked up reflectively by class name
    DiscoveryManager impl = (DiscoveryManager)invokeGetInstance("com.lanlelix.discovery.DefaultDiscoveryManager");
    DiscoveryManager.Provider.register(impl);
    impl.initialize();

  }//-- upToInitTwo


  private void downFromInitTwo()
  {
    DiscoveryManager discoveryManager = DiscoveryManager.Provider.getInstance();
    discoveryManager.shutdown();

  }//-- downFromInitTwo

  // invoke the getInstance method in the class if present, otherwise return null
  private Object invokeGetInstance(String instanceClassName)
  {
    Object sub = null;

    try {

      Class<?> instanceClass = Class.forName(instanceClassName);
      // A null parameter-type array selects the no-argument getInstance. It must be public,
      // because getMethod finds only public methods, and static, because it is invoked with a null
      // target.
      Method getInstanceMethod = instanceClass.getMethod("getInstance", (Class<?>[]) null);
      sub = getInstanceMethod.invoke(null, (Object[]) null);

    } catch (ClassNotFoundException ex) {
      return null;
    } catch (NoSuchMethodException e) {
      return null;
    } catch (InvocationTargetException e) {
      return null;
    } catch (IllegalAccessException e) {
      return null;
    }

    return sub;
  }
}
