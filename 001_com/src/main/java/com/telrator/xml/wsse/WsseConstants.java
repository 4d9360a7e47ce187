package com.telrator.xml.wsse;

public interface WsseConstants {
}
