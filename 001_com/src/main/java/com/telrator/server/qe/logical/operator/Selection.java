package com.telrator.server.qe.logical.operator;

// SKELETON-FQ
public class Selection {
}
