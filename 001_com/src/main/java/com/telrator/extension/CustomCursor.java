package com.telrator.extension;

public interface CustomCursor {
}
