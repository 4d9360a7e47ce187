package com.telrator.common;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from its own URLs first and only then asks its parent, so a driver or adapter can
 * bring versions of libraries that differ from the server's. Java's own classes always come from
 * the parent.
 */
public class ReverseDelegateClassLoader extends URLClassLoader {

  public ReverseDelegateClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  @Override
  public void addURL(URL url) {
    super.addURL(url);
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c == null && !name.startsWith("java.")) {
        try {
          c = findClass(name);
        } catch (ClassNotFoundException e) {
          // not among this loader's URLs
        }
      }
      if (c == null) {
        c = getParent().loadClass(name);
      }
      if (resolve) {
        resolveClass(c);
      }
      return c;
    }
  }

  @Override
  public URL getResource(String name) {
    URL url = findResource(name);
    return url != null ? url : super.getResource(name);
  }
}
