/*
 * Gates reflective method calls on security annotations: authorize requires @SecureApi on the
 * declaring class and @RequiredRights on the method, then either checks the caller's effective
 * rights through AuthorizationManager or, when no session is required, accepts only an empty
 * rights list. invoke runs authorize first, so a failed check throws before the target method
 * runs.
 */
package com.telrator.server.security;

import com.telrator.common.api.ApiException;
import com.telrator.common.jmx.mbean.IAuthorizedMethodInvoker;
import com.telrator.common.security.UserRight;
import com.telrator.common.security.annotation.RequiredRights;
import com.telrator.common.security.annotation.SecureApi;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AuthorizedMethodInvoker
        implements IAuthorizedMethodInvoker
{
    @Override
    public void authorize(Method method)
    {
        Class<?> declaringClass = method.getDeclaringClass();
        SecureApi secureApi = declaringClass.getAnnotation(SecureApi.class);
        if (secureApi == null)
            throw new ApiException("Security", 9904008, declaringClass.getName());

        RequiredRights requiredRights = method.getAnnotation(RequiredRights.class);
        if (requiredRights == null)
            throw new ApiException("Security", 9904009, method.toString());

        UserRight[] rights = requiredRights.value();

        // The rights array is folded into one bit mask, the form verifyEffectiveRight takes.
        int userRightFlags = UserRight.convertUserRightsToFlags(rights);

        if (requiredRights.sessionRequired())
        {
            AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
            RepositoryManager repository = RepositoryManager.Provider.getInstance();
            // A read-only connection is taken for each check, and the finally block closes it
            // whether verification passes or throws.
            RepositoryConnection repoConn = repository.getReadOnlyConnection();
            try
            {
                // The "Class.method" text is passed as the error message, so a denial names the
                // method.
                azm.verifyEffectiveRight(repoConn, userRightFlags, declaringClass.getName() + "." + method.getName());
            }
            finally
            {
                if (repoConn != null)
                    repoConn.close(false);
            }
        }
        else
        {
            // Without a session there is no user to check rights against, so a method that
            // declares any right but no session is rejected.
            if (rights != null && rights.length != 0)
            {
                throw new ApiException("Security", 9904010, method.toString());
            }
        }
    }

    @Override
    public Object invoke(Method method, Object object, Object... args)
            throws InvocationTargetException, IllegalAccessException
    {
        // Authorize
        authorize(method);
        return method.invoke(object, args);
    }
}
