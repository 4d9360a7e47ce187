package com.telrator.extension;

public class ParameterInfo {
}
