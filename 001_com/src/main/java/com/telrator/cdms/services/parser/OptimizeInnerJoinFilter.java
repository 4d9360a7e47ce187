package com.telrator.cdms.services.parser;

public class OptimizeInnerJoinFilter implements CommandFilter {
}
