package com.telrator.extension.security;

import javax.security.auth.Subject;

/**
 * Maps the subject of a validated SAML assertion to a user of the server. A web service binding
 * names the class, which needs a public constructor without arguments.
 */
public interface SubjectMapper {

  /** The user as "user@domain", or a bare user name. */
  String samlSubjectToCompositeUser(Subject subject) throws Exception;
}
