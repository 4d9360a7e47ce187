package com.telrator.cdms.function.vertica;

// SKELETON-FQ
public class V6NtoAFunction {
}
