package com.telrator.extension;

public interface ProcedureReference {
}
