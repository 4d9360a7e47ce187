package com.telrator.common.model;

// SKELETON
public class ModelCoder {
}
