package com.telrator.common.jmx;

// SKELETON
public class AbstractMBean {
}
