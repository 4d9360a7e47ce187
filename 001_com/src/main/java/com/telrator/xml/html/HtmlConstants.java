package com.telrator.xml.html;

/**
 * Constants of the HTML pages of the web services.
 */
public interface HtmlConstants {
}
