package com.telrator.xml.xs;

/**
 * The XML Schema constants together with those of the product's schema extensions.
 */
public interface CISXsConstants extends XsConstants {
}
