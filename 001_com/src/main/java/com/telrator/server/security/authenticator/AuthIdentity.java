package com.telrator.server.security.authenticator;

import com.telrator.server.repository.User;

import javax.security.auth.Subject;

/**
 * The identity that an authenticator established: the user's id, the user resource when it was
 * loaded, and the subject holding its principals and credentials.
 */
public class AuthIdentity {

    private int userId;
    private User user;
    private Subject subject;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }
}
