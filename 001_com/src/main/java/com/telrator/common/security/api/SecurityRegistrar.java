package com.telrator.common.security.api;

import java.util.Properties;

import javax.security.auth.spi.LoginModule;

import org.osgi.framework.BundleContext;

/**
 * Lets a bundle register the login modules it brings with the server's security.
 */
public interface SecurityRegistrar {

  void registerLoginModule(BundleContext ctx, Class<? extends LoginModule> clazz, Properties defaultProperties);

  void registerLoginModule(BundleContext ctx, Class<? extends LoginModule> clazz);
}
