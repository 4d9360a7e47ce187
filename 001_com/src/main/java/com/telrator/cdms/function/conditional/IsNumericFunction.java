package com.telrator.cdms.function.conditional;

// SKELETON-FQ
public class IsNumericFunction {
}
