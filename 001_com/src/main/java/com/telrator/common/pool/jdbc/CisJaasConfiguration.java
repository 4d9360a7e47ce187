package com.telrator.common.pool.jdbc;

import com.telrator.common.config.NewConfig;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * The JAAS login configuration that Db2KerberosJdbcConnectionInitiator installs as
 * "login.configuration.provider": the DB2 driver's Kerberos login, under whatever entry name it
 * asks for, is the JDK's Krb5LoginModule, which takes the user name and password from the
 * driver's callback handler (or a credential the subject holds).
 */
public class CisJaasConfiguration extends Configuration {

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("debug", String.valueOf(Boolean.TRUE.equals(
                NewConfig.getValue("/server/config/security/authentication/kerberos/Debug"))));
        return new AppConfigurationEntry[]{new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
    }
}
