package com.telrator.common.services;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of service providers by service class. A provider builds or picks the instance from
 * the arguments of the lookup, or gives null when it has none for them. Several providers may be
 * registered for one class: they are asked in the order they were registered, and the first
 * instance given wins, so a default provider is registered last.
 */
public final class GeneralServices {

  public interface ServiceProvider<T> {
    T getInstance(Object... argv) throws Exception;
  }

  private static final Map<Class<?>, List<ServiceProvider<?>>> providers = new ConcurrentHashMap<Class<?>, List<ServiceProvider<?>>>();

  private GeneralServices() {
  }

  public static <T> void register(Class<T> type, ServiceProvider<? extends T> provider) {
    providers.computeIfAbsent(type, k -> new CopyOnWriteArrayList<ServiceProvider<?>>()).add(provider);
  }

  /** Returns the service, or throws when no registered provider gives one. */
  public static Object getService(Class<?> type, Object... argv) throws Exception {
    Object service = getServiceNullable(type, argv);
    if (service == null)
      throw new IllegalStateException("No service available for " + type.getName());
    return service;
  }

  /** Returns the service, or null when no registered provider gives one. */
  public static Object getServiceNullable(Class<?> type, Object... argv) throws Exception {
    List<ServiceProvider<?>> list = providers.get(type);
    if (list != null) {
      for (ServiceProvider<?> provider : list) {
        Object service = provider.getInstance(argv);
        if (service != null)
          return service;
      }
    }
    return null;
  }
}
