/*
 * String constants for the built-in policy list: its file name, two element names, their namespace
 * and the policy name attribute.
 */
package com.telrator.server.ws.policy;

public interface PolicyConstants
{
    public static final String POLICY_LIST_FILENAME = "BuiltinPolicyList.xml";
    public static final String BUILTIN_POLICYS_ELEMENT = "WlsBuiltinPolicies";
    public static final String BUILTIN_POLICY_ELEMENT = "BuiltinPolicy";
    public static final String BUILTIN_POLICYS_NS = "http://www.telrator.com/wspolicy";    
    public static final String POLICY_NAME_ATTRIBUTE = "PolicyName";

}
