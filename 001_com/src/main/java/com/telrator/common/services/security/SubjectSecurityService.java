/*
 * Authenticates a user name, password and domain into a Subject; the implementation is reached
 * through Provider, whose SingletonProvider returns null until one is registered.
 */
package com.telrator.common.services.security;

import com.telrator.common.services.Provided;
import com.telrator.common.services.SingletonProvider;

import javax.security.auth.Subject;

/**
 * Authenticates a user and gives the Subject that stands for the session.
 */
public interface SubjectSecurityService extends Provided {

  SingletonProvider<SubjectSecurityService> Provider = new SingletonProvider<SubjectSecurityService>(SubjectSecurityService.class);

  Subject establishSubject(String userName, String password, String domain) throws Exception;

  Subject establishSubject(String userName, String password, String domain, Subject oldSubject) throws Exception;
}
