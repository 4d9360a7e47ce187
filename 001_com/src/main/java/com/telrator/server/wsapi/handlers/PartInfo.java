/*
 * Per-part form data: XSD type, data type, XML flag and prefilled value.
 */
package com.telrator.server.wsapi.handlers;

import com.telrator.data.DataType;

import javax.xml.namespace.QName;

public class PartInfo
{
    public QName type;
    public DataType dataType;
    public boolean isXML;
    public String value;
}
