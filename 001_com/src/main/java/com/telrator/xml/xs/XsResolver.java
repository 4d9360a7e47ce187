package com.telrator.xml.xs;

public interface XsResolver {
}
