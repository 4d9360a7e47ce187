package com.telrator.common.ws.binding;

/**
 * Maps import locations relative to a base location.
 */
public class ImportLocationMapper extends AbstractLocationMapper {
}
