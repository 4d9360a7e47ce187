package com.telrator.common.config;

// SKELETON
public class Cmd {
}
