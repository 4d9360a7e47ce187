/*
 * Stand-in for the FlexLM licence library (com.macrovision.flexlm), which no package registry serves.
 * It is a licence server's stand-in: it validates nothing and every licence it is given is refused.
 */
package com.macrovision.flexlm;

public class VendorInfo {
}
