package com.telrator.xml.catalog;

public class CISCatalogManager {
}
