package com.telrator.cdms.function.date;

// SKELETON-FQ
public class CurrTimestampFunction {
}
