package com.telrator.cdms.function.character;

// SKELETON-FQ
public class InitCapFunction {
}
