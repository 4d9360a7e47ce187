package com.telrator.extension;

public class CustomProcedureException extends Exception {
}
