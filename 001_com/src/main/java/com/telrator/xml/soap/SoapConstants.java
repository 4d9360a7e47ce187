package com.telrator.xml.soap;

public interface SoapConstants {
}
