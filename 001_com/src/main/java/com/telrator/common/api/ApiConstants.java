package com.telrator.common.api;

public interface ApiConstants {
}
