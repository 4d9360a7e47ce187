package com.telrator.server.cursors;

// SKELETON-FQ
public class ResettableCursor {
}
