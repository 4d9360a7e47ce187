package com.telrator.common;

// SKELETON
public class ProfileTime {
}
