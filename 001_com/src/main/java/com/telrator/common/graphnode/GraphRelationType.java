package com.telrator.common.graphnode;

// SKELETON
public class GraphRelationType {
}
