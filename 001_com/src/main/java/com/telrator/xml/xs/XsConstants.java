package com.telrator.xml.xs;

public interface XsConstants {
}
