package com.telrator.server.soa.runtime.databinding;

/**
 * Transforms the output of an operation from one data binding to another.
 */
public class Output2OutputTransformer extends org.apache.tuscany.sca.core.databinding.transformers.Output2OutputTransformer {
}
