/*
 * Holds a full name and group list for each thread: setTestIdentity stores one for the calling
 * thread, and getTestIdentity returns it, or null if none was set.
 */
package com.telrator.server.security.api.rbs;

public class TestIdentity {
    private static ThreadLocal<TestIdentity> testIdentities = new ThreadLocal<TestIdentity>();
    private String fullName;
    private String[] groups;

    public TestIdentity(String fullName, String[] groups) {
        this.fullName = fullName;
        this.groups = groups;
    }

    public String getFullName() {
        return fullName;
    }

    public String[] getGroups() {
        return groups;
    }

    public static TestIdentity getTestIdentity() {
        return testIdentities.get();
    }

    public static void setTestIdentity(TestIdentity testIdentity) {
        testIdentities.set(testIdentity);
    }

    /**
     * Clear it when the work ends so later tasks on a reused thread don't see this identity.
     */
    public static void removeTestIdentity() {
        testIdentities.remove();
    }
}
