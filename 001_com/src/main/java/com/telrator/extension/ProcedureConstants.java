package com.telrator.extension;

public interface ProcedureConstants {
}
