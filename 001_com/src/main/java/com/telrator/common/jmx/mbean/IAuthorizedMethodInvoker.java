package com.telrator.common.jmx.mbean;

// SKELETON
public interface IAuthorizedMethodInvoker {
}
