package com.telrator.base;

public class FileFinder {
}
