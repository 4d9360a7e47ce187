package com.telrator.extension;

public interface ExecutionEnvironment {
}
