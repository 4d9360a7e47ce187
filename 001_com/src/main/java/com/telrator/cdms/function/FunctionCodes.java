package com.telrator.cdms.function;

public interface FunctionCodes {
}
