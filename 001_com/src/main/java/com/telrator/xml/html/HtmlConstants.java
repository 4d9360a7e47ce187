package com.telrator.xml.html;

public interface HtmlConstants {
}
