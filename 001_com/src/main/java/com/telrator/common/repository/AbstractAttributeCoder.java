package com.telrator.common.repository;

public class AbstractAttributeCoder {
}
