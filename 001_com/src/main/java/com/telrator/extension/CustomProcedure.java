package com.telrator.extension;

public interface CustomProcedure {
}
