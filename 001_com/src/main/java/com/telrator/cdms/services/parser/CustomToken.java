package com.telrator.cdms.services.parser;

public class CustomToken {
}
