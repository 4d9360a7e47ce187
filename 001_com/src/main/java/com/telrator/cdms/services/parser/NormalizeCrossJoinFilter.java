package com.telrator.cdms.services.parser;

public class NormalizeCrossJoinFilter implements CommandFilter {
}
